package com.caltevik.mobile;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Lee y valida el aviso de actualizacion para TV ("androidTvUpdate") del
 * estado publicado. Aqui no se descarga ni se instala nada: solo se
 * interpreta y se valida el dato.
 */
final class TvUpdateCheck {

    /** Resultado de la comprobacion: si hay build mas nueva y sus datos. */
    static final class Status {
        final boolean available;
        final int versionCode;
        final String versionName;
        final String notes;
        final String url;
        /** SHA-256 en hex minuscula (64 caracteres), o "" si no se publica. */
        final String sha256;
        final long size;
        /** Cuando se publico el apk (epoch ms), o 0 si no se publico. */
        final long published;

        Status(boolean available, int versionCode, String versionName, String notes,
               String url, String sha256, long size, long published) {
            this.available = available;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.published = published;
        }
    }

    static final Status NONE = new Status(false, 0, "", "", "", "", 0, 0);

    private TvUpdateCheck() {
    }

    /**
     * Extrae el aviso del estado publicado. Solo cuenta si esta activo, su
     * versionCode es mayor que el instalado y el enlace es https, o http con su
     * SHA-256 para comprobar el archivo; si no, devuelve NONE.
     */
    static Status from(JSONObject status, int installedVersionCode) {
        JSONObject update = status == null ? null : status.optJSONObject("androidTvUpdate");
        if (update == null) return NONE;
        if (!update.optBoolean("enabled", true)) return NONE;
        int versionCode = update.optInt("versionCode", 0);
        String url = update.optString("apkUrl", "").trim();
        if (versionCode <= installedVersionCode
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return NONE;
        }
        String digest = update.optString("apkSha256", "").trim().toLowerCase(Locale.ROOT);
        if (!digest.matches("[0-9a-f]{64}")) digest = "";
        if (url.startsWith("http://") && digest.isEmpty()) return NONE;
        String notes = update.optString("notes", "").trim();
        if (notes.length() > 1500) notes = notes.substring(0, 1500) + "…";
        return new Status(true, versionCode,
                update.optString("versionName", "").trim(), notes, url, digest,
                Math.max(0, update.optLong("apkSize", 0)),
                Math.max(0, update.optLong("apkUploadedAt", 0)));
    }

    /** Cambio de version en una sola linea: "instalada   →   nueva". */
    static String transition(String installed, Status status) {
        String toward = status.versionName.isEmpty()
                ? "código " + status.versionCode : status.versionName;
        return installed + "   →   " + toward;
    }

    /** Novedades con cada linea como viñeta. */
    static String bullets(String notes) {
        if (notes == null || notes.trim().isEmpty()) return "";
        StringBuilder text = new StringBuilder();
        for (String line : notes.trim().split("\\r?\\n")) {
            String item = line.trim().replaceFirst("^[-*•·]\\s*", "");
            if (item.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append("•  ").append(item);
        }
        return text.toString();
    }

    /** SHA-256 en hex del archivo entero. */
    static String sha256(java.io.File file) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            for (int read; (read = in.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new java.io.IOException(impossible);
        }
    }

    /** Sin huella publicada nada se exige; con huella, debe coincidir. */
    static boolean sameDigest(String expectedHex, String actualHex) {
        return expectedHex == null || expectedHex.isEmpty()
                || expectedHex.equalsIgnoreCase(actualHex);
    }
}
