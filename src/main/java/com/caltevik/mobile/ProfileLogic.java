package com.caltevik.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reglas puras de los perfiles: cuales siguen vivos (los borrados quedan marcados con
 * "deleted": true para la sincronizacion), el tope de perfiles y los nombres. Sin Android.
 */
final class ProfileLogic {
    private ProfileLogic() {}

    /** Perfiles vivos como maximo por cuenta. */
    static final int MAX_PROFILES = 5;
    /** Largo maximo del nombre, igual que el campo del editor. */
    static final int MAX_NAME = 20;

    /** Solo los perfiles no borrados, en el mismo orden. */
    static JSONArray alive(JSONArray list) {
        JSONArray out = new JSONArray();
        if (list == null) return out;
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p != null && !p.optBoolean("deleted")) out.put(p);
        }
        return out;
    }

    static boolean canAdd(JSONArray list) {
        return alive(list).length() < MAX_PROFILES;
    }

    /** Sin espacios a los lados ni repetidos, sin caracteres de control, hasta 20 caracteres. */
    static String cleanName(String name) {
        if (name == null) return "";
        String s = name.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        if (s.codePointCount(0, s.length()) > MAX_NAME)
            s = s.substring(0, s.offsetByCodePoints(0, MAX_NAME)).trim();
        return s;
    }
}
