package com.caltevik.mobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Orden de las plataformas de streaming (el que manda el panel), igual para toda cuenta. */
final class Platforms {
    private static final String PREFS = "platforms";

    private Platforms() {}

    static void saveOrder(Context c, List<String> order) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("order", new JSONArray(order).toString()).apply();
    }

    /** Vacio hasta que el panel mande un orden. */
    static List<String> order(Context c) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("order", "[]"));
            for (int i = 0; i < saved.length(); i++) out.add(saved.optString(i));
        } catch (Exception ignored) {}
        return out;
    }
}
