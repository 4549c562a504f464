package com.caltevik.mobile;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Estado de la cuenta a partir del user_info del panel (estilo Xtream) y la hora: prueba o
 * completa, vencida, inhabilitada, y los textos de vigencia y conexiones. Sin Android.
 */
final class AccountStatus {
    /** Faltando esto o menos para el vencimiento, la cuenta "vence pronto". */
    static final long SOON_MS = 3L * 24 * 60 * 60 * 1000;

    final boolean trial;
    final boolean expired;
    final boolean disabled;
    /** Vencimiento y alta en ms; 0 si el panel no los da (sin vencimiento). */
    final long expiresAt;
    final long createdAt;
    final String maxConnections;

    private AccountStatus(boolean trial, boolean expired, boolean disabled, long expiresAt,
                          long createdAt, String maxConnections) {
        this.trial = trial;
        this.expired = expired;
        this.disabled = disabled;
        this.expiresAt = expiresAt;
        this.createdAt = createdAt;
        this.maxConnections = maxConnections;
    }

    static AccountStatus from(JSONObject userInfo, long nowMs) {
        JSONObject u = userInfo == null ? new JSONObject() : userInfo;
        String status = u.optString("status", "").trim();
        long exp = seconds(u, "exp_date") * 1000L;
        // Vencida si el panel lo dice o si la fecha ya paso, aunque el estado siga en "Active".
        boolean expired = status.equalsIgnoreCase("Expired") || (exp > 0 && exp <= nowMs);
        boolean disabled = status.equalsIgnoreCase("Banned") || status.equalsIgnoreCase("Disabled");
        String trial = u.optString("is_trial", "0").trim();
        return new AccountStatus(trial.equals("1") || trial.equalsIgnoreCase("true"), expired,
                disabled, exp, seconds(u, "created_at") * 1000L,
                u.optString("max_connections", "").trim());
    }

    /** Los segundos vienen como texto, numero, vacio o null. */
    private static long seconds(JSONObject u, String key) {
        Object v = u.opt(key);
        if (v instanceof Number) return Math.max(0, ((Number) v).longValue());
        try {
            return v == null ? 0 : Math.max(0, Long.parseLong(String.valueOf(v).trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String kind() {
        return trial ? "Cuenta de prueba" : "Cuenta completa";
    }

    boolean endingSoon(long nowMs) {
        return !expired && expiresAt > 0 && expiresAt - nowMs <= SOON_MS;
    }

    String expiryText(long nowMs) {
        if (expiresAt <= 0) return expired ? "Vencida" : "Sin vencimiento";
        if (expired) return "Venció el " + date(expiresAt);
        return "Hasta el " + date(expiresAt) + " (" + remaining(expiresAt - nowMs) + ")";
    }

    String connectionsText() {
        return maxConnections.isEmpty() ? "\u2014" : maxConnections;
    }

    /** "quedan 3 días", "quedan 5 horas", "queda menos de una hora". */
    static String remaining(long ms) {
        long hours = ms / (60L * 60 * 1000);
        if (hours < 1) return "queda menos de una hora";
        if (hours < 48) return hours == 1 ? "queda 1 hora" : "quedan " + hours + " horas";
        return "quedan " + (hours / 24) + " días";
    }

    /** Fecha y hora local: "12/04/2025 21:30". */
    static String date(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(ms);
        return String.format(Locale.US, "%02d/%02d/%d %02d:%02d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
    }
}
