package com.caltevik.mobile;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.MediaPlayer;

/**
 * La compuerta de la imagen: tras abrir, el video queda tapado (cubierta, aro, volumen 0) hasta
 * que hay un primer cuadro real, o hasta saber que el contenido es solo audio. Si reproduce y no
 * llega imagen en el tiempo dado, avisa de la traba. Los avisos llegan en el hilo de la interfaz;
 * cancel() (y el siguiente begin) descarta los pendientes.
 */
final class VideoGate {
    interface Reveal { void onReveal(int request, String how); }
    interface Stall { void onStall(int request, String how); }

    /** Cada cuanto se miran los contadores mientras se espera. */
    static final long POLL_MS = 250;
    /** Reproduciendo sin pista de video por esto, el contenido es solo audio. */
    static final long AUDIO_ONLY_MS = 3_000;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Reveal reveal;
    private final Stall stall;
    private MediaPlayer player;
    private int request;
    private long timeoutMs;
    private boolean active, vout;
    private long playingAt = -1;

    private final Runnable check = new Runnable() { @Override public void run() {
        if (!active) return;
        long now = SystemClock.uptimeMillis();
        long[] h = VideoHealth.read(player);
        // Cuadros mostrados, o decodificados si no se sabe de los mostrados; -1 sin contadores.
        long frames = h == null ? -1 : h[1] >= 0 ? h[1] : h[0];
        if (frames > 0) {
            finish(true, "primer cuadro (" + frames + " cuadros)");
        } else if (frames < 0 && vout && playingAt >= 0) {
            // Sin contadores basta la salida de video con la reproduccion en marcha.
            finish(true, "primer cuadro (salida de video)");
        } else if (playingAt >= 0 && now - playingAt >= AUDIO_ONLY_MS
                && VideoHealth.videoTracks(player) == 0 && (h == null || h[2] > 0)) {
            finish(true, "solo audio (sin pista de video)");
        } else if (playingAt >= 0 && now - playingAt >= timeoutMs) {
            finish(false, "sin imagen a los " + (now - playingAt) + " ms de reproducir"
                    + (vout ? " (con salida de video)" : ""));
        } else {
            ui.postDelayed(this, POLL_MS);
        }
    }};

    VideoGate(Reveal reveal, Stall stall) {
        this.reveal = reveal;
        this.stall = stall;
    }

    /** Espera la imagen de esta apertura; el plazo corre desde que reproduce (playing). */
    void begin(MediaPlayer player, int request, long timeoutMs) {
        cancel();
        this.player = player;
        this.request = request;
        this.timeoutMs = timeoutMs;
        active = true;
        ui.postDelayed(check, POLL_MS);
    }

    void cancel() {
        active = false;
        vout = false;
        playingAt = -1;
        player = null;
        ui.removeCallbacks(check);
    }

    /** Hay salida de video. */
    void vout() {
        if (!active) return;
        vout = true;
        recheck();
    }

    /** Reproduce: empieza a correr el plazo. */
    void playing() {
        if (!active) return;
        if (playingAt < 0) playingAt = SystemClock.uptimeMillis();
        recheck();
    }

    private void recheck() {
        ui.removeCallbacks(check);
        ui.post(check);
    }

    private void finish(boolean shown, String how) {
        int id = request;
        cancel();
        if (shown) reveal.onReveal(id, how);
        else stall.onStall(id, how);
    }

    /** La pista en curso del getter nombrado ("getAudioTrack", "getSpuTrack"); -1 sin reproductor. */
    static int trackId(MediaPlayer player, String getterName) {
        if (player == null) return -1;
        return "getSpuTrack".equals(getterName) ? player.getSpuTrack() : player.getAudioTrack();
    }

    /** Texto de una pista para elegir: su nombre, "Pista N" sin nombre, o "Desactivar" (id -1). */
    static String trackLabel(String name, int id, int index) {
        if (id < 0) return "Desactivar";
        return name == null || name.trim().isEmpty() ? "Pista " + (index + 1) : name.trim();
    }
}
