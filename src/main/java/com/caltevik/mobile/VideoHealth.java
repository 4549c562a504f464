package com.caltevik.mobile;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Salud del video de libVLC: contadores de cuadros y de audio, pistas de video, imagen negra y los
 * niveles del modo de video (0 hardware, 1 hardware sin render directo, 2 software).
 */
final class VideoHealth {
    /** Con audio y pista de video, sin un cuadro tras esto de reproduccion la imagen es negra. */
    static final long BLACK_AFTER_MS = 8_000;

    private static final String[] LABELS = {
            "decodificación por hardware", "hardware sin render directo", "decodificación por software"};

    /** {video decodificado, cuadros mostrados (-1 si no se sabe), audio decodificado}, o null. */
    static long[] read(MediaPlayer player) {
        IMedia media = player == null ? null : player.getMedia();
        if (media == null) return null;
        try {
            IMedia.Stats stats = media.getStats();
            if (stats == null) return null;
            return new long[] {stats.decodedVideo, stats.displayedPictures, stats.decodedAudio};
        } finally {
            // getMedia de libVLC retiene el medio: se suelta tras leerlo.
            media.release();
        }
    }

    /** Cantidad de pistas de video, -1 si no se sabe. */
    static int videoTracks(MediaPlayer player) {
        return player == null ? -1 : player.getVideoTracksCount();
    }

    /**
     * Imagen negra con audio: hay pista de video, el audio avanza, no esta en pausa, ya paso
     * BLACK_AFTER_MS y no hay cuadros (mostrados, o decodificados si no se sabe de los mostrados).
     * Sin pista de video es solo audio; sin saber de las pistas no se puede afirmar.
     */
    static boolean blackWithAudio(int videoTracks, long decoded, long displayed, long audio,
            long elapsedMs, boolean paused) {
        if (paused || videoTracks <= 0 || audio <= 0 || elapsedMs < BLACK_AFTER_MS) return false;
        return displayed >= 0 ? displayed == 0 : decoded == 0;
    }

    static String label(int level) {
        return level >= 0 && level < LABELS.length ? LABELS[level] : "modo " + level;
    }

    /** El nivel siguiente del modo de video, o -1 si ya es software. */
    static int next(int level) {
        return level >= 0 && level < LABELS.length - 1 ? level + 1 : -1;
    }
}
