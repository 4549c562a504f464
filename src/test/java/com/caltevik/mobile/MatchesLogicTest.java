/*
 * Plain JUnit checks of MatchesLogic and MatchDetail against a fixed clock and the Buenos Aires
 * zone. Schedules are built as JSON strings from short helpers, parsed once, then passed to the
 * functions under test for day and time labels, live or finished state, grouping, channel matching
 * and the standings window. The parts are independent: each test builds its own schedule from NOW,
 * so the results do not depend on the real clock.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Agenda de partidos: etiquetas, en vivo y terminado, agrupado, canales y tabla. */
public class MatchesLogicTest {
    private static final TimeZone BA = TimeZone.getTimeZone("America/Argentina/Buenos_Aires");
    /**
     * The value is in epoch seconds; every start is NOW plus an offset in seconds. By the asserts
     * below it reads 19:00 in Buenos Aires and 22:00 in UTC.
     */
    private static final long NOW = 1_736_028_000L; // sabado 4/1/2025 19:00 en Buenos Aires

    private static List<MatchesLogic.Match> schedule(String... matches) throws Exception {
        return MatchesLogic.parse(new JSONObject("{\"matches\":[" + String.join(",", matches) + "]}"));
    }

    /**
     * Every match gets id 1 and away team B. extra is spliced in as raw JSON fields, so m("A",
     * 3600, "") gives a match for A starting one hour after NOW.
     */
    private static String m(String home, long startOffset, String extra) {
        return "{\"id\":1,\"start\":" + (NOW + startOffset) + ",\"home\":\"" + home + "\",\"away\":\"B\""
                + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    private static String homes(List<MatchesLogic.Match> list) {
        ArrayList<String> out = new ArrayList<>();
        for (MatchesLogic.Match x : list) out.add(x.home);
        return out.toString();
    }

    @Test public void dayAndTimeLabelsFollowTheViewersZone() {
        // 19:00 plus 4 hours is 23:00, still "Hoy"; plus 5 hours crosses local midnight to
        // "Mañana". Minus 20 hours is 23:00 on the day before, "Ayer". Two days ahead falls
        // outside these names and gets a weekday label.
        assertEquals("Hoy", MatchesLogic.dayLabel(NOW + 4 * 3600, NOW, BA));
        assertEquals("Mañana", MatchesLogic.dayLabel(NOW + 5 * 3600, NOW, BA));
        assertEquals("Ayer", MatchesLogic.dayLabel(NOW - 20 * 3600, NOW, BA));
        assertEquals("Lun 6 ene", MatchesLogic.dayLabel(NOW + 2 * 86400, NOW, BA));
        assertEquals("19:00", MatchesLogic.timeLabel(NOW, BA));
        assertEquals("22:00", MatchesLogic.timeLabel(NOW, TimeZone.getTimeZone("UTC")));
        assertEquals("Sábado 4 de enero", MatchesLogic.fullDate(NOW, BA));
        assertEquals("04/01/2025", MatchesLogic.shortDate(NOW, BA));
    }

    @Test public void liveAndFinishedComeFromThePanelStatusElseFromTheClock() throws Exception {
        // Starts relative to NOW: Soon +90 min, Playing −30 min, Long −200 min with live status,
        // Over −200 min with no status, Early −10 min with finished status.
        List<MatchesLogic.Match> s = schedule(m("Soon", 90 * 60, ""), m("Playing", -30 * 60, ""),
                m("Long", -200 * 60, "\"status\":\"live\",\"elapsed\":118,\"scoreHome\":2,\"scoreAway\":2"),
                m("Over", -200 * 60, ""), m("Early", -10 * 60, "\"status\":\"finished\""));
        assertFalse(MatchesLogic.isLive(s.get(0), NOW));
        assertEquals("Empieza en 1 h 30 min", MatchesLogic.countdown(s.get(0), NOW));
        assertEquals("Soon vs. B", MatchesLogic.headline(s.get(0), NOW));
        assertTrue(MatchesLogic.isLive(s.get(1), NOW));
        assertEquals("Comenzó hace 30 min", MatchesLogic.countdown(s.get(1), NOW));
        assertTrue(MatchesLogic.isLive(s.get(2), NOW));
        assertEquals("2 – 2", MatchesLogic.versus(s.get(2), NOW));
        // With no status, a match that started 200 minutes ago counts as finished by the clock. A
        // finished status from the panel wins over the clock even 10 minutes after kickoff.
        assertTrue(MatchesLogic.isFinished(s.get(3), NOW));
        assertTrue(MatchesLogic.isFinished(s.get(4), NOW));
        // Both finished matches are dropped, and the rest come out in start order: −200, −30, +90
        // minutes.
        assertEquals("[Long, Playing, Soon]", homes(MatchesLogic.visibleFor(s, NOW, 0, new JSONArray())));
    }

    @Test public void groupsByLocalDayAndByCompetitionInOrder() throws Exception {
        // Local starts: C is 30 h after 19:00, so 01:00 two days on; A is 20:00 today; B is 00:30
        // tomorrow. That gives three days.
        List<MatchesLogic.Match> s = schedule(
                m("C", 30 * 3600, "\"competition\":\"Liga\""),
                m("A", 3600, "\"competition\":\"Copa\",\"competitionLogo\":\"copa.png\""),
                m("B", 5 * 3600 + 1800, "\"competition\":\"Liga\""));
        List<MatchesLogic.Day> days = MatchesLogic.groupByDay(s, NOW, BA);
        assertEquals(3, days.size());
        assertEquals("Hoy [A]", days.get(0).label + " " + homes(days.get(0).matches));
        assertEquals("Mañana [B]", days.get(1).label + " " + homes(days.get(1).matches));
        List<MatchesLogic.Day> leagues = MatchesLogic.groupByCompetition(s);
        // Competitions keep the order in which they first appear, and so do the matches inside
        // each one, so Liga lists C before B even though B starts earlier. Copa keeps its logo.
        assertEquals("Liga [C, B]", leagues.get(0).label + " " + homes(leagues.get(0).matches));
        assertEquals("copa.png", leagues.get(1).logo);
    }

    @Test public void channelsCarryingAMatchIgnoreQualityAndCountryButNotTheNumber() throws Exception {
        JSONArray list = new JSONArray("[{\"stream_id\":1,\"name\":\"ESPN 2 HD\"},"
                + "{\"stream_id\":2,\"name\":\"AR: ESPN\"},{\"stream_id\":3,\"name\":\"ESPN FHD\"},"
                + "{\"stream_id\":4,\"name\":\"TNT Sports\"},{\"stream_id\":2,\"name\":\"ESPN\"}]");
        List<MatchesLogic.Match> s = schedule(m("X", 0, "\"channels\":[\"ESPN\",\"ESPN2\"]"),
                m("Y", 60, "\"channels\":[\"Fox\"]"));
        ArrayList<Integer> ids = new ArrayList<>();
        for (JSONObject c : MatchesLogic.resolve(s.get(0), list)) ids.add(c.optInt("stream_id"));
        // Order [2, 3, 1]: "AR: ESPN" and "ESPN FHD" match ESPN despite the country prefix and
        // quality tag, and "ESPN 2 HD" matches ESPN2. The second entry with stream_id 2 is not
        // added again, and TNT Sports does not match.
        assertEquals("[2, 3, 1]", ids.toString());
        assertTrue(MatchesLogic.resolve(s.get(1), list).isEmpty());
        // Y starts a minute after NOW but resolves to no channel in this list, so only X stays
        // visible.
        assertEquals("[X]", homes(MatchesLogic.visibleFor(s, NOW, 3, list)));
    }

    @Test public void standingsWindowKeepsBothTeams() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Twenty rows ranked 1 to 20, with the home team at rank 3 and the away team at rank 18.
        for (int i = 1; i <= 20; i++)
            rows.append(i > 1 ? "," : "").append("{\"rank\":").append(i)
                    .append(i == 3 ? ",\"home\":true" : i == 18 ? ",\"away\":true" : "").append("}");
        MatchDetail d = MatchDetail.from(new JSONObject("{\"rows\":[" + rows + "]}"));
        ArrayList<Integer> ranks = new ArrayList<>();
        for (MatchDetail.Row r : MatchDetail.window(d.rows, 12)) ranks.add(r.rank);
        // A window of 12 around these two teams is the top six plus the bottom six, which keeps
        // both ranks 3 and 18.
        assertEquals("[1, 2, 3, 4, 5, 6, 15, 16, 17, 18, 19, 20]", ranks.toString());
        d.rows.get(17).away = false;
        d.rows.get(9).away = true;
        ranks.clear();
        for (MatchDetail.Row r : MatchDetail.window(d.rows, 12)) ranks.add(r.rank);
        // Once the away team moves to rank 10, both teams fit within the first 12 rows, so the
        // window is just ranks 1 to 12.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", ranks.toString());
    }
}
