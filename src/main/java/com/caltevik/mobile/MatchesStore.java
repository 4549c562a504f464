package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Agenda de partidos del panel (GET /api/matches) y detalle de cada partido
 * (GET /api/matches/{id}). La agenda se guarda en preferencias y en memoria; las bajadas van en un
 * hilo aparte y los avisos llegan siempre en el hilo principal.
 */
final class MatchesStore {
    private static final ExecutorService io = Executors.newFixedThreadPool(2);
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private static List<MatchesLogic.Match> matches;
    /** Hora (ms) de la agenda que se tiene; 0 antes de la primera bajada. */
    private static long downloadedAt;
    private static boolean running;
    private static final ArrayList<Runnable> waiting = new ArrayList<Runnable>();

    private MatchesStore() {}

    /** Segundos desde la ultima bajada; negativo si aun no hay agenda. */
    static synchronized long ageSeconds() {
        return downloadedAt == 0 ? -1 : Math.max(0, (System.currentTimeMillis() - downloadedAt) / 1000);
    }

    /** La agenda guardada (vacia si nunca se bajo). */
    static synchronized List<MatchesLogic.Match> matches(Context c) {
        if (matches == null) {
            SharedPreferences p = prefs(c);
            matches = new ArrayList<MatchesLogic.Match>();
            try {
                matches = MatchesLogic.parse(new JSONObject(p.getString("body", "{}")));
                downloadedAt = p.getLong("at", 0);
            } catch (Exception ignored) {
            }
        }
        return matches;
    }

    /** Vuelve a bajar la agenda si la que hay tiene mas de maxAgeMs; done tras la bajada. */
    static void refreshIfOlder(Context c, long maxAgeMs, Runnable done) {
        matches(c);
        long age = ageSeconds();
        if (age >= 0 && age * 1000 < maxAgeMs) return;
        refresh(c, false, done);
    }

    /** Baja la agenda; sin force, si ya hay una bajada en curso se espera a esa. */
    static void refresh(Context c, boolean force, Runnable done) {
        final Context app = c.getApplicationContext();
        synchronized (MatchesStore.class) {
            if (done != null) waiting.add(done);
            if (running && !force) return;
            running = true;
        }
        io.execute(() -> {
            try {
                String body = get(app, "/api/matches");
                List<MatchesLogic.Match> list = MatchesLogic.parse(new JSONObject(body));
                long now = System.currentTimeMillis();
                prefs(app).edit().putString("body", body).putLong("at", now).apply();
                synchronized (MatchesStore.class) {
                    matches = list;
                    downloadedAt = now;
                }
            } catch (Exception e) {
                NetworkLog.record(app, "matches -> " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
            final ArrayList<Runnable> callbacks;
            synchronized (MatchesStore.class) {
                running = false;
                callbacks = new ArrayList<Runnable>(waiting);
                waiting.clear();
            }
            ui.post(() -> {
                for (Runnable r : callbacks) r.run();
            });
        });
    }

    /** Detalle de un partido; sin respuesta del panel llega un detalle limitado, nunca null. */
    static void detail(Context c, final long id, final MatchDetail.Callback cb) {
        final Context app = c.getApplicationContext();
        io.execute(() -> {
            JSONObject body = null;
            try {
                body = new JSONObject(get(app, "/api/matches/" + id));
            } catch (Exception e) {
                NetworkLog.record(app, "match " + id + " -> " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
            final MatchDetail d = MatchDetail.from(body);
            ui.post(() -> cb.done(d));
        });
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("matches", Context.MODE_PRIVATE);
    }

    private static String get(Context app, String path) throws Exception {
        return Api.body(PanelAuth.get(app, path, 10000, 20000));
    }
}
