package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logo de cada plataforma, en memoria. ensure lo baja (bloqueante, en segundo plano) de la
 * direccion que TmdbKeys.saveLogo guardo para ese nombre; cached solo mira la memoria.
 */
final class PlatformLogos {
    private static final ConcurrentHashMap<String, Bitmap> memory = new ConcurrentHashMap<>();

    private PlatformLogos() {}

    /** El logo ya bajado, o null. */
    static Bitmap cached(String name) {
        return memory.get(name);
    }

    static void ensure(Context c, String name) {
        if (memory.containsKey(name)) return;
        String url = TmdbKeys.logo(c, name);
        if (url == null) return;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) return;
            Bitmap logo;
            try (InputStream in = conn.getInputStream()) {
                logo = BitmapFactory.decodeStream(in);
            }
            if (logo != null) memory.put(name, logo);
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
