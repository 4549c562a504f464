// Stand-in de org.videolan.libvlc.Media (libVLC real: nativo, no carga en esta JVM): la URL y
// las opciones que el MediaPlayer stand-in lee (":start-time=" en segundos) y sus contadores,
// que da el reproductor que lo tiene puesto.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    /** El reproductor que lo tiene puesto: da los contadores. */
    MediaPlayer player;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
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

    @Override public Stats getStats() {
        MediaPlayer p = player;
        return p == null ? null : p.stats(this);
    }

    @Override public void release() {
        // Nada nativo que liberar: getMedia no retiene y soltar de mas no hace dano.
    }
}
