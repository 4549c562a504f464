/*
 * Checks that profiles and PINs round-trip through ProfileSync and the panel routes of a
 * StandInServer. One account adds a child profile with a PIN, sets the viewing PIN, renames the
 * main profile and syncs, then waits for the panel to hold two profiles. newDevice wipes the local
 * profile and viewing preferences, and a later sync must bring everything back. A removal is then
 * synced, and must reach another wiped device as a deletion.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProfileSyncRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {
    private StandInServer server;

    /**
     * Runs even when the test fails: it clears the origin property and stops the server if one was
     * started.
     */
    @After
    public void stop() {
        System.clearProperty("caltevik.origin");
        if (server != null) server.stop();
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of a 50 ms sleep plus a looper idle, about 5 seconds, then asserts the
        // condition.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Otro aparato: nada guardado de la cuenta aqui.
    private static void newDevice(Context c) {
        // commit writes synchronously, so the wipe is on disk before the calls that follow read
        // the preferences.
        c.getSharedPreferences("profiles", Context.MODE_PRIVATE).edit().clear().commit();
        c.getSharedPreferences("viewing", Context.MODE_PRIVATE).edit().clear().commit();
        // Lists profiles under a different account and then signs back in, so the original account
        // is read again after a switch.
        new Api(c).credentials("otra", "x");
        Profiles.list(c);
        new Api(c).credentials("ana", "1234");
    }

    @Test
    public void profilesAndPinsGoToThePanelAndComeBackOnAnotherDevice() throws Exception {
        server = StandInServer.start();
        System.setProperty("caltevik.origin", server.origin());
        Context c = RuntimeEnvironment.getApplication();
        new Api(c).credentials("ana", "1234");
        String kid = Profiles.add(c, "Peque", 5, true).getString("id");
        Profiles.setPin(c, kid, "1111");
        new ViewingState(c, null).setPin("2468");
        Profiles.update(c, "principal", "Mamá", 2, false);
        ProfileSync.sync(c);
        // Sync runs in the background, so this waits until the panel holds both profiles for the
        // account.
        until(() -> server.area(ProfileSyncRoutes.class).profiles("ana").length() == 2);

        newDevice(c);
        // Before syncing, the wiped device shows only the default main profile.
        assertEquals("Principal", Profiles.active(c).getString("name"));
        ProfileSync.sync(c);
        until(() -> Profiles.list(c).length() == 2);
        assertEquals("Mamá", Profiles.active(c).getString("name"));
        assertTrue(Profiles.verifyPin(c, kid, "1111"));
        // The viewing PIN comes back along with the profiles and their PINs.
        assertTrue(new ViewingState(c, null).verifyPin("2468"));

        // Un perfil borrado aqui se borra tambien en los demas aparatos.
        Profiles.remove(c, kid);
        ProfileSync.sync(c);
        // The removal reaches the panel as a record marked deleted, not by dropping the profile.
        until(() -> server.area(ProfileSyncRoutes.class).profiles("ana").toString().contains("\"deleted\":true"));
        newDevice(c);
        ProfileSync.sync(c);
        until(() -> "Mamá".equals(Profiles.active(c).optString("name")));
        // After syncing, the wiped device does not bring the deleted profile back.
        assertEquals(1, Profiles.list(c).length());
    }
}
