package com.caltevik.mobile;

import android.content.Context;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busqueda por actor con la API v3 de TMDB (clave de TmdbKeys): la persona por su nombre y luego
 * sus peliculas o series, devueltas como claves de titulo (SearchIndex.titleKey) para cruzarlas
 * con el catalogo. Llamada bloqueante para un hilo de trabajo; nunca lanza.
 */
final class ActorSearch {
    private static final String TMDB = "https://api.themoviedb.org/3";

    private ActorSearch() {}

    static final class Result {
        boolean ok;
        /** Texto para el usuario cuando !ok. */
        String problem;
        Set<String> keys = new HashSet<String>();
    }

    /** kind "movie" o "series". Con menos de 3 letras no busca: ok y sin claves. */
    static Result query(Context app, String kind, String text) {
        Result r = new Result();
        String name = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (name.length() < 3) {
            r.ok = true;
            return r;
        }
        String key = TmdbKeys.apiKey(app);
        if (key.isEmpty()) return fail(r, "La búsqueda por actor no está disponible ahora mismo.");
        try {
            String login = "?api_key=" + Uri.encode(key) + "&language=" + Uri.encode(TmdbKeys.language(app));
            JSONArray people = get(app, "/search/person" + login + "&query=" + Uri.encode(name)).optJSONArray("results");
            // Nombre y apellido en cualquier orden: sin resultados se prueba al reves.
            int space = name.lastIndexOf(' ');
            if ((people == null || people.length() == 0) && space > 0) {
                String reversed = name.substring(space + 1) + " " + name.substring(0, space);
                people = get(app, "/search/person" + login + "&query=" + Uri.encode(reversed)).optJSONArray("results");
            }
            if (people == null || people.length() == 0) return fail(r, "No se encontró ningún actor llamado «" + name + "».");
            // Primero quien actua; si no, el primero.
            JSONObject person = people.getJSONObject(0);
            for (int i = 0; i < people.length(); i++) {
                if ("Acting".equals(people.getJSONObject(i).optString("known_for_department"))) {
                    person = people.getJSONObject(i);
                    break;
                }
            }
            boolean movie = !"series".equals(kind);
            JSONArray cast = get(app, "/person/" + person.getLong("id") + (movie ? "/movie_credits" : "/tv_credits")
                    + login).optJSONArray("cast");
            for (int i = 0; cast != null && i < cast.length(); i++) {
                JSONObject credit = cast.optJSONObject(i);
                if (credit == null) continue;
                for (String field : movie ? new String[] {"title", "original_title"} : new String[] {"name", "original_name"}) {
                    String k = SearchIndex.titleKey(credit.optString(field, ""));
                    if (!k.isEmpty()) r.keys.add(k);
                }
            }
            r.ok = true;
            return r;
        } catch (Exception e) {
            NetworkLog.record(app, "actor -> " + e.getClass().getSimpleName() + " " + e.getMessage());
            return fail(r, "No se pudo buscar por actor. " + UserMessage.of(e, "Inténtalo de nuevo más tarde."));
        }
    }

    private static Result fail(Result r, String problem) {
        r.ok = false;
        r.problem = problem;
        return r;
    }

    private static JSONObject get(Context app, String pathAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Api.outside(TMDB + pathAndQuery)).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        return new JSONObject(Api.body(conn));
    }
}
