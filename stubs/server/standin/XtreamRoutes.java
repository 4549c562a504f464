/*
 * Stand-in del servidor de estilo Xtream: player_api.php (login con user_info, listados, fichas),
 * los archivos de stream /{live|movie|series}/{usuario}/{clave}/{id}.{ext} y las imagenes
 * /images/NOMBRE.png, desde xtream.json. Otras areas anaden acciones con action().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XtreamRoutes {
    /** Accion de player_api.php para una cuenta activa; devuelve el JSON a enviar o null (404). */
    public interface Action { Object answer(JSONObject account, Map<String, String> query) throws Exception; }

    private final JSONObject data;
    private final String origin;
    private final Map<String, Action> actions = new ConcurrentHashMap<>();

    XtreamRoutes(StandInServer s) throws Exception {
        data = s.data("xtream");
        origin = s.origin();
        action("get_live_categories", (a, q) -> data.getJSONArray("live_categories"));
        action("get_vod_categories", (a, q) -> data.getJSONArray("vod_categories"));
        action("get_series_categories", (a, q) -> data.getJSONArray("series_categories"));
        action("get_live_streams", (a, q) -> listing("live_streams", q));
        action("get_vod_streams", (a, q) -> listing("vod_streams", q));
        action("get_series", (a, q) -> listing("series", q));
        action("get_vod_info", (a, q) -> vodInfo(q.get("vod_id")));
        action("get_series_info", (a, q) -> seriesInfo(q.get("series_id")));
        s.route("/player_api.php", this::playerApi);
        for (String kind : new String[] {"live", "movie", "series", "hls"}) s.route("/" + kind + "/", this::stream);
        s.route("/images/", this::image);
    }

    public JSONObject data() { return data; }

    public void action(String name, Action a) { actions.put(name, a); }

    /** La cuenta con ese usuario y clave, o null. */
    public JSONObject account(String user, String password) throws Exception {
        JSONArray all = data.getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getString("username").equals(user) && a.getString("password").equals(password)) return a;
        }
        return null;
    }

    /** Activa y sin vencer. */
    public static boolean active(JSONObject account) throws Exception {
        return "Active".equals(account.getString("status")) && account.getInt("expDays") > 0;
    }

    private void playerApi(HttpExchange ex) throws Exception {
        Map<String, String> q = StandInServer.query(ex);
        JSONObject account = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        String action = q.get("action");
        if (account == null) {
            StandInServer.json(ex, action == null ? 200 : 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
        } else if (action == null) {
            StandInServer.json(ex, 200, login(account));
        } else if (!active(account)) {
            StandInServer.json(ex, 403, new JSONObject().put("user_info", userInfo(account)));
        } else {
            Action a = actions.get(action);
            Object answer = a == null ? null : a.answer(account, q);
            if (answer == null) StandInServer.json(ex, 404, "{}");
            else StandInServer.json(ex, 200, answer);
        }
    }

    private JSONObject login(JSONObject account) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject server = new JSONObject().put("url", "127.0.0.1").put("port", origin.substring(origin.lastIndexOf(':') + 1))
                .put("server_protocol", "http").put("timezone", "Europe/Madrid")
                .put("timestamp_now", now).put("time_now", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        return new JSONObject().put("user_info", userInfo(account)).put("server_info", server);
    }

    private static JSONObject userInfo(JSONObject a) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Dates are counted from the time of the request instead of being stored: expDays 30 gives
        // exp_date now + 2,592,000 seconds on every call, and created_at defaults to 400 days
        // back.
        return new JSONObject().put("username", a.getString("username")).put("password", a.getString("password"))
                .put("message", "").put("auth", 1).put("status", a.getString("status"))
                .put("exp_date", String.valueOf(now + a.getLong("expDays") * 86400))
                .put("is_trial", a.getString("is_trial")).put("active_cons", a.getString("active_cons"))
                .put("created_at", String.valueOf(now - a.optLong("createdDays", 400) * 86400)).put("max_connections", a.getString("max_connections"))
                .put("allowed_output_formats", formats(a));
    }

    /** Formatos de salida de la cuenta en vivo: los dos si sus datos no dicen otra cosa. */
    private static JSONArray formats(JSONObject a) {
        JSONArray f = a.optJSONArray("formats");
        return f != null ? f : new JSONArray().put("m3u8").put("ts");
    }

    /** Un listado sin los datos de ficha; con category_id solo esa categoria. */
    private JSONArray listing(String key, Map<String, String> q) throws Exception {
        JSONArray all = data.getJSONArray(key);
        JSONArray out = new JSONArray();
        String category = q.get("category_id");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            if (category != null && !category.equals(item.getString("category_id"))) continue;
            item.remove("info");
            item.remove("seasons");
            out.put(item);
        }
        return out;
    }

    private JSONObject find(String key, String idField, String id) throws Exception {
        JSONArray all = data.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (String.valueOf(item.getInt(idField)).equals(id)) return item;
        }
        return null;
    }

    private JSONObject vodInfo(String id) throws Exception {
        JSONObject movie = find("vod_streams", "stream_id", id);
        if (movie == null) return null;
        JSONObject info = new JSONObject(movie.getJSONObject("info").toString())
                .put("name", movie.getString("name")).put("movie_image", movie.getString("stream_icon"))
                .put("backdrop_path", new JSONArray().put(origin + "/images/backdrop-" + id + ".png"))
                .put("releasedate", movie.getString("releasedate")).put("rating", movie.getString("rating"));
        JSONObject data = new JSONObject().put("stream_id", movie.getInt("stream_id")).put("name", movie.getString("name"))
                .put("added", movie.getString("added")).put("category_id", movie.getString("category_id"))
                .put("container_extension", movie.getString("container_extension"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    private JSONObject seriesInfo(String id) throws Exception {
        JSONObject show = find("series", "series_id", id);
        if (show == null) return null;
        JSONObject info = new JSONObject(show.getJSONObject("info").toString())
                .put("name", show.getString("name")).put("cover", show.getString("cover"))
                .put("backdrop_path", new JSONArray().put(origin + "/images/backdrop-" + id + ".png"))
                .put("releaseDate", show.getString("releaseDate")).put("rating", show.getString("rating"));
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONObject counts = show.getJSONObject("seasons");
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String season = it.next();
            int n = counts.getInt(season);
            seasons.put(new JSONObject().put("season_number", Integer.parseInt(season))
                    .put("name", "Temporada " + season).put("episode_count", n));
            JSONArray list = new JSONArray();
            for (int e = 1; e <= n; e++) {
                int epId = episodeId(show.getInt("series_id"), Integer.parseInt(season), e);
                list.put(new JSONObject().put("id", String.valueOf(epId)).put("episode_num", e)
                        .put("season", Integer.parseInt(season)).put("container_extension", "mp4")
                        .put("title", show.getString("name") + " - T" + season + " E" + e)
                        .put("info", new JSONObject().put("movie_image", origin + "/images/episode-" + epId + ".png")
                                .put("plot", "Episodio " + e + " de la temporada " + season + ".")
                                .put("duration_secs", 2400).put("container_extension", "mp4")));
            }
            episodes.put(season, list);
        }
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    private static int episodeId(int seriesId, int season, int episode) {
        // Episode ids are computed, not stored as on a real panel. Series 7, season 2, episode 3
        // gives 7203, and holds reverses it with /1000, %1000/100 and %100, so the scheme
        // round-trips only seasons up to 9 and episodes up to 99.
        return seriesId * 1000 + season * 100 + episode;
    }

    /** Si el id existe para ese tipo de stream. */
    private boolean holds(String kind, int id) throws Exception {
        if (kind.equals("live")) return find("live_streams", "stream_id", String.valueOf(id)) != null;
        if (kind.equals("movie")) return find("vod_streams", "stream_id", String.valueOf(id)) != null;
        JSONObject show = find("series", "series_id", String.valueOf(id / 1000));
        if (show == null) return false;
        int season = id % 1000 / 100, episode = id % 100;
        return episode >= 1 && episode <= show.getJSONObject("seasons").optInt(String.valueOf(season), 0);
    }

    /** /{tipo}/{usuario}/{clave}/{id}.{ext}: paquetes MPEG-TS; en vivo, emitidos durante un rato. */
    private void stream(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        // "", tipo, usuario, clave, id.ext
        int dot = parts.length == 5 ? parts[4].lastIndexOf('.') : -1;
        JSONObject account = dot < 0 ? null : account(parts[2], parts[3]);
        int id = -1;
        try { if (dot > 0) id = Integer.parseInt(parts[4].substring(0, dot)); } catch (NumberFormatException ignored) {}
        // /hls/...: los segmentos que nombran las listas de los canales en vivo.
        String kind = parts[1].equals("hls") ? "live" : parts[1];
        if (account == null || id < 0 || !holds(kind, id)) { StandInServer.send(ex, 404, "text/plain", new byte[0]); return; }
        if (!active(account)) { StandInServer.send(ex, 403, "text/plain", new byte[0]); return; }
        String ext = parts[4].substring(dot + 1);
        if (parts[1].equals("live") && !formats(account).toString().contains("\"" + ext + "\"")) { StandInServer.send(ex, 403, "text/plain", new byte[0]); return; }
        if (ext.equals("m3u8")) {
            // The playlist names a single 10-second segment and has no #EXT-X-ENDLIST, so HLS
            // players treat it as live and reload it; for live channels the segment path goes
            // through /hls/.
            String list = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n"
                    + (kind.equals("live") ? "/hls/" + parts[2] + "/" + parts[3] + "/" : "") + id + ".ts\n";
            StandInServer.send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes("UTF-8"));
            return;
        }
        byte[] chunk = packets(id, 64);
        if (!kind.equals("live")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Movies and episodes are 16 copies of the same 64 packets, 192,512 bytes whatever the
            // title.
            for (int i = 0; i < 16; i++) all.write(chunk);
            StandInServer.send(ex, 200, "video/mp2t", all.toByteArray());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            // Emision sin fin, como en vivo: sigue hasta que el cliente corta.
            while (true) {
                os.write(chunk);
                os.flush();
                Thread.sleep(200);
            }
        } catch (java.io.IOException closedByClient) {
        }
    }

    /** n paquetes TS de 188 bytes (sincronismo 0x47, PID del canal) con carga fija. */
    private static byte[] packets(int id, int n) {
        // Each packet has PID 0x100 plus the low byte of the id (id 5 gives 0x105), payload-only
        // adaptation control, a continuity counter cycling 0 to 15 and an all-0xff payload; no PAT
        // or PMT is ever sent, so there is no program to decode.
        byte[] out = new byte[188 * n];
        for (int p = 0; p < n; p++) {
            int at = p * 188;
            out[at] = 0x47;
            out[at + 1] = 0x01;
            out[at + 2] = (byte) (id & 0xff);
            out[at + 3] = (byte) (0x10 | (p & 0x0f));
            for (int i = 4; i < 188; i++) out[at + i] = (byte) 0xff;
        }
        return out;
    }

    /** Imagen PNG de un solo color derivado del nombre. */
    private void image(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        BufferedImage img = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.7f));
        g.fillRect(0, 0, 64, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StandInServer.send(ex, 200, "image/png", out.toByteArray());
    }
}
