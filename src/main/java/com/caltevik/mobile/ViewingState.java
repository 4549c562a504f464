package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favoritos, historial con punto de reanudacion ("Seguir viendo") y PIN parental, por cuenta y
 * perfil activo. Se guarda en preferencias (no lo toca "Borrar caché") y se relee en cada llamada:
 * la ficha y el reproductor tienen su propia instancia y deben verse entre si.
 */
final class ViewingState {
    private static final String PREFS = "viewing";
    private static final int MAX_HISTORY = 60;

    private final Context app;

    ViewingState(Context context, String base) {
        // El servidor no forma parte de la clave: el estado es de la cuenta y del perfil.
        this.app = context.getApplicationContext();
    }

    private SharedPreferences prefs() { return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private static String key(String user, String profileId, String what) {
        return user + "|" + profileId + "|" + what;
    }

    private String key(String what) {
        return key(new Api(app).user(), Profiles.activeId(app), what);
    }

    /** Borra todo lo de un perfil (al eliminarlo). */
    static void forget(Context c, String user, String profileId) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(key(user, profileId, "fav")).remove(key(user, profileId, "hist"))
                .remove(key(user, profileId, "pin")).apply();
    }

    /** PIN parental de un perfil ("" sin PIN); ProfileSync lo lleva al panel. */
    static String pin(Context c, String user, String profileId) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(user, profileId, "pin"), "");
    }

    /** PIN parental que llego del panel para un perfil. */
    static void pin(Context c, String user, String profileId, String pin) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key(user, profileId, "pin"), pin).apply();
    }

    private JSONArray read(String what) {
        try { return new JSONArray(prefs().getString(key(what), "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private void write(String what, JSONArray value) {
        prefs().edit().putString(key(what), value.toString()).apply();
        Profiles.touch(app, Profiles.activeId(app));
    }

    private static boolean same(JSONObject entry, JSONObject item, String kind) {
        if (entry == null || item == null || !kind.equals(entry.optString("kind"))) return false;
        JSONObject stored = entry.optJSONObject("item");
        String field = "series".equals(kind) ? "series_id" : "stream_id";
        return stored != null && stored.optInt(field, -1) == item.optInt(field, -2);
    }

    private static int indexOf(JSONArray list, JSONObject item, String kind) {
        for (int i = 0; i < list.length(); i++) if (same(list.optJSONObject(i), item, kind)) return i;
        return -1;
    }

    JSONArray favorites() { return read("fav"); }

    boolean isFavorite(JSONObject item, String kind) { return indexOf(favorites(), item, kind) >= 0; }

    void toggle(JSONObject item, String kind) {
        JSONArray list = favorites();
        int at = indexOf(list, item, kind);
        if (at >= 0) list.remove(at);
        else {
            try { list.put(new JSONObject().put("kind", kind).put("item", item)); }
            catch (Exception ignored) {}
        }
        write("fav", list);
    }

    /** Lo visto, lo mas reciente primero: {kind,item,position,duration,episode_id,episode_name}. */
    JSONArray history() { return read("hist"); }

    JSONObject findHistory(JSONObject item, String kind) {
        JSONArray list = history();
        int at = indexOf(list, item, kind);
        return at < 0 ? null : list.optJSONObject(at);
    }

    /** Guarda el punto de reanudacion (ms) y lo sube al principio. */
    void record(JSONObject item, String kind, int episodeId, String episodeName, long position, long duration) {
        JSONArray list = history();
        int at = indexOf(list, item, kind);
        if (at >= 0) list.remove(at);
        JSONArray next = new JSONArray();
        try {
            next.put(new JSONObject().put("kind", kind).put("item", item).put("position", position)
                    .put("duration", duration).put("episode_id", episodeId)
                    .put("episode_name", episodeName == null ? "" : episodeName));
        } catch (Exception ignored) {}
        for (int i = 0; i < list.length() && next.length() < MAX_HISTORY; i++) next.put(list.opt(i));
        write("hist", next);
    }

    boolean hasPin() { return !prefs().getString(key("pin"), "").isEmpty(); }

    boolean verifyPin(String pin) { return hasPin() && prefs().getString(key("pin"), "").equals(pin); }

    void setPin(String pin) {
        prefs().edit().putString(key("pin"), pin == null ? "" : pin).apply();
        Profiles.touch(app, Profiles.activeId(app));
    }

    void clearPin() { setPin(null); }
}
