/*
 * Stand-in del panel: GET /api/config, POST /api/devices/heartbeat (guardados; GET los lista),
 * GET /api/catalog/marker (huella del catalogo de peliculas y series), desde panel.json; la build
 * publicada ("androidTvUpdate") la da UpdateRoutes. Las peticiones firmadas llevan las cabeceras de
 * PanelAuth (id del aparato, hora, SHA-256 de metodo, ruta, hora e id) y se comprueban aqui.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelRoutes {
    private final JSONObject config;
    private final String marker;
    private final List<JSONObject> heartbeats = new ArrayList<>();

    PanelRoutes(StandInServer s) throws Exception {
        config = s.data("panel").getJSONObject("config");
        JSONObject xtream = s.data("xtream");
        marker = sha256(xtream.getJSONArray("vod_streams").toString() + xtream.getJSONArray("series")).substring(0, 16);
        config.put("androidTvUpdate", s.area(UpdateRoutes.class).info());
        s.route("/api/config", ex -> {
            if (signed(ex)) StandInServer.json(ex, 200, config);
        });
        s.route("/api/catalog/marker", ex -> {
            if (signed(ex)) StandInServer.json(ex, 200, new JSONObject().put("marker", marker));
        });
        s.route("/api/devices/heartbeat", this::heartbeat);
    }

    /** Los latidos recibidos (cuerpo JSON mas la cabecera X-Device-Id como "header_device"). */
    public List<JSONObject> heartbeats() {
        synchronized (heartbeats) { return new ArrayList<>(heartbeats); }
    }

    private void heartbeat(HttpExchange ex) throws Exception {
        if (ex.getRequestMethod().equals("GET")) {
            StandInServer.json(ex, 200, new JSONArray(heartbeats()));
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !signed(ex)) {
            if (!ex.getRequestMethod().equals("POST")) StandInServer.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject body = new JSONObject(StandInServer.body(ex));
        if (body.optString("id").isEmpty() || body.optString("appVersion").isEmpty() || body.optString("device").isEmpty()) {
            StandInServer.json(ex, 400, new JSONObject().put("error", "faltan campos"));
            return;
        }
        body.put("header_device", ex.getRequestHeaders().getFirst("X-Device-Id"));
        synchronized (heartbeats) { heartbeats.add(body); }
        StandInServer.json(ex, 200, new JSONObject().put("ok", true));
    }

    /** Comprueba las cabeceras de PanelAuth; si fallan responde 401 y devuelve false. */
    public static boolean signed(HttpExchange ex) throws Exception {
        String device = ex.getRequestHeaders().getFirst("X-Device-Id");
        String time = ex.getRequestHeaders().getFirst("X-Timestamp");
        String sign = ex.getRequestHeaders().getFirst("X-Signature");
        boolean ok = device != null && !device.isEmpty() && time != null && sign != null;
        if (ok) {
            try {
                ok = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) <= 300
                        && sign.equals(sha256((ex.getRequestMethod() + "\n" + ex.getRequestURI().getPath() + "\n" + time + "\n" + device)
                        .getBytes(StandardCharsets.UTF_8)));
            } catch (NumberFormatException e) {
                ok = false;
            }
        }
        if (!ok) StandInServer.json(ex, 401, new JSONObject().put("error", "firma no valida"));
        return ok;
    }

    private static String sha256(String text) throws Exception { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
        return out.toString();
    }
}
