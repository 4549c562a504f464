/*
 * Stand-in de los perfiles guardados en el panel: GET /api/profiles?user=U devuelve
 * {"profiles":[...]} de esa cuenta (vacio si no hay) y PUT con el mismo cuerpo los reemplaza.
 * Firmados con las cabeceras de PanelAuth; se guardan en memoria, por cuenta.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileSyncRoutes {
    private final Map<String, JSONArray> byAccount = new HashMap<>();

    ProfileSyncRoutes(StandInServer s) {
        s.route("/api/profiles", ex -> {
            if (!PanelRoutes.signed(ex)) return;
            String user = StandInServer.query(ex).getOrDefault("user", "");
            if (user.isEmpty()) {
                StandInServer.json(ex, 400, new JSONObject().put("error", "falta user"));
            } else if (ex.getRequestMethod().equals("GET")) {
                StandInServer.json(ex, 200, new JSONObject().put("profiles", profiles(user)));
            } else if (ex.getRequestMethod().equals("PUT")) {
                JSONArray list = new JSONObject(StandInServer.body(ex)).getJSONArray("profiles");
                synchronized (byAccount) { byAccount.put(user, list); }
                StandInServer.json(ex, 200, new JSONObject().put("ok", true));
            } else {
                StandInServer.send(ex, 405, "text/plain", new byte[0]);
            }
        });
    }

    /** Los perfiles guardados de una cuenta. */
    public JSONArray profiles(String user) {
        synchronized (byAccount) { return byAccount.getOrDefault(user, new JSONArray()); }
    }
}
