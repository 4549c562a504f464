/*
 * Stand-in de la guia (EPG) del servidor de estilo Xtream: la accion get_short_epg de
 * player_api.php (stream_id, limit) con los programas de epg.json en franjas fijas contadas desde
 * ahora; titulo y descripcion en base64, horas en texto UTC y en segundos, como el protocolo.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes up get_short_epg from the stored titles: it finds the live_streams entry by stream_id
 * (null if none), then emits limit slots of slotMinutes each (4 when limit is missing or not a
 * number), starting at the slot boundary at or before now, with titles cycling by slot number.
 */
public final class EpgRoutes {
    private final JSONObject data;

    EpgRoutes(StandInServer s) {
        data = s.data("epg");
        XtreamRoutes xtream = s.area(XtreamRoutes.class);
        xtream.action("get_short_epg", (account, q) -> shortEpg(xtream.data(), q));
    }

    private JSONObject shortEpg(JSONObject xtream, Map<String, String> q) throws Exception {
        JSONArray channels = xtream.getJSONArray("live_streams");
        JSONObject channel = null;
        for (int i = 0; i < channels.length(); i++) {
            if (String.valueOf(channels.getJSONObject(i).getInt("stream_id")).equals(q.get("stream_id"))) {
                channel = channels.getJSONObject(i);
            }
        }
        if (channel == null) return null;
        JSONArray listings = new JSONArray();
        JSONArray titles = data.getJSONObject("channels").optJSONArray(channel.optString("epg_channel_id"));
        int limit = 4;
        try { limit = Integer.parseInt(q.getOrDefault("limit", "4")); } catch (NumberFormatException ignored) {}
        long slot = data.getInt("slotMinutes") * 60L;
        long first = System.currentTimeMillis() / 1000 / slot;
        SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        text.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (long n = first; titles != null && n < first + limit; n++) {
            String title = titles.getString((int) (n % titles.length()));
            long start = n * slot, end = start + slot;
            listings.put(new JSONObject().put("id", String.valueOf(n)).put("epg_id", channel.getString("epg_channel_id"))
                    .put("title", b64(title)).put("description", b64(title + " en " + channel.getString("name") + "."))
                    .put("start", text.format(new Date(start * 1000))).put("end", text.format(new Date(end * 1000)))
                    .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(end)));
        }
        return new JSONObject().put("epg_listings", listings);
    }

    private static String b64(String s) throws Exception {
        return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
    }
}
