/*
 * Runs ActorSearch.query against the TMDB routes of the StandIn server, after the TMDB key has
 * been taken from the panel config. A result carries ok, the matched catalog keys (lowercased
 * titles without accents) and, on failure, a message in problem. Unknown actors and an unreachable
 * server both come back as a problem, not as an exception.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** La busqueda por actor contra el stand-in de TMDB, con la clave que da la config del panel. */
@RunWith(RobolectricTestRunner.class)
public class ActorSearchTest {
    @Rule public final StandIn server = new StandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        // Runs before each test, so every query uses a key read from the server's config through a
        // fresh Api.
        TmdbKeys.applyRemote(app, new Api(app).config());
    }

    @Test public void anActorsTitlesMatchTheCatalog() {
        // "movie" limits matches to that actor's movies that also exist in the catalog.
        ActorSearch.Result movies = ActorSearch.query(app, "movie", "Ana Villa");
        assertTrue(movies.ok);
        assertEquals(new HashSet<>(Arrays.asList("el ultimo tren", "risas en la oficina")), movies.keys);
        // Apellido primero: se prueba al reves.
        ActorSearch.Result series = ActorSearch.query(app, "series", "villa ana");
        assertEquals(new HashSet<>(Arrays.asList("la casa del rio")), series.keys);
    }

    @Test public void unknownActorIsAProblem() {
        ActorSearch.Result r = ActorSearch.query(app, "movie", "Nadie Conocido");
        assertFalse(r.ok);
        assertEquals("No se encontró ningún actor llamado «Nadie Conocido».", r.problem);
    }

    @Test public void serverDownIsAProblemNotAnException() {
        // With the server stopped, the connection fails, and the test expects that failure to come
        // back inside the result.
        server.stop();
        ActorSearch.Result r = ActorSearch.query(app, "movie", "Tomás Herrera");
        assertFalse(r.ok);
        assertTrue(r.problem, r.problem.contains("No se pudo conectar"));
    }
}
