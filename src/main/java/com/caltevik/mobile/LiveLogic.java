package com.caltevik.mobile;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funciones puras del stack LIVE: coincidencia de búsqueda con acentos,
 * filtrado del guía, conteos por categoría y manejo de «recientes».
 * Sin Android, sin red.
 */
final class LiveLogic {
    private LiveLogic() {}

    /** Minúsculas, sin acentos, sin espacios laterales. */
    static String fold(String text) {
        if (text == null) return "";
        // Lowercasing and then NFD splits accented letters into a base letter plus combining
        // marks, which the regex strips: "Canción" becomes "cancion". Locale.ROOT avoids
        // locale-specific case rules.
        String n = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "").trim();
    }

    /** true si todas las palabras de la búsqueda (ya sin acentos) aparecen
     *  en el texto, también sin acentos. */
    static boolean matches(String name, String query) {
        String q = fold(query);
        // An empty or whitespace-only query matches everything.
        if (q.isEmpty()) return true;
        String hay = fold(name);
        // Every token must appear as a substring, in any order. For example, "news cnn" matches
        // "CNN News 24".
        for (String token : q.split("\\s+")) {
            if (!hay.contains(token)) return false;
        }
        return true;
    }

    /** Canales que coinciden con la búsqueda; si es numérica, también
     *  matchea por el prefijo del número de guía. */
    static ArrayList<JSONObject> filterChannels(List<JSONObject> source, String query) {
        ArrayList<JSONObject> out = new ArrayList<>();
        String q = query == null ? "" : query.trim();
        // A numeric query also matches guide numbers by prefix, so "12" matches num 12 and 125. A
        // missing num reads as 0.
        boolean numeric = q.matches("\\d+");
        for (JSONObject c : source) {
            if (q.isEmpty()
                    || matches(c.optString("name", ""), q)
                    || (numeric && String.valueOf(c.optInt("num", 0)).startsWith(q))) {
                out.add(c);
            }
        }
        return out;
    }

    /** Conteo por categoría; la clave "" = total. */
    static HashMap<String, Integer> counts(JSONArray categories) {
        HashMap<String, Integer> map = new HashMap<>();
        int total = 0;
        // A null array yields only {"": 0}.
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject c = categories.optJSONObject(i);
            if (c == null) continue;
            total++;
            String id = c.optString("category_id", "");
            Integer cur = map.get(id);
            map.put(id, cur == null ? 1 : cur + 1);
        }
        // The total is written last, so it replaces any count gathered for an empty or missing
        // category_id.
        map.put("", total);
        return map;
    }

    /** Copia de la lista sin el canal indicado. */
    static JSONArray removeRecent(JSONArray list, int streamId) {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r == null) continue;
            if (r.optInt("stream_id") != streamId) out.put(r);
        }
        return out;
    }

    /** Pone el canal al frente de recientes (sin duplicados, tope [max]). */
    static JSONArray pushRecent(JSONArray list, JSONObject chan, int max) {
        JSONArray out = new JSONArray();
        int sid = chan.optInt("stream_id");
        // A channel without a positive stream_id leaves the list unchanged. It returns the same
        // instance, or a new empty array when the list is null.
        if (sid <= 0) return list != null ? list : out;
        JSONObject keep = new JSONObject();
        try {
            // Only these keys are copied into the stored entry.
            for (String k : new String[]{"stream_id", "name", "stream_icon", "category_id", "num", "epg_channel_id"}) {
                if (chan.has(k)) keep.put(k, chan.get(k));
            }
            out.put(keep);
            // The cap includes the new head: max 20 keeps the new channel plus 19 older ones. Even
            // max ≤ 0 still returns one entry.
            for (int i = 0; list != null && i < list.length() && out.length() < max; i++) {
                JSONObject r = list.optJSONObject(i);
                if (r == null) continue;
                if (r.optInt("stream_id") != sid) out.put(r);
            }
        } catch (JSONException ignored) {}
        return out;
    }
}
