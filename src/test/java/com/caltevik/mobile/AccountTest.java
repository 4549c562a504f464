/*
 * Checks how account status is read, which notice is chosen and the profile rules, all against a
 * fixed clock so the expiry arithmetic is repeatable. Expiry and creation times go into the JSON
 * as epoch seconds, hence every division of a millisecond value by 1000. Reminder marks are stored
 * per user through the application context, so within the notice test the order of decide and
 * markReminder calls matters.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Avisos y estado de la cuenta, y reglas de los perfiles. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Fixed clock in epoch milliseconds, passed to every status and decision so no result depends
     * on the real time.
     */
    private static final long NOW = 1_736_000_000_000L;
    private static final long DAY = 86_400_000L;

    /**
     * AccountStatus.from gets NOW as well, so flags such as expired and endingSoon are computed
     * against the fixed clock.
     */
    private static AccountStatus status(String json) throws Exception {
        return AccountStatus.from(new JSONObject(json), NOW);
    }

    @Test public void noticeIsWelcomeThenOneReminderADayThenExpired() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // exp_date is a string of epoch seconds two days after NOW, close enough for a reminder.
        AccountStatus soon = status("{\"status\":\"Active\",\"exp_date\":\"" + (NOW + 2 * DAY) / 1000 + "\"}");
        // The same status gives WELCOME when the first boolean is true and REMINDER when it is
        // false.
        assertEquals(TvAccountNotice.WELCOME, TvAccountNotice.decide(c, "ana", soon, NOW, true, false));
        assertEquals(TvAccountNotice.REMINDER, TvAccountNotice.decide(c, "ana", soon, NOW, false, false));
        // After a reminder is marked at NOW, ana gets NONE a minute later, luis still gets
        // REMINDER, and ana gets one again a full DAY later: the mark is per user and lasts about
        // a day.
        TvAccountNotice.markReminder(c, "ana", NOW);
        assertEquals(TvAccountNotice.NONE, TvAccountNotice.decide(c, "ana", soon, NOW + 60_000, false, false));
        assertEquals(TvAccountNotice.REMINDER, TvAccountNotice.decide(c, "luis", soon, NOW, false, false));
        assertEquals(TvAccountNotice.REMINDER, TvAccountNotice.decide(c, "ana", soon, NOW + DAY, false, false));

        AccountStatus far = status("{\"exp_date\":\"" + (NOW + 30 * DAY) / 1000 + "\"}");
        assertEquals(TvAccountNotice.NONE, TvAccountNotice.decide(c, "ana", far, NOW, false, false));
        // Here exp_date is a JSON number rather than a string, one second before NOW ((NOW - 1000)
        // / 1000), and it still counts as expired.
        AccountStatus gone = status("{\"status\":\"Active\",\"exp_date\":" + (NOW - 1000) / 1000 + "}");
        assertEquals(TvAccountNotice.EXPIRED, TvAccountNotice.decide(c, "ana", gone, NOW, true, false));
        assertEquals("Tu cuenta venció", AccountNotice.expiredTitle(gone));
        // Banned with an expiry two days ahead still gives EXPIRED and lies outside the reminder
        // window, so the status outweighs the date.
        AccountStatus banned = status("{\"status\":\"Banned\",\"exp_date\":\"" + (NOW + 2 * DAY) / 1000 + "\"}");
        assertEquals(TvAccountNotice.EXPIRED, TvAccountNotice.decide(c, "ana", banned, NOW, false, false));
        assertEquals("Cuenta inhabilitada", AccountNotice.expiredTitle(banned));
        assertFalse(AccountNotice.inReminderWindow(banned, NOW));
    }

    @Test public void statusReadsTrialExpiryAndNoExpiry() throws Exception {
        // Created half a day before NOW with exp_date 24 hours after creation, so 12 hours remain:
        // this gives "24 horas" as the duration and "(quedan 12 horas)" in the expiry text.
        long created = (NOW - DAY / 2) / 1000;
        AccountStatus trial = status("{\"is_trial\":\"1\",\"created_at\":\"" + created
                + "\",\"exp_date\":\"" + (created + 24 * 3600) + "\",\"max_connections\":\"2\"}");
        assertTrue(trial.trial);
        assertEquals("Cuenta de prueba", trial.kind());
        assertEquals("24 horas", AccountNotice.durationLine(trial));
        assertTrue(trial.endingSoon(NOW));
        assertTrue(trial.expiryText(NOW).endsWith("(quedan 12 horas)"));
        assertEquals("2", trial.connectionsText());

        // A null exp_date with status Expired is still expired and shows "Vencida".
        AccountStatus expiredByFlag = status("{\"status\":\"Expired\",\"exp_date\":null}");
        assertTrue(expiredByFlag.expired);
        assertEquals("Vencida", expiredByFlag.expiryText(NOW));

        // An empty exp_date means no expiry; with no max_connections field the connections text is
        // an em dash.
        AccountStatus open = status("{\"status\":\"Active\",\"exp_date\":\"\",\"is_trial\":\"0\"}");
        assertFalse(open.expired || open.disabled || open.trial || open.endingSoon(NOW));
        assertEquals("Sin vencimiento", open.expiryText(NOW));
        assertEquals("", AccountNotice.durationLine(open));
        assertEquals("\u2014", open.connectionsText());
    }

    @Test public void dayKeyFollowsTheLocalOffset() {
        long lateUtc = 1_736_033_400_000L; // 2025-01-04 23:30 UTC
        // The offset in milliseconds shifts the instant before the day is taken: plus one hour
        // moves 23:30 past midnight into the next day, while minus three hours stays on the same
        // day.
        assertEquals("2025-01-04", AccountNotice.dayKey(lateUtc, 0));
        assertEquals("2025-01-05", AccountNotice.dayKey(lateUtc, 3_600_000));
        assertEquals("2025-01-04", AccountNotice.dayKey(lateUtc, -3 * 3_600_000));
    }

    @Test public void profilesCountOnlyTheLiveOnesUpToFiveAndNamesAreCleaned() throws Exception {
        JSONArray list = new JSONArray();
        // Four live profiles plus one marked deleted: alive drops the deleted one, and adding is
        // still allowed at four live profiles but refused once a fifth live one is added.
        for (int i = 0; i < 4; i++) list.put(new JSONObject().put("id", "p" + i));
        list.put(new JSONObject().put("id", "old").put("deleted", true));
        assertEquals(4, ProfileLogic.alive(list).length());
        assertTrue(ProfileLogic.canAdd(list));
        list.put(new JSONObject().put("id", "p5"));
        assertFalse(ProfileLogic.canAdd(list));

        // cleanName turns runs of spaces, tabs and newlines into one space and trims the ends; a
        // blank name becomes "", and a 26-letter name keeps its first 20 characters.
        assertEquals("Ana María", ProfileLogic.cleanName("  Ana \t María\n "));
        assertEquals("", ProfileLogic.cleanName("   "));
        assertEquals("abcdefghijklmnopqrst", ProfileLogic.cleanName("abcdefghijklmnopqrstuvwxyz"));
    }
}
