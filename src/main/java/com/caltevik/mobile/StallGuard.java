package com.caltevik.mobile;

/**
 * Vigila que el tiempo de un canal en vivo siga avanzando y elige el remedio de cada corte, en
 * orden: 1 reabrir igual, 2 subir el bufer, 3 cambiar de formato (TS/HLS), 4 rendirse.
 */
final class StallGuard {
    /** Sin avance del tiempo por mas de esto (y sin pausa), el canal esta detenido. */
    static final long STALL_MS = 10_000;
    /** Tras este rato sin cortes, el siguiente corte vuelve a empezar por el primer remedio. */
    static final long FORGET_MS = 120_000;

    private long lastTime = -1;
    private long movedAt;
    private boolean paused;
    private int attempts;
    private long attemptAt;

    /** Cada apertura: el reloj empieza de nuevo y los intentos siguen contando. */
    void reset(long now) {
        lastTime = -1;
        movedAt = now;
        paused = false;
    }

    /** Canal nuevo o reintento del usuario: tambien se olvidan los intentos. */
    void resetAll(long now) {
        reset(now);
        attempts = 0;
        attemptAt = 0;
    }

    void onTime(long vlcTime, long now) {
        // Cualquier cambio cuenta como avance: tras una reconexion el tiempo puede volver atras.
        if (vlcTime != lastTime) movedAt = now;
        lastTime = vlcTime;
    }

    /** Al pausar y al seguir el reloj empieza de nuevo: la pausa no es un corte. */
    void setPaused(boolean value, long now) {
        paused = value;
        movedAt = now;
    }

    boolean stalled(long now) {
        return !paused && now - movedAt > STALL_MS;
    }

    /** Cuenta un corte y devuelve su remedio (1 a 4); el cuarto y los siguientes se rinden. */
    int next(long now) {
        if (attempts > 0 && now - attemptAt > FORGET_MS) attempts = 0;
        attempts++;
        attemptAt = now;
        return Math.min(attempts, 4);
    }

    int attempts() {
        return attempts;
    }
}
