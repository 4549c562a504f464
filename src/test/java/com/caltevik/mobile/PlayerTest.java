/*
 * Drives TvDetailActivity and TvPlayerActivity under Robolectric against the StandIn server, with
 * libVLC's MediaPlayer doing the playback. Setup clears the catalog, signs in and waits for the
 * catalog to load. Helpers find views by leading text in the visible view tree, read the player's
 * private fields by reflection, and send key down/up pairs. The tests cover movie play and the
 * resume point saved in ViewingState, and the options dialogs and their carry-over to a new
 * player. They also cover series seasons and moving to the next episode, live channel zapping and
 * the channel panel, and a session ended from the server closing the player.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import standin.SessionsRoutes;

/** La ficha y el reproductor contra el stand-in, arrancados con los extras de quien los abre. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public final StandIn server = new StandIn();
    private final Context app = RuntimeEnvironment.getApplication();
    private TvCatalog catalog;

    /**
     * Each test starts from a fresh catalog and the demo sign-in. The callback sets loaded
     * whatever its fresh flag says, so setup continues once any reply has arrived.
     */
    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
        new Api(app).credentials("demo", "demo123");
        catalog = TvCatalog.get(app);
        final boolean[] loaded = {false};
        catalog.refresh((fresh, problem) -> loaded[0] = true);
        until(() -> loaded[0]);
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds. Each round advances the main looper's clock by 100 ms, running
        // whatever falls due, and sleeps 50 ms of real time for background threads. That allows
        // about 60 simulated and 30 real seconds before the final assertion fails.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static void texts(View v, ArrayList<TextView> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so find never
        // matches text hidden inside a gone or invisible group.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        // Depth-first walk, so TextViews are collected in layout order and the first match in find
        // is the topmost in the tree.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** La vista de texto que empieza por start (o su fila pulsable), null si no esta. */
    private static View find(Activity a, String start) {
        ArrayList<TextView> all = new ArrayList<>();
        texts(a.getWindow().getDecorView(), all);
        for (TextView t : all) {
            // Matching is by prefix, so "▶  Continuar" finds a button whose full text also carries
            // a time.
            if (!t.getText().toString().startsWith(start)) continue;
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v.isClickable() ? v : t;
        }
        return null;
    }

    private static String text(Activity a, String start) {
        // When find returned a clickable row rather than a TextView, that row's visible texts are
        // joined with single spaces. For example, a name plus a star view reads "Canal 24 Noticias
        // ★".
        View v = find(a, start);
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        ArrayList<TextView> in = new ArrayList<>();
        texts(v, in);
        StringBuilder row = new StringBuilder();
        for (TextView t : in) row.append(row.length() == 0 ? "" : " ").append(t.getText());
        return row.toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // The field is always looked up on TvPlayerActivity, so the object passed must be one.
        java.lang.reflect.Field f = TvPlayerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static long time(Activity player) throws Exception {
        MediaPlayer mp = (MediaPlayer) field(player, "player");
        // -1 means there is no MediaPlayer yet or it is not playing, so callers wait for a value
        // of 0 or more as proof that playback started.
        return mp == null || !mp.isPlaying() ? -1 : mp.getTime();
    }

    private static void key(Activity a, int code) {
        // Sends both halves of a press so handlers listening on either action see it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private ActivityController<TvDetailActivity> detail(String kind, int id) {
        // Opens the detail with the extras a caller sends: the catalog item as JSON text, its kind
        // and the catalog base.
        Intent open = new Intent(app, TvDetailActivity.class).putExtra("item", catalog.find(kind, id).toString())
                .putExtra("kind", kind).putExtra("base", catalog.base);
        return Robolectric.buildActivity(TvDetailActivity.class, open).setup();
    }

    /** Pulsa en la ficha y devuelve el reproductor que ella arranca, ya con imagen. */
    private ActivityController<TvPlayerActivity> play(Activity from, String button) throws Exception {
        find(from, button).performClick();
        // Under Robolectric the click only records the Intent. The player is built from that
        // recorded Intent, so it gets exactly the extras the detail screen sent.
        Intent sent = shadowOf(from).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), sent.getComponent().getClassName());
        ActivityController<TvPlayerActivity> player = Robolectric.buildActivity(TvPlayerActivity.class, sent).setup();
        // Returns only once the player is playing and its videoShown flag is set, that is, when a
        // picture has appeared.
        until(() -> time(player.get()) >= 0 && (boolean) field(player.get(), "videoShown"));
        return player;
    }

    @Test public void movieDetailPlaysSavesTheResumePointAndResumesFromIt() throws Exception {
        ActivityController<TvDetailActivity> screen = detail("movie", 201);
        TvDetailActivity d = screen.get();
        until(() -> find(d, "Un maquinista retirado") != null);
        assertEquals("Acción, Suspense   ·   2024-03-15   ·   ★ 7.8", text(d, "Acción"));
        ActivityController<TvPlayerActivity> playing = play(d, "▶  Reproducir");
        Activity player = playing.get();
        Intent sent = player.getIntent();
        assertEquals(new Api(app).stream(catalog.base, "movie", 201, "mp4"), sent.getStringExtra("url"));
        assertEquals("El último tren", sent.getStringExtra("title"));
        // A first play from "Reproducir" carries no resume position.
        assertFalse(sent.hasExtra("resumePosition"));

        // One fast-forward, then playback is awaited past 30 000 ms. Stopping the activity writes
        // that position into the viewing history.
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        until(() -> time(player) >= 30_000);
        playing.pause().stop();
        long saved = new ViewingState(app, catalog.base).findHistory(catalog.find("movie", 201), "movie").getLong("position");
        // The saved position lies in the range [30 000, 60 000) ms, after the single skip and
        // before a second one.
        assertTrue(saved >= 30_000 && saved < 60_000);

        // Pausing and resuming the detail screen makes it reread the history, so its play button
        // now reads "Continuar" with a time starting 00:3.
        screen.pause().resume();
        assertTrue(find(d, "▶  Continuar · 00:3") != null);
        ActivityController<TvPlayerActivity> resumed = play(d, "▶  Continuar");
        Activity again = resumed.get();
        // The resume point reaches the player as resumePosition in milliseconds, and playback
        // starts no earlier than it.
        assertEquals(saved, again.getIntent().getLongExtra("resumePosition", 0));
        assertTrue(time(again) >= saved);
        resumed.pause().stop();
        long kept = new ViewingState(app, catalog.base).findHistory(catalog.find("movie", 201), "movie").getLong("position");

        // Fuera antes de que salga la imagen: el punto guardado se queda.
        find(d, "▶  Continuar").performClick();
        ActivityController<TvPlayerActivity> early = Robolectric.buildActivity(TvPlayerActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        // Waits only until the MediaPlayer exists, not for a picture, so the activity stops while
        // videoShown is still false. The stored position must then still equal kept.
        while (field(early.get(), "player") == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertFalse((boolean) field(early.get(), "videoShown"));
        early.pause().stop();
        assertEquals(kept, new ViewingState(app, catalog.base).findHistory(catalog.find("movie", 201), "movie").getLong("position"));
    }

    /** Abre las opciones con MENU y pulsa, en ese dialogo y en el que abre, las filas que empiezan asi. */
    private static void options(Activity player, String... rows) {
        // For each name, the matching item is searched by prefix in the newest AlertDialog. A row
        // that should open a second dialog is followed in rows by the name to pick there.
        key(player, KeyEvent.KEYCODE_MENU);
        for (String row : rows) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            int i = 0;
            while (!shadowOf(d).getItems()[i].toString().startsWith(row)) i++;
            shadowOf(d).clickOnItem(i);
            // Idling after each click lets a dialog opened by the pick appear before the next row
            // is looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void movieOptionsPickTracksAspectAndSpeedAndTheSpeedSurvivesAReopen() throws Exception {
        Activity player = play(detail("movie", 201).get(), "▶  Reproducir").get();
        MediaPlayer vlc = (MediaPlayer) field(player, "player");
        // Play/pause toggles. While paused, an "EN PAUSA" label is visible, and it disappears
        // again on resume.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(!vlc.isPlaying() && find(player, "EN PAUSA") != null);
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(vlc.isPlaying() && find(player, "EN PAUSA") == null);

        options(player, "Audio", "Track 2 (English)");
        assertEquals(2, vlc.getAudioTrack());
        options(player, "Subtítulos", "Track 1 - [Español]");
        // The first subtitle row in the dialog selects SPU track 3 in VLC, so a row's position in
        // the list and the track id differ.
        assertEquals(3, vlc.getSpuTrack());
        options(player, "Aspecto de la imagen: Ajustar", "Forzar 16:9");
        assertEquals(MediaPlayer.ScaleType.SURFACE_16_9, vlc.getVideoScale());
        // Picking the speed row alone steps the rate from 1.0 to 1.25 and shows a toast; no second
        // dialog follows.
        options(player, "Velocidad: 1.0×");
        assertEquals(1.25f, vlc.getRate(), 0f);
        assertEquals("Velocidad 1.25×", ShadowToast.getTextOfLatestToast());

        // Reintentar abre otro reproductor: la velocidad y el aspecto elegidos siguen.
        options(player, "Reintentar reproducción");
        // Waits for a different MediaPlayer instance in the field, playing and showing video. The
        // rate and scale checks that follow then prove the choices were applied to the new player.
        until(() -> field(player, "player") != vlc && time(player) >= 0 && (boolean) field(player, "videoShown"));
        MediaPlayer again = (MediaPlayer) field(player, "player");
        assertEquals(1.25f, again.getRate(), 0f);
        assertEquals(MediaPlayer.ScaleType.SURFACE_16_9, again.getVideoScale());
    }

    @Test public void seriesDetailListsSeasonsAndThePlayerMovesToTheNextEpisode() throws Exception {
        TvDetailActivity d = detail("series", 301).get();
        until(() -> find(d, "Temporada 2") != null);
        assertTrue(find(d, "Temporada 1") != null);
        assertTrue(find(d, "La casa del río - T1 E3") != null);
        // Clicking a season header swaps the episode list: season 2's rows appear and season 1's
        // are hidden.
        find(d, "Temporada 2").performClick();
        assertTrue(find(d, "La casa del río - T2 E2") != null && find(d, "La casa del río - T1 E1") == null);
        find(d, "Temporada 1").performClick();
        Activity player = play(d, "La casa del río - T1 E3").get();
        Intent sent = player.getIntent();
        // The player gets the clicked row's index (2), the full episodes list as JSON text with 5
        // entries, and a URL built from the episode's own id rather than 301.
        assertEquals(2, sent.getIntExtra("episodeIndex", -1));
        assertEquals(5, new JSONArray(sent.getStringExtra("episodes")).length());
        assertEquals(new Api(app).stream(catalog.base, "series", 301103, "mp4"), sent.getStringExtra("url"));

        // Al final del episodio sigue el primero de la temporada 2.
        for (int i = 0; i < 7; i++) key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        until(() -> String.valueOf(field(player, "currentUrl")).endsWith("/301201.mp4"));
        assertEquals("La casa del río - T2 E1", text(player, "La casa del río"));
        // The history keeps the episode that was watched, not the one the player moved on to.
        assertEquals(301103, new ViewingState(app, catalog.base).findHistory(catalog.find("series", 301), "series").getInt("episode_id"));
    }

    @Test public void liveChannelZapsBothWaysAndOpensTheChannelPanel() throws Exception {
        JSONObject channel = catalog.find("live", 101);
        // The live player is opened directly with the extras a caller would send. LiveFormat.ext
        // gives the extension stored for key "l:101".
        Intent open = new Intent(app, TvPlayerActivity.class).putExtra("kind", "live")
                .putExtra("url", new Api(app).stream(catalog.base, "live", 101, LiveFormat.ext(app, "l:101")))
                .putExtra("title", "Canal 24 Noticias").putExtra("item", channel.toString())
                .putExtra("base", catalog.base).putExtra("channelId", 101).putExtra("category", "1");
        Activity player = Robolectric.buildActivity(TvPlayerActivity.class, open).setup().get();
        // The overlay shows "position / count" within category 1. DPAD_DOWN moves forward and
        // wraps from the last channel to the first, and DPAD_UP moves back, wrapping the other
        // way.
        until(() -> find(player, "1 / 2    Canal 24 Noticias") != null);
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(find(player, "2 / 2    Noticias Mundo") != null);
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(find(player, "1 / 2    Canal 24 Noticias") != null);
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(find(player, "2 / 2    Noticias Mundo") != null);
        until(() -> (boolean) field(player, "videoShown"));
        // ExoPlayer no da imagen aqui: VLC si, y el canal se recuerda con VLC.
        assertFalse(LiveEngine.useExo(app, "l:102"));
        final SessionsRoutes panel = server.area(SessionsRoutes.class);
        // The server's session list must name the zapped-to channel, so the player reports what is
        // currently on screen.
        until(() -> panel.sessions().toString().contains("Noticias Mundo"));

        // The first channel is made a favourite before the panel opens, which is why its row
        // carries the star.
        catalog.viewing().toggle(channel, "live");
        // DPAD_LEFT opens the channel panel, listing both its heading and the categories.
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(find(player, "Canales") != null && find(player, "Deportes") != null);
        // La estrella marca los favoritos, no el canal en marcha.
        assertEquals("Canal 24 Noticias ★", text(player, "Canal 24 Noticias"));
        assertEquals("Noticias Mundo", text(player, "Noticias Mundo"));
        find(player, "Deportes").performClick();
        find(player, "Deportes 2").performClick();
        // Picking a channel closes the panel and tunes to it: it shows as 2 of 3 in its category,
        // and the URL contains stream id 104.
        assertTrue(find(player, "Canales") == null);
        assertTrue(find(player, "2 / 3    Deportes 2") != null);
        assertTrue(String.valueOf(field(player, "currentUrl")).contains("/104."));

        // Todos con mas de una pagina: «Mostrar más» lleva el foco a la primera fila nueva.
        JSONArray many = new JSONArray(catalog.channels.toString());
        for (int i = 0; i < 90; i++) many.put(new JSONObject().put("stream_id", 900 + i).put("name", "Extra " + i).put("category_id", "9"));
        catalog.channels = many;
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        find(player, "Todos").performClick();
        find(player, "Mostrar más").performClick();
        assertTrue(find(player, many.getJSONObject(80).getString("name")).isFocused());
    }

    @Test public void kickedSessionClosesThePlayerWithItsMessage() throws Exception {
        Activity player = play(detail("movie", 201).get(), "▶  Reproducir").get();
        final SessionsRoutes panel = server.area(SessionsRoutes.class);
        until(() -> panel.sessions().toString().contains("El último tren"));
        // end asks the server to close this device's session with a reason, and returns true when
        // it found the session.
        assertTrue(panel.end(DeviceHeartbeat.id(app), "Demasiadas pantallas"));
        // Advances simulated time by 31 seconds so the player's next session check runs, then
        // waits for the activity to finish with the kicked message as a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until(player::isFinishing);
        assertEquals(SessionsLogic.kickedMessage("Demasiadas pantallas"), ShadowToast.getTextOfLatestToast());
    }
}
