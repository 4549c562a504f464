// Stand-in de org.videolan.libvlc.Media (libVLC real: nativo, no carga en esta JVM): la URL y
// las opciones que el MediaPlayer stand-in lee (":start-time=" en segundos).
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardware;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardware = enabled;
    }

    public void addOption(String option) {
        synchronized (options) { options.add(option); }
    }

    /** Inicio pedido con ":start-time=S", en ms; 0 si no hay. */
    long startTimeMs() {
        synchronized (options) {
            for (String o : options) {
                if (!o.startsWith(":start-time=")) continue;
                try { return (long) (Double.parseDouble(o.substring(12)) * 1000); } catch (NumberFormatException ignored) {}
            }
        }
        return 0;
    }

    public void release() {
        // El MediaPlayer guarda su propia referencia: no hay nada nativo que liberar.
    }
}
