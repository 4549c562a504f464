package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plataformas de streaming: el almacen por cuenta. */
@RunWith(RobolectricTestRunner.class)
public class PlatformsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void peekSeesWhatReplaceAllWrote() {
        PlatformStore store = new PlatformStore(app, "demo");
        store.replaceAll(Arrays.asList(new PlatformEntry("movie:201", new String[] {"Netflix"}, new String[] {"Netflix"}),
                new PlatformEntry("series:301", new String[] {"Max", "Disney+"}, new String[0])));
        assertArrayEquals(new String[] {"Max", "Disney+"}, PlatformStore.peek(app, "demo", "series", 301).platforms);
        assertEquals("Netflix", PlatformStore.peek(app, "demo", "movie", 201).originals[0]);
        assertNull(PlatformStore.peek(app, "demo", "series", 201));
        assertNull(PlatformStore.peek(app, "otra", "movie", 201));
        // Entero: lo que no viene en la nueva lista desaparece.
        store.replaceAll(Collections.singletonList(new PlatformEntry("movie:203", new String[] {"Max"}, new String[0])));
        assertNull(PlatformStore.peek(app, "demo", "movie", 201));
        assertEquals(1, new PlatformStore(app, "demo").loadAll().size());
    }
}
