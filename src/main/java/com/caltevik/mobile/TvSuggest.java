package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selección de títulos sugeridos para una ficha. */
final class TvSuggest {
    /**
     * Caps each bucket. The scan stops once both hold 80, so a large catalog is not walked in
     * full.
     */
    private static final int WINDOW = 80;

    interface Filter {
        boolean ok(JSONObject item);
    }

    private TvSuggest() {
    }

    /** Toma hasta WINDOW items de la misma categoría y hasta WINDOW de otras que pasen el
     *  filtro, excluyendo el propio id; los de la misma categoría se barajan con el id como
     *  semilla y van primero, y el resto completa hasta limit. */
    static ArrayList<JSONObject> pick(JSONArray items, String idField, int titleId,
                                      String categoryId, int limit, Filter filter) {
        ArrayList<JSONObject> sameCategory = new ArrayList<JSONObject>();
        ArrayList<JSONObject> others = new ArrayList<JSONObject>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                if (sameCategory.size() >= WINDOW && others.size() >= WINDOW) {
                    break;
                }
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // A missing or non-numeric id reads as 0 and is skipped, and so is the title
                // itself.
                int id = item.optInt(idField);
                if (id <= 0 || id == titleId) {
                    continue;
                }
                if (filter != null && !filter.ok(item)) {
                    continue;
                }
                String cat = item.optString("category_id", "");
                // With a null or empty categoryId, every item goes to others.
                if (categoryId != null && !categoryId.isEmpty() && categoryId.equals(cat)) {
                    if (sameCategory.size() < WINDOW) {
                        sameCategory.add(item);
                    }
                } else if (others.size() < WINDOW) {
                    others.add(item);
                }
            }
        }
        // Seeding with the id gives the same title the same suggestions each time. Others keep
        // catalog order.
        Collections.shuffle(sameCategory, new Random(titleId));
        ArrayList<JSONObject> picked = new ArrayList<JSONObject>();
        for (JSONObject item : sameCategory) {
            // A limit of 0 or less yields an empty list.
            if (picked.size() >= limit) {
                break;
            }
            picked.add(item);
        }
        for (JSONObject item : others) {
            if (picked.size() >= limit) {
                break;
            }
            picked.add(item);
        }
        return picked;
    }
}
