package com.caltevik.mobile;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Cabeceras de las peticiones al panel: id del aparato, hora y firma de método + ruta. */
final class PanelAuth {
    private PanelAuth() {}

    /** GET firmado a una ruta del panel (https://panel.example + path, por Api.outside). */
    static HttpURLConnection get(Context c, String path, int connectMs, int readMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Api.outside("https://panel.example" + path)).openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        apply(c, conn, "GET", path);
        return conn;
    }

    static void apply(Context c, HttpURLConnection conn, String method, String path) throws Exception {
        String device = DeviceHeartbeat.id(c);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        conn.setRequestProperty("X-Device-Id", device);
        conn.setRequestProperty("X-Timestamp", time);
        conn.setRequestProperty("X-Signature", sign(method + "\n" + path + "\n" + time + "\n" + device));
    }

    /** SHA-256 en hex minúscula. */
    private static String sign(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
