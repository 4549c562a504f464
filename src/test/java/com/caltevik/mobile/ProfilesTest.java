/*
 * Runs the Profiles rules in one sequence for a signed-in account on local storage. The sequence
 * covers a default main profile, a cap of five, the kids flag following update, and setting,
 * checking and clearing a PIN. It then removes the active profile, which moves activity back to
 * main and drops its recents. It ends by switching accounts to show each keeps its own list and
 * active profile.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Perfiles de la cuenta: el primero, el tope de cinco, borrar, PIN, infantil y recientes. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Test public void profilesFollowTheirRules() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        new Api(c).credentials("ana", "1234");
        assertEquals("Principal", Profiles.active(c).getString("name"));
        String main = Profiles.activeId(c);
        JSONObject kid = Profiles.add(c, "Peque", 5, true);
        for (int i = 0; i < 3; i++) assertNotNull(Profiles.add(c, "P" + i, i, false));
        // Main plus four added profiles fill the cap of five, so a sixth add returns null.
        assertNull(Profiles.add(c, "Sexto", 0, false));
        assertEquals(5, Profiles.list(c).length());

        String kidId = kid.getString("id");
        Profiles.setActive(c, kidId);
        assertTrue(Profiles.kids(c));
        Profiles.update(c, kidId, "Peque", 6, false);
        // Updating the active profile with a false kids flag turns kids mode off at once.
        assertFalse(Profiles.kids(c));
        // Recents written here must be gone after the profile is removed.
        Profiles.writeRecents(c, kidId, new JSONArray("[{\"stream_id\":1}]"));

        Profiles.setPin(c, kidId, "4321");
        assertTrue(Profiles.hasPin(c, kidId));
        assertFalse(Profiles.verifyPin(c, kidId, "0000"));
        assertTrue(Profiles.verifyPin(c, kidId, "4321"));
        // A null PIN clears it, so hasPin turns false.
        Profiles.setPin(c, kidId, null);
        assertFalse(Profiles.hasPin(c, kidId));

        // Borrar el activo pasa a otro y se lleva sus recientes y favoritos.
        Profiles.remove(c, kidId);
        assertEquals(4, Profiles.list(c).length());
        assertEquals(main, Profiles.activeId(c));
        assertEquals(0, Profiles.readRecents(c, kidId).length());
        // The removal freed a slot, so an add fits again, and the count is back to five.
        Profiles.add(c, "Otra vez", 1, false);
        assertEquals(5, Profiles.list(c).length());

        // Otra cuenta tiene sus propios perfiles.
        new Api(c).credentials("luis", "1");
        // An account with no stored profiles starts with only its main profile, and switching back
        // restores the first account's active id.
        assertEquals(1, Profiles.list(c).length());
        new Api(c).credentials("ana", "1234");
        assertEquals(main, Profiles.activeId(c));
    }
}
