package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deja constancia de los fallos en el registro que muestra el diagnostico
 * ({@link NetworkLog}): una excepcion no capturada (luego sigue el manejador
 * que ya habia, que cierra la app) y un hilo principal que se queda parado.
 * El fallo se escribe al momento en files/crash.txt, porque el proceso muere
 * enseguida, y pasa al registro en el siguiente arranque.
 */
final class CrashReport {
    private CrashReport() {}

    /** Un hilo principal sin responder tanto tiempo se anota. */
    static final long STALL_MS = 5000;
    private static boolean watching;

    /** Pone el manejador delante del que hubiera, salvo si ya es el suyo. */
    static synchronized void install(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof Keeper) return;
        final Context app = context.getApplicationContext();
        final File saved = new File(app.getFilesDir(), "crash.txt");
        if (saved.isFile()) {
            try (InputStream in = new FileInputStream(saved)) {
                byte[] bytes = new byte[(int) Math.min(saved.length(), 8192)];
                int n = in.read(bytes);
                NetworkLog.record(app, "fallo anterior: " + new String(bytes, 0, Math.max(0, n), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            saved.delete();
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Keeper() {
            @Override public void uncaughtException(Thread thread, Throwable error) {
                try (OutputStream out = new FileOutputStream(saved)) {
                    out.write((new Date() + " en " + thread.getName() + ": " + describe(error, 6))
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    private abstract static class Keeper implements Thread.UncaughtExceptionHandler {}

    /** Vigila el hilo principal: si no atiende en STALL_MS, anota donde estaba. */
    static synchronized void watchMainThread(Context context) {
        if (watching) return;
        watching = true;
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        Thread watcher = new Thread(new Runnable() { @Override public void run() {
            final AtomicLong answered = new AtomicLong(SystemClock.uptimeMillis());
            final AtomicBoolean pending = new AtomicBoolean();
            Runnable tick = new Runnable() { @Override public void run() {
                answered.set(SystemClock.uptimeMillis());
                pending.set(false);
            }};
            boolean noted = false;
            while (true) {
                if (pending.compareAndSet(false, true)) main.post(tick);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                long late = SystemClock.uptimeMillis() - answered.get();
                if (late < STALL_MS) { noted = false; continue; }
                // Una sola nota por parada.
                if (noted) continue;
                noted = true;
                StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
                StringBuilder where = new StringBuilder();
                for (int i = 0; i < Math.min(5, stack.length); i++) where.append(" | ").append(stack[i]);
                NetworkLog.record(app, "hilo principal parado " + late / 1000 + " s" + where);
            }
        }}, "vigia-principal");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static String describe(Throwable error, int frames) {
        StringBuilder out = new StringBuilder(String.valueOf(error));
        StackTraceElement[] stack = error.getStackTrace();
        for (int i = 0; i < Math.min(frames, stack.length); i++) out.append(" | ").append(stack[i]);
        Throwable cause = error.getCause();
        if (cause != null && cause != error) out.append(" | causa: ").append(cause);
        return out.toString();
    }
}
