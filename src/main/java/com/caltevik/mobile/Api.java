package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cliente del panel (config) y del servidor de estilo Xtream (player_api.php): login, listados,
 *  fichas y URLs de stream. El login se guarda en preferencias, así que toda instancia ve el
 *  mismo; se puede usar desde varios hilos. */
final class Api {
    private static final String CONFIG_URL = "https://panel.example/api/config";

    private final Context app;
    private final SharedPreferences prefs;

    Api(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    /** Dirección externa nombrada en el código: con la propiedad caltevik.origin puesta, su
     *  esquema, host y puerto pasan a ser los de esa propiedad (la ruta se conserva). */
    static String outside(String url) {
        String origin = System.getProperty("caltevik.origin");
        if (origin == null || origin.isEmpty()) return url;
        int scheme = url.indexOf("://");
        if (scheme < 0) return url;
        int path = url.indexOf('/', scheme + 3);
        while (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        return origin + (path < 0 ? "" : url.substring(path));
    }

    /** Usuario de la sesión, "" sin sesión. */
    String user() { return prefs.getString("user", ""); }

    synchronized void credentials(String user, String password) {
        prefs.edit().putString("user", user).putString("password", password).commit();
    }

    /** La contraseña guardada de la sesión es esta (nunca con la vacía). */
    synchronized boolean isPassword(String typed) {
        return !typed.isEmpty() && typed.equals(prefs.getString("password", ""));
    }

    /** Olvida credenciales y datos de la cuenta. */
    synchronized void logout() { prefs.edit().clear().commit(); }

    /** Config del panel. */
    JSONObject config() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(outside(CONFIG_URL)).openConnection();
        PanelAuth.apply(app, conn, "GET", "/api/config");
        return new JSONObject(read(conn, "config"));
    }

    /** Servidores de stream de la config (sin barra final); vacío si no hay config. */
    List<String> bases(JSONObject config) {
        ArrayList<String> out = new ArrayList<>();
        JSONArray list = config == null ? null : config.optJSONArray("streamServers");
        for (int i = 0; list != null && i < list.length(); i++) {
            String base = list.optString(i, "").trim();
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            if (base.startsWith("http://") || base.startsWith("https://")) out.add(base);
        }
        return out;
    }

    /** Prueba el login en cada servidor y devuelve el primero que responde; guarda el user_info. */
    String authenticate(List<String> bases) throws Exception {
        if (user().isEmpty()) throw new SecurityException("Escribe tu usuario y contraseña.");
        if (bases == null || bases.isEmpty()) throw new IOException("sin servidores");
        Exception last = null;
        for (String base : bases) {
            JSONObject answer;
            try {
                answer = new JSONObject(read(open(base, null), "login"));
            } catch (Exception e) {
                last = e;
                continue;   // servidor caído: se prueba el siguiente
            }
            JSONObject info = answer.optJSONObject("user_info");
            if (info == null || info.optInt("auth", 0) != 1) {
                throw new SecurityException("Usuario o contraseña incorrectos.");
            }
            synchronized (this) {
                prefs.edit().putString("user_info", info.toString()).putString("server", base).commit();
            }
            return base;
        }
        throw last;
    }

    JSONArray list(String server, String action) throws Exception {
        return new JSONArray(read(open(server, "&action=" + action), action));
    }

    /** Listado con solo las claves pedidas en cada ítem. */
    JSONArray listTrimmed(String server, String action, Set<String> keys) throws Exception {
        JSONArray all = list(server, action);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject item = all.optJSONObject(i);
            if (item == null) continue;
            JSONObject kept = new JSONObject();
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String key = it.next();
                if (keys.contains(key)) kept.put(key, item.get(key));
            }
            out.put(kept);
        }
        return out;
    }

    JSONObject movieInfo(String server, int id) throws Exception {
        return new JSONObject(read(open(server, "&action=get_vod_info&vod_id=" + id), "get_vod_info"));
    }

    JSONObject seriesInfo(String server, int id) throws Exception {
        return new JSONObject(read(open(server, "&action=get_series_info&series_id=" + id), "get_series_info"));
    }

    /** URL de un stream: {server}/{live|movie|series}/{usuario}/{clave}/{id}.{ext}. */
    String stream(String server, String kind, int id, String ext) {
        if (server == null) throw new IllegalStateException("sin servidor");
        String[] login = login();
        return server + "/" + kind + "/" + Uri.encode(login[0]) + "/" + Uri.encode(login[1]) + "/" + id + "." + ext;
    }

    /** El user_info del último login, vacío si no hay. */
    JSONObject accountInfo() {
        try {
            return new JSONObject(prefs.getString("user_info", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private synchronized String[] login() {
        return new String[] {prefs.getString("user", ""), prefs.getString("password", "")};
    }

    /** Peticion a player_api.php del servidor con el login guardado; params empieza por "&". */
    HttpURLConnection open(String server, String params) throws IOException {
        String[] login = login();
        String url = server + "/player_api.php?username=" + Uri.encode(login[0])
                + "&password=" + Uri.encode(login[1]) + (params == null ? "" : params);
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private String read(HttpURLConnection conn, String what) throws IOException {
        long t0 = System.currentTimeMillis();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            NetworkLog.record(app, what + " -> " + code + " (" + (System.currentTimeMillis() - t0) + " ms)");
            return body(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** Cuerpo de una respuesta 200 como texto UTF-8 (otro codigo: IOException "HTTP n");
     *  cierra la conexion. */
    static String body(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                return new String(bytes(in), "UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Todo lo que queda en el flujo. */
    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
