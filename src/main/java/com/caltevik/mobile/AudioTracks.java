package com.caltevik.mobile;

import java.util.ArrayList;
import org.videolan.libvlc.MediaPlayer;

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
    static ArrayList<Entry> list(MediaPlayer player) {
        ArrayList<Entry> out = new ArrayList<>();
        MediaPlayer.TrackDescription[] tracks = player == null ? null : player.getAudioTracks();
        if (tracks == null) return out;
        for (MediaPlayer.TrackDescription track : tracks) {
            if (track != null) out.add(new Entry(track.id, track.name));
        }
        return out;
    }
}
