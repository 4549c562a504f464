/*
 * Robolectric tests that host TvPreview's view in a fresh activity and play channels from a
 * StandInServer through an Api logged in per user. Each test then pumps the main looper until the
 * preview shows a picture or a status. The tests check the caption text, the engine and stream
 * format remembered per channel key, and passing the VLC MediaPlayer on through PlayerHandoff.
 * They also check that an ExoPlayer is freed when that player comes back, and the no-signal
 * message. start and stop build and tear down the server and the preview for every test.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import standin.StandInServer;

/** La vista previa del hub en vivo contra los canales del stand-in, y el traspaso a pantalla completa. */
@RunWith(RobolectricTestRunner.class)
public class TvPreviewTest {
    private StandInServer server;
    /**
     * Application context in which Api, LiveFormat and LiveEngine keep their settings; values
     * those classes store during a play are read back from it afterwards.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TvPreview preview;

    @Before public void start() throws Exception {
        server = StandInServer.start();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new TvPreview(act);
        act.setContentView(preview.view());
    }

    @After public void stop() {
        preview.destroy();
        server.stop();
    }

    /** Como TvLive.playInPreview: la cuenta, la URL del canal con su formato y el nombre. */
    private void play(String user, int id, String name) {
        Api api = new Api(app);
        // The password is demo123 for the demo user and the user name plus 123 otherwise, so the
        // hls user logs in with hls123.
        api.credentials(user, user.equals("demo") ? "demo123" : user + "123");
        preview.setCaption(name);
        // The key l: plus the id, such as l:101, is what LiveFormat, LiveEngine and the preview
        // use for per-channel state. The URL's extension is whatever format LiveFormat holds for
        // that key when play starts.
        preview.play(api.stream(server.origin(), "live", id, LiveFormat.ext(app, "l:" + id)), "", "l:" + id, name);
    }

    private void await(BooleanSupplier done) throws Exception {
        // Waits up to 30 s of wall time. Each round moves the Robolectric main looper on by 500 ms
        // so posted timeouts run, then sleeps 30 ms for other threads. It returns quietly on
        // timeout, so the assertions after it report the failure.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }
    }

    /**
     * These helpers depend on the preview's child order: child 1 is the idle overlay, child 2 the
     * caption, and the overlay's own child 1 holds the status text.
     */
    private View idle() { return ((ViewGroup) preview.view()).getChildAt(1); }
    private TextView caption() { return (TextView) ((ViewGroup) preview.view()).getChildAt(2); }
    private String status() { return ((TextView) ((ViewGroup) idle()).getChildAt(1)).getText().toString(); }

    @Test public void servedChannelPlaysWithCaptionAndHandsOffOnce() throws Exception {
        play("demo", 101, "Canal 24 Noticias");
        await(() -> preview.showing() && idle().getVisibility() == View.GONE);
        assertTrue(preview.showing());
        assertEquals(View.GONE, idle().getVisibility());
        assertEquals(View.VISIBLE, caption().getVisibility());
        assertEquals("▶  Canal 24 Noticias", caption().getText().toString());
        // ExoPlayer no dio imagen aqui: el canal quedo con VLC y se recuerda.
        assertFalse(LiveEngine.useExo(app, "l:101"));

        // handoff gives up the VLC player for full screen. Offering it under 101 makes it
        // claimable only by that id, and only once.
        MediaPlayer mp = preview.handoff();
        PlayerHandoff.offer(mp, 101, preview.url());
        assertFalse(PlayerHandoff.has(102));
        assertSame(mp, PlayerHandoff.take(101).player);
        assertNull(PlayerHandoff.take(101));
        PlayerHandoff.offer(mp, 101, preview.url());
        // An offer left unclaimed for 16 s of looper time is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(PlayerHandoff.has(101));
        assertNull(PlayerHandoff.take(101));
    }

    @Test public void playerBackFromFullScreenFreesTheExoPlayerOpenedMeanwhile() throws Exception {
        play("demo", 101, "Canal 24 Noticias");
        await(() -> preview.showing());
        String url = preview.url();
        MediaPlayer mp = preview.handoff();
        // Playing 102 while the 101 player is handed off opens an ExoPlayer, which the test reads
        // through reflection on the private exo field. adoptReturned takes the VLC player back,
        // clears exo to null and shows the 101 picture again.
        play("demo", 102, "Noticias Mundo");
        java.lang.reflect.Field exo = TvPreview.class.getDeclaredField("exo");
        exo.setAccessible(true);
        assertTrue(exo.get(preview) != null);
        preview.adoptReturned(mp, url, "l:101", "Canal 24 Noticias");
        assertNull(exo.get(preview));
        assertTrue(preview.showing());
    }

    @Test public void channelOnlyInHlsSwitchesFormatAndRemembersIt() throws Exception {
        // The hls account serves 102 only as HLS, so the preview ends on a .m3u8 URL and stores
        // m3u8 as the format for l:102.
        play("hls", 102, "Noticias Mundo");
        await(() -> preview.showing() && idle().getVisibility() == View.GONE);
        assertTrue(preview.showing());
        assertTrue(preview.url().endsWith("/102.m3u8"));
        assertEquals("m3u8", LiveFormat.ext(app, "l:102"));
    }

    @Test public void channelNotServedSaysNoSignal() throws Exception {
        // Id 999 is not served. The wait needs the exact status text, and showing stays false.
        play("demo", 999, "Canal perdido");
        await(() -> status().equals("Sin señal en la vista previa"));
        assertEquals("Sin señal en la vista previa", status());
        assertFalse(preview.showing());
    }
}
