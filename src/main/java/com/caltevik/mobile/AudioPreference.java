package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * La pista de audio que el usuario eligio: por canal o titulo, y la ultima en general para los
 * que no tienen una propia.
 */
final class AudioPreference {
    private static final String PREFS = "audio_pref";

    private AudioPreference() {}

    /** {nombre, idioma} guardados para la clave, o los ultimos elegidos; null si nunca se eligio. */
    static String[] saved(Context c, String key) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String k = key != null && p.contains("name_" + key) ? key : "";
        if (!p.contains("name_" + k)) return null;
        return new String[] {p.getString("name_" + k, ""), p.getString("lang_" + k, "")};
    }

    static void remember(Context c, String key, String name, String lang) {
        String n = name != null ? name : "", l = lang != null ? lang : "";
        SharedPreferences.Editor e = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("name_", n).putString("lang_", l);
        if (key != null && !key.isEmpty()) e.putString("name_" + key, n).putString("lang_" + key, l);
        e.apply();
    }
}
