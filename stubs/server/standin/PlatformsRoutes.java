/*
 * Stand-in de las plataformas de streaming del panel, desde platforms.json: GET
 * /api/platforms/summary (order, names con contenido, logos, rev) y GET /api/platforms (lo mismo
 * con entries: en que plataformas esta cada ficha). Firmadas con las cabeceras de PanelAuth.
 */
package standin;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformsRoutes {
    PlatformsRoutes(StandInServer s) throws Exception {
        JSONObject data = s.data("platforms");
        LinkedHashSet<String> names = new LinkedHashSet<>();
        JSONArray entries = data.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONArray on = entries.getJSONObject(i).getJSONArray("platforms");
            for (int j = 0; j < on.length(); j++) names.add(on.getString(j));
        }
        JSONObject logos = new JSONObject();
        JSONArray order = data.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            String name = order.getString(i);
            logos.put(name, s.origin() + "/images/platform-" + name.replaceAll("[^A-Za-z0-9]", "") + ".png");
        }
        JSONObject summary = new JSONObject().put("rev", data.getString("rev")).put("order", order)
                .put("names", new JSONArray(names)).put("logos", logos);
        JSONObject full = new JSONObject(summary.toString()).put("entries", entries);
        s.route("/api/platforms", ex -> {
            if (!PanelRoutes.signed(ex)) return;
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api/platforms/summary")) StandInServer.json(ex, 200, summary);
            else if (path.equals("/api/platforms")) StandInServer.json(ex, 200, full);
            else StandInServer.send(ex, 404, "text/plain", new byte[0]);
        });
    }
}
