/*
 * Runs Android-side checks under Robolectric with native graphics, so bitmaps have real pixels to
 * compare. One test covers CrashReport: how it chains to the uncaught-exception handler that was
 * in place before it, and how its report shows up in NetworkLog on the next install. The other
 * covers Artwork loading images from a StandInServer into views. The crash test replaces the
 * process-wide default handler and restores it in finally. The image test reads views through
 * shown, because the bitmap arrives asynchronously.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogAndroidTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void crashIsKeptHandedOnAndShownInTheLogAtNextStart() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // The handler in place before install records whatever it receives, so the test can prove
        // that CrashReport passes on the very same throwable.
        Thread.UncaughtExceptionHandler before = (thread, error) -> handedOn[0] = error;
        try {
            Thread.setDefaultUncaughtExceptionHandler(before);
            CrashReport.install(app);
            RuntimeException boom = new IllegalStateException("boom en la guia");
            // Calls the handler that install left as the default, as if this thread had crashed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            // Siguiente arranque: el informe pasa al registro del diagnostico.
            Thread.setDefaultUncaughtExceptionHandler(before);
            CrashReport.install(app);
            assertTrue(NetworkLog.text(app), NetworkLog.text(app).contains("boom en la guia"));
        } finally {
            // Restores the JVM-wide handler so that later tests are not affected by CrashReport.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so that posted
     * results reach the view. If no drawable ever arrives, getBitmap is called on null and throws
     * NullPointerException.
     */
    private static Bitmap shown(ImageView view) throws Exception {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void laterLoadIntoAViewWinsAndIsKeptOnDisk() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            String a = server.origin() + "/images/live-101.png";
            // b is a bare path with no origin; it relies on the origin given to Artwork.setOrigin.
            String b = "/images/live-102.png";
            Artwork.setOrigin(server.origin());
            ImageView onlyA = new ImageView(app), onlyB = new ImageView(app), both = new ImageView(app);
            Artwork.load(app, onlyA, a, 50);
            Artwork.load(app, onlyB, b, 50);
            int colorA = shown(onlyA).getPixel(1, 1), colorB = shown(onlyB).getPixel(1, 1);
            assertNotEquals(colorA, colorB);
            // Two loads into the same view one after the other; the assertion expects b's colour,
            // so the earlier request must not overwrite the later one.
            Artwork.load(app, both, a, 40);
            Artwork.load(app, both, b, 40);
            assertEquals(colorB, shown(both).getPixel(1, 1));
            // Two distinct URLs leave exactly two files in the artwork cache folder, so loading a
            // and b a second time adds no entries.
            assertEquals(2, new File(app.getCacheDir(), "artwork").list().length);
        } finally {
            server.stop();
        }
    }
}
