package com.caltevik.mobile;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Guia de cada canal (get_short_epg del servidor Xtream), una instancia por login. Se pide fuera
 * del hilo principal, de a pocas a la vez, y se contesta en el hilo principal; nunca con null.
 */
final class Epg {
    interface Listener { void onGuide(EpgData.Guide guide); }

    /** Una guia vale 15 min; un fallo se reintenta al minuto. */
    private static final long FRESH_MS = 15 * 60 * 1000L, RETRY_MS = 60 * 1000L;

    private final Api api;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "epg");
                t.setDaemon(true);
                return t;
            });
    private final HashMap<Integer, EpgData.Guide> guides = new HashMap<>();
    private final HashMap<Integer, Long> expires = new HashMap<>();
    private final HashMap<Integer, ArrayList<Listener>> pending = new HashMap<>();
    private volatile boolean unsupported;

    Epg(Api api) {
        this.api = api;
        io.allowCoreThreadTimeOut(true);
    }

    /** El servidor no da guia en este login. */
    boolean unsupported() { return unsupported; }

    synchronized EpgData.Guide cached(int streamId) { return guides.get(streamId); }

    /** Guia del canal; llamar en el hilo principal. */
    void get(final String base, final int streamId, Listener l) {
        synchronized (this) {
            EpgData.Guide guide = guides.get(streamId);
            Long until = expires.get(streamId);
            if (guide != null && until != null && until > System.currentTimeMillis()) {
                ui.post(() -> l.onGuide(guide));
                return;
            }
            ArrayList<Listener> waiting = pending.get(streamId);
            if (waiting != null) { waiting.add(l); return; }
            waiting = new ArrayList<>();
            waiting.add(l);
            pending.put(streamId, waiting);
        }
        io.execute(() -> {
            EpgData.Guide guide;
            long keep = FRESH_MS;
            try {
                guide = EpgData.parse(fetch(base, streamId));
            } catch (Exception e) {
                guide = EpgData.parse(null);
                keep = unsupported ? FRESH_MS : RETRY_MS;
            }
            final EpgData.Guide answer = guide;
            final ArrayList<Listener> listeners;
            synchronized (Epg.this) {
                guides.put(streamId, answer);
                expires.put(streamId, System.currentTimeMillis() + keep);
                listeners = pending.remove(streamId);
            }
            ui.post(() -> { for (Listener x : listeners) x.onGuide(answer); });
        });
    }

    private JSONObject fetch(String base, int streamId) throws Exception {
        if (base == null) throw new IllegalStateException("sin servidor");
        HttpURLConnection conn = api.open(base, "&action=get_short_epg&stream_id=" + streamId);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            if (code == 404) unsupported = true;
            Object answer = new org.json.JSONTokener(Api.body(conn)).nextValue();
            // Un servidor sin EPG contesta otra cosa (lista vacia, texto): no se vuelve a pedir.
            if (!(answer instanceof JSONObject) || !((JSONObject) answer).has("epg_listings")) {
                unsupported = true;
                throw new IllegalStateException("sin EPG");
            }
            return (JSONObject) answer;
        } finally {
            conn.disconnect();
        }
    }
}
