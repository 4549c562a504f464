package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.UpdateRoutes;

@RunWith(RobolectricTestRunner.class)
public class TvUpdateTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private TvUpdateCheck.Status published(String digest) throws Exception {
        JSONObject update = server.area(UpdateRoutes.class).info();
        // A null digest keeps the one the server publishes.
        if (digest != null) update.put("apkSha256", digest);
        return TvUpdateCheck.from(new JSONObject().put("androidTvUpdate", update), 107);
    }

    // Corre TvUpdate.run hasta que termina (done o failed), y un poco mas para la revision.
    private void run(TvUpdateCheck.Status status) throws Exception {
        TvUpdate.run(activity, status, new TvUpdate.Ui() {
            // Progress is ignored, so seen holds only the states the assertions compare.
            public void progress(String text, int pct) { }
            public void checking() { seen.add("checking"); }
            public void failed(String title, String message) { seen.add("failed: " + title); }
            public void done() { seen.add("done"); }
        });
        // Runs at most 200 rounds of 50 ms, about 10 s in all; each idle runs what the flow posted
        // to the main thread.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null
                && !seen.contains("done") && seen.stream().noneMatch(s -> s.startsWith("failed")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadMatchingItsDigestIsKeptAndGoesOnToInstall() throws Exception {
        TvUpdateCheck.Status status = published(null);
        assertTrue(status.available);
        run(status);
        // The exact list shows checking reported once, before done, with no failure.
        assertEquals("[checking, done]", seen.toString());
        File apk = AppUpdater.apkFile(activity);
        // The kept file must match the published size and digest.
        assertEquals(status.size, apk.length());
        assertEquals(status.sha256, TvUpdateCheck.sha256(apk));
        // El archivo pasa la revision; sin permiso de instalar, se pide.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The permission prompt can come after done, so the wait for a dialog repeats for up to
        // about 5 s.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals("Permiso necesario", shadowOf(ask).getTitle().toString());
    }

    @Test
    public void downloadWithAnotherDigestIsRefusedAndDeleted() throws Exception {
        // A digest the served file does not match.
        run(published("0000000000000000000000000000000000000000000000000000000000000000"));
        assertEquals("[checking, failed: La descarga llegó dañada]", seen.toString());
        // The failure title is shown, and the downloaded file no longer exists.
        assertFalse(AppUpdater.apkFile(activity).exists());
    }
}
