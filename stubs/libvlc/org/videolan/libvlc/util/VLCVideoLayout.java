// Stand-in de org.videolan.libvlc.util.VLCVideoLayout (libVLC real: nativo, no carga en esta
// JVM): un FrameLayout donde attachViews pone una SurfaceView de video y detachViews la quita.
package org.videolan.libvlc.util;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    private SurfaceView surface;

    public VLCVideoLayout(Context context) {
        super(context);
    }

    /** Para el MediaPlayer stand-in. */
    public void attachSurface() {
        if (surface != null) return;
        surface = new SurfaceView(getContext());
        addView(surface, 0, new LayoutParams(-1, -1));
    }

    /** Para el MediaPlayer stand-in. */
    public void detachSurface() {
        if (surface == null) return;
        removeView(surface);
        surface = null;
    }
}
