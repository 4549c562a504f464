package com.caltevik.mobile;

/**
 * Salud del video de libVLC: contadores de cuadros y de audio, pistas de video, imagen negra y los
 * niveles del modo de video (0 hardware, 1 hardware sin render directo, 2 software). El
 * reproductor se lee por nombre: los nombres de libVLC cambian entre versiones (Media/IMedia).
 */
final class VideoHealth {
    /** Con audio y pista de video, sin un cuadro tras esto de reproduccion la imagen es negra. */
    static final long BLACK_AFTER_MS = 8_000;

    private static final String[] LABELS = {
            "decodificación por hardware", "hardware sin render directo", "decodificación por software"};

    /** {video decodificado, cuadros mostrados (-1 si no se sabe), audio decodificado}, o null. */
    static long[] read(Object player) {
        Object media = call(player, "getMedia");
        if (media == null) return null;
        try {
            Object stats = call(media, "getStats");
            long decoded = number(stats, "decodedVideo");
            long audio = number(stats, "decodedAudio");
            if (decoded < 0 || audio < 0) return null;
            return new long[] {decoded, number(stats, "displayedPictures"), audio};
        } finally {
            // getMedia de libVLC retiene el medio: se suelta tras leerlo.
            call(media, "release");
        }
    }

    /** Cantidad de pistas de video, -1 si no se sabe. */
    static int videoTracks(Object player) {
        return (int) number(player, "getVideoTracksCount");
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

    /** Llama un metodo sin argumentos, o lee un campo publico, por nombre; null si no hay. */
    static Object call(Object target, String name) {
        if (target == null) return null;
        try {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (NoSuchMethodException e) {
                return target.getClass().getField(name).get(target);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /** Un numero leido con call, o -1 si no hay. */
    static long number(Object target, String name) {
        Object value = call(target, name);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }
}
