package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carga de imagenes (posters, logos, fondos) en un ImageView fuera del hilo
 * de la interfaz, con cache en memoria y en disco (cache/artwork, lo que
 * "Borrar cache" borra). Si se pide otra imagen para la misma vista, gana la
 * ultima. Las rutas relativas se resuelven contra el servidor del catalogo.
 */
final class Artwork {
    private Artwork() {}

    private static final ExecutorService io = Executors.newFixedThreadPool(3);
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 48L << 20)) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
            };
    /** Ultima peticion de cada vista; solo se toca en el hilo principal. */
    private static final WeakHashMap<ImageView, String> wanted = new WeakHashMap<>();
    private static volatile String origin;

    /** Servidor contra el que se resuelven las rutas sin http(s); puede ser null. */
    static void setOrigin(String base) { origin = base; }

    /** Pone la imagen de url en view; sizeHint es el lado mayor en dp (cota de decodificacion). */
    static void load(Context context, final ImageView view, String url, int sizeHint) {
        final String address = resolve(url);
        final String key = address + "#" + sizeHint;
        wanted.put(view, key);
        if (address == null) return;
        Bitmap hit = memory.get(key);
        if (hit != null) { view.setImageBitmap(hit); return; }
        final File dir = new File(context.getApplicationContext().getCacheDir(), "artwork");
        final int maxPx = Math.max(1, Math.round(sizeHint * context.getResources().getDisplayMetrics().density));
        io.execute(new Runnable() { @Override public void run() {
            final Bitmap bitmap = fetch(dir, address, maxPx);
            if (bitmap == null) return;
            memory.put(key, bitmap);
            ui.post(new Runnable() { @Override public void run() {
                if (key.equals(wanted.get(view))) view.setImageBitmap(bitmap);
            }});
        }});
    }

    private static String resolve(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        try {
            return origin == null ? null : new URL(new URL(origin), u).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Bytes del disco o de la red (y se guardan), decodificados a la cota pedida. */
    private static Bitmap fetch(File dir, String address, int maxPx) {
        try {
            File file = new File(dir, name(address));
            byte[] bytes;
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) { bytes = Api.bytes(in); }
            } else {
                bytes = download(address);
                if (bytes == null) return null;
                dir.mkdirs();
                File part = new File(dir, file.getName() + "." + Thread.currentThread().getId());
                try (FileOutputStream out = new FileOutputStream(part)) { out.write(bytes); }
                if (!part.renameTo(file)) part.delete();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxPx) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable e) {
            return null;
        }
    }

    private static byte[] download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) { return Api.bytes(in); }
        } finally {
            connection.disconnect();
        }
    }

    private static String name(String address) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(address.getBytes("UTF-8"))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
