/*
 * Stand-in de la actualizacion publicada por el panel: al arrancar genera un archivo APK (un zip
 * con AndroidManifest.xml y relleno) y lo sirve en GET /downloads/gxmax-tv.apk; info() es el
 * "androidTvUpdate" de /api/config con la huella SHA-256 y el tamano reales de ese archivo.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class UpdateRoutes {
    private final byte[] apk;
    private final JSONObject info;

    UpdateRoutes(StandInServer s) {
        try {
            apk = build();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b & 0xff));
            info = new JSONObject().put("enabled", true).put("versionCode", 108).put("versionName", "1.44.0")
                    .put("notes", "- Guía de canales más rápida\n- Arreglos en el reproductor")
                    .put("apkUrl", s.origin() + "/downloads/gxmax-tv.apk").put("apkSha256", hex.toString())
                    .put("apkSize", apk.length).put("apkUploadedAt", System.currentTimeMillis());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("/downloads/", ex -> {
            if (ex.getRequestURI().getPath().equals("/downloads/gxmax-tv.apk")) {
                StandInServer.send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
            }
        });
    }

    // Un zip con manifiesto y relleno que no se comprime (mas de 200 KB, como un APK real).
    private static byte[] build() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("package=com.caltevik.mobile versionCode=108".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] filler = new byte[256 * 1024];
            new Random(108).nextBytes(filler);
            zip.write(filler);
        }
        return bytes.toByteArray();
    }

    /** El objeto "androidTvUpdate" de la configuracion (una copia). */
    public JSONObject info() {
        try {
            return new JSONObject(info.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
