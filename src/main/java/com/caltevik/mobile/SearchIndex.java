package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Indice de busqueda de un array del catalogo: nombres plegados, anos y
 * claves de titulo precalculados una vez, para buscar por nombre, ano o actor
 * sin recorrer el JSON en cada tecla. Sin Android, sin red.
 */
final class SearchIndex {
    /** Decide si una posicion queda fuera (perfil infantil o PIN). */
    interface Blocker {
        boolean blocked(int pos, String categoryId);
    }

    private static final Pattern ADULT = Pattern.compile(
            "(^|[^a-z0-9])(adult[a-z]*|xxx|porn[a-z]*|erotic[a-z]*|sexo|hentai|playboy)([^a-z0-9]|$)"
                    + "|\\+ ?18|18 ?\\+");
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d\\d");
    private static final Pattern YEAR_IN_NAME = Pattern.compile("\\(((19|20)\\d\\d)\\)");
    private static final String[] DATE_KEYS = {"year", "releasedate", "releaseDate", "release_date"};

    /** El array del que salio, comparado por referencia para saber si rehacerlo. */
    final JSONArray source;
    final boolean[] adultName;
    final boolean[] kidsName;
    private final String[] names;
    private final String[] keys;
    private final String[] years;
    private final String[] categories;

    private SearchIndex(JSONArray source) {
        this.source = source;
        int n = source.length();
        adultName = new boolean[n];
        kidsName = new boolean[n];
        names = new String[n];
        keys = new String[n];
        years = new String[n];
        categories = new String[n];
    }

    /** Rotulo de adultos (categoria o nombre): "XXX", "Adultos +18", "Erotico"... */
    static boolean adultLabel(String label) {
        return label != null && !label.isEmpty() && ADULT.matcher(LiveLogic.fold(label)).find();
    }

    static SearchIndex build(JSONArray items, String kind) {
        SearchIndex index = new SearchIndex(items);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String name = item == null ? "" : item.optString("name", "");
            index.names[i] = LiveLogic.fold(name);
            index.keys[i] = titleKey(name);
            index.adultName[i] = adultLabel(name);
            index.kidsName[i] = KidsFilter.kidsName(name);
            index.categories[i] = item == null ? "" : item.optString("category_id", "");
            index.years[i] = item == null ? "" : yearOf(item, name);
        }
        return index;
    }

    /** Ano de la ficha: el campo year o la fecha de estreno, si no el "(2010)" del nombre. */
    private static String yearOf(JSONObject item, String name) {
        for (String key : DATE_KEYS) {
            String value = item.optString(key, "").trim();
            if (value.length() >= 4 && YEAR.matcher(value.substring(0, 4)).matches()) return value.substring(0, 4);
        }
        Matcher inName = YEAR_IN_NAME.matcher(name);
        return inName.find() ? inName.group(1) : "";
    }

    /**
     * Clave de un titulo para cruzarlo con otra fuente (la busqueda por actor):
     * sin prefijo de idioma ("ES - "), sin parentesis ni corchetes, plegado y
     * con solo letras y cifras separadas por un espacio.
     */
    static String titleKey(String title) {
        String text = title == null ? "" : title;
        text = text.replaceAll("\\([^)]*\\)|\\[[^\\]]*\\]", " ");
        text = text.replaceFirst("^\\s*(\\|[A-Za-z]{2,3}\\||[A-Za-z]{2,3}\\s*[-:|])\\s+", "");
        return LiveLogic.fold(text).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Posiciones que cumplen la busqueda, como mucho {@code limit}. Modos:
     * "name" (todas las palabras, primero los que empiezan asi), "year" (un ano
     * de cuatro cifras) y "actor" (titulos cuya clave esta en actorKeys). Un
     * categoryId no vacio limita a esa categoria; exact pide el nombre entero.
     */
    int[] find(String kind, String mode, String query, String categoryId, boolean exact, int limit,
               Blocker blocker, Set<String> actorKeys) {
        // Los canales no tienen ano ni reparto: se buscan siempre por nombre.
        if ("live".equals(kind)) mode = "name";
        String q = LiveLogic.fold(query);
        String[] tokens = q.isEmpty() ? new String[0] : q.split("\\s+");
        if ("year".equals(mode) && !YEAR.matcher(q).matches()) return new int[0];
        if ("actor".equals(mode) && (actorKeys == null || actorKeys.isEmpty())) return new int[0];
        if (tokens.length == 0) return new int[0];
        ArrayList<Integer> first = new ArrayList<>();
        ArrayList<Integer> rest = new ArrayList<>();
        for (int i = 0; i < names.length && first.size() < limit; i++) {
            if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals(categories[i])) continue;
            boolean hit;
            boolean early = false;
            if ("year".equals(mode)) {
                hit = q.equals(years[i]);
            } else if ("actor".equals(mode)) {
                hit = !keys[i].isEmpty() && actorKeys.contains(keys[i]);
            } else if (exact) {
                hit = names[i].equals(q) || keys[i].equals(titleKey(query));
            } else {
                hit = true;
                for (String token : tokens) {
                    if (!names[i].contains(token)) { hit = false; break; }
                }
                early = hit && (names[i].startsWith(q) || keys[i].startsWith(q));
            }
            if (!hit || (blocker != null && blocker.blocked(i, categories[i]))) continue;
            (early ? first : rest).add(i);
        }
        int count = Math.min(limit, first.size() + rest.size());
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = i < first.size() ? first.get(i) : rest.get(i - first.size());
        }
        return out;
    }
}
