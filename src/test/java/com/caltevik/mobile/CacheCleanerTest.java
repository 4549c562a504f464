/*
 * Checks that CacheCleaner measures and deletes only the artwork image folder and the saved
 * catalog files under the app cache directory. Other cache files and the files directory are left
 * alone. The one test writes a known layout with write, then calls size, clear, size and clear
 * again, so the last call shows that clearing an already empty cache returns zero.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {
    /**
     * Parent folders are created first so that nested names such as "artwork/a1/poster" can be
     * written. Each file holds the given number of zero bytes, so its size on disk equals bytes.
     */
    private static File write(File dir, String name, int bytes) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void measuresAndClearsOnlyImagesAndSavedCatalog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cache = app.getCacheDir();
        write(cache, "artwork/a1/poster", 1000);
        write(cache, "artwork/b2", 200);
        write(cache, "catalog/user1.json", 30);
        File apk = write(cache, "update/update.apk", 4000);
        File other = write(cache, "other.bin", 5);
        File kept = write(app.getFilesDir(), "profiles.json", 7);

        // 1230 is 1000 + 200 under artwork plus 30 under catalog; the 4000-byte apk, the 5-byte
        // other.bin and profiles.json are not counted.
        assertEquals(1230, CacheCleaner.size(app));
        assertEquals(1230, CacheCleaner.clear(app));
        assertEquals(0, CacheCleaner.size(app));
        // Clearing removes the artwork folder itself, not just the files inside it.
        assertFalse(new File(cache, "artwork").exists());
        assertTrue(apk.isFile() && other.isFile() && kept.isFile());
        assertEquals(0, CacheCleaner.clear(app));
    }
}
