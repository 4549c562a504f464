package com.caltevik.mobile;

/**
 * Reglas de tiempo del reproductor: saltos, esperas tras abrir o saltar, bufer de los canales en
 * vivo y el punto donde retomar tras un corte. Todo puro, sin estado.
 */
final class SeekLogic {
    /** Reproduciendo sin cortes este rato, se perdonan los reintentos anteriores. */
    static final long STABLE_MS = 30_000;
    /** Escalones del bufer en vivo (ms). */
    private static final int[] LIVE_CACHES = {5000, 8000, 12000, 20000};

    private SeekLogic() {}

    static boolean stable(long now, long playingSince) {
        return playingSince > 0 && now - playingSince >= STABLE_MS;
    }

    /**
     * Salto que no avanza: 0 nada todavia, 1 repetir el salto, 2 reabrir en el destino (una sola
     * vez por salto). Se espera 6 s sin actividad (12 s en 4K) antes de cada remedio.
     */
    static int remedy(long now, long seekAt, long lastMoveAt, long lastActivity, boolean uhd,
            int reseeks, int seekReopens) {
        long quietSince = Math.max(seekAt, Math.max(lastMoveAt, lastActivity));
        if (now - quietSince < (uhd ? 12_000 : 6_000)) return 0;
        if (reseeks == 0) return 1;
        return seekReopens == 0 ? 2 : 0;
    }

    /** Espera tras la ultima pulsacion antes de aplicar el salto acumulado. */
    static long debounceMs(boolean uhd) {
        return uhd ? 900 : 600;
    }

    /** Tras abrir o saltar, los cortes de este rato no cuentan. */
    static long settleMs(boolean live, boolean uhd) {
        return live ? 3000 : uhd ? 8000 : 4000;
    }

    /** Bufer minimo por el nombre del canal: los 4K/UHD piden mas; 0 si no hay minimo. */
    static int liveCacheForName(String name) {
        if (name == null) return 0;
        String n = name.toUpperCase(java.util.Locale.ROOT);
        return n.contains("4K") || n.contains("UHD") ? LIVE_CACHES[1] : 0;
    }

    /** El escalon de bufer siguiente al actual (el ultimo se repite). */
    static int nextLiveCache(int current) {
        for (int step : LIVE_CACHES) if (step > current) return step;
        return LIVE_CACHES[LIVE_CACHES.length - 1];
    }

    /** Tras un salto, el porcentaje de carga se muestra mientras no arranca (hasta 15 s). */
    static boolean showBufferingAfterSeek(float pct, boolean playing, long now, long lastSeekAt) {
        return pct < 99.5f && !playing && now - lastSeekAt < 15_000;
    }

    /** Cortes recientes que piden reforzar el bufer: en vivo se toleran mas. */
    static int boostMinRebuffers(boolean live) {
        return live ? 3 : 2;
    }

    /** Donde retomar tras un corte: el destino de un salto reciente, si no lo ultimo que se vio. */
    static long resumeAt(long pos, long seekTarget, long seekAt, long lastGood, long now) {
        if (seekTarget >= 0 && now - seekAt < 60_000) return seekTarget;
        return Math.max(pos, lastGood);
    }

    /** Un corte a mas de 30 s del final (o sin duracion) se reconecta, hasta 3 veces. */
    static boolean shouldReconnect(long at, long duration, int cutRetries) {
        return cutRetries < 3 && (duration <= 0 || at < duration - 30_000);
    }
}
