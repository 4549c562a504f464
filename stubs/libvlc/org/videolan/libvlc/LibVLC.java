// Stand-in de org.videolan.libvlc.LibVLC: la libreria real es codigo nativo de Android que no
// carga en esta JVM. Solo guarda el contexto; cada MediaPlayer hace su propio trabajo.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
