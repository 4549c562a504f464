/*
 * Keeps a process-wide weak handle to the newest overlay instance, plus a visible flag that other
 * code can query without holding the activity.
 */
package com.caltevik.mobile;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public class TvLiveOverlayActivity extends TvPlayerActivity {
    private static WeakReference<TvLiveOverlayActivity> current;
    private static volatile boolean visible;

    static TvLiveOverlayActivity current() { return current == null ? null : current.get(); }
    static boolean isVisible() { return visible; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // overlay is set before super.onCreate, so it is already in place during the superclass
        // setup. The weak reference lets a destroyed instance be collected.
        overlay = true; current = new WeakReference<TvLiveOverlayActivity>(this);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onStart() { super.onStart(); visible = true; }
    /** A newer instance may already be on screen; only the owner clears the flag. */
    @Override protected void onStop() { if (current() == this) visible = false; super.onStop(); }
    @Override protected void onDestroy() {
        if (current() == this) { current = null; visible = false; }
        super.onDestroy();
    }
}
