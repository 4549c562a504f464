/*
 * Exercises Epg and Sessions against a StandInServer started fresh for each test. The guide test
 * asks for two channels and checks the now/next chain and the copy Epg keeps. The session test
 * reports a title being watched, has the panel end this device's session, and expects the resumed
 * Player activity to receive the reason. until idles the main looper between checks so that posted
 * callbacks can run.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SessionsRoutes;
import standin.StandInServer;

/** La guia ahora/luego y el cierre de sesion desde el panel, contra el stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpgSessionsTest {
    private StandInServer server;
    private Context c;

    @Before public void start() throws Exception {
        server = StandInServer.start();
        c = RuntimeEnvironment.getApplication();
        new Api(c).credentials("demo", "demo123");
    }

    @After public void stop() { server.stop(); }

    /**
     * Makes up to 200 checks 25 ms apart, about 5 s in all, then asserts one final check.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    @Test public void guideGivesNowAndNextAndNeverNull() throws Exception {
        Epg epg = new Epg(new Api(c));
        final EpgData.Guide[] got = new EpgData.Guide[2];
        epg.get(server.origin(), 101, guide -> got[0] = guide);
        // Channel 108 still gets a Guide, but its now() is null, so the callback never receives
        // null.
        epg.get(server.origin(), 108, guide -> got[1] = guide);
        until(() -> got[0] != null && got[1] != null);
        long now = System.currentTimeMillis();
        EpgData.Program on = got[0].now(now), next = got[0].next(now);
        assertTrue(on.start <= now && now < on.end);
        // Programs run back to back: next starts exactly when the current one ends.
        assertEquals(on.end, next.start);
        assertTrue(on.title.matches("Telediario|El tiempo|Debate 24|Informe semanal"));
        // The delivered guide is kept and returned by cached for the same channel id; an unknown
        // id gives null.
        assertSame(got[0], epg.cached(101));
        assertNull(got[1].now(now));
        assertNull(epg.cached(999));
    }

    /**
     * Activity that records the reason passed to onSessionKicked.
     */
    public static class Player extends Activity implements Sessions.Kickable {
        String reason;
        @Override public void onSessionKicked(String why) { reason = why; }
    }

    @Test public void endingTheSessionReachesTheResumedPlayer() throws Exception {
        final SessionsRoutes panel = server.area(SessionsRoutes.class);
        Sessions.setServer(server.origin());
        final Player player = Robolectric.buildActivity(Player.class).setup().get();
        Sessions.setWatching("Canal 24 Noticias");
        // After setWatching, the panel lists one session carrying the title and the user demo.
        until(() -> panel.sessions().length() == 1);
        assertEquals("Canal 24 Noticias", panel.sessions().getJSONObject(0).getString("title"));
        assertEquals("demo", panel.sessions().getJSONObject(0).getString("user"));

        // Ends this device's session, identified by its DeviceHeartbeat id, with a reason.
        assertTrue(panel.end(DeviceHeartbeat.id(c), "Demasiadas pantallas"));
        // Moves the main looper clock 31 s ahead so delayed work scheduled on it runs; the reason
        // reaches the player only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until(() -> player.reason != null);
        assertEquals("Demasiadas pantallas", player.reason);
    }
}
