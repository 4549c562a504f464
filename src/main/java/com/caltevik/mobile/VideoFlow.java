package com.caltevik.mobile;

/**
 * Detecta la imagen congelada de un canal en vivo mientras el audio sigue (contadores de
 * VideoHealth) y elige el remedio de cada congelado, en orden: 1 reabrir igual, 2 y 3 subir un
 * nivel el modo de video, 4 cambiar de formato (TS/HLS), 5 rendirse.
 */
final class VideoFlow {
    /** Cuadros quietos por al menos esto, con el audio avanzando, son imagen congelada. */
    static final long FROZEN_MS = 6_000;
    /** Tras este rato sin congelados, el siguiente vuelve a empezar por el primer remedio. */
    static final long FORGET_MS = 120_000;

    private long lastVideo = -1;
    private long lastAudio = -1;
    private long videoAt;
    private boolean audioMoving;
    private int attempts;
    private long attemptAt;

    /** Cada apertura: contadores nuevos del reproductor; los intentos siguen contando. */
    void reset(long now) {
        lastVideo = -1;
        lastAudio = -1;
        videoAt = now;
        audioMoving = false;
    }

    /** Canal nuevo o reintento del usuario: tambien se olvidan los intentos. */
    void resetAll(long now) {
        reset(now);
        attempts = 0;
        attemptAt = 0;
    }

    /** Cuadros mostrados (o decodificados si no se conocen) y bloques de audio decodificados. */
    void onStats(long now, long decoded, long displayed, long audio) {
        long video = displayed >= 0 ? displayed : decoded;
        if (video != lastVideo) videoAt = now;
        lastVideo = video;
        audioMoving = lastAudio >= 0 && audio > lastAudio;
        lastAudio = audio;
    }

    /**
     * Congelada: hubo imagen, los cuadros no cambian desde hace FROZEN_MS y el audio avanzo en la
     * ultima lectura. Sin imagen nunca es otro caso (imagen negra). En pausa no prueba nada.
     */
    boolean videoFrozen(long now, boolean undemonstrable) {
        if (undemonstrable) {
            videoAt = now;
            return false;
        }
        return lastVideo > 0 && audioMoving && now - videoAt >= FROZEN_MS;
    }

    /** Cuenta un congelado y devuelve su remedio (1 a 5); el quinto y los siguientes se rinden. */
    int next(long now) {
        if (attempts > 0 && now - attemptAt > FORGET_MS) attempts = 0;
        attempts++;
        attemptAt = now;
        return Math.min(attempts, 5);
    }

    int attempts() {
        return attempts;
    }
}
