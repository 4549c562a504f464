/*
 * Exercises MatchesStore against the local server run by the StandIn rule. A refresh fetches the
 * match schedule, keeps it in memory and in the "matches" preferences, and then a detail lookup is
 * made for one match. Both calls are asynchronous and report through callbacks, so each test pumps
 * the main looper through await until the callback has filled an AtomicReference. The second test
 * stops the server first. It checks that the failed refresh leaves the cached list object
 * untouched and that the detail comes back marked limited.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** La agenda y el detalle de partidos contra el stand-in del panel. */
@RunWith(RobolectricTestRunner.class)
public class MatchesStoreTest {
    @Rule public final StandIn server = new StandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Corre el hilo principal hasta que llega la respuesta (o se agota la espera). */
    private static <T> T await(AtomicReference<T> box) throws Exception {
        // Polls up to 200 times. Each round idles the main looper so posted callbacks run, then
        // sleeps 25 ms so background work can progress, which caps the wait near 5 seconds. On
        // timeout the box is still null, and the caller's assertion on that result fails.
        for (int i = 0; i < 200 && box.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return box.get();
    }

    @Test public void scheduleIsKeptAndDetailArrivesOnTheMainThread() throws Exception {
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        // The callback records whether it ran on the main looper's thread, and the assertion just
        // below requires that it did.
        MatchesStore.refresh(app, false, () -> onMain.set(Looper.myLooper() == Looper.getMainLooper()));
        assertTrue(await(onMain));
        List<MatchesLogic.Match> all = MatchesStore.matches(app);
        assertEquals(6, all.size());
        // Epoch seconds, the unit this test hands to MatchesLogic.isFinished and isLive.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(MatchesLogic.isFinished(all.get(0), now));
        assertTrue(MatchesLogic.isLive(all.get(1), now) && all.get(1).hasScore());
        assertEquals("[Fútbol TV, Deportes 2]", all.get(1).channels.toString());
        // An age from 0 to 9 seconds right after the refresh shows the stored fetch time came from
        // this call.
        assertTrue(MatchesStore.ageSeconds() >= 0 && MatchesStore.ageSeconds() < 10);
        assertTrue(app.getSharedPreferences("matches", Context.MODE_PRIVATE).getString("body", "").contains("Real Costa"));

        AtomicReference<MatchDetail> got = new AtomicReference<>();
        MatchesStore.detail(app, all.get(0).id, got::set);
        MatchDetail d = await(got);
        assertTrue(d.lineupsAvailable && d.standingsAvailable);
        assertEquals(11, d.home.startXI.size());
        assertEquals(2, d.meetings.size());
        assertTrue(d.rows.get(0).home);
    }

    @Test public void serverDownKeepsTheScheduleAndGivesALimitedDetail() throws Exception {
        server.stop();
        // Captured before the failing refresh, because assertSame then demands the very same list
        // instance, not merely equal contents.
        List<MatchesLogic.Match> before = MatchesStore.matches(app);
        AtomicReference<Boolean> done = new AtomicReference<>();
        MatchesStore.refresh(app, false, () -> done.set(true));
        assertTrue(await(done));
        assertSame(before, MatchesStore.matches(app));

        AtomicReference<MatchDetail> got = new AtomicReference<>();
        // Even with the server stopped, the detail callback still fires, and the result is flagged
        // limited and has no lineups.
        MatchesStore.detail(app, 9001, got::set);
        assertTrue(await(got).limited);
        assertFalse(got.get().lineupsAvailable);
    }
}
