/*
 * Checks the playback rule helpers. LiveFormat swaps between .ts and .m3u8 and remembers which
 * format opened each channel. SeekLogic supplies timings for stuck seeks, resume points,
 * reconnects and live cache sizes. LiveFormat remembers results through the Context it is given,
 * so the calls in the fallback test build on each other in order.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reglas de los motores: formato TS/HLS y tiempos de salto y reconexion. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test public void swapTurnsTsAndHlsAroundAndKeepsOthers() {
        // Only the extension is swapped; a query string after it is kept.
        assertEquals("http://h/live/u/p/7.m3u8", LiveFormat.swap("http://h/live/u/p/7.ts"));
        assertEquals("http://h/live/u/p/7.ts?t=1", LiveFormat.swap("http://h/live/u/p/7.m3u8?t=1"));
        // Other extensions come back unchanged, and null becomes an empty string.
        assertEquals("http://h/movie/u/p/7.mp4", LiveFormat.swap("http://h/movie/u/p/7.mp4"));
        assertEquals("", LiveFormat.swap(null));
        assertFalse(LiveFormat.isTs(null));
        // Only a final ".ts" counts, so ".ts.m3u8" is not TS.
        assertFalse(LiveFormat.isTs("http://h/a.ts.m3u8"));
    }

    @Test public void fallbackIsRememberedPerChannelAndThreeInARowChangeTheDefault() {
        Context c = RuntimeEnvironment.getApplication();
        // A channel never seen before defaults to ts.
        assertEquals("ts", LiveFormat.ext(c, "l:1"));
        LiveFormat.openFallbackWorked(c, "l:1", "m3u8");
        assertEquals("m3u8", LiveFormat.ext(c, "l:1"));
        // isFallback is true only when the URL uses the format remembered for that channel; l:2
        // has nothing remembered yet.
        assertTrue(LiveFormat.isFallback(c, "l:1", "http://h/1.m3u8"));
        assertFalse(LiveFormat.isFallback(c, "l:2", "http://h/2.m3u8"));
        // A fallback success for l:2 is followed by firstChoiceWorked, which restarts the run. l:3
        // and l:4 make only two in a row, so the unknown l:9 still gets ts; l:5 makes three, and
        // the default becomes m3u8.
        LiveFormat.openFallbackWorked(c, "l:2", "m3u8");
        LiveFormat.firstChoiceWorked(c);
        LiveFormat.openFallbackWorked(c, "l:3", "m3u8");
        LiveFormat.openFallbackWorked(c, "l:4", "m3u8");
        assertEquals("ts", LiveFormat.ext(c, "l:9"));
        LiveFormat.openFallbackWorked(c, "l:5", "m3u8");
        assertEquals("m3u8", LiveFormat.ext(c, "l:9"));
    }

    @Test public void stuckSeekRepeatsThenReopensOnce() {
        long seekAt = 100_000;
        // Five seconds after the seek nothing is done, but 6.5 s after it the result is 1; with
        // the fifth argument true it stays 0.
        assertEquals(0, SeekLogic.remedy(seekAt + 5_000, seekAt, 0, seekAt, false, 0, 0));
        assertEquals(1, SeekLogic.remedy(seekAt + 6_500, seekAt, 0, seekAt, false, 0, 0));
        assertEquals(0, SeekLogic.remedy(seekAt + 6_500, seekAt, 0, seekAt, true, 0, 0));
        long remedyAt = seekAt + 6_500;
        // After a first remedy at 6.5 s, 3 s later still gives 0 and 7 s later gives 2. With the
        // last argument at 1, even 30 s later gives 0, so reopening happens only once.
        assertEquals(0, SeekLogic.remedy(remedyAt + 3_000, seekAt, 0, remedyAt, false, 1, 0));
        assertEquals(2, SeekLogic.remedy(remedyAt + 7_000, seekAt, 0, remedyAt, false, 1, 0));
        assertEquals(0, SeekLogic.remedy(remedyAt + 30_000, seekAt, 0, remedyAt, false, 1, 1));
    }

    @Test public void cutsResumeAtTheSeekOrLastGoodTimeAndReconnectAwayFromTheEnd() {
        // The seek target 50_000 is used when the last argument is 30_000, but with 90_000 the
        // fourth argument, 20_000, is used instead. With a target of -1, the first argument is
        // returned.
        assertEquals(50_000, SeekLogic.resumeAt(0, 50_000, 10_000, 20_000, 30_000));
        assertEquals(20_000, SeekLogic.resumeAt(0, 50_000, 10_000, 20_000, 90_000));
        assertEquals(25_000, SeekLogic.resumeAt(25_000, -1, 0, 20_000, 90_000));
        // Reconnecting at 60 s of 600 s is allowed after 2 tries but not after 3. It is refused 10
        // s before the end, yet allowed when the duration argument is 0.
        assertTrue(SeekLogic.shouldReconnect(60_000, 600_000, 2));
        assertFalse(SeekLogic.shouldReconnect(60_000, 600_000, 3));
        assertFalse(SeekLogic.shouldReconnect(590_000, 600_000, 0));
        assertTrue(SeekLogic.shouldReconnect(590_000, 0, 0));
        // stable is false with 0 as its second argument and true with 10_000.
        assertFalse(SeekLogic.stable(40_000, 0));
        assertTrue(SeekLogic.stable(40_000, 10_000));
        // A name containing "4K" gets an 8000 live cache, others get 0. nextLiveCache raises 0 to
        // 5000 and keeps 20000 as it is.
        assertEquals(8000, SeekLogic.liveCacheForName("ESPN 4K"));
        assertEquals(0, SeekLogic.liveCacheForName("ESPN"));
        assertEquals(5000, SeekLogic.nextLiveCache(0));
        assertEquals(20000, SeekLogic.nextLiveCache(20000));
    }
}
