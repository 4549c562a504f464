package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Categorías que la config del panel oculta ("hiddenCategories", por nombre) y sus ítems. */
final class HiddenCategories {
    private HiddenCategories() {}

    static ArrayList<String> names(JSONObject config) {
        return RemotePlatforms.stringList(config, "hiddenCategories");
    }

    /** Las categorías que quedan; las ocultas (nombre sin distinguir mayúsculas) dejan su
     *  category_id en dropOut. */
    static JSONArray filterGroups(JSONArray categories, List<String> hidden, Set<String> dropOut) {
        if (categories == null) return new JSONArray();
        if (hidden == null || hidden.isEmpty()) return categories;
        ArrayList<String> keys = new ArrayList<>();
        for (String name : hidden) keys.add(name.toLowerCase(Locale.ROOT));
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            if (keys.contains(category.optString("category_name", "").trim().toLowerCase(Locale.ROOT))) {
                dropOut.add(category.optString("category_id", ""));
            } else {
                out.put(category);
            }
        }
        return out;
    }

    static JSONArray filterItems(JSONArray items, Set<String> drop) {
        if (items == null) return new JSONArray();
        if (drop == null || drop.isEmpty()) return items;
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !drop.contains(item.optString("category_id", ""))) out.put(item);
        }
        return out;
    }
}
