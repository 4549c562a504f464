package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logica pura de la agenda de partidos: lectura del JSON del panel (GET /api/matches,
 * {"matches":[...]}), en vivo y terminado, etiquetas de dia y hora, agrupado por dia y por
 * competicion, y los canales de la lista que transmiten cada partido. Tiempos en segundos.
 */
final class MatchesLogic {
    private MatchesLogic() {}

    /** Sin estado del panel, un partido se da por terminado a las 2 h 30 de empezar. */
    static final long LENGTH_S = 150 * 60;

    private static final String[] DAYS = {"Domingo", "Lunes", "Martes", "Miércoles", "Jueves",
            "Viernes", "Sábado"};
    private static final String[] MONTHS = {"enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};

    /** Un partido de la agenda. Los textos nunca son null; sin visitante es un evento suelto. */
    static final class Match {
        long id;
        long start;
        /** "live", "finished" o "" (entonces decide la hora). */
        String status = "";
        int elapsed;
        /** -1 sin marcador. */
        int scoreHome = -1, scoreAway = -1;
        String competition = "", competitionLogo = "", round = "";
        String home = "", away = "", homeLogo = "", awayLogo = "";
        String venue = "", city = "";
        /** Nombres de los canales que lo transmiten, en orden. */
        List<String> channels = new ArrayList<String>();

        boolean hasScore() {
            return scoreHome >= 0 && scoreAway >= 0;
        }

        /** Titulo para el reproductor. */
        String title() {
            return away.isEmpty() ? home : home + " vs. " + away;
        }

        static Match from(JSONObject o) {
            Match m = new Match();
            m.id = o.optLong("id");
            m.start = o.optLong("start");
            m.status = o.optString("status", "");
            m.elapsed = o.optInt("elapsed");
            m.scoreHome = score(o, "scoreHome");
            m.scoreAway = score(o, "scoreAway");
            m.competition = text(o, "competition");
            m.competitionLogo = text(o, "competitionLogo");
            m.round = text(o, "round");
            m.home = text(o, "home");
            m.away = text(o, "away");
            m.homeLogo = text(o, "homeLogo");
            m.awayLogo = text(o, "awayLogo");
            m.venue = text(o, "venue");
            m.city = text(o, "city");
            JSONArray ch = o.optJSONArray("channels");
            for (int i = 0; ch != null && i < ch.length(); i++) {
                String name = ch.optString(i, "").trim();
                if (!name.isEmpty()) m.channels.add(name);
            }
            return m;
        }
    }

    /** Un grupo de partidos: un dia o una competicion (con su escudo). */
    static final class Day {
        final String label;
        String logo = "";
        final List<Match> matches = new ArrayList<Match>();

        Day(String label) {
            this.label = label;
        }
    }

    static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    /** Un marcador; -1 si falta o es null. */
    static int score(JSONObject o, String key) {
        return o.isNull(key) ? -1 : o.optInt(key, -1);
    }

    /** La agenda tal como la da el panel: {"matches":[...]}; lo que no se lee se salta. */
    static List<Match> parse(JSONObject body) {
        ArrayList<Match> out = new ArrayList<Match>();
        JSONArray list = body == null ? null : body.optJSONArray("matches");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong("start") > 0) out.add(Match.from(o));
        }
        return out;
    }

    static boolean isFinished(Match m, long now) {
        if (m.status.equals("finished")) return true;
        if (m.status.equals("live")) return false;
        return now >= m.start + LENGTH_S;
    }

    static boolean isLive(Match m, long now) {
        if (m.status.equals("live")) return true;
        return !isFinished(m, now) && now >= m.start;
    }

    /**
     * Lo que queda por ver, primero los que estan en vivo y despues por hora. Con limit > 0 (la
     * fila del inicio) solo los que un canal de la lista transmite, como mucho limit.
     */
    static List<Match> visibleFor(List<Match> all, final long now, int limit, JSONArray channels) {
        ArrayList<Match> out = new ArrayList<Match>();
        if (all == null) return out;
        boolean needChannel = limit > 0 && channels != null && channels.length() > 0;
        for (Match m : all) {
            if (isFinished(m, now)) continue;
            if (needChannel && resolve(m, channels).isEmpty()) continue;
            out.add(m);
        }
        Collections.sort(out, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                boolean la = isLive(a, now), lb = isLive(b, now);
                if (la != lb) return la ? -1 : 1;
                return Long.compare(a.start, b.start);
            }
        });
        return limit > 0 && out.size() > limit ? new ArrayList<Match>(out.subList(0, limit)) : out;
    }

    /** Un grupo por competicion, en el orden en que aparecen. */
    static List<Day> groupByCompetition(List<Match> list) {
        LinkedHashMap<String, Day> groups = new LinkedHashMap<String, Day>();
        for (Match m : list) {
            String name = m.competition.isEmpty() ? "Otros" : m.competition;
            Day d = groups.get(name);
            if (d == null) groups.put(name, d = new Day(name));
            if (d.logo.isEmpty()) d.logo = m.competitionLogo;
            d.matches.add(m);
        }
        return new ArrayList<Day>(groups.values());
    }

    /** Un grupo por dia local de comienzo, en orden de dias. */
    static List<Day> groupByDay(List<Match> list, long now, TimeZone tz) {
        ArrayList<Match> sorted = new ArrayList<Match>(list);
        Collections.sort(sorted, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                return Long.compare(a.start, b.start);
            }
        });
        LinkedHashMap<Long, Day> groups = new LinkedHashMap<Long, Day>();
        for (Match m : sorted) {
            long key = dayNumber(m.start, tz);
            Day d = groups.get(key);
            if (d == null) groups.put(key, d = new Day(dayLabel(m.start, now, tz)));
            d.matches.add(m);
        }
        return new ArrayList<Day>(groups.values());
    }

    private static long dayNumber(long ts, TimeZone tz) {
        long ms = ts * 1000L;
        return Math.floorDiv(ms + tz.getOffset(ms), 86_400_000L);
    }

    private static Calendar calendar(long ts, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(ts * 1000L);
        return c;
    }

    /** "Hoy", "Mañana", "Ayer" o "Sáb 12 abr". */
    static String dayLabel(long start, long now, TimeZone tz) {
        long diff = dayNumber(start, tz) - dayNumber(now, tz);
        if (diff == 0) return "Hoy";
        if (diff == 1) return "Mañana";
        if (diff == -1) return "Ayer";
        Calendar c = calendar(start, tz);
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3) + " "
                + c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)].substring(0, 3);
    }

    /** "21:05". */
    static String timeLabel(long start, TimeZone tz) {
        Calendar c = calendar(start, tz);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** "Sábado 12 de abril". */
    static String fullDate(long start, TimeZone tz) {
        Calendar c = calendar(start, tz);
        return DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + c.get(Calendar.DAY_OF_MONTH) + " de "
                + MONTHS[c.get(Calendar.MONTH)];
    }

    /** "12/04/2024". */
    static String shortDate(long ts, TimeZone tz) {
        Calendar c = calendar(ts, tz);
        return String.format(Locale.US, "%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** "Local vs. Visita", con el marcador si ya empezo; un evento suelto es solo su nombre. */
    static String headline(Match m, long now) {
        if (m.away.isEmpty()) return m.home;
        return m.home + " " + versus(m, now) + " " + m.away;
    }

    /** El marcador si el partido ya empezo y lo hay; si no, "vs.". */
    static String versus(Match m, long now) {
        if (m.hasScore() && (isLive(m, now) || isFinished(m, now)))
            return m.scoreHome + " – " + m.scoreAway;
        return "vs.";
    }

    /** Cuando es, para la tarjeta del inicio: "Hoy 21:00", "Mañana 18:30", "Final". */
    static String shortWhen(Match m, long now, TimeZone tz) {
        if (isFinished(m, now)) return "Final";
        return dayLabel(m.start, now, tz) + " " + timeLabel(m.start, tz);
    }

    /** Lo que falta para el comienzo, o el minuto si ya se juega. */
    static String countdown(Match m, long now) {
        if (isFinished(m, now)) return "Finalizado";
        if (isLive(m, now)) {
            if (m.elapsed > 0) return "Minuto " + m.elapsed;
            return "Comenzó hace " + Math.max(1, (now - m.start) / 60) + " min";
        }
        long left = m.start - now;
        if (left < 60) return "Por comenzar";
        long min = left / 60;
        if (min < 60) return "Empieza en " + min + " min";
        if (min < 24 * 60) return "Empieza en " + (min / 60) + " h " + (min % 60) + " min";
        long days = (min + 12 * 60) / (24 * 60);
        return days == 1 ? "Falta 1 día" : "Faltan " + days + " días";
    }

    /** Antiguedad de la agenda guardada; negativo si todavia no se bajo. */
    static String ageLabel(long seconds) {
        if (seconds < 0) return "Cargando la agenda…";
        if (seconds < 60) return "Actualizado hace un momento";
        if (seconds < 3600) return "Actualizado hace " + (seconds / 60) + " min";
        if (seconds < 86400) return "Actualizado hace " + (seconds / 3600) + " h";
        return "Actualizado hace " + (seconds / 86400) + " días";
    }

    // Claves de los nombres de la ultima lista de canales (se consulta en cada fila).
    private static JSONArray keyedList;
    private static String[] keys;

    /** Canales de la lista que transmiten el partido, en el orden de sus transmisiones. */
    static List<JSONObject> resolve(Match m, JSONArray channels) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        if (channels == null || m.channels.isEmpty()) return out;
        String[] k = keysOf(channels);
        HashSet<Integer> seen = new HashSet<Integer>();
        for (String wanted : m.channels) {
            String w = channelKey(wanted);
            if (w.isEmpty()) continue;
            for (int i = 0; i < k.length; i++) {
                if (!w.equals(k[i])) continue;
                JSONObject c = channels.optJSONObject(i);
                if (seen.add(c.optInt("stream_id", -1 - i))) out.add(c);
            }
        }
        return out;
    }

    private static synchronized String[] keysOf(JSONArray channels) {
        if (keyedList != channels || keys.length != channels.length()) {
            String[] k = new String[channels.length()];
            for (int i = 0; i < k.length; i++) {
                JSONObject c = channels.optJSONObject(i);
                k[i] = c == null ? "" : channelKey(c.optString("name", ""));
            }
            keys = k;
            keyedList = channels;
        }
        return keys;
    }

    private static final HashSet<String> QUALITY = new HashSet<String>(java.util.Arrays.asList(
            "hd", "fhd", "sd", "uhd", "4k", "hevc", "h265", "1080p", "720p", "60fps", "backup"));

    /**
     * Clave de un nombre de canal: sin acentos, sin prefijo de pais ("AR:", "US |"), sin
     * marcas de calidad y sin espacios. "ESPN 2 HD" y "AR: ESPN2" dan "espn2", que no es "espn".
     */
    static String channelKey(String name) {
        String s = LiveLogic.fold(name).replaceFirst("^[a-z]{2,3}\\s*[:|]\\s*", "");
        StringBuilder out = new StringBuilder();
        for (String token : s.split("[^a-z0-9+]+")) {
            if (!token.isEmpty() && !QUALITY.contains(token)) out.append(token);
        }
        return out.toString();
    }
}
