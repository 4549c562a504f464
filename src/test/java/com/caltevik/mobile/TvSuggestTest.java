/*
 * Checks TvSuggest.pick on a synthetic catalog. Same-category items come first, in an order fixed
 * by id, then other items in catalog order, up to a limit. The current item and items the filter
 * rejects are left out.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TvSuggestTest {
    /**
     * Ids 1 to 90 are in category 1 and ids 91 to 100 in category 2. One more category 1 entry has
     * no stream_id, which ids() reports as 0.
     */
    private static JSONArray catalog() throws Exception {
        JSONArray items = new JSONArray();
        for (int id = 1; id <= 100; id++) {
            items.put(new JSONObject().put("stream_id", id).put("category_id", id <= 90 ? "1" : "2"));
        }
        items.put(new JSONObject().put("category_id", "1"));
        return items;
    }

    private static List<Integer> ids(List<JSONObject> picked) {
        ArrayList<Integer> out = new ArrayList<>();
        for (JSONObject item : picked) out.add(item.optInt("stream_id"));
        return out;
    }

    @Test
    public void sameCategoryFirstShuffledByIdThenOthersInOrder() throws Exception {
        // From category 1, current id 5 and filtered id 7 are left out. The first 80 picks all
        // come from ids up to 82, which is exactly 80 eligible ids. The 10 category 2 items follow
        // in order, 90 in all, under the limit of 200.
        List<Integer> picked = ids(TvSuggest.pick(catalog(), "stream_id", 5, "1", 200, item -> item.optInt("stream_id") != 7));
        assertEquals(90, picked.size());
        for (int id : picked.subList(0, 80)) assertTrue(id <= 82 && id != 5 && id != 7);
        assertEquals(List.of(91, 92, 93, 94, 95, 96, 97, 98, 99, 100), picked.subList(80, 90));
        // Repeating the call yields the same list, so the shuffle is deterministic for the same
        // input.
        assertEquals(picked, ids(TvSuggest.pick(catalog(), "stream_id", 5, "1", 200, item -> item.optInt("stream_id") != 7)));
    }

    @Test
    public void withoutCategoryKeepsCatalogOrderUpToLimit() throws Exception {
        // With no category and a null filter, current id 3 is skipped and catalog order holds
        // until 3 items are taken.
        assertEquals(List.of(1, 2, 4), ids(TvSuggest.pick(catalog(), "stream_id", 3, "", 3, null)));
    }
}
