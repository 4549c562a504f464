package com.caltevik.mobile;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Reglas sobre los datos de las fichas (como las fechas de TMDB). Sin red. */
final class TmdbLogic {
    private TmdbLogic() {}

    private static final Pattern DATE = Pattern.compile("((?:19|20)\\d\\d)(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?");
    private static final String[] DATE_KEYS = {"releasedate", "releaseDate", "release_date", "year"};

    /**
     * Cuanto mayor, mas nueva es la ficha: primero el dia de estreno (o el dia
     * en que se agrego, si no hay fecha) y, a igual dia, cuando se agrego o se
     * actualizo en el servidor (added, last_modified, en segundos).
     */
    static long recency(JSONObject item) {
        long added = Math.max(seconds(item, "added"), seconds(item, "last_modified"));
        long day = added / 86_400L;
        for (String key : DATE_KEYS) {
            Matcher m = DATE.matcher(item.optString(key, "").trim());
            if (!m.lookingAt()) continue;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(Integer.parseInt(m.group(1)),
                    m.group(2) == null ? 0 : Math.max(0, Math.min(11, Integer.parseInt(m.group(2)) - 1)),
                    m.group(3) == null ? 1 : Math.max(1, Math.min(31, Integer.parseInt(m.group(3)))));
            day = c.getTimeInMillis() / 86_400_000L;
            break;
        }
        return (day << 32) + (added & 0xFFFFFFFFL);
    }

    private static long seconds(JSONObject item, String key) {
        try {
            return Math.max(0, Long.parseLong(item.optString(key, "0").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
