package com.caltevik.mobile;

import android.graphics.Bitmap;
import android.os.SystemClock;

import org.videolan.libvlc.MediaPlayer;

/**
 * Pasillo del reproductor VLC vivo entre la vista previa y la pantalla completa (el gemelo VLC
 * de ExoHandoff): capacidad 1, un handoff de otro canal o de mas de 15 s se libera en vez de
 * entregarse. Lleva tambien la foto que tapa el cambio y la cubierta del host.
 */
final class PlayerHandoff {
    private static final long MAX_AGE_MS = 15000;

    static final class Taken {
        final MediaPlayer player;
        final String url;

        Taken(MediaPlayer player, String url) {
            this.player = player;
            this.url = url;
        }
    }

    /** El reproductor devuelto con Atras, con el canal que se estaba viendo. */
    static final class Back {
        final MediaPlayer player;
        final String url;
        final String itemJson;

        Back(MediaPlayer player, String url, String itemJson) {
            this.player = player;
            this.url = url;
            this.itemJson = itemJson;
        }
    }

    private static Taken offered;
    private static int offeredChannel;
    private static long offeredAt;
    private static Back back;
    private static Bitmap snapshot;
    private static long snapshotAt;
    private static Runnable hostCover;

    private PlayerHandoff() {}

    static synchronized void offer(MediaPlayer mp, int channelId, String url) {
        discard();
        if (mp == null) return;
        offered = new Taken(mp, url != null ? url : "");
        offeredChannel = channelId;
        offeredAt = SystemClock.uptimeMillis();
    }

    static synchronized boolean has(int channelId) {
        return offered != null && offeredChannel == channelId
                && SystemClock.uptimeMillis() - offeredAt <= MAX_AGE_MS;
    }

    /** Consume el handoff: null si no hay, si es de otro canal o si es viejo (y entonces se libera). */
    static synchronized Taken take(int channelId) {
        boolean valid = has(channelId);
        Taken t = offered;
        offered = null;
        if (t == null || valid) return t;
        TvPreview.dispose(t.player);
        return null;
    }

    private static void discard() {
        if (offered != null) TvPreview.dispose(offered.player);
        offered = null;
    }

    static synchronized void offerBack(MediaPlayer mp, String url, String itemJson) {
        discardBack();
        back = new Back(mp, url != null ? url : "", itemJson != null ? itemJson : "");
    }

    static synchronized Back takeBack() {
        Back b = back;
        back = null;
        return b;
    }

    static synchronized void discardBack() {
        if (back != null && back.player != null) TvPreview.dispose(back.player);
        back = null;
    }

    static synchronized void offerSnapshot(Bitmap frame) {
        snapshot = frame;
        snapshotAt = SystemClock.uptimeMillis();
    }

    /** Consume la foto del cambio; null si no hay o si es vieja. */
    static synchronized Bitmap takeSnapshot() {
        Bitmap b = snapshot;
        snapshot = null;
        return b != null && SystemClock.uptimeMillis() - snapshotAt <= MAX_AGE_MS ? b : null;
    }

    /** El host puso su cubierta (showExpandCover): release la quita cuando llega imagen real. */
    static synchronized void holdHostCover(Runnable release) {
        hostCover = release;
    }

    static synchronized boolean hostCoverActive() {
        return hostCover != null;
    }

    /** Hay imagen real en pantalla completa: se quita la cubierta del host, una vez. */
    static void fireRealFrame() {
        Runnable r;
        synchronized (PlayerHandoff.class) {
            r = hostCover;
            hostCover = null;
        }
        if (r != null) r.run();
    }
}
