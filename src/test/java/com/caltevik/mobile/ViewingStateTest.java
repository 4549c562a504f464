/*
 * One Robolectric test that writes favourites, history and a PIN through one ViewingState and
 * reads them through another for account ana. Switching the active profile through Profiles hides
 * all three, and switching back brings them back, with later changes still shared.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favoritos, historial y PIN: por cuenta y perfil, vistos por otra instancia. */
@RunWith(RobolectricTestRunner.class)
public class ViewingStateTest {
    @Test public void aSecondInstanceSeesFavouritesHistoryAndPinOfTheActiveProfileOnly() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        new Api(c).credentials("ana", "1234");
        JSONObject movie = new JSONObject("{\"stream_id\":7,\"name\":\"Uno\"}");
        JSONObject show = new JSONObject("{\"series_id\":7,\"name\":\"Dos\"}");
        // The two instances differ only in their origin string, which the assertions show does not
        // split their state.
        ViewingState player = new ViewingState(c, "http://a"), detail = new ViewingState(c, "http://b");

        player.toggle(movie, "movie");
        // Recording the same movie again at 4000 replaces its entry instead of adding one, so
        // history has 2 entries with the newest first.
        player.record(movie, "movie", 0, "", 1000, 9000);
        player.record(show, "series", 31, "T1 E2", 500, 2000);
        player.record(movie, "movie", 0, "", 4000, 9000);
        assertTrue(detail.isFavorite(movie, "movie"));
        assertFalse(detail.isFavorite(show, "series"));
        assertEquals(2, detail.history().length());
        assertEquals(4000, detail.history().getJSONObject(0).getLong("position"));
        assertEquals("T1 E2", detail.findHistory(show, "series").getString("episode_name"));
        detail.setPin("1111");
        assertTrue(player.verifyPin("1111"));
        assertFalse(player.verifyPin("2222"));

        // Otro perfil de la misma cuenta empieza vacio; al volver, todo sigue.
        String first = Profiles.activeId(c);
        // Profiles.add returns the new profile as JSON, and its id is what makes it active.
        Profiles.setActive(c, Profiles.add(c, "Luis", 3, false).getString("id"));
        assertEquals(0, detail.favorites().length());
        assertNull(detail.findHistory(movie, "movie"));
        assertFalse(detail.hasPin());
        Profiles.setActive(c, first);
        // Toggling the already favourite movie removes it, and player sees that at once.
        detail.toggle(movie, "movie");
        assertFalse(player.isFavorite(movie, "movie"));
        player.clearPin();
        assertFalse(detail.hasPin());
    }
}
