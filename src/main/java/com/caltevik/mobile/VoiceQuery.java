package com.caltevik.mobile;

import android.speech.SpeechRecognizer;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Lo que pide una frase dicha: "Avatar" (por nombre), "peliculas de Tom Hanks"
 * (peliculas por actor), "series del 2010" (series por ano), "canal ESPN".
 * Una consulta vacia significa que la frase no se pudo usar.
 */
final class VoiceQuery {
    /** Texto a buscar, con las mayusculas dichas; "" si no se entendio. */
    final String query;
    /** "movie", "series", "live", o null si la frase no nombra tipo. */
    final String kind;
    /** "name", "year" o "actor". */
    final String mode;

    private VoiceQuery(String query, String kind, String mode) {
        this.query = query;
        this.kind = kind;
        this.mode = mode;
    }

    private static final HashSet<String> VERBS = set("busca", "buscar", "buscame", "pon", "ponme", "poner",
            "quiero", "ver", "mira", "mirar", "muestrame", "muestra", "mostrar", "abre", "abrir",
            "reproduce", "reproducir", "dame", "encuentra", "encontrar");
    private static final HashSet<String> ARTICLES = set("el", "la", "los", "las", "un", "una", "unos", "unas",
            "mis", "algun", "alguna", "algunos", "algunas");
    private static final HashSet<String> PERSON = set("actor", "actriz", "protagonizada", "protagonizadas",
            "protagonizado", "protagonizados");

    private static HashSet<String> set(String... words) { return new HashSet<>(Arrays.asList(words)); }

    private static String kindOf(String folded) {
        switch (folded) {
            case "pelicula": case "peliculas": case "peli": case "pelis":
            case "film": case "films": case "filme": case "filmes": case "cine":
                return "movie";
            case "serie": case "series":
                return "series";
            case "canal": case "canales":
                return "live";
            default:
                return null;
        }
    }

    private static boolean isYear(String text) { return text.matches("(19|20)\\d\\d"); }

    static VoiceQuery parse(String spoken) {
        String text = spoken == null ? "" : spoken.replaceAll("[.,;:!?¡¿«»\"]+", " ").trim();
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        String[] f = new String[words.length];
        for (int k = 0; k < words.length; k++) f[k] = LiveLogic.fold(words[k]);
        int n = words.length;
        int i = 0;
        while (i < n && VERBS.contains(f[i])) i++;
        // Los articulos solo se saltan delante del tipo: "la casa de papel" es un titulo.
        int k = i;
        while (k < n && ARTICLES.contains(f[k])) k++;
        String kind = k < n ? kindOf(f[k]) : null;
        if (kind != null) i = k + 1;
        if ("live".equals(kind) && i + 1 < n && f[i].equals("en") && f[i + 1].equals("vivo")) i += 2;
        boolean person = false, byWord = false, year = false;
        for (; i < n; i++) {
            String s = f[i];
            boolean markerNext = i + 1 < n && (PERSON.contains(f[i + 1]) || f[i + 1].equals("ano"));
            if (PERSON.contains(s)) person = byWord = true;
            else if (s.equals("ano")) year = true;
            else if (markerNext && (s.equals("del") || s.equals("de") || s.equals("el") || s.equals("la"))) continue;
            else if (kind != null && (s.equals("de") || s.equals("con") || s.equals("por"))) person = true;
            else if (kind != null && s.equals("del")) year = i + 1 < n && isYear(f[i + 1]);
            else break;
        }
        StringBuilder query = new StringBuilder();
        for (int j = i; j < n; j++) query.append(query.length() == 0 ? "" : " ").append(words[j]);
        String q = query.toString();
        String mode = "name";
        if (q.isEmpty()) return new VoiceQuery("", kind, mode);
        if (isYear(q) && (year || kind != null)) mode = "year";
        // "series de la casa de papel": tras "de" un articulo anuncia un titulo, no un actor.
        else if (person && (byWord || !ARTICLES.contains(f[i]))) mode = "actor";
        return new VoiceQuery(q, kind, mode);
    }

    /** Aviso para un error de SpeechRecognizer. */
    static String errorMessage(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Sin permiso de micrófono: actívalo en los ajustes para buscar por voz.";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No te entendí. Prueba otra vez hablando cerca del control.";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No se oyó nada. Pulsa «Buscar por voz» y habla.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "El reconocimiento de voz necesita conexión. Revisa la red e inténtalo de nuevo.";
            case SpeechRecognizer.ERROR_AUDIO:
                return "No se pudo usar el micrófono.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "El reconocimiento de voz está ocupado. Inténtalo en unos segundos.";
            default:
                return "La búsqueda por voz no está disponible ahora (error " + error + ").";
        }
    }
}
