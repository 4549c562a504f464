/*
 * Reports to the account's stream server what is being watched, repeating the report every 30 s
 * while a title is set, and closes the foreground player when the server answers that the panel
 * ended the session. setServer and setWatching both call watch, which finds the running
 * Application by reflection and registers lifecycle callbacks so the resumed activity is known
 * without any screen registering itself. report sends the request on a single background thread
 * and passes any kick back to the main thread. Nothing is sent until both a server and an
 * Application are known.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sesion de visionado ante el servidor de la cuenta: se le dice que se esta viendo (y se repite
 * cada 30 s mientras dure); si el panel cerro la sesion, la respuesta lo dice y la actividad en
 * primer plano que sea Kickable (el reproductor) recibe onSessionKicked.
 */
final class Sessions {
    interface Kickable { void onSessionKicked(String reason); }

    /**
     * Heartbeat period: while the title is not empty, each report schedules the next one this far
     * ahead.
     */
    private static final long BEAT_MS = 30 * 1000L;

    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so reports go out one at a time in the order they were queued and never
     * keep the process alive.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sessions");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because setServer and setWatching may be called from another thread than the one
     * running report.
     */
    private static volatile String server;
    private static volatile String watching = "";
    private static Application app;
    /**
     * Written only by the lifecycle callbacks and read only in kick, all on the main thread.
     */
    private static Activity resumed;

    private static final Runnable beat = new Runnable() {
        @Override public void run() { report(); }
    };

    private Sessions() {}

    /** Servidor de stream de la cuenta (puede ser null). */
    static void setServer(String base) {
        server = base;
        watch();
    }

    /** Lo que se esta viendo; "" al terminar. */
    static void setWatching(String title) {
        watching = title == null ? "" : title;
        watch();
        report();
    }

    /** Sigue la actividad en primer plano (nadie registra al reproductor). */
    private static synchronized void watch() {
        Application current;
        try {
            current = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return;
        }
        // The same Application is registered only once, so repeated calls do not stack duplicate
        // callbacks.
        if (current == null || current == app) return;
        app = current;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { resumed = a; }
            @Override public void onActivityPaused(Activity a) { if (resumed == a) resumed = null; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static void report() {
        // Dropping the pending beat first makes every report restart the 30 s cycle, so a
        // setWatching call never leaves two beats scheduled.
        ui.removeCallbacks(beat);
        // Values are copied now so the background request uses the state at call time, even if
        // setWatching changes it meanwhile.
        final String base = server, title = watching;
        final Application context = app;
        if (base == null || context == null) return;
        // An empty title still sends one last report with "" but schedules no further beat, which
        // ends the cycle.
        if (!title.isEmpty()) ui.postDelayed(beat, BEAT_MS);
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("user", new Api(context).user())
                        .put("device", DeviceHeartbeat.id(context)).put("title", title);
                JSONObject answer = post(base + "/api/sessions/watching", body);
                // The server sets "ended" when the session was closed from the panel; the kick
                // must run on the main thread because it touches the activity.
                if (answer.optBoolean("ended")) {
                    final String reason = answer.optString("reason", "");
                    ui.post(() -> kick(reason));
                }
            } catch (Exception e) {
                // A failed request is only logged; the beat already scheduled tries again 30 s
                // later.
                NetworkLog.record(context, "sessions -> " + e.getClass().getSimpleName());
            }
        });
    }

    private static void kick(String reason) {
        // Clearing the title and the beat stops the reports, so a closed session is not reported
        // again.
        watching = "";
        ui.removeCallbacks(beat);
        if (resumed instanceof Kickable) ((Kickable) resumed).onSessionKicked(reason);
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setFixedLengthStreamingMode(data.length);
        try {
            try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            // Any status other than 200 throws, which report turns into a log entry.
            if (conn.getResponseCode() != 200) throw new IllegalStateException("HTTP " + conn.getResponseCode());
            return new JSONObject(Api.body(conn));
        } finally {
            conn.disconnect();
        }
    }
}
