/*
 * Stand-in de las sesiones de visionado en el servidor de la cuenta: POST /api/sessions/watching
 * {user, device, title} guarda lo que ve cada dispositivo y contesta {ended, reason}; GET
 * /api/sessions lista las sesiones (lo que ve el panel); POST /api/sessions/end {device, reason}
 * (o end() desde el proceso) cierra una, y el dispositivo lo sabe en su siguiente aviso.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionsRoutes {
    private final Map<String, JSONObject> watching = new LinkedHashMap<>();
    private final Map<String, String> ended = new LinkedHashMap<>();

    SessionsRoutes(StandInServer s) {
        s.route("/api/sessions", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/api/sessions") && !post) {
                StandInServer.json(ex, 200, sessions());
            } else if (path.equals("/api/sessions/watching") && post) {
                JSONObject in = new JSONObject(StandInServer.body(ex));
                StandInServer.json(ex, 200, watching(in.optString("user"), in.optString("device"), in.optString("title")));
            } else if (path.equals("/api/sessions/end") && post) {
                JSONObject in = new JSONObject(StandInServer.body(ex));
                boolean found = end(in.optString("device"), in.optString("reason"));
                StandInServer.json(ex, found ? 200 : 404, new JSONObject().put("ok", found));
            } else {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
            }
        });
    }

    private synchronized JSONObject watching(String user, String device, String title) throws Exception {
        String reason = ended.remove(device);
        if (reason != null) return new JSONObject().put("ended", true).put("reason", reason);
        if (title.isEmpty()) watching.remove(device);
        else watching.put(device, new JSONObject().put("user", user).put("device", device).put("title", title)
                .put("since", System.currentTimeMillis()));
        return new JSONObject().put("ended", false);
    }

    /** Sesiones abiertas: [{user, device, title, since}]. */
    public synchronized JSONArray sessions() {
        return new JSONArray(watching.values());
    }

    /** Cierra la sesion del dispositivo; false si no ve nada. */
    public synchronized boolean end(String device, String reason) {
        if (watching.remove(device) == null) return false;
        ended.put(device, reason == null ? "" : reason);
        return true;
    }
}
