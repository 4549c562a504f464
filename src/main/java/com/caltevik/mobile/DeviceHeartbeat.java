/*
 * Sends an anonymous heartbeat containing a per-install random id, the app version and a fixed
 * device type to the panel's origin. id() creates the id once and keeps it in the "device"
 * preferences. send() derives the origin and throttles on the static lastSent time, then hands the
 * POST to a daemon thread that logs only the status or exception, with elapsed milliseconds.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Latido anónimo: un id estable por instalación (uuid) + versión + tipo de
 * dispositivo, hacia /api/devices/heartbeat como mucho cada ~4 min.
 *
 * <p>Los fallos solo se registran en NetworkLog: nunca bloquean ni interfieren con la app.
 */
final class DeviceHeartbeat {
    private static final String VERSION = "1.43.4";
    /**
     * Four minutes: 4 × 60 × 1000 = 240000 ms.
     */
    private static final long INTERVAL_MS = 4 * 60 * 1000L;
    /**
     * Kept only in memory and starting at 0, so the first send() after the process starts passes
     * the throttle.
     */
    private static long lastSent = 0;

    private DeviceHeartbeat() {}

    static String id(Context c) {
        SharedPreferences p = c.getSharedPreferences("device", Context.MODE_PRIVATE);
        String v = p.getString("id", "");
        // A missing id gives the "" default and triggers generation; apply() writes the new UUID
        // asynchronously.
        if (v.isEmpty()) {
            v = UUID.randomUUID().toString();
            p.edit().putString("id", v).apply();
        }
        return v;
    }

    /** Raíz del panel: scheme://host[:puerto]. */
    private static String panelOrigin() {
        try {
            Uri u = Uri.parse(Api.outside("https://panel.example/api/config"));
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null) return null;
            int port = u.getPort();
            // getPort() returns -1 when the URI has no explicit port, so the suffix is added only
            // for a written port such as 8443.
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Envía el latido como mucho cada ~4 min en un hilo aparte. Sin host derivable → no-op
     *  silencioso. */
    static void send(Context c) {
        final String origin = panelOrigin();
        if (origin == null) return;
        long now = System.currentTimeMillis();
        // With lastSent = 1000 and now = 200000 the gap is 199000 < 240000, so nothing is sent.
        if (now - lastSent < INTERVAL_MS) return;
        // Stamped before the thread starts, so a send that later fails still blocks retries for
        // the full interval.
        lastSent = now;
        final Context app = c.getApplicationContext();
        Thread t = new Thread(() -> {
            HttpURLConnection conn = null;
            long t0 = System.currentTimeMillis();
            try {
                JSONObject body = new JSONObject();
                body.put("id", id(c));
                body.put("appVersion", VERSION);
                body.put("device", "tv");
                byte[] data = body.toString().getBytes("UTF-8");

                URL url = new URL(origin + "/api/devices/heartbeat");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) CalteVik/" + VERSION);
                // PanelAuth runs before the output stream opens, because HttpURLConnection rejects
                // request property changes once connected.
                PanelAuth.apply(app, conn, "POST", "/api/devices/heartbeat");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Sends a Content-Length equal to the byte count instead of buffering the body.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
                int code = conn.getResponseCode(); // fuerza el envío y lee la respuesta
                NetworkLog.record(app, "heartbeat -> " + code + " (" + (System.currentTimeMillis() - t0) + " ms)");
            } catch (Throwable err) {
                NetworkLog.record(app, "heartbeat -> " + err.getClass().getSimpleName() + " "
                        + err.getMessage() + " (" + (System.currentTimeMillis() - t0) + " ms)");
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "heartbeat");
        // Daemon, so a pending heartbeat never keeps the VM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
