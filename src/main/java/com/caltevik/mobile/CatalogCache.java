package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo guardado de una cuenta: un archivo en la caché de la app (lo borra "Borrar caché"). */
final class CatalogCache {
    private final File file;

    CatalogCache(Context c, String account) {
        file = new File(new File(c.getCacheDir(), "catalog"), Uri.encode(account) + ".json");
    }

    /** El catálogo guardado, o null si no hay. */
    JSONObject read() { return read(file); }

    /** El JSON guardado en file (por save), o null si no hay. */
    static JSONObject read(File file) {
        try {
            if (!file.isFile()) return null;
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    void write(String base, JSONArray channels, JSONArray movies, JSONArray series,
               JSONArray liveCats, JSONArray movieCats, JSONArray seriesCats) {
        try {
            JSONObject all = new JSONObject();
            all.put("base", base);
            all.put("channels", channels);
            all.put("movies", movies);
            all.put("series", series);
            all.put("liveCategories", liveCats);
            all.put("movieCategories", movieCats);
            all.put("seriesCategories", seriesCats);
            save(file, all);
        } catch (Exception ignored) {
        }
    }

    /** Guarda el JSON en file: se escribe aparte y se renombra, un corte no deja el archivo a medias. */
    static void save(File file, JSONObject all) throws IOException {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(file)) part.delete();
    }
}
