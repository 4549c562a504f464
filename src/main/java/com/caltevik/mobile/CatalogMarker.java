package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Marca del catálogo que publica el panel: si no cambió desde la guardada (y esta es reciente),
 *  películas y series salen del catálogo guardado. */
final class CatalogMarker {
    static final long MAX_AGE_MS = 12 * 60 * 60 * 1000L;

    private CatalogMarker() {}

    /** Marca actual del panel, o null si no se pudo leer. */
    static String fetch(Context c) {
        try {
            return new JSONObject(Api.body(PanelAuth.get(c.getApplicationContext(), "/api/catalog/marker", 5000, 5000)))
                    .optString("marker", "");
        } catch (Exception e) {
            return null;
        }
    }

    static String saved(Context c, String account) { return prefs(c).getString("marker_" + account, ""); }

    static long savedAt(Context c, String account) { return prefs(c).getLong("at_" + account, 0); }

    /** Se reutiliza solo con la misma marca, no vacía, guardada hace menos de MAX_AGE_MS. */
    static boolean canReuse(String saved, long savedAt, String current, long now, boolean allowed) {
        return allowed && current != null && !current.isEmpty() && current.equals(saved)
                && now >= savedAt && now - savedAt < MAX_AGE_MS;
    }

    static void save(Context c, String account, String marker, long at) {
        prefs(c).edit().putString("marker_" + account, marker).putLong("at_" + account, at).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("catalog_marker", Context.MODE_PRIVATE);
    }
}
