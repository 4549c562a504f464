package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plataformas de cada ficha de una cuenta: un archivo en los datos de la app, escrito entero por
 * replaceAll (aparte y renombrado, asi quien lee desde otro hilo ve el anterior o el nuevo, nunca
 * uno a medias). Se lee en segundo plano.
 */
final class PlatformStore {
    private final File file;

    PlatformStore(Context c, String username) {
        file = file(c, username);
    }

    private static File file(Context c, String username) {
        return new File(new File(c.getFilesDir(), "platforms"), Uri.encode(username) + ".json");
    }

    void replaceAll(List<PlatformEntry> entries) {
        try {
            JSONObject all = new JSONObject();
            for (PlatformEntry e : entries) {
                all.put(e.key, new JSONObject().put("platforms", new JSONArray(e.platforms))
                        .put("originals", new JSONArray(e.originals)));
            }
            CatalogCache.save(file, all);
        } catch (Exception ignored) {
        }
    }

    /** Todas las fichas guardadas por clave ("movie:123"); vacio si no hay. */
    Map<String, PlatformEntry> loadAll() {
        LinkedHashMap<String, PlatformEntry> out = new LinkedHashMap<>();
        JSONObject all = read(file);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, entry(key, all.optJSONObject(key)));
        }
        return out;
    }

    /** La ficha kind ("movie"/"series") con ese id de la cuenta user, o null. */
    static PlatformEntry peek(Context c, String user, String kind, int id) {
        String key = kind + ":" + id;
        JSONObject e = read(file(c, user)).optJSONObject(key);
        return e == null ? null : entry(key, e);
    }

    private static JSONObject read(File file) {
        JSONObject all = CatalogCache.read(file);
        return all == null ? new JSONObject() : all;
    }

    private static PlatformEntry entry(String key, JSONObject e) {
        return new PlatformEntry(key, strings(e.optJSONArray("platforms")), strings(e.optJSONArray("originals")));
    }

    private static String[] strings(JSONArray list) {
        String[] out = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < out.length; i++) out[i] = list.optString(i);
        return out;
    }
}
