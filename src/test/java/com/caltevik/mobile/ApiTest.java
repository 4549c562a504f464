/*
 * Exercises Api and DeviceHeartbeat against the StandIn panel and Xtream routes: login,
 * credentials kept across instances, lists, detail calls, stream URLs and the heartbeat post.
 * Login chains config, bases and authenticate, and the base it returns feeds the list, detail and
 * stream calls. The counts asserted (7 movies, 5 series categories, 3 episodes in season 1) come
 * from the server's fixed data.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PanelRoutes;

/** Api y el latido contra el stand-in del panel y del servidor Xtream. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule public final StandIn server = new StandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * config gives the candidate bases and authenticate returns the one that accepted the
     * credentials, which is the server origin here.
     */
    private String login(String user, String password) throws Exception {
        Api api = new Api(app);
        api.credentials(user, password);
        return api.authenticate(api.bases(api.config()));
    }

    @Test public void loginIsKeptOrRefused() throws Exception {
        assertEquals(server.origin(), login("demo", "demo123"));
        // A new instance still reports the user and account status, so credentials outlive the Api
        // that stored them.
        Api later = new Api(app);
        assertEquals("demo", later.user());
        assertEquals("Active", later.accountInfo().getString("status"));
        try {
            login("demo", "otra");
            fail();
        } catch (Exception e) {
            // A refused login throws, and UserMessage.of turns that exception into the user-facing
            // text.
            assertEquals("Usuario o contraseña incorrectos.", UserMessage.of(e, "?"));
        }
    }

    @Test public void listsDetailsAndStreams() throws Exception {
        String base = login("demo", "demo123");
        Api api = new Api(app);
        // listTrimmed keeps only the named fields, so each movie object has exactly two keys.
        JSONArray movies = api.listTrimmed(base, "get_vod_streams", new HashSet<>(Arrays.asList("stream_id", "name")));
        assertEquals(7, movies.length());
        assertEquals(2, movies.getJSONObject(0).length());
        assertEquals(5, api.list(base, "get_series_categories").length());
        assertTrue(api.movieInfo(base, 201).getJSONObject("info").getString("plot").length() > 0);
        JSONObject seasons = api.seriesInfo(base, 301).getJSONObject("episodes");
        assertEquals(3, seasons.getJSONArray("1").length());
        assertEquals("mp4", seasons.getJSONArray("2").getJSONObject(0).getJSONObject("info").getString("container_extension"));
        // stream only builds the URL; opening it gives 200 for movie 201 and 404 for the unknown
        // id 999.
        assertEquals(200, status(api.stream(base, "movie", 201, "mp4")));
        assertEquals(404, status(api.stream(base, "movie", 999, "mp4")));
    }

    @Test public void heartbeatReachesThePanel() throws Exception {
        // Un hub de otra prueba pudo latir hace nada: el tope de ~4 min no cuenta aqui.
        java.lang.reflect.Field last = DeviceHeartbeat.class.getDeclaredField("lastSent");
        last.setAccessible(true);
        // With lastSent at zero the next send is not held back by an earlier heartbeat.
        last.set(null, 0L);
        DeviceHeartbeat.send(app);
        List<JSONObject> got = server.area(PanelRoutes.class).heartbeats();
        // Polls up to 100 times every 50 ms, about five seconds, because the heartbeat can arrive
        // after send returns.
        for (int i = 0; i < 100 && got.isEmpty(); i++) {
            Thread.sleep(50);
            got = server.area(PanelRoutes.class).heartbeats();
        }
        assertEquals(1, got.size());
        assertEquals(DeviceHeartbeat.id(app), got.get(0).getString("id"));
        assertEquals("tv", got.get(0).getString("device"));
    }

    private static int status(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // disconnect in finally releases the connection even when reading the response code
        // throws.
        try { return conn.getResponseCode(); } finally { conn.disconnect(); }
    }
}
