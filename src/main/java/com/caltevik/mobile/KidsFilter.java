package com.caltevik.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reglas del perfil infantil: que categorias y que fichas puede ver un nino.
 * La config del panel ("kids": {categoryWords, blockWords}) las sustituye;
 * sin ella rigen las palabras de serie. Sin Android, sin red.
 */
final class KidsFilter {
    private KidsFilter() {}

    /** Palabras de serie (ya plegadas) de una categoria infantil. */
    private static final String[] DEFAULT_CATEGORY = {"infantil", "nino", "kids", "children",
            "animacion", "animados", "dibujos", "cartoon", "disney", "familia", "familiar", "family"};
    /** Palabras de serie que vetan una categoria o una ficha aunque parezca infantil. */
    private static final String[] DEFAULT_BLOCK = {"terror", "horror", "adult"};

    private static volatile String[] categoryWords = DEFAULT_CATEGORY;
    private static volatile String[] blockWords = DEFAULT_BLOCK;
    private static volatile boolean configured;
    private static volatile int version;
    /** Huella de la ultima config aplicada, para no cambiar la version sin motivo. */
    private static String applied = "";

    /** Aplica las reglas de la config; con null o sin "kids" quedan las de serie. */
    static synchronized void configure(JSONObject config) {
        JSONObject kids = config == null ? null : config.optJSONObject("kids");
        String print = kids == null ? "" : kids.toString();
        if (print.equals(applied)) return;
        applied = print;
        if (kids == null) {
            categoryWords = DEFAULT_CATEGORY;
            blockWords = DEFAULT_BLOCK;
            configured = false;
        } else {
            categoryWords = words(kids.optJSONArray("categoryWords"), DEFAULT_CATEGORY);
            blockWords = words(kids.optJSONArray("blockWords"), DEFAULT_BLOCK);
            configured = true;
        }
        version++;
    }

    private static String[] words(JSONArray array, String[] fallback) {
        if (array == null) return fallback;
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String word = fold(array.optString(i, ""));
            if (!word.isEmpty()) out.add(word);
        }
        return out.toArray(new String[0]);
    }

    /** Cambia cada vez que cambian las reglas. */
    static int version() { return version; }

    /** true cuando las reglas vienen de la config del panel. */
    static boolean configured() { return configured; }

    /** Categoria infantil: nombra una palabra infantil y ninguna vetada ni de adultos. */
    static boolean categoryAllowed(String categoryName) {
        String name = fold(categoryName);
        return containsAny(name, categoryWords) && !containsAny(name, blockWords)
                && !SearchIndex.adultLabel(categoryName);
    }

    /**
     * Ficha permitida: de una categoria infantil y sin palabra vetada. Sin reglas
     * del panel, un canal con nombre infantil vale aunque su categoria no lo sea.
     */
    static boolean itemAllowed(boolean inKidsCategory, String type, String itemName) {
        String name = fold(itemName);
        if (containsAny(name, blockWords) || SearchIndex.adultLabel(itemName)) return false;
        return inKidsCategory || ("live".equals(type) && !configured && kidsName(itemName));
    }

    /** El nombre suena a contenido infantil (alguna palabra de categoria infantil). */
    static boolean kidsName(String name) {
        return containsAny(fold(name), categoryWords);
    }

    /** Minusculas y sin acentos: "Niño" da "nino". */
    static String fold(String text) { return LiveLogic.fold(text); }

    /** Alguna palabra aparece como palabra entera (o inicio de palabra) del texto plegado. */
    private static boolean containsAny(String folded, String[] words) {
        for (String word : words) {
            int at = folded.indexOf(word);
            while (at >= 0) {
                if (at == 0 || !Character.isLetterOrDigit(folded.charAt(at - 1))) return true;
                at = folded.indexOf(word, at + 1);
            }
        }
        return false;
    }
}
