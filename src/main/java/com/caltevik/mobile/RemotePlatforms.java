/*
 * Fetches platform data from the panel and turns its JSON into plain lists, a name-to-logo map and
 * PlatformEntry objects. Both fetches share get, which logs every outcome to NetworkLog, returns
 * null on a non-200 status or any exception, and always disconnects. The parsers accept null data
 * and then return empty results.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plataformas de streaming en el panel: el resumen (order, names, logos, rev) y la lista completa
 * (entries: en que plataformas esta cada ficha y de cuales es original). Red bloqueante: se llama
 * desde un hilo de fondo; un fallo da null.
 */
final class RemotePlatforms {
    private RemotePlatforms() {}

    static JSONObject fetchSummary(Context c) { return get(c, "/api/platforms/summary"); }

    static JSONObject fetch(Context c) { return get(c, "/api/platforms"); }

    private static JSONObject get(Context c, String path) {
        Context app = c.getApplicationContext();
        HttpURLConnection conn = null;
        try {
            conn = PanelAuth.get(app, path, 8000, 15000);
            int code = conn.getResponseCode();
            // The status is logged before it is checked, so rejected responses are recorded as
            // well.
            NetworkLog.record(app, "platforms " + path + " -> " + code);
            if (code != 200) return null;
            // A body that is not a JSON object throws, and the catch turns that into null.
            return new JSONObject(Api.body(conn));
        } catch (Exception e) {
            NetworkLog.record(app, "platforms " + path + " -> " + e.getClass().getSimpleName());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * False for null data, a missing entries array or an empty one.
     */
    static boolean hasContent(JSONObject data) {
        JSONArray entries = data == null ? null : data.optJSONArray("entries");
        return entries != null && entries.length() > 0;
    }

    /** Lista de textos de la clave; vacia si falta. */
    static ArrayList<String> stringList(JSONObject data, String key) {
        ArrayList<String> out = new ArrayList<>();
        JSONArray list = data == null ? null : data.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            // Values are trimmed and blanks dropped: ["A ", "", " "] gives ["A"].
            String s = list.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Nombre de plataforma -> direccion de su logo. */
    static Map<String, String> parseLogos(JSONObject data) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        JSONObject logos = data == null ? null : data.optJSONObject("logos");
        // A missing logos object gives an empty map; the map keeps the order in which the JSON
        // yields its keys.
        if (logos == null) return out;
        for (Iterator<String> it = logos.keys(); it.hasNext(); ) {
            String name = it.next();
            String logo = logos.optString(name, "");
            // Names with an empty logo address are left out, so every key in the map has an
            // address.
            if (!logo.isEmpty()) out.put(name, logo);
        }
        return out;
    }

    static List<PlatformEntry> parseEntries(JSONObject data) {
        ArrayList<PlatformEntry> out = new ArrayList<>();
        JSONArray entries = data == null ? null : data.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // Entries without a key are skipped. The two lists go through stringList, so they are
            // trimmed, have no blanks and are empty rather than null when missing.
            if (e == null || e.optString("key", "").isEmpty()) continue;
            out.add(new PlatformEntry(e.optString("key"), strings(stringList(e, "platforms")),
                    strings(stringList(e, "originals"))));
        }
        return out;
    }

    /**
     * The zero-length array only supplies the type; toArray allocates one of the right size.
     */
    private static String[] strings(List<String> list) { return list.toArray(new String[0]); }
}
