/*
 * Drives the shared TvCatalog singleton against the StandIn rule's server. It covers loading the
 * saved copy first, then refreshing, hiding configured categories, ordering movies, ignoring a
 * refresh from an account that has logged out, and blocking by kids profile and PIN. Before each
 * test, setup resets the singleton by reflection and stores the demo credentials, and only then
 * calls TvCatalog.get. Results arrive through callbacks on the main looper, so waitFor idles it
 * until the awaited callback has run.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** El catalogo compartido: el guardado primero, luego el del stand-in, con sus filtros. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule public final StandIn server = new StandIn();
    private final Context app = RuntimeEnvironment.getApplication();
    private TvCatalog catalog;
    private final ArrayList<String> loads = new ArrayList<>();

    /** Cada prueba tiene su propia aplicacion: el catalogo de la anterior se olvida. */
    static void freshCatalog() throws Exception {
        // Clears the private static instance field so the next TvCatalog.get builds a new catalog;
        // this depends on the field keeping that exact name.
        Field instance = TvCatalog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Corre el hilo principal hasta que se cumpla la condicion (10 s como mucho). */
    static void waitFor(BooleanSupplier done) {
        // Idles the looper before every check so posted callbacks can run, rechecks every 20 ms,
        // and fails with AssertionError once the deadline passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("tiempo agotado");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Before public void start() throws Exception {
        freshCatalog();
        new Api(app).credentials("demo", "demo123");
        catalog = TvCatalog.get(app);
    }

    /**
     * Waits for a callback whose fresh flag is true, since a cached load may report first with
     * false, and then requires that it carried no problem.
     */
    private void refresh() {
        catalog.refresh((fresh, problem) -> loads.add(fresh + " " + problem));
        waitFor(() -> !loads.isEmpty() && loads.get(loads.size() - 1).startsWith("true"));
        assertEquals("true null", loads.get(loads.size() - 1));
    }

    @Test public void cachedFirstThenFreshNewestFirstWithoutHidden() throws Exception {
        // Saves a catalog for user demo, tagged with the server origin, holding a live item 999
        // that the server does not offer. Whether 999 is present therefore shows which copy is
        // loaded.
        new CatalogCache(app, "demo").write(server.origin(),
                new JSONArray("[{\"stream_id\":999,\"name\":\"Guardado\",\"category_id\":\"1\"}]"),
                new JSONArray(), new JSONArray(),
                new JSONArray("[{\"category_id\":\"1\",\"category_name\":\"Noticias\"}]"),
                new JSONArray(), new JSONArray());
        catalog.loadCached((fresh, problem) -> loads.add(fresh + " " + problem));
        waitFor(() -> !loads.isEmpty());
        // The cached load reports fresh as false, with no problem.
        assertEquals("false null", loads.get(0));
        assertEquals("Guardado", catalog.find("live", 999).getString("name"));

        refresh();
        // The refresh replaces the saved data, so item 999 is gone.
        assertNull(catalog.find("live", 999));
        // 204 se estreno en 2024-07 y 201 en 2024-03: lo mas nuevo primero.
        assertEquals(204, catalog.movies.getJSONObject(0).getInt("stream_id"));
        assertEquals(201, catalog.movies.getJSONObject(1).getInt("stream_id"));
        // "Pruebas" esta oculta por la config: ni su categoria ni lo que contiene.
        assertNull(catalog.find("live", 109));
        assertNull(catalog.find("movie", 207));
        assertNull(catalog.find("series", 305));
        assertEquals(4, catalog.categories("series").length());
        assertTrue(catalog.configCheckedAt > 0);
        // El cache queda con lo nuevo para el proximo arranque.
        assertEquals(9, new CatalogCache(app, "demo").read().getJSONArray("channels").length());
    }

    @Test public void aRefreshOfTheAccountThatLeftIsNotApplied() throws Exception {
        // The first account's callback only records "demo"; the final assertion shows it never
        // runs.
        catalog.refresh((fresh, problem) -> loads.add("demo"));
        // Su cache ya esta escrito: solo falta su resultado en el hilo principal.
        long end = System.currentTimeMillis() + 10_000;
        while (new CatalogCache(app, "demo").read() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        // Logging out and storing new credentials make the pending demo result stale. Only the
        // vencido refresh reports, with fresh false, and channels stay empty.
        catalog.logout();
        new Api(app).credentials("vencido", "vencido123");
        catalog.refresh((fresh, problem) -> loads.add("vencido " + fresh));
        waitFor(() -> !loads.isEmpty());
        assertEquals("[vencido false]", loads.toString());
        assertEquals(0, catalog.channels.length());
    }

    @Test public void kidsProfileAndParentalPin() throws Exception {
        refresh();
        // Remembers the main profile so the test can switch back to it later.
        String main = Profiles.activeId(app);
        Profiles.setActive(app, Profiles.add(app, "Peque", 3, true).getString("id"));
        // With the new profile active, only the "Infantil" movie category is shown; movie 201 is
        // blocked and 204 is not.
        JSONArray shown = catalog.shownCategories("movie");
        assertEquals(1, shown.length());
        assertEquals("Infantil", shown.getJSONObject(0).getString("category_name"));
        assertTrue(catalog.blocked(catalog.find("movie", 201), "movie"));
        assertFalse(catalog.blocked(catalog.find("movie", 204), "movie"));

        Profiles.setActive(app, main);
        // Without a PIN, the main profile sees movie 206 unblocked.
        assertFalse(catalog.blocked(catalog.find("movie", 206), "movie"));
        // Setting a PIN locks category 14 but not 11, and movie 206 becomes blocked along with it.
        catalog.viewing().setPin("1234");
        assertTrue(catalog.categoryLocked("movie", "14"));
        assertFalse(catalog.categoryLocked("movie", "11"));
        assertTrue(catalog.blocked(catalog.find("movie", 206), "movie"));
        // Lo que hacen los paneles tras un PIN correcto.
        catalog.unlocked.add("movie:14");
        assertFalse(catalog.categoryLocked("movie", "14"));
        assertFalse(catalog.blocked(catalog.find("movie", 206), "movie"));
    }
}
