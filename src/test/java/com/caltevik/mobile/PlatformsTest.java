/*
 * Covers streaming-platform data at two levels. The first test runs the whole sync against its own
 * StandInServer, reached through the caltevik.origin system property. It resets the TvCatalog and
 * TvPlatforms singletons, signs in, loads the catalog, and calls syncSummary. It then waits for
 * two change callbacks: one for the summary, and one for the per-title entries that come after a
 * six-second delay on the main looper. The second test uses PlatformStore directly to show that
 * replaceAll rewrites the whole per-account set and that peek reads it by account, kind and id.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Plataformas de streaming: la sincronizacion de TvPlatforms contra el stand-in y el almacen por cuenta. */
@RunWith(RobolectricTestRunner.class)
public class PlatformsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void until(Callable<Boolean> done) throws Exception {
        // Polls up to 300 rounds of 20 ms, about 6 seconds, idling the main looper each time. The
        // final assertTrue turns a timeout into a test failure.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test public void summaryThenEntriesThenTitlesOfAPlatform() throws Exception {
        StandInServer server = StandInServer.start();
        // The property is set before any Api or catalog call so they reach this server. The
        // finally block clears it and stops the server even when an assertion fails.
        System.setProperty("caltevik.origin", server.origin());
        try {
            // Unicos frescos: un test del hub de la misma tanda los deja con su aplicacion.
            CatalogTest.freshCatalog();
            // Clears TvPlatforms' private static instance field by reflection, so TvPlatforms.get
            // below builds a new object instead of returning one left by an earlier test.
            java.lang.reflect.Field instance = TvPlatforms.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            new Api(app).credentials("demo", "demo123");
            final TvCatalog catalog = TvCatalog.get(app);
            final boolean[] loaded = {false};
            // A one-element array lets the lambda write the flag. It only becomes true when the
            // callback reports a fresh load.
            catalog.refresh((fresh, problem) -> loaded[0] = fresh);
            until(() -> loaded[0]);
            final TvPlatforms platforms = TvPlatforms.get(app);
            final int[] changed = {0};
            // waiting is true until the first summary has arrived, and false once the first change
            // callback has run.
            assertTrue(platforms.waiting());
            platforms.syncSummary(() -> changed[0]++);
            until(() -> changed[0] == 1);
            assertFalse(platforms.waiting());
            assertEquals(Arrays.asList("Netflix", "Prime Video", "Disney+"), platforms.snapshot());
            assertEquals(Arrays.asList("Netflix", "Prime Video", "Disney+", "Max"), Platforms.order(app));
            // Waits until a logo for one of the synced platforms is in the PlatformLogos cache
            // before time is advanced.
            until(() -> PlatformLogos.cached("Disney+") != null);
            // rev nuevo: las fichas se piden pasados los 6 s de espera
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // The second change callback marks the per-title entries arriving after the simulated
            // six seconds.
            until(() -> changed[0] == 2);
            ArrayList<String> names = new ArrayList<>();
            // titles resolves each entry of the platform to a catalog Ref, and the name is read
            // from that Ref's JSON item.
            for (TvCatalog.Ref ref : platforms.titles("Netflix", catalog)) names.add(ref.item.getString("name"));
            // peliculas 204 (2024-07), 201 (2024-03), 203 (2022) y la serie 301, una y una
            assertEquals(Arrays.asList("El dragón dormilón", "La casa del río", "El último tren", "Persecución final"), names);
        } finally {
            System.clearProperty("caltevik.origin");
            server.stop();
        }
    }

    @Test public void peekSeesWhatReplaceAllWrote() {
        // A store for account "demo". peek is static and takes the account name, so a peek with
        // any other account sees none of these entries.
        PlatformStore store = new PlatformStore(app, "demo");
        store.replaceAll(Arrays.asList(new PlatformEntry("movie:201", new String[] {"Netflix"}, new String[] {"Netflix"}),
                new PlatformEntry("series:301", new String[] {"Max", "Disney+"}, new String[0])));
        // Entries are keyed as "kind:id", so series 301 is found while series 201 is not: 201 was
        // stored only as a movie.
        assertArrayEquals(new String[] {"Max", "Disney+"}, PlatformStore.peek(app, "demo", "series", 301).platforms);
        assertEquals("Netflix", PlatformStore.peek(app, "demo", "movie", 201).originals[0]);
        assertNull(PlatformStore.peek(app, "demo", "series", 201));
        assertNull(PlatformStore.peek(app, "otra", "movie", 201));
        // Entero: lo que no viene en la nueva lista desaparece.
        store.replaceAll(Collections.singletonList(new PlatformEntry("movie:203", new String[] {"Max"}, new String[0])));
        assertNull(PlatformStore.peek(app, "demo", "movie", 201));
        // A new PlatformStore over the same account loads exactly one entry, so the replacement
        // reached storage and was not only held by the first instance.
        assertEquals(1, new PlatformStore(app, "demo").loadAll().size());
    }
}
