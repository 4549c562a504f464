package com.caltevik.mobile;

import android.content.Context;

/**
 * Motor de cada canal en vivo: ExoPlayer por defecto; VLC para los canales que ExoPlayer no
 * pudo mostrar y VLC si (markFailed los recuerda por clave).
 */
final class LiveEngine {
    private static final String PREFS = "live_engine";

    private LiveEngine() {}

    static boolean useExo(Context c, String key) {
        return key == null || key.isEmpty()
                || !c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("vlc_" + key, false);
    }

    static void markFailed(Context c, String key) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("vlc_" + key, true).apply();
    }
}
