package com.caltevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Registro de red acotado (últimas líneas, con hora), guardado entre reinicios; lo muestra el
 *  diagnóstico del canal. */
final class NetworkLog {
    private static final int MAX_LINES = 200;

    private NetworkLog() {}

    static synchronized void record(Context c, String line) {
        SharedPreferences prefs = prefs(c);
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String all = prefs.getString("lines", "");
        all = (all.isEmpty() ? "" : all + "\n") + stamp + " " + String.valueOf(line).replace('\n', ' ');
        String[] lines = all.split("\n");
        if (lines.length > MAX_LINES) {
            all = String.join("\n", java.util.Arrays.copyOfRange(lines, lines.length - MAX_LINES, lines.length));
        }
        prefs.edit().putString("lines", all).apply();
    }

    /** Las líneas guardadas, separadas por "\n", la más nueva al final. */
    static synchronized String text(Context c) { return prefs(c).getString("lines", ""); }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("network_log", Context.MODE_PRIVATE);
    }
}
