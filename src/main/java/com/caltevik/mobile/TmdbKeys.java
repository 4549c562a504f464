package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Clave e idioma de TMDB que manda el panel (config "tmdb") y el logo de cada plataforma. */
final class TmdbKeys {
    private static final String PREFS = "tmdb";

    private TmdbKeys() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Aplica la config del panel: solo cambia lo que trae. */
    static void applyRemote(Context c, JSONObject config) {
        JSONObject tmdb = config == null ? null : config.optJSONObject("tmdb");
        if (tmdb == null) return;
        SharedPreferences.Editor e = prefs(c).edit();
        String key = tmdb.optString("apiKey", "").trim();
        String language = tmdb.optString("language", "").trim();
        if (!key.isEmpty()) e.putString("apiKey", key);
        if (!language.isEmpty()) e.putString("language", language);
        e.apply();
    }

    /** "" si el panel no dio clave. */
    static String apiKey(Context c) { return prefs(c).getString("apiKey", ""); }

    static String language(Context c) { return prefs(c).getString("language", "es-ES"); }

    /** Direccion del logo de una plataforma. */
    static void saveLogo(Context c, String name, String logo) {
        if (name == null || logo == null || logo.isEmpty()) return;
        prefs(c).edit().putString("logo_" + name, logo).apply();
    }

    /** null si no hay. */
    static String logo(Context c, String name) { return prefs(c).getString("logo_" + name, null); }
}
