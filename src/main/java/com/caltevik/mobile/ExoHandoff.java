package com.caltevik.mobile;

import android.os.SystemClock;

/**
 * Pasillo para que el reproductor YA prearmado del canal en foco lo tome el reproductor
 * completo si el usuario aceptó el canal, sin recrearlo.
 *
 * <p>Invariantes:
 * <ul>
 *   <li>Capacidad = 1: publicar libera el handoff anterior que nunca se tomó.</li>
 *   <li>[take] nunca falla: en cualquier otro caso entrega null y se cae al arranque
 *       normal.</li>
 *   <li>Validación por canal + edad: un handoff viejo (más de [MAX_AGE_MS]) o de otro canal
 *       se libera en vez de entregarse.</li>
 * </ul>
 */
final class ExoHandoff {
    /** Edad máxima de un handoff para ser considerado vigente (ms). */
    private static final long MAX_AGE_MS = 15000;

    /** Handoff publicado. */
    static final class Taken {
        final ExoLive exo;
        final int channelId;
        final String url;
        /** JSON del ítem publicado con [offerBack] ("" si no se informó, y siempre "" en [offer]). */
        final String itemJson;

        Taken(ExoLive exo, int channelId, String url, String itemJson) {
            this.exo = exo;
            this.channelId = channelId;
            this.url = url;
            this.itemJson = itemJson;
        }
    }

    /** Capacidad = 1. */
    private static Taken offered;
    /** Pasillo del OTRO sentido: el reproductor entregado vivo para el regreso con Atrás.
     *  Capacidad = 1; sin validación por edad. */
    private static Taken back;
    /** Momento (uptime) del último offer — para descartar handoffs viejos. */
    private static long offeredAt;

    private ExoHandoff() {}

    /**
     * Publica el reproductor prearmado del canal [channelId] con stream [url]. Libera
     * cualquier handoff anterior que no se haya tomado.
     */
    static synchronized void offer(ExoLive exo, int channelId, String url) {
        discard(); // libera el handoff viejo que nunca se tomó
        // A null url is stored as "", so takers never see null. itemJson is always "" on this
        // path.
        offered = new Taken(exo, channelId, url != null ? url : "", "");
        // uptimeMillis does not jump when the wall clock changes. has() and take() measure
        // MAX_AGE_MS against it.
        offeredAt = SystemClock.uptimeMillis();
    }

    /** ¿Hay un handoff vigente para [channelId]? (sin consumir) */
    static synchronized boolean has(int channelId) {
        // An age of exactly 15000 ms still counts as valid, which agrees with the strict ">" in
        // take().
        return offered != null
                && offered.channelId == channelId
                && SystemClock.uptimeMillis() - offeredAt <= MAX_AGE_MS;
    }

    /**
     * Toma (y consume) el handoff si es para [channelId] y está vigente. Devuelve null en
     * cualquier otro caso; un handoff que no sirve se libera antes de descartarse — no queda colgando.
     */
    static synchronized Taken take(int channelId) {
        Taken t = offered;
        // The slot is cleared before validation. A stale or mismatched offer is therefore consumed
        // and released, and a second take returns null.
        offered = null;
        if (t == null) return null;
        if (t.channelId != channelId || SystemClock.uptimeMillis() - offeredAt > MAX_AGE_MS) {
            // Release errors are swallowed so that take never throws.
            try { t.exo.release(); } catch (Throwable ignored) {}
            return null;
        }
        return t;
    }

    /** Libera el handoff actual, si existe.
     *  NO toca el handoff de vuelta. */
    static synchronized void discard() {
        if (offered != null) {
            try { offered.exo.release(); } catch (Throwable ignored) {}
            offered = null;
        }
    }

    /**
     * Publica el reproductor (con stream [url] y metadata [itemJson]) para el regreso con Atrás.
     * Libera el anterior, como [offer].
     */
    static synchronized void offerBack(ExoLive exo, String url, String itemJson) {
        discardBack();
        // channelId is 0 because the back slot is never matched by channel or age.
        back = new Taken(exo, 0, url != null ? url : "", itemJson != null ? itemJson : "");
    }

    /** Toma (y consume) el handoff de regreso; null si no hay uno. Sin expiración. */
    static synchronized Taken takeBack() {
        Taken t = back;
        // The caller now owns the player, and discardBack will no longer release it.
        back = null;
        return t;
    }

    /** Libera el handoff de regreso SOLO si no se tomó. */
    static synchronized void discardBack() {
        if (back != null) {
            try { back.exo.release(); } catch (Throwable ignored) {}
            back = null;
        }
    }
}
