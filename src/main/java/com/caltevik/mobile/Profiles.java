package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perfiles de la cuenta ("¿Quién está viendo?"): id, nombre, avatar (0-23), infantil, PIN propio
 * y los canales recientes de cada uno. Se guardan en preferencias por cuenta, fuera del alcance de
 * "Borrar caché". La lista y el perfil activo se tienen en memoria: kids() se consulta por ítem.
 */
final class Profiles {
    private static final String PREFS = "profiles";

    // Copia en memoria de la cuenta actual; se descarta al escribir o si cambia la cuenta.
    private static Context loadedApp;
    private static String loadedUser;
    private static JSONArray loaded;
    private static String loadedActive;

    private Profiles() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String user(Context c) { return new Api(c.getApplicationContext()).user(); }

    /** Carga (si hace falta) la lista de la cuenta; sin perfiles crea "Principal". */
    private static synchronized void load(Context c) {
        Context app = c.getApplicationContext();
        String user = user(c);
        if (loaded != null && app == loadedApp && user.equals(loadedUser)) return;
        SharedPreferences p = prefs(c);
        JSONArray list;
        try { list = new JSONArray(p.getString("list_" + user, "[]")); }
        catch (Exception e) { list = new JSONArray(); }
        String active = p.getString("active_" + user, "");
        if (ProfileLogic.alive(list).length() == 0) {
            // Mismo id y sin fecha en todos los aparatos: al sincronizar no se duplica.
            JSONObject first = make("Principal", 0, false);
            try { first.put("id", "principal").put("updatedAt", 0); } catch (Exception ignored) {}
            list.put(first);
            p.edit().putString("list_" + user, list.toString()).apply();
        }
        if (find(list, active) == null) active = ProfileLogic.alive(list).optJSONObject(0).optString("id");
        loadedApp = app; loadedUser = user; loaded = list; loadedActive = active;
    }

    private static JSONObject make(String name, int avatar, boolean kids) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", UUID.randomUUID().toString().substring(0, 8));
            p.put("name", name);
            p.put("avatar", avatar);
            p.put("kids", kids);
            p.put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) {}
        return p;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p != null && !p.optBoolean("deleted") && p.optString("id").equals(id)) return p;
        }
        return null;
    }

    private static synchronized void save(Context c) {
        prefs(c).edit().putString("list_" + loadedUser, loaded.toString())
                .putString("active_" + loadedUser, loadedActive).apply();
    }

    static synchronized JSONArray list(Context c) {
        load(c);
        try { return new JSONArray(ProfileLogic.alive(loaded).toString()); } catch (Exception e) { return new JSONArray(); }
    }

    /** Todos los guardados, tambien los borrados (marcados "deleted"), para ProfileSync. */
    static synchronized JSONArray stored(Context c) {
        load(c);
        try { return new JSONArray(loaded.toString()); } catch (Exception e) { return new JSONArray(); }
    }

    /** Guarda la lista unida por ProfileSync; si el activo se borro, pasa al primero. */
    static synchronized void adopt(Context c, JSONArray merged) {
        load(c);
        if (ProfileLogic.alive(merged).length() == 0) return;
        loaded = merged;
        if (find(loaded, loadedActive) == null) {
            loadedActive = ProfileLogic.alive(loaded).optJSONObject(0).optString("id");
        }
        save(c);
    }

    static synchronized JSONObject active(Context c) {
        load(c);
        JSONObject p = find(loaded, loadedActive);
        try { return p == null ? null : new JSONObject(p.toString()); } catch (Exception e) { return null; }
    }

    static synchronized String activeId(Context c) {
        load(c);
        return loadedActive;
    }

    static synchronized boolean kids(Context c) {
        load(c);
        JSONObject p = find(loaded, loadedActive);
        return p != null && p.optBoolean("kids");
    }

    static synchronized void setActive(Context c, String id) {
        load(c);
        if (find(loaded, id) == null) return;
        loadedActive = id;
        save(c);
    }

    /** null si ya hay {@value ProfileLogic#MAX_PROFILES} perfiles. */
    static synchronized JSONObject add(Context c, String name, int avatar, boolean kids) {
        load(c);
        if (!ProfileLogic.canAdd(loaded)) return null;
        JSONObject p = make(name, avatar, kids);
        loaded.put(p);
        save(c);
        try { return new JSONObject(p.toString()); } catch (Exception e) { return null; }
    }

    static synchronized void update(Context c, String id, String name, int avatar, boolean kids) {
        load(c);
        JSONObject p = find(loaded, id);
        if (p == null) return;
        try {
            p.put("name", name); p.put("avatar", avatar); p.put("kids", kids);
            p.put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) {}
        save(c);
    }

    /** Borra el perfil con sus recientes, favoritos e historial; el activo pasa al primero.
     *  Queda marcado "deleted" para que la sincronizacion lo borre en los otros aparatos. */
    static synchronized void remove(Context c, String id) {
        load(c);
        JSONObject gone = find(loaded, id);
        // El ultimo perfil no se borra: siempre queda uno activo.
        if (gone == null || ProfileLogic.alive(loaded).length() < 2) return;
        try {
            for (String field : new String[]{"name", "avatar", "kids", "pin"}) gone.remove(field);
            gone.put("deleted", true).put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) {}
        if (id.equals(loadedActive)) loadedActive = ProfileLogic.alive(loaded).optJSONObject(0).optString("id");
        save(c);
        prefs(c).edit().remove("recents_" + loadedUser + "_" + id).apply();
        ViewingState.forget(c, loadedUser, id);
    }

    static synchronized boolean hasPin(Context c, String id) {
        load(c);
        JSONObject p = find(loaded, id);
        return p != null && !p.optString("pin").isEmpty();
    }

    static synchronized boolean verifyPin(Context c, String id, String pin) {
        load(c);
        JSONObject p = find(loaded, id);
        return p != null && !p.optString("pin").isEmpty() && p.optString("pin").equals(pin);
    }

    /** null quita el PIN. */
    static synchronized void setPin(Context c, String id, String pin) {
        load(c);
        JSONObject p = find(loaded, id);
        if (p == null) return;
        if (pin == null || pin.isEmpty()) p.remove("pin");
        else try { p.put("pin", pin); } catch (Exception ignored) {}
        touch(c, id);
    }

    /** Canales recientes del perfil, el mas nuevo primero; nunca null. */
    static JSONArray readRecents(Context c, String profileId) {
        try { return new JSONArray(prefs(c).getString("recents_" + user(c) + "_" + profileId, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void writeRecents(Context c, String profileId, JSONArray items) {
        prefs(c).edit().putString("recents_" + user(c) + "_" + profileId,
                items == null ? "[]" : items.toString()).apply();
    }

    /** Marca el perfil como modificado (para sincronizarlo). */
    static synchronized void touch(Context c, String profileId) {
        load(c);
        JSONObject p = find(loaded, profileId);
        if (p == null) return;
        try { p.put("updatedAt", System.currentTimeMillis()); } catch (Exception ignored) {}
        save(c);
    }
}
