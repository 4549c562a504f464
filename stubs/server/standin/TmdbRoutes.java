/*
 * Stand-in de la API v3 de TMDB (api.themoviedb.org/3), solo lo que la app llama:
 * GET /3/search/person?query= y GET /3/person/{id}/movie_credits | tv_credits. Las personas y sus
 * titulos salen del reparto ("info.cast") de las peliculas y series de xtream.json, asi que los
 * titulos coinciden con los del catalogo. Pide api_key igual a la "tmdb.apiKey" de la config del
 * panel; si no, 401 como TMDB.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the api_key query parameter is checked, whereas TMDB also accepts a Bearer token in the
 * Authorization header; such a request gets 401 here.
 */
public final class TmdbRoutes {
    private final String apiKey;
    /** Personas en orden de aparicion; el id TMDB es 1000 + posicion. */
    private final List<String> people = new ArrayList<>();
    private final JSONObject catalog;

    TmdbRoutes(StandInServer s) throws Exception {
        apiKey = s.data("panel").getJSONObject("config").getJSONObject("tmdb").getString("apiKey");
        catalog = s.area(XtreamRoutes.class).data();
        for (String list : new String[] {"vod_streams", "series"}) {
            JSONArray items = catalog.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                for (String name : cast(items.getJSONObject(i))) if (!people.contains(name)) people.add(name);
            }
        }
        s.route("/3/", this::handle);
    }

    /** Reparto de un titulo; "Voces de X" cuenta como X. */
    private static List<String> cast(JSONObject item) {
        List<String> out = new ArrayList<>();
        JSONObject info = item.optJSONObject("info");
        for (String part : (info == null ? "" : info.optString("cast")).split(",")) {
            String name = part.trim().replaceFirst("^Voces de ", "");
            if (!name.isEmpty()) out.add(name);
        }
        return out;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = StandInServer.query(ex);
        if (!apiKey.equals(q.get("api_key"))) {
            StandInServer.json(ex, 401, new JSONObject().put("success", false).put("status_code", 7)
                    .put("status_message", "Invalid API key: You must be granted a valid key."));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/3/search/person")) {
            String wanted = fold(q.getOrDefault("query", ""));
            JSONArray results = new JSONArray();
            // Matching is an accent- and case-insensitive substring test over every known name,
            // and all hits come back as one page, where TMDB pages its search results; an empty
            // query gives no results.
            for (int i = 0; i < people.size() && !wanted.isEmpty(); i++) {
                if (fold(people.get(i)).contains(wanted)) {
                    results.put(new JSONObject().put("id", 1000 + i).put("name", people.get(i))
                            .put("known_for_department", "Acting"));
                }
            }
            StandInServer.json(ex, 200, new JSONObject().put("page", 1).put("results", results)
                    .put("total_results", results.length()).put("total_pages", 1));
            return;
        }
        String[] parts = path.split("/");   // "", "3", "person", id, credits
        int who = parts.length == 5 && parts[2].equals("person") ? index(parts[3]) : -1;
        boolean movies = parts.length == 5 && parts[4].equals("movie_credits");
        if (who < 0 || !(movies || parts[4].equals("tv_credits"))) {
            StandInServer.json(ex, 404, new JSONObject().put("success", false).put("status_code", 34)
                    .put("status_message", "The resource you requested could not be found."));
            return;
        }
        JSONArray items = catalog.getJSONArray(movies ? "vod_streams" : "series");
        JSONArray credits = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!cast(item).contains(people.get(who))) continue;
            String title = item.getString("name");
            credits.put(movies
                    ? new JSONObject().put("id", item.getInt("stream_id")).put("title", title).put("original_title", title)
                    : new JSONObject().put("id", item.getInt("series_id")).put("name", title).put("original_name", title));
        }
        // Crew is always empty, and each credit carries only an id and titles, far less than a
        // TMDB credit.
        StandInServer.json(ex, 200, new JSONObject().put("id", 1000 + who).put("cast", credits).put("crew", new JSONArray()));
    }

    private int index(String id) {
        try {
            int i = Integer.parseInt(id) - 1000;
            return i >= 0 && i < people.size() ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
