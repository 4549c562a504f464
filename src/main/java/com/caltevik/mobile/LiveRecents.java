/*
 * Edits the recently watched channel list through Profiles and shows a menu for one entry. read(),
 * remove() and clear() all address the profile returned by Profiles.activeId. Each write is
 * followed by Profiles.touch. ask() builds the entry menu and runs the caller's callbacks after a
 * change.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canales vistos recientemente, guardados por perfil a través de Profiles. La lógica pura
 *  (agregar, quitar, borrar) vive en LiveLogic. */
final class LiveRecents {
    private static final String PREFS = "live_recent";

    private LiveRecents() {}

    private static String key(String profileId) { return "items_" + profileId; }

    static JSONArray read(Context c, String profileId) {
        return Profiles.readRecents(c, Profiles.activeId(c));
    }

    static void remove(Context c, String profileId, int streamId) {
        // Rebuilds a copy without every entry whose stream_id matches, then writes the whole list
        // back.
        Profiles.writeRecents(c, Profiles.activeId(c), LiveLogic.removeRecent(read(c, profileId), streamId));
        Profiles.touch(c, Profiles.activeId(c));
    }

    static void clear(Context c, String profileId) {
        // An empty JSONArray replaces the list outright.
        Profiles.writeRecents(c, Profiles.activeId(c), new JSONArray());
        Profiles.touch(c, Profiles.activeId(c));
    }

    /** Menú de un ítem de recientes: quitar de recientes, borrar todos los recientes
     *  (con confirmación), y — solo si se pasa un [onFavorite] — alternar favorito. */
    static void ask(Activity a, String profileId, JSONObject chan, boolean favorite, Runnable onFavorite, Runnable onChanged) {
        // The dialog's which index follows this insertion order: 0 removes, 1 clears, 2 toggles
        // the favorite. The last item is present only when onFavorite is given.
        ArrayList<String> items = new ArrayList<>();
        items.add("Quitar de recientes");
        items.add("Borrar todos los recientes");
        if (onFavorite != null) items.add(favorite ? "Quitar de favoritos" : "Agregar a favoritos");
        new AlertDialog.Builder(a)
                .setTitle(chan.optString("name", "Canal"))
                .setItems(items.toArray(new String[0]), (d, which) -> {
                    if (which == 0) {
                        remove(a, profileId, chan.optInt("stream_id"));
                        if (onChanged != null) onChanged.run();
                    } else if (which == 1) {
                        // Clearing goes through a second confirmation, and onChanged runs only
                        // after "Borrar" is pressed.
                        new AlertDialog.Builder(a)
                                .setTitle("¿Borrar todos los recientes?")
                                .setMessage("Se vaciará «Visto recientemente». Tus favoritos no se tocan.")
                                .setPositiveButton("Borrar", (d2, w2) -> {
                                    clear(a, profileId);
                                    if (onChanged != null) onChanged.run();
                                })
                                .setNegativeButton("Cancelar", null)
                                .show();
                    } else if (onFavorite != null) {
                        // Index 2 exists only when onFavorite was given. onChanged is not called
                        // here, so any refresh is left to the favorite callback.
                        onFavorite.run();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
