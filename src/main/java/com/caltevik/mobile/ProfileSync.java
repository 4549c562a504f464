/*
 * Syncs the account's profiles with the panel on a background thread. It GETs the remote list,
 * attaches each live local profile's parental PIN from ViewingState, merges by id, writes the
 * merged PINs back to ViewingState, adopts the merged list locally and then PUTs it. The profile
 * picker is refreshed on the main thread afterwards. Any failure only goes to NetworkLog.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Perfiles de la cuenta (con su PIN y su PIN parental) guardados en el panel, para tenerlos en
 * todos los aparatos: trae los del panel, los junta con los de aqui (por id,
 * gana el cambio mas reciente; los borrados quedan marcados) y sube el
 * resultado. En otro hilo y sin avisar de fallos.
 */
final class ProfileSync {
    private static final String URL_PROFILES = "https://panel.example/api/profiles";
    private static final String PATH = "/api/profiles";

    private ProfileSync() {
    }

    static void sync(Context context) {
        final Context app = context.getApplicationContext();
        final String user = new Api(app).user();
        // With no account user there is nothing to sync, so no thread is started.
        if (user.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String address = Api.outside(URL_PROFILES) + "?user=" + Uri.encode(user);
                    // call throws on any non-2xx status, so a failed GET stops the run before
                    // anything local is changed.
                    JSONObject remote = new JSONObject(call(app, address, "GET", null));
                    // El PIN parental de cada perfil viaja con el perfil.
                    JSONArray local = Profiles.stored(app);
                    for (int i = 0; i < local.length(); i++) {
                        JSONObject p = local.getJSONObject(i);
                        if (!p.optBoolean("deleted")) {
                            p.put("parentalPin", ViewingState.pin(app, user, p.optString("id")));
                        }
                    }
                    JSONArray merged = merge(local, remote.optJSONArray("profiles"));
                    // The body is serialised before the PINs are stripped below, so the PUT
                    // carries each profile's parentalPin.
                    String body = new JSONObject().put("profiles", merged).toString();
                    for (int i = 0; i < merged.length(); i++) {
                        JSONObject p = merged.getJSONObject(i);
                        // Strips the PIN from the objects that are about to be adopted and saves
                        // whichever version won, local or remote; toString covers a PIN that the
                        // remote JSON holds as a number.
                        Object pin = p.remove("parentalPin");
                        if (pin != null) ViewingState.pin(app, user, p.optString("id"), pin.toString());
                    }
                    // The merged list is saved locally before the PUT, so a failed upload still
                    // leaves the merge in place. adopt ignores a list with no live profiles.
                    Profiles.adopt(app, merged);
                    call(app, address, "PUT", body);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() { TvProfilePicker.refresh(); }
                    });
                } catch (Throwable error) {
                    NetworkLog.record(app, "perfiles -> " + error.getClass().getSimpleName()
                            + " " + error.getMessage());
                }
            }
        }, "perfiles-sync").start();
    }

    /** Une las dos listas por id; de cada perfil queda la version con updatedAt mayor. */
    static JSONArray merge(JSONArray local, JSONArray remote) {
        // Insertion order puts local ids first and appends ids seen only remotely. The comparison
        // is strict, so equal updatedAt keeps the local copy. For example, local "a" at 5 and
        // remote "a" at 9 keep the remote one, while the shared "principal" profile at 0 on both
        // sides keeps the local one. Entries without an id are dropped, and a null list is
        // skipped.
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        JSONArray[] lists = {local, remote};
        for (JSONArray list : lists) {
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                if (p == null || p.optString("id").isEmpty()) continue;
                JSONObject known = byId.get(p.optString("id"));
                if (known == null || p.optLong("updatedAt") > known.optLong("updatedAt")) {
                    byId.put(p.optString("id"), p);
                }
            }
        }
        return new JSONArray(byId.values());
    }

    private static String call(Context app, String address, String method, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // PanelAuth gets the method and the bare PATH, without the user query.
            PanelAuth.apply(app, conn, method, PATH);
            conn.setRequestMethod(method);
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII names
                // are sent whole.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(data); }
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                // The body is decoded as UTF-8; sync reads it only for the GET and ignores the PUT
                // reply.
                return new String(Api.bytes(in), "UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
