package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lo aprendido de cada titulo o canal (clave l:, m:, e:) sobre como decodificarlo: por software,
 * sin render directo, con que bufer en vivo. mode es el modo elegido para el equipo: 0 automatico,
 * 1 solo hardware, 2 siempre software.
 */
final class DecodeCompat {
    private static final String PREFS = "decode_compat";

    private DecodeCompat() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int mode(Context c) {
        return prefs(c).getInt("mode", 0);
    }

    static boolean software(Context c, String key) {
        return prefs(c).getBoolean("sw_" + key, false);
    }

    static void remember(Context c, String key) {
        prefs(c).edit().putBoolean("sw_" + key, true).apply();
    }

    static boolean noDirectRendering(Context c, String key) {
        return prefs(c).getBoolean("nodr_" + key, false);
    }

    static void rememberNoDirectRendering(Context c, String key) {
        prefs(c).edit().putBoolean("nodr_" + key, true).apply();
    }

    /** Bufer aprendido para el canal en ms; 0 si no hay. */
    static int liveCache(Context c, String key) {
        return prefs(c).getInt("cache_" + key, 0);
    }

    static void rememberLiveCache(Context c, String key, int ms) {
        prefs(c).edit().putInt("cache_" + key, ms).apply();
    }
}
