package com.caltevik.mobile;

import java.lang.reflect.Array;
import java.util.ArrayList;

/** Las pistas de audio de libVLC para elegir, con el idioma separado del nombre. */
final class AudioTracks {
    static final class Entry {
        final int id;
        final String name;
        final String lang;

        /** libVLC nombra las pistas "Track 1 - [English]": el corchete final es el idioma. */
        Entry(int id, String description) {
            this.id = id;
            String text = description == null ? "" : description.trim();
            int open = text.lastIndexOf('[');
            if (open >= 0 && text.endsWith("]")) {
                lang = text.substring(open + 1, text.length() - 1).trim();
                text = text.substring(0, open).trim();
                if (text.endsWith("-")) text = text.substring(0, text.length() - 1).trim();
            } else {
                lang = "";
            }
            name = text;
        }

        /** La entrada "Disable" de libVLC (id -1) quita el audio. */
        boolean disabled() {
            return id < 0;
        }

        String label(int index) {
            if (disabled()) return "Sin audio";
            String base = name.isEmpty() ? "Pista " + (index + 1) : name;
            return lang.isEmpty() ? base : base + " (" + lang + ")";
        }
    }

    /** Las pistas que da getAudioTracks, en su orden; vacia mientras el canal no las tenga. */
    static ArrayList<Entry> list(Object player) {
        ArrayList<Entry> out = new ArrayList<>();
        Object tracks = VideoHealth.call(player, "getAudioTracks");
        if (tracks == null || !tracks.getClass().isArray()) return out;
        for (int i = 0; i < Array.getLength(tracks); i++) {
            Object track = Array.get(tracks, i);
            if (track == null) continue;
            Object name = VideoHealth.call(track, "name");
            out.add(new Entry((int) VideoHealth.number(track, "id"), name == null ? null : name.toString()));
        }
        return out;
    }
}
