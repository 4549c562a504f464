/*
 * Stand-in de la agenda de partidos del panel: GET /api/matches (la agenda, con horas relativas a
 * ahora: terminados, en vivo y por jugar, transmitidos por canales del catalogo) y
 * GET /api/matches/{id} (marcador, alineaciones, tabla y ultimos enfrentamientos), desde
 * matches.json. Peticiones firmadas con las cabeceras de PanelAuth.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves invented fixtures: each kick-off is the server's start time plus startMin minutes, so a
 * match moves from upcoming to live to finished as real time passes, and a score shows only once
 * it is live or finished. Requests must pass PanelRoutes.signed; the detail route matches the id
 * after /api/matches/ and otherwise answers 404.
 */
public final class MatchesRoutes {
    /** Duracion de un partido con descanso, en minutos. */
    private static final int LENGTH_MIN = 115;

    private final JSONObject data;
    /** Hora de arranque (s): las horas de la agenda son relativas a ella. */
    private final long base = System.currentTimeMillis() / 1000;

    MatchesRoutes(StandInServer s) throws Exception {
        data = s.data("matches");
        s.route("/api/matches", this::handle);
    }

    private void handle(HttpExchange ex) throws Exception {
        if (!PanelRoutes.signed(ex)) return;
        String path = ex.getRequestURI().getPath();
        long now = System.currentTimeMillis() / 1000;
        JSONArray all = data.getJSONArray("matches");
        if (path.equals("/api/matches") || path.equals("/api/matches/")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < all.length(); i++) out.put(match(all.getJSONObject(i), now));
            StandInServer.json(ex, 200, new JSONObject().put("matches", out));
            return;
        }
        String id = path.substring("/api/matches/".length());
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getLong("id")).equals(id)) {
                StandInServer.json(ex, 200, detail(all.getJSONObject(i), now));
                return;
            }
        }
        StandInServer.json(ex, 404, new JSONObject().put("error", "partido desconocido"));
    }

    /** Un partido como lo da el panel, con estado, minuto y marcador segun la hora. */
    private JSONObject match(JSONObject m, long now) throws Exception {
        long start = base + m.getLong("startMin") * 60;
        long minutes = (now - start) / 60;
        // A match is finished 115 minutes after kick-off, live from kick-off and empty before it;
        // while live, elapsed drops 15 break minutes past minute 45 and is clamped to 1..90, so 60
        // minutes in gives 45 and 100 gives 85.
        String status = minutes >= LENGTH_MIN ? "finished" : now >= start ? "live" : "";
        JSONObject comp = data.getJSONObject("competitions").getJSONObject(m.getString("competition"));
        JSONArray score = m.optJSONArray("score");
        boolean scored = score != null && !status.isEmpty();
        return new JSONObject()
                .put("id", m.getLong("id")).put("start", start).put("status", status)
                .put("elapsed", status.equals("live") ? Math.max(1, Math.min(90, minutes > 45 ? minutes - 15 : minutes)) : 0)
                .put("scoreHome", scored ? score.get(0) : JSONObject.NULL)
                .put("scoreAway", scored ? score.get(1) : JSONObject.NULL)
                .put("competition", m.getString("competition")).put("competitionLogo", comp.getString("logo"))
                .put("round", m.getString("round")).put("home", m.getString("home")).put("away", m.getString("away"))
                .put("homeLogo", logo(m.getString("home"))).put("awayLogo", logo(m.getString("away")))
                .put("venue", m.getString("venue")).put("city", m.getString("city"))
                .put("channels", m.getJSONArray("channels"));
    }

    private String logo(String team) throws Exception {
        JSONObject t = data.getJSONObject("teams").optJSONObject(team);
        return t == null ? "" : t.getString("logo");
    }

    private JSONObject detail(JSONObject m, long now) throws Exception {
        JSONObject s = match(m, now);
        String home = s.getString("home"), away = s.getString("away");
        JSONObject teams = data.getJSONObject("teams");
        // Las alineaciones se conocen una hora antes del inicio.
        boolean lineups = teams.has(home) && teams.has(away) && now >= s.getLong("start") - 3600;
        JSONObject d = new JSONObject()
                .put("scoreHome", s.get("scoreHome")).put("scoreAway", s.get("scoreAway"))
                .put("elapsed", s.getInt("elapsed")).put("venue", s.getString("venue")).put("city", s.getString("city"))
                .put("test", false).put("limited", false).put("lineupsAvailable", lineups);
        if (lineups) d.put("home", side(home)).put("away", side(away));
        JSONArray table = data.getJSONObject("competitions").getJSONObject(s.getString("competition")).optJSONArray("standings");
        d.put("standingsAvailable", table != null);
        if (table != null) {
            d.put("standingsTitle", s.getString("competition") + " · Clasificación");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < table.length(); i++) {
                JSONArray r = table.getJSONArray(i);
                String team = r.getString(0);
                rows.put(new JSONObject().put("rank", i + 1).put("team", team).put("logo", logo(team))
                        .put("played", r.getInt(1)).put("goalDiff", r.getInt(2)).put("points", r.getInt(3))
                        .put("home", team.equals(home)).put("away", team.equals(away)));
            }
            d.put("rows", rows);
        }
        List<JSONObject> meetings = new ArrayList<>();
        JSONArray past = data.getJSONArray("meetings");
        for (int i = 0; i < past.length(); i++) {
            JSONObject p = past.getJSONObject(i);
            boolean pair = (p.getString("home").equals(home) && p.getString("away").equals(away))
                    || (p.getString("home").equals(away) && p.getString("away").equals(home));
            if (pair) meetings.add(new JSONObject(p.toString()).put("ts", now - p.getLong("daysAgo") * 86400));
        }
        return d.put("meetings", new JSONArray(meetings));
    }

    private JSONObject side(String team) throws Exception {
        JSONObject t = data.getJSONObject("teams").getJSONObject(team);
        JSONArray xi = new JSONArray();
        JSONArray players = t.getJSONArray("xi");
        for (int i = 0; i < players.length(); i++) {
            JSONArray p = players.getJSONArray(i);
            xi.put(new JSONObject().put("number", p.getInt(0)).put("name", p.getString(1)).put("pos", p.getString(2)));
        }
        return new JSONObject().put("team", team).put("formation", t.getString("formation"))
                .put("coach", t.getString("coach")).put("startXI", xi);
    }
}
