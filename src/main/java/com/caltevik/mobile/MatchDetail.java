/*
 * Turns the panel's match-detail JSON into plain fields and picks a slice of the standings table
 * to show. from builds the object, hands each lineup to side, and reads every text and score
 * through MatchesLogic.text and MatchesLogic.score, so missing strings become "" and missing
 * scores -1. Entries of rows, meetings and startXI that are not objects are skipped, and the rest
 * keep their JSON order. MatchesStore.detail calls from on a worker thread and passes the result
 * to a Callback on the main thread. window works on any row list and relies on the home and away
 * flags set here.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detalle de un partido tal como lo da el panel (GET /api/matches/{id}): marcador, alineaciones,
 * tabla de posiciones y ultimos enfrentamientos. Los textos nunca son null.
 */
final class MatchDetail {
    /**
     * Receives the parsed detail; MatchesStore.detail posts it on the main thread and never passes
     * null.
     */
    interface Callback {
        void done(MatchDetail detail);
    }

    /** -1 sin marcador. */
    int scoreHome = -1, scoreAway = -1;
    int elapsed;
    String venue = "", city = "";
    /** Datos de una temporada pasada (partido de prueba). */
    boolean test;
    /** Hoy no se pudo ampliar la informacion (cupo del dia agotado). */
    boolean limited;
    boolean lineupsAvailable;
    /**
     * Never null, because side returns an empty Side when the JSON object is absent.
     */
    Side home = new Side(), away = new Side();
    boolean standingsAvailable;
    String standingsTitle = "";
    List<Row> rows = new ArrayList<Row>();
    List<Meeting> meetings = new ArrayList<Meeting>();

    static final class Side {
        String team = "", formation = "", coach = "";
        List<Player> startXI = new ArrayList<Player>();
    }

    static final class Player {
        int number;
        String name = "", pos = "";
    }

    static final class Row {
        int rank, played, goalDiff, points;
        String team = "", logo = "";
        /** Fila de uno de los dos equipos del partido. */
        boolean home, away;
    }

    static final class Meeting {
        String home = "", away = "", competition = "";
        /** -1 sin resultado. */
        int homeScore = -1, awayScore = -1;
        long ts;
    }

    /**
     * Both scores must be present; one known score alone still counts as no score.
     */
    boolean hasScore() {
        return scoreHome >= 0 && scoreAway >= 0;
    }

    /** Lee el JSON del detalle; lo que falta queda vacio. Un null da un detalle "limitado". */
    static MatchDetail from(JSONObject o) {
        MatchDetail d = new MatchDetail();
        if (o == null) {
            d.limited = true;
            return d;
        }
        d.scoreHome = MatchesLogic.score(o, "scoreHome");
        d.scoreAway = MatchesLogic.score(o, "scoreAway");
        d.elapsed = o.optInt("elapsed");
        d.venue = MatchesLogic.text(o, "venue");
        d.city = MatchesLogic.text(o, "city");
        d.test = o.optBoolean("test");
        d.limited = o.optBoolean("limited");
        d.lineupsAvailable = o.optBoolean("lineupsAvailable");
        d.home = side(o.optJSONObject("home"));
        d.away = side(o.optJSONObject("away"));
        d.standingsAvailable = o.optBoolean("standingsAvailable");
        d.standingsTitle = MatchesLogic.text(o, "standingsTitle");
        JSONArray rows = o.optJSONArray("rows");
        // A missing array reads as null, so the loop does nothing; entries that are not objects
        // are skipped by the continue below.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            Row row = new Row();
            row.rank = r.optInt("rank");
            row.team = MatchesLogic.text(r, "team");
            row.logo = MatchesLogic.text(r, "logo");
            row.played = r.optInt("played");
            row.goalDiff = r.optInt("goalDiff");
            row.points = r.optInt("points");
            row.home = r.optBoolean("home");
            row.away = r.optBoolean("away");
            d.rows.add(row);
        }
        JSONArray meetings = o.optJSONArray("meetings");
        for (int i = 0; meetings != null && i < meetings.length(); i++) {
            JSONObject m = meetings.optJSONObject(i);
            if (m == null) continue;
            Meeting meeting = new Meeting();
            meeting.home = MatchesLogic.text(m, "home");
            meeting.away = MatchesLogic.text(m, "away");
            meeting.homeScore = MatchesLogic.score(m, "homeScore");
            meeting.awayScore = MatchesLogic.score(m, "awayScore");
            meeting.ts = m.optLong("ts");
            meeting.competition = MatchesLogic.text(m, "competition");
            d.meetings.add(meeting);
        }
        return d;
    }

    private static Side side(JSONObject o) {
        Side s = new Side();
        if (o == null) return s;
        s.team = MatchesLogic.text(o, "team");
        s.formation = MatchesLogic.text(o, "formation");
        s.coach = MatchesLogic.text(o, "coach");
        JSONArray xi = o.optJSONArray("startXI");
        for (int i = 0; xi != null && i < xi.length(); i++) {
            JSONObject p = xi.optJSONObject(i);
            if (p == null) continue;
            Player player = new Player();
            player.number = p.optInt("number");
            player.name = MatchesLogic.text(p, "name");
            player.pos = MatchesLogic.text(p, "pos");
            s.startXI.add(player);
        }
        return s;
    }

    /**
     * Hasta max filas de la tabla alrededor de los dos equipos del partido: un tramo si entran
     * juntos, si no la mitad alrededor de cada uno. Sin equipos marcados, las primeras.
     */
    static Iterable<Row> window(List<Row> rows, int max) {
        // When everything fits, the same list is returned, not a copy.
        if (rows.size() <= max) return rows;
        int lo = -1, hi = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).home && !rows.get(i).away) continue;
            if (lo < 0) lo = i;
            hi = i;
        }
        // No row is flagged home or away, so the top of the table is shown.
        if (lo < 0) return rows.subList(0, max);
        // Both flagged rows fit in one run, which is centred on their midpoint: with 20 rows, max
        // 5 and flags at 3 and 6, (3+6+1)/2 - 2 = 3 gives rows 3 to 7.
        if (hi - lo < max) {
            int start = clampStart((lo + hi + 1) / 2 - max / 2, rows.size(), max);
            return rows.subList(start, start + max);
        }
        // The teams are too far apart, so max/2 rows go around the first and the rest around the
        // second. With 20 rows, max 5, lo 2 and hi 15: half is 2, a = 1 gives rows 1-2 and b = 14
        // gives rows 14-16. b is held at or after a + half so the two parts never overlap.
        int half = max / 2;
        int a = clampStart(lo - half / 2, rows.size(), half);
        int b = Math.max(a + half, clampStart(hi - (max - half) / 2, rows.size(), max - half));
        ArrayList<Row> out = new ArrayList<Row>(rows.subList(a, a + half));
        out.addAll(rows.subList(b, b + max - half));
        return out;
    }

    /**
     * Clamps start into [0, size - len] so subList stays in range; len never exceeds size here
     * because rows.size() is larger than max.
     */
    private static int clampStart(int start, int size, int len) {
        return Math.max(0, Math.min(start, size - len));
    }
}
