// Stand-in de org.videolan.libvlc.LibVLC: la libreria real es codigo nativo de Android que no
// carga en esta JVM. No guarda nada: cada MediaPlayer hace su propio trabajo.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }
}
