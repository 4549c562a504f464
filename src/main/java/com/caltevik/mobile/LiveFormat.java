package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Formato de los canales en vivo: MPEG-TS (".ts") o HLS (".m3u8"). Se pide primero el formato
 * por defecto (TS); el otro es el respaldo. Cada canal recuerda el respaldo que le dio imagen, y
 * si tres canales seguidos necesitan el mismo respaldo, ese pasa a ser el formato por defecto.
 */
final class LiveFormat {
    private static final String PREFS = "live_format";
    private static final int STREAK_TO_SWITCH = 3;

    private LiveFormat() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "ts" o "m3u8": el guardado para el canal, si no el formato por defecto. */
    static String ext(Context c, String key) {
        SharedPreferences p = prefs(c);
        return p.getString("fmt_" + key, p.getString("default", "ts"));
    }

    /** La URL esta en el formato de respaldo que el canal ya tiene guardado. */
    static boolean isFallback(Context c, String key, String url) {
        String saved = prefs(c).getString("fmt_" + key, null);
        return saved != null && saved.equals(isTs(url) ? "ts" : "m3u8");
    }

    static boolean isTs(String url) {
        return url != null && path(url).endsWith(".ts");
    }

    /** .ts a .m3u8 y al reves; la misma URL si no tiene ninguna de las dos. */
    static String swap(String url) {
        if (url == null) return "";
        String path = path(url), rest = url.substring(path.length());
        if (path.endsWith(".ts")) return path.substring(0, path.length() - 3) + ".m3u8" + rest;
        if (path.endsWith(".m3u8")) return path.substring(0, path.length() - 5) + ".ts" + rest;
        return url;
    }

    private static String path(String url) {
        int q = url.indexOf('?'), h = url.indexOf('#');
        int end = q >= 0 && (h < 0 || q < h) ? q : h;
        return end >= 0 ? url.substring(0, end) : url;
    }

    static void openFallbackWorked(Context c, String key, String fmt) {
        SharedPreferences p = prefs(c);
        int streak = fmt.equals(p.getString("streak_fmt", "")) ? p.getInt("streak", 0) + 1 : 1;
        SharedPreferences.Editor e = p.edit().putString("fmt_" + key, fmt);
        if (streak >= STREAK_TO_SWITCH) {
            e.putString("default", fmt).remove("streak").remove("streak_fmt");
        } else {
            e.putInt("streak", streak).putString("streak_fmt", fmt);
        }
        e.apply();
    }

    /** El formato por defecto anduvo: la racha de respaldos se corta. */
    static void firstChoiceWorked(Context c) {
        prefs(c).edit().remove("streak").remove("streak_fmt").apply();
    }
}
