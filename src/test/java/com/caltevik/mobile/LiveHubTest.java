/*
 * Robolectric tests for the live-TV tab and the matches tab of the hub, with the StandIn rule in
 * server running around each test. Before each test the hub is signed in as demo and the catalog
 * has finished loading. The tests play a channel in the inline preview, expand it into
 * TvLiveOverlayActivity, and return. Along the way they check that the player object passes
 * through PlayerHandoff and comes back to the preview, and they drive the hub and overlay
 * lifecycles by hand, in the order Android uses. The helpers until, texts, find, text and field
 * poll, flatten the visible text, and read private fields so the tests can check state the screen
 * does not show.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** En vivo (hub y pantalla completa en sitio) y Partidos, desde el hub tras entrar, contra el stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveHubTest {
    @Rule public final StandIn server = new StandIn();
    /**
     * The hub's controller is kept so the tests can pause and resume the hub around the activities
     * it starts; main is the activity behind it.
     */
    private ActivityController<TvMainActivity> hub;
    private TvMainActivity main;

    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
        new Api(RuntimeEnvironment.getApplication()).credentials("demo", "demo123");
        hub = Robolectric.buildActivity(TvMainActivity.class).setup();
        main = hub.get();
        TvCatalog catalog = TvCatalog.get(main);
        // Waits until the catalog is ready and no longer loading, so every test starts from a full
        // catalog and not one still being fetched.
        until(() -> catalog.ready && !catalog.loading);
    }

    private static void until(BooleanSupplier done) {
        // Each of up to 300 rounds moves the main looper clock forward 100 ms and also sleeps 30
        // ms of real time, so background threads can deliver results. That is at most 30 s of
        // looper time and about 9 s of wall time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Checking the condition once more turns a timeout into a test failure, so a wait that
        // never succeeds cannot pass silently.
        assertTrue(done.getAsBoolean());
    }

    private static void texts(View v, ArrayList<TextView> out) {
        // Hidden subtrees are dropped, and EditTexts are collected too because EditText extends
        // TextView.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** La vista pulsable con un texto (o pista) que empieza por start; null si no se ve. */
    private static View find(View root, String start) {
        ArrayList<TextView> all = new ArrayList<>();
        texts(root, all);
        for (TextView t : all) {
            // An EditText is matched on its hint, because its text is often empty; the match is a
            // prefix, so "Deportes" also finds "Deportes 2" if that one comes first.
            CharSequence s = t instanceof EditText ? t.getHint() : t.getText();
            if (s == null || !s.toString().startsWith(start)) continue;
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v.isClickable() ? v : t;
        }
        return null;
    }

    private static String text(View v) {
        ArrayList<TextView> in = new ArrayList<>();
        texts(v, in);
        StringBuilder s = new StringBuilder();
        // Texts are joined with " | " in tree order, so an assertion can pin neighbouring labels,
        // for example "★  Favoritos | 1" for a row and its count.
        for (TextView t : in) s.append(s.length() == 0 ? "" : " | ").append(t.getText());
        return s.toString();
    }

    private static Object field(Object o, Class<?> c, String name) {
        try {
            // getDeclaredField looks only at c and not at its superclasses, so c must be the class
            // that declares the field, such as TvPlayerActivity for the overlay's player.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private View live() {
        main.select("vivo");
        View root = main.getWindow().getDecorView();
        // Waiting for a known channel name shows that the tab has loaded its channel list, not
        // just switched.
        until(() -> find(root, "Canal 24 Noticias") != null);
        return root;
    }

    private TvPreview preview() {
        // The preview is reached through two private fields: the hub's live field, then TvLive's
        // preview.
        return (TvPreview) field(field(main, TvMainActivity.class, "live"), TvLive.class, "preview");
    }

    @Test public void liveHubFiltersPlaysThePreviewShowsTheGuideAndKeepsFavourites() {
        View root = live();
        assertNull(find(root, "Pruebas"));
        ((EditText) find(root, "Buscar categoría")).setText("infan");
        assertNotNull(find(root, "Infantil"));
        assertNull(find(root, "Todos"));
        ((EditText) find(root, "Buscar categoría")).setText("");
        EditText search = (EditText) find(root, "Buscar canales");
        search.setText("deportes");
        assertNotNull(find(root, "Deportes 2"));
        assertNull(find(root, "Fútbol TV"));
        // The query "5" is not part of either channel name shown, yet it keeps Fútbol TV and drops
        // Deportes 1.
        search.setText("5");
        assertNotNull(find(root, "Fútbol TV"));
        assertNull(find(root, "Deportes 1"));
        search.setText("");

        // Ahora y luego del primer canal en la ficha, y el canal en la vista previa.
        until(() -> find(root, "AHORA  ·  ") != null);
        // (?s) lets ".*" span the line breaks inside the joined text. The pattern needs the
        // current programme with its time range, followed directly by the next programme with its
        // start time.
        assertTrue(text(root).matches("(?s).*AHORA  ·  (Telediario|El tiempo|Debate 24|Informe semanal) \\| \\d\\d:\\d\\d – \\d\\d:\\d\\d"
                + " \\| LUEGO  ·  \\d\\d:\\d\\d  (Telediario|El tiempo|Debate 24|Informe semanal) .*"));
        find(root, "Canal 24 Noticias").performClick();
        until(() -> preview().showing());
        // The dialog showing now is saved so the wait can tell when a new one opens;
        // getLatestDialog alone would still return the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        find(root, "EPG").performClick();
        until(() -> ShadowDialog.getLatestDialog() != before);
        ShadowAlertDialog guide = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Guía · Canal 24 Noticias", guide.getTitle().toString());
        // The first guide entry is the programme airing now, marked with ▶.
        assertTrue(guide.getItems()[0].toString().startsWith("▶ AHORA  "));
        ShadowDialog.getLatestDialog().dismiss();

        // Favorito con pulsacion larga: estrella, aviso, insignia y la lista Favoritos.
        find(root, "Noticias Mundo").performLongClick();
        assertEquals("Añadido a favoritos", ShadowToast.getTextOfLatestToast());
        assertTrue(text(find(root, "Noticias Mundo")).endsWith("★"));
        assertEquals("★  Favoritos | 1", text(find(root, "★  Favoritos")));
        find(root, "★  Favoritos").performClick();
        // The Favoritos list shows only the favourites, so a channel that is not one disappears
        // from it.
        assertNull(find(root, "Canal 24 Noticias"));
        find(root, "Noticias Mundo").performLongClick();
        assertEquals("Quitado de favoritos", ShadowToast.getTextOfLatestToast());
        // Removing the last favourite while its list is open leaves the empty-list message.
        assertNotNull(find(root, "Aún no tienes canales favoritos"));

        // Con otra categoria a la vista, la vista previa ampliada zapea por la de su canal.
        find(root, "Deportes").performClick();
        ((View) field(field(main, TvMainActivity.class, "live"), TvLive.class, "previewFrame")).performClick();
        // The started activity gets the category as a string id in the category extra.
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("category"));
    }

    @Test public void liveChannelExpandsInPlaceToTheOverlayAndReturnsToThePreview() {
        View root = live();
        find(root, "Canal 24 Noticias").performClick();
        until(() -> preview().showing());
        // A second OK on the channel already playing in the preview is what starts the overlay
        // activity, not a new preview.
        find(root, "Canal 24 Noticias").performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(TvLiveOverlayActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(101, sent.getIntExtra("channelId", 0));
        // Before the overlay exists, a handoff is waiting under the same channel id that the
        // intent carries.
        assertTrue(PlayerHandoff.has(101));

        // The hub is paused before the overlay is built, which is the order Android uses when one
        // activity covers another.
        hub.pause();
        ActivityController<TvLiveOverlayActivity> ctl = Robolectric.buildActivity(TvLiveOverlayActivity.class, sent).setup();
        TvLiveOverlayActivity overlay = ctl.get();
        Object player = field(overlay, TvPlayerActivity.class, "player");
        assertNotNull(player);
        // Building the overlay takes the waiting handoff, and the overlay now holds a player.
        assertFalse(PlayerHandoff.has(101));
        assertFalse(PlayerHandoff.hostCoverActive());
        View screen = overlay.getWindow().getDecorView();
        // The overlay puts the channel name and its AHORA line in one text, separated by a
        // newline.
        until(() -> text(screen).contains("Canal 24 Noticias\nAHORA  "));

        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<CharSequence> items = new ArrayList<>(java.util.Arrays.asList(shadowOf(options).getItems()));
        // The menu item is found by its label, not by a fixed position, so adding or reordering
        // items does not break the click.
        shadowOf(options).clickOnItem(items.indexOf("Diagnóstico del canal"));
        Dialog diag = ShadowDialog.getLatestDialog();
        assertEquals("Diagnóstico del canal", shadowOf((AlertDialog) diag).getTitle().toString());
        // Within the joined text, the diagnostic shows a field whose text begins with VLC and
        // continues on a new line.
        assertTrue(text(diag.getWindow().getDecorView()).contains("| VLC\n"));
        diag.dismiss();

        // Atras: el reproductor vuelve a la vista previa del hub, que sigue con el canal.
        while (!overlay.isFinishing()) overlay.onBackPressed();
        ctl.pause();
        hub.resume();
        // The overlay is paused, the hub resumed, and only then the overlay stopped and destroyed.
        // This matches the return order Android uses, and the hub takes the player back during it.
        ctl.stop().destroy();
        // assertSame shows the preview holds the very player object the overlay used, not a new
        // one.
        assertSame(player, field(preview(), TvPreview.class, "player"));
        assertTrue(preview().showing());
        assertEquals("Visto recientemente | 1", text(find(root, "Visto recientemente")));
        find(root, "Visto recientemente").performClick();
        // The recents list shows only the channel just played, so the empty message and the other
        // channels are gone.
        assertNull(find(root, "Todavía no has visto"));
        assertNull(find(root, "Noticias Mundo"));
        // Otra vez OK sobre el canal en marcha: la ampliacion en sitio vuelve a abrirse.
        find(root, "Canal 24 Noticias").performClick();
        assertEquals(TvLiveOverlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PlayerHandoff.has(101));
        // No overlay is built for this intent, so the handoff is offered again with null and 0
        // before the test goes on.
        PlayerHandoff.offer(null, 0, null);
        // Quitado de recientes con su menu: la lista ya no lo tiene.
        find(root, "Canal 24 Noticias").performLongClick();
        // Item 0 of the channel's long-press menu removes it from recents, and the empty message
        // comes back.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Recientes actualizados", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(root, "Todavía no has visto"));
    }

    /** Canal 24 Noticias en la vista previa y OK otra vez: la ampliacion en sitio, ya con su EPG. */
    private ActivityController<TvLiveOverlayActivity> expand(View root) {
        find(root, "Canal 24 Noticias").performClick();
        until(() -> preview().showing());
        find(root, "Canal 24 Noticias").performClick();
        // As in the other tests, the hub is paused before the overlay it started is built.
        hub.pause();
        ActivityController<TvLiveOverlayActivity> ctl =
                Robolectric.buildActivity(TvLiveOverlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        until(() -> text(ctl.get().getWindow().getDecorView()).contains("Canal 24 Noticias\nAHORA  "));
        return ctl;
    }

    @Test public void okRightAfterBackOpensAnOverlayThatStaysVisibleWhenTheOldOneStops() {
        View root = live();
        ActivityController<TvLiveOverlayActivity> old = expand(root);
        while (!old.get().isFinishing()) old.get().onBackPressed();
        old.pause();
        hub.resume();
        // OK enseguida: la ampliacion nueva arranca antes de que la vieja se detenga.
        find(root, "Canal 24 Noticias").performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(TvLiveOverlayActivity.class.getName(), again.getComponent().getClassName());
        hub.pause();
        // The new overlay is fully set up before the old one is stopped and destroyed, the timing
        // in which the old overlay's teardown runs last.
        ActivityController<TvLiveOverlayActivity> shown = Robolectric.buildActivity(TvLiveOverlayActivity.class, again).setup();
        old.stop().destroy();
        // The static visibility flag must stay true after the old overlay stops, because the new
        // one is already on screen.
        assertTrue(TvLiveOverlayActivity.isVisible());
        shown.pause().stop().destroy();
    }

    @Test public void overlayEndedFromThePanelClosesWithoutHandingThePlayerBack() {
        ActivityController<TvLiveOverlayActivity> ctl = expand(live());
        // The overlay finishes on its own when the session is ended.
        ctl.get().onSessionKicked("Demasiadas pantallas");
        assertTrue(ctl.get().isFinishing());
        ctl.pause();
        hub.resume();
        ctl.stop().destroy();
        // The preview is not showing and holds no player, so in this path the player is not handed
        // back to the hub.
        assertFalse(preview().showing());
        assertNull(field(preview(), TvPreview.class, "player"));
    }

    @Test public void matchesShowTheirViewsAndDetailAndPlayOnTheChosenChannel() {
        main.select("partidos");
        View root = main.getWindow().getDecorView();
        until(() -> find(root, "Real Costa 1 – 1 Unión Sierra") != null);
        // The default list shows Real Costa's match but not Atlético Norte's.
        assertNull(find(root, "Atlético Norte 2 – 1 Deportivo Sur"));
        // The row lists the match's channels joined with "  ·  " after a play mark.
        assertTrue(text(find(root, "Real Costa 1 – 1 Unión Sierra")).contains("▶  Fútbol TV  ·  Deportes 2"));
        find(root, "Ligas").performClick();
        assertNull(find(root, "Real Costa 1 – 1 Unión Sierra"));
        // The Ligas view swaps match rows for one row per competition, each with its match count.
        assertTrue(text(find(root, "Copa Continental")).contains("2 partidos"));
        find(root, "Liga Nacional").performClick();
        assertNotNull(find(root, "Club Ribera vs. Racing Valle"));
        find(root, "Días").performClick();
        ArrayList<TextView> all = new ArrayList<>();
        texts(root, all);
        TextView lastDay = null;
        // The loop overwrites lastDay at every hit, so the last day row ending in "  ·  1" is the
        // one clicked.
        for (TextView t : all) if (t.getText().toString().endsWith("  ·  1")) lastDay = t;
        lastDay.performClick();
        assertNotNull(find(root, "Unión Sierra vs. Atlético Norte"));
        assertNull(find(root, "Real Costa 1 – 1 Unión Sierra"));

        // Ficha del partido en juego: alineaciones, posiciones y enfrentamientos; luego un canal.
        find(root, "Horario").performClick();
        find(root, "Real Costa 1 – 1 Unión Sierra").performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        View card = detail.getWindow().getDecorView();
        // The test waits for the last section, because the detail parts load after the dialog
        // opens.
        until(() -> find(card, "Últimos enfrentamientos") != null);
        String shown = text(card);
        for (String part : new String[]{"Alineaciones", "Real Costa  ·  4-2-3-1", "1  Adrián Delgado  (G)", "DT: Tomás Bello",
                "Posiciones", "2 | Real Costa | 13 | +9 | 26", "Unión Sierra   2 - 3   Real Costa"})
            assertTrue(part, shown.contains(part));
        // The channel button label starts with ▶ followed by three spaces, and find matches it as
        // a prefix.
        find(card, "▶   Deportes 2").performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(104, sent.getIntExtra("channelId", 0));
        hub.pause();
        ActivityController<TvPlayerActivity> ctl = Robolectric.buildActivity(TvPlayerActivity.class, sent).setup();
        TvPlayerActivity player = ctl.get();
        // currentUrl is read by reflection until it holds the stream path for channel 104, which
        // shows playback started on the chosen channel.
        until(() -> String.valueOf(field(player, TvPlayerActivity.class, "currentUrl")).contains("/104."));
        // The player banner names the match and where this channel falls among the match's
        // channels, here 2 of 2.
        assertNotNull(find(player.getWindow().getDecorView(), "⚽ Real Costa vs. Unión Sierra  ·  canal 2 de 2"));

        // Al volver del reproductor, la ficha del partido se abre otra vez.
        player.finish();
        ctl.pause();
        hub.resume();
        // Back in the hub, a new detail dialog is showing, not the one opened before, and it
        // offers the same channel button.
        assertTrue(ShadowDialog.getLatestDialog() != detail && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "▶   Deportes 2"));
    }
}
