package com.caltevik.mobile;

import android.content.Context;

import java.io.File;

/**
 * Lo que "Borrar caché" mide y borra: las imagenes y los logos (Artwork,
 * cache/artwork) y el catalogo guardado (CatalogCache, cache/catalog).
 * La sesion, los favoritos, el historial, los perfiles y los PIN no estan en
 * estos sitios. Se llama fuera del hilo de la interfaz.
 */
final class CacheCleaner {

    private CacheCleaner() {
    }

    private static boolean ours(String name) {
        return name.equals("artwork") || name.equals("catalog");
    }

    /** Bytes que ocupan hoy esas carpetas y archivos. */
    static long size(Context context) { return sweep(context, false); }

    /** Los borra y devuelve los bytes liberados. */
    static long clear(Context context) { return sweep(context, true); }

    private static long sweep(Context context, boolean delete) {
        long bytes = 0;
        File[] entries = context.getCacheDir().listFiles();
        if (entries == null) return 0;
        for (File entry : entries) {
            if (ours(entry.getName())) bytes += measure(entry, delete);
        }
        return bytes;
    }

    // Suma el tamano de los archivos; con delete, solo de los que se borraron.
    private static long measure(File file, boolean delete) {
        long bytes = 0;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) bytes += measure(child, delete);
            if (delete) file.delete();
            return bytes;
        }
        long length = file.length();
        if (!delete) return length;
        return file.delete() ? length : 0;
    }
}
