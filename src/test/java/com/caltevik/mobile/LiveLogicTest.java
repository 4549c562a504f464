/*
 * Plain JUnit checks of LiveLogic's pure helpers on small JSON inputs: the channel search,
 * per-category counts, and the bounded recents list.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LiveLogicTest {
    private static JSONObject channel(int id, String name, int num) throws Exception {
        // Builds a minimal channel with only the fields the helpers read: stream_id, name and
        // guide number num.
        return new JSONObject().put("stream_id", id).put("name", name).put("num", num);
    }

    private static String names(List<JSONObject> list) {
        ArrayList<String> out = new ArrayList<>();
        for (JSONObject c : list) out.add(c.optString("name"));
        return out.toString();
    }

    @Test
    public void filtersChannelsByFoldedWordsOrGuideNumberPrefix() throws Exception {
        List<JSONObject> all = Arrays.asList(channel(1, "CNN Noticias 24", 7),
                channel(2, "Canal Fútbol HD", 125), channel(3, "Deportes", 3));
        // Word order, letter case and the accent in Fútbol do not matter; both words must appear
        // in the name.
        assertEquals("[Canal Fútbol HD]", names(LiveLogic.filterChannels(all, "futbol CANAL")));
        // " 12 " is trimmed and matched as the start of the guide number, so 125 matches while 7
        // and 3 do not.
        assertEquals("[Canal Fútbol HD]", names(LiveLogic.filterChannels(all, " 12 ")));
        assertEquals(3, LiveLogic.filterChannels(all, null).size());
    }

    @Test
    public void countsChannelsPerCategoryWithTotalUnderEmptyKey() throws Exception {
        JSONArray channels = new JSONArray("[{\"category_id\":\"5\"},{\"category_id\":\"5\"},{},7]");
        assertEquals(Integer.valueOf(2), LiveLogic.counts(channels).get("5"));
        // The total under "" is 3: the two channels in category 5 and the object with no category.
        // The bare number 7 is not counted.
        assertEquals(Integer.valueOf(3), LiveLogic.counts(channels).get(""));
    }

    @Test
    public void recentsPutLatestFirstWithoutDuplicatesUpToCap() throws Exception {
        JSONArray list = new JSONArray();
        for (int id = 1; id <= 3; id++) list = LiveLogic.pushRecent(list, channel(id, "C" + id, id), 3);
        // Trace with cap 3: pushing 1, 2, 3 gives [3, 2, 1]; pushing 2 again moves it to the
        // front, giving [2, 3, 1]; pushing 4 gives [4, 2, 3] and drops 1.
        list = LiveLogic.pushRecent(list, channel(2, "C2", 2).put("url", "x"), 3);
        list = LiveLogic.pushRecent(list, channel(4, "C4", 4), 3);
        assertEquals("[4, 2, 3]", ids(list));
        // Channel 2 was pushed with a url field, but the stored entry no longer has it.
        assertFalse(list.getJSONObject(1).has("url"));
        // An entry without a stream_id changes nothing, and the same array object comes back.
        assertSame(list, LiveLogic.pushRecent(list, new JSONObject().put("name", "sin id"), 3));
        assertEquals("[4, 3]", ids(LiveLogic.removeRecent(list, 2)));
    }

    private static String ids(JSONArray list) {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.optJSONObject(i).optInt("stream_id"));
        return out.toString();
    }
}
