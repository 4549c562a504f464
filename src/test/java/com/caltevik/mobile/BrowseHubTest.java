/*
 * Drives TvMainActivity with remote key events on a TV-sized landscape configuration against the
 * StandIn server: the home banner and rows, the movies sidebar with a PIN-locked category,
 * long-press favorites, the detail screen and the platform row. Each test starts from a fresh
 * catalog, a cleared TvPlatforms singleton and the demo credentials, then waits for a ready
 * catalog with the loading screen gone and dismisses any notice dialog. until advances the main
 * looper's clock in 100 ms steps so timers and posted work run. Views are found by the prefix of a
 * visible text and then by their nearest clickable ancestor.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Inicio, explorar, favoritos, ficha y plataformas desde el hub, con el mando, contra el stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BrowseHubTest {
    @Rule public final StandIn server = new StandIn();
    private TvMainActivity main;
    private TvCatalog catalog;

    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
        // Setting the static instance to null through reflection makes TvPlatforms build a new one
        // for this activity instead of reusing one from an earlier test.
        java.lang.reflect.Field platforms = TvPlatforms.class.getDeclaredField("instance");
        platforms.setAccessible(true);
        platforms.set(null, null);
        new Api(RuntimeEnvironment.getApplication()).credentials("demo", "demo123");
        main = Robolectric.buildActivity(TvMainActivity.class).setup().get();
        catalog = TvCatalog.get(main);
        // Con el catalogo y sin la pantalla de carga: al irse, esta lleva el foco a la pestana.
        until(() -> catalog.ready && !catalog.loading && text(page(), "Cargando el catálogo") == null);
        // A dialog may or may not be showing after the load; closing it keeps it from receiving
        // the key events the tests send.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null) notice.dismiss();
    }

    /** Cerrado, lo que aun le llegue (plataformas, catalogo) no toca los unicos de la prueba siguiente. */
    @After public void stop() { main.finish(); }

    /** Corre el hilo principal con el reloj en marcha hasta que se cumpla (30 s como mucho). */
    private static void until(BooleanSupplier done) {
        // The 30 s deadline is wall-clock time, separate from the looper's simulated clock.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("tiempo agotado");
            // Each round moves simulated time forward 100 ms and then sleeps 20 ms of real time,
            // so work running on other threads has time to finish and post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** La primera vista visible que cumple la condicion, null si no hay. */
    private static View find(View v, Predicate<View> wanted) {
        // An invisible view hides its whole subtree, so views in hidden screens or rows never
        // match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (wanted.test(v)) return v;
        // The instanceof test in the loop condition makes plain views end the search with no
        // children to visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView text(View v, String start) {
        // Returns the first visible TextView, depth-first, whose text starts with start, or null.
        return (TextView) find(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(start));
    }

    private View page() { return main.getWindow().getDecorView(); }

    /** Lo que el usuario elige con ese texto: la vista pulsable que lo contiene. */
    private View pick(String start) {
        // Waiting first means a missing text ends in the timeout error instead of a null.
        until(() -> text(page(), start) != null);
        View v = text(page(), start);
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    private static void key(Activity a, int code) {
        // Down and up together make one short press; the long-press test sends them separately.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Lleva el foco a la vista y pulsa OK. */
    private void ok(View v) {
        // The OK key acts on the focused view, so the view must accept focus before the key is
        // sent.
        assertTrue(v.requestFocus());
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Runs what the press posted, such as a screen change, before the test reads the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void homeBannerRotatesByItselfAndWithTheRemoteOverTheRows() {
        TextView dots = text(page(), "●");
        // The banner starts on its first slide; 8 s of simulated time moves it one step, and
        // DPAD_RIGHT on the focused banner moves it once more.
        assertEquals("●  ○  ○", dots.getText().toString());
        assertTrue(text(page(), "DESTACADO").getText().toString().endsWith("PELÍCULA"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("○  ●  ○", dots.getText().toString());
        assertTrue(text(page(), "DESTACADO").getText().toString().endsWith("SERIE"));
        assertTrue(pick("DESTACADO").requestFocus());
        key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("○  ○  ●", dots.getText().toString());
        // Debajo: recomendados y lo recien agregado de la config y del catalogo.
        for (String row : new String[] {"Recomendados", "Vecinos", "Películas recién agregadas", "Series recién agregadas"})
            assertNotNull(row, text(page(), row));
    }

    @Test public void moviesSidebarAndTheLockedAdultCategoryAskForThePin() {
        // The PIN and a history entry for movie 203 (60 000 of 600 000 ms) are set before the
        // screen opens, so Continuar viendo lists one title.
        catalog.viewing().setPin("1234");
        catalog.viewing().record(catalog.find("movie", 203), "movie", 0, "", 60_000, 600_000);
        ok(pick("Películas"));
        for (String row : new String[] {"▶  Continuar viendo", "★  Favoritos", "Recién agregadas", "Todo", "Acción", "Comedia", "Infantil"})
            assertNotNull(row, text(page(), row));
        assertNull(text(page(), "Pruebas"));
        assertNotNull(text(page(), "Continuar viendo  ·  1"));
        // While the category is locked, its title is not shown.
        assertNull(text(page(), "Noches privadas"));

        ok(pick("🔒  Adultos +18"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        EditText field = (EditText) find(ask.getWindow().getDecorView(), f -> f instanceof EditText);
        // The test sets the PIN text and presses no button, so the dialog is expected to close by
        // itself once the PIN matches.
        field.setText("1234");
        until(() -> !ask.isShowing());
        assertNotNull(text(page(), "Adultos +18  ·  1"));
        assertNotNull(text(page(), "Noches privadas"));
    }

    @Test public void longPressOnAPosterAddsItToFavoritos() {
        ok(pick("Series"));
        ok(pick("Todo"));
        View poster = pick("Vecinos");
        assertTrue(poster.requestFocus());
        // Holding DPAD_CENTER for one second of simulated time between down and up counts as a
        // long press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("Añadido a favoritos", ShadowToast.getTextOfLatestToast());
        // No started activity shows the long press added a favorite instead of opening the detail.
        assertNull(shadowOf(main).getNextStartedActivity());

        ok(pick("★  Favoritos"));
        assertNotNull(text(page(), "Favoritos  ·  1"));
        assertNotNull(text(page(), "Vecinos"));
    }

    @Test public void detailFromARecommendedPosterShowsWhereItIsAndSimilarTitles() {
        // Waits for movie 203's platform data so the detail can show "Disponible en".
        until(() -> PlatformStore.peek(main, "demo", "movie", 203) != null);
        ok(pick("Persecución final"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TvDetailActivity.class.getName(), open.getComponent().getClassName());
        // Opened from a poster, the detail starts without autoplay.
        assertFalse(open.getBooleanExtra("autoplay", false));
        // Robolectric does not launch started activities, so the detail is built from the captured
        // intent.
        TvDetailActivity detail = Robolectric.buildActivity(TvDetailActivity.class, open).setup().get();
        View screen = detail.getWindow().getDecorView();
        until(() -> text(screen, "Disponible en") != null);
        assertEquals("Disponible en Netflix, Prime Video", text(screen, "Disponible en").getText().toString());
        assertNotNull(text(screen, "Más películas como esta"));
        // Misma categoria (Accion): El ultimo tren, que abre su propia ficha.
        View similar = text(screen, "El último tren");
        while (!similar.isClickable()) similar = (View) similar.getParent();
        similar.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The item extra holds the chosen title as JSON, checked here by its stream_id.
        assertTrue(next.getStringExtra("item").contains("\"stream_id\":201"));
    }

    @Test public void platformRowOpensTheTitlesOfOnePlatform() {
        // Waits for both the card and movie 201's platform data before pressing the card.
        until(() -> platformCard() != null && PlatformStore.peek(main, "demo", "movie", 201) != null);
        ok(platformCard());
        until(() -> text(page(), "El dragón dormilón") != null);
        for (String title : new String[] {"El dragón dormilón", "La casa del río", "El último tren", "Persecución final"})
            assertNotNull(title, text(page(), title));
        // Vecinos is missing from the list, so only titles of the chosen platform are shown.
        assertNull(text(page(), "Vecinos"));
    }

    /** La primera tarjeta de la fila Plataformas de Inicio (Netflix, primera en el orden del panel). */
    private View platformCard() {
        // A row marks itself with a View[] tag whose first element is its header; the row whose
        // visible header reads "Plataformas" is chosen, and its first child is the card.
        for (View v : page().getFocusables(View.FOCUS_DOWN)) {
            ViewGroup line = (ViewGroup) v.getParent();
            if (!(line.getTag() instanceof View[])) continue;
            View head = ((View[]) line.getTag())[0];
            if (head instanceof TextView && "Plataformas".equals(((TextView) head).getText().toString())
                    && head.getVisibility() == View.VISIBLE) return line.getChildAt(0);
        }
        return null;
    }
}
