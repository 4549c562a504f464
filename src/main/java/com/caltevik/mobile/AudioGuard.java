package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.MediaPlayer;

/**
 * Vigila el audio de un canal en vivo ya destapado: si la imagen avanza y el audio decodificado
 * no (lecturas de VideoHealth), prueba un remedio por vez, en orden: 1 otra pista de audio, 2 el
 * otro formato (TS/HLS), 3 la otra salida de audio, 4 mas bufer, 5 el perfil tolerante, 6 reabrir
 * igual; al final avisa y se rinde. Los que no aplican se saltan. Los intentos siguen entre
 * aperturas y se olvidan con reset() o tras un rato sin remedios. Todo en el hilo de la interfaz.
 */
final class AudioGuard {
    interface Host {
        MediaPlayer player();
        boolean muted();
        boolean alive();
        void applyVolume();
        void reopenWithAudioTrack(int index);
        Context context();
        String channelKey();
        boolean canFlipFormat();
        boolean usingTs();
        void reopenWithOtherFormat();
        String audioOutput();
        void reopenWithAudioOutput(String aout);
        void reopenWithLiveCache(int ms);
        void reopenTolerant();
        boolean tolerantActive();
        boolean live();
        void reopenSame();
        void note(String what);
        void tell(String message);
    }

    static final long CHECK_MS = 2_000;
    /** Lecturas seguidas con imagen y sin audio antes de un remedio. */
    static final int SILENT_CHECKS = 2;
    /** Tras este rato sin remedios, el siguiente vuelve a empezar por el primero. */
    static final long FORGET_MS = 120_000;
    /** Las salidas de audio de libVLC en Android; AudioOutputCompat elige la primera. */
    static final String[] OUTPUTS = {AudioOutputCompat.AUDIOTRACK, "opensles_android"};
    private static final int TRACK = 0, FORMAT = 1, OUTPUT = 2, CACHE = 3, TOLERANT = 4, SAME = 5,
            GIVE_UP = 6;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Host host;
    private boolean watching, gaveUp;
    private long lastVideo, lastAudio;
    private int silent;
    private int step;
    private long remedyAt;
    private String tried;

    private final Runnable check = new Runnable() { @Override public void run() {
        if (!watching) return;
        MediaPlayer mp = host.player();
        long[] h = VideoHealth.read(mp);
        // Sin reproductor o sin contadores no hay nada que vigilar.
        if (!host.alive() || !host.live() || mp == null || h == null) {
            stop();
            return;
        }
        long video = h[1] >= 0 ? h[1] : h[0];
        boolean videoMoves = lastVideo >= 0 && video > lastVideo;
        boolean audioMoves = lastAudio >= 0 && h[2] > lastAudio;
        lastVideo = video;
        lastAudio = h[2];
        if (audioMoves) {
            silent = 0;
            // libVLC pierde el volumen pedido antes de tener salida de audio.
            if (!host.muted() && mp.getVolume() == 0) {
                host.applyVolume();
                host.note("el volumen estaba en 0 sin silencio: se vuelve a aplicar");
            }
            if (tried != null) host.note("el audio volvió tras " + tried);
            tried = null;
        } else if (videoMoves && !host.muted() && mp.isPlaying()) {
            if (++silent >= SILENT_CHECKS) {
                silent = 0;
                remedy();
                return;
            }
        } else {
            silent = 0;
        }
        ui.postDelayed(this, CHECK_MS);
    }};

    AudioGuard(Host host) {
        this.host = host;
    }

    /** Tras destapar un canal en vivo: empieza a leer los contadores de este reproductor. */
    void begin() {
        stop();
        watching = true;
        lastVideo = -1;
        lastAudio = -1;
        silent = 0;
        ui.postDelayed(check, CHECK_MS);
    }

    void stop() {
        watching = false;
        ui.removeCallbacks(check);
    }

    /** Canal nuevo o reintento del usuario: se olvidan los remedios probados. */
    void reset() {
        step = 0;
        gaveUp = false;
        tried = null;
    }

    private void remedy() {
        long now = SystemClock.uptimeMillis();
        if (step > 0 && now - remedyAt > FORGET_MS) {
            step = 0;
            gaveUp = false;
        }
        remedyAt = now;
        while (step < GIVE_UP) {
            if (tryStep(step++)) return;
        }
        stop();
        if (gaveUp) return;
        gaveUp = true;
        host.note("sin audio y sin remedios que probar");
        host.tell("Este canal no tiene sonido ahora. Prueba otro canal o vuelve más tarde.");
    }

    /** Aplica un remedio si corresponde; false para pasar al siguiente. */
    private boolean tryStep(int which) {
        switch (which) {
            case TRACK: {
                int index = otherTrack(host.player());
                if (index < 0) return false;
                return reopen("la pista " + (index + 1), () -> host.reopenWithAudioTrack(index));
            }
            case FORMAT:
                if (!host.canFlipFormat()) return false;
                return reopen(host.usingTs() ? "HLS" : "MPEG-TS", host::reopenWithOtherFormat);
            case OUTPUT: {
                String other = OUTPUTS[0].equals(host.audioOutput()) ? OUTPUTS[1] : OUTPUTS[0];
                return reopen("la salida " + other, () -> host.reopenWithAudioOutput(other));
            }
            case CACHE: {
                int ms = SeekLogic.nextLiveCache(DecodeCompat.liveCache(host.context(), host.channelKey()));
                return reopen("búfer de " + ms + " ms", () -> host.reopenWithLiveCache(ms));
            }
            case TOLERANT:
                if (host.tolerantActive()) return false;
                return reopen("el perfil tolerante", host::reopenTolerant);
            default:
                return reopen("reabrir el canal", host::reopenSame);
        }
    }

    private boolean reopen(String what, Runnable action) {
        tried = what;
        host.note("imagen sin audio: se prueba " + what);
        stop();
        action.run();
        return true;
    }

    /** Indice (entre las pistas reales) de una pista distinta de la actual; -1 si no hay otra. */
    private static int otherTrack(MediaPlayer player) {
        java.util.ArrayList<AudioTracks.Entry> real = new java.util.ArrayList<>();
        for (AudioTracks.Entry track : AudioTracks.list(player)) if (!track.disabled()) real.add(track);
        int current = VideoGate.trackId(player, "getAudioTrack");
        int at = -1;
        for (int i = 0; i < real.size(); i++) if (real.get(i).id == current) at = i;
        if (at < 0) return real.isEmpty() ? -1 : 0;
        return real.size() > 1 ? (at + 1) % real.size() : -1;
    }
}
