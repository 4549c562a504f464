/*
 * Plain JVM tests, without Robolectric, of the catalog's parsing and matching helpers: VoiceQuery
 * phrase parsing, SearchIndex lookup, KidsFilter rules, the EpgData now/next guide and
 * ListMix.weave. KidsFilter keeps static configuration, so the kids test calls configure(null) at
 * its start and end. Without that, panel words from one test would leak into others.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CatalogLogicTest {
    /**
     * Flattens a parsed phrase to "kind/mode/query"; a null kind prints as "null", as in the
     * Avatar case.
     */
    private static String voice(String phrase) {
        VoiceQuery q = VoiceQuery.parse(phrase);
        return q.kind + "/" + q.mode + "/" + q.query;
    }

    @Test
    public void voicePhraseGivesKindModeAndQuery() {
        assertEquals("movie/actor/Tom Hanks", voice("películas de Tom Hanks"));
        assertEquals("null/name/Avatar", voice("Avatar"));
        assertEquals("series/year/2010", voice("busca series del año 2010"));
        assertEquals("live/name/ESPN", voice("pon el canal ESPN"));
        // Tras "de", un articulo anuncia un titulo y no un actor.
        assertEquals("series/name/la casa de papel", voice("series de la casa de papel"));
        assertEquals("null/name/La Casa de Papel", voice("La Casa de Papel"));
        // A phrase that only names a kind leaves an empty query, and so does a blank phrase.
        assertEquals("", VoiceQuery.parse("películas").query);
        assertEquals("", VoiceQuery.parse("  ").query);
    }

    /**
     * Four items at positions 0 to 3. Items 0 and 3 carry a year field, while 1 and 2 only have a
     * releasedate. Item 3 is in category 9 and has an adult-looking name.
     */
    private static JSONArray movies() throws Exception {
        return new JSONArray("[{\"name\":\"Toy Story (1995)\",\"category_id\":\"1\",\"year\":\"1995\"},"
                + "{\"name\":\"Historia de un Toy\",\"category_id\":\"1\",\"releasedate\":\"2010-06-18\"},"
                + "{\"name\":\"ES - Náufrago\",\"category_id\":\"2\",\"releasedate\":\"2000-12-22\"},"
                + "{\"name\":\"XXX Adultos\",\"category_id\":\"9\",\"year\":\"2010\"}]");
    }

    @Test
    public void searchIndexFindsByNameYearAndActorKeys() throws Exception {
        SearchIndex index = SearchIndex.build(movies(), "movie");
        // Todas las palabras sin acentos; primero lo que empieza por la consulta.
        assertArrayEquals(new int[]{0, 1}, index.find("movie", "name", "TOY", "", false, 200, null, null));
        assertArrayEquals(new int[]{2}, index.find("movie", "name", "naufrago", "", false, 200, null, null));
        // Year 2010 matches item 1 through releasedate "2010-06-18" and item 3 through its year
        // field.
        assertArrayEquals(new int[]{1, 3}, index.find("movie", "year", "2010", "", false, 200, null, null));
        // A non-numeric year finds nothing instead of failing.
        assertArrayEquals(new int[0], index.find("movie", "year", "diez", "", false, 200, null, null));
        HashSet<String> actor = new HashSet<>(Arrays.asList("naufrago", "toy story"));
        // In actor mode the given set holds lower-case titles. "toy story" matches "Toy Story
        // (1995)" despite the year suffix. With a null set the same query returns nothing.
        assertArrayEquals(new int[]{0, 2}, index.find("movie", "actor", "tom hanks", "", false, 200, null, actor));
        assertArrayEquals(new int[0], index.find("movie", "actor", "tom hanks", "", false, 200, null, null));
        // The Blocker receives the position and the category id; returning true drops the item,
        // which removes item 3 from the 2010 results.
        SearchIndex.Blocker adult = (pos, category) -> category.equals("9");
        assertArrayEquals(new int[]{1}, index.find("movie", "year", "2010", "", false, 200, adult, null));
        // A limit of 1 keeps only the best-ranked hit.
        assertArrayEquals(new int[]{0}, index.find("movie", "name", "toy", "", false, 1, null, null));
        // adultName is flagged per position: "XXX Adultos" is marked, "ES - Náufrago" is not.
        assertTrue(index.adultName[3]);
        assertFalse(index.adultName[2]);
        assertTrue(SearchIndex.adultLabel("Canales +18"));
        assertFalse(SearchIndex.adultLabel("Sexto sentido"));
    }

    @Test
    public void kidsFilterUsesPanelWordsOrItsOwn() throws Exception {
        // configure(null) clears any panel rules, so the built-in words apply.
        KidsFilter.configure(null);
        int before = KidsFilter.version();
        assertFalse(KidsFilter.configured());
        assertTrue(KidsFilter.categoryAllowed("Películas Infantiles"));
        // Containing "infantil" is not enough on its own: "Terror infantil" is refused.
        assertFalse(KidsFilter.categoryAllowed("Terror infantil"));
        assertFalse(KidsFilter.categoryAllowed("Acción"));
        // Sin reglas del panel, un canal con nombre infantil vale fuera de su categoria.
        assertTrue(KidsFilter.itemAllowed(false, "live", "Disney Junior"));
        // The name-based exception holds only for live items; the same name as a movie outside an
        // allowed category is refused.
        assertFalse(KidsFilter.itemAllowed(false, "movie", "Disney Junior"));
        // Even inside an allowed category (first argument true), a movie named with horror is
        // refused by the built-in rules.
        assertFalse(KidsFilter.itemAllowed(true, "movie", "Noche de horror"));

        // Panel words replace the built-in ones: "Infantil" no longer passes, the live-name
        // exception ends, and "horror" stops being blocked.
        KidsFilter.configure(new JSONObject("{\"kids\":{\"categoryWords\":[\"Peques\"],\"blockWords\":[\"Zombi\"]}}"));
        assertTrue(KidsFilter.configured());
        // The version number changes with each new configuration.
        assertTrue(KidsFilter.version() != before);
        // Matching ignores case: "Peques" matches "Los peques".
        assertTrue(KidsFilter.categoryAllowed("Los peques"));
        assertFalse(KidsFilter.categoryAllowed("Infantil"));
        assertFalse(KidsFilter.itemAllowed(false, "live", "Peques TV"));
        assertFalse(KidsFilter.itemAllowed(true, "movie", "Zombis en casa"));
        assertTrue(KidsFilter.itemAllowed(true, "movie", "Noche de horror"));
        // Resets the static rules for the tests that follow.
        KidsFilter.configure(null);
    }

    @Test
    public void guideFromShortEpgGivesNowAndNext() throws Exception {
        // t is in seconds, like the EPG timestamps, while now is built in milliseconds. The
        // listings are out of start order, so now() and next() cannot rely on array order.
        long t = 1_700_000_000L;
        JSONObject answer = new JSONObject().put("epg_listings", new JSONArray()
                .put(new JSONObject().put("title", "Tm90aWNpYXM=").put("start_timestamp", "" + (t + 3600))
                        .put("stop_timestamp", "" + (t + 7200)))
                .put(new JSONObject().put("title", "RsO6dGJvbA==").put("start_timestamp", "" + t)
                        .put("stop_timestamp", "" + (t + 3600))));
        EpgData.Guide guide = EpgData.parse(answer);
        // This is 900 s into the program that runs from t to t+3600, so progress is 900/3600 =
        // 0.25.
        long now = (t + 900) * 1000L;
        assertEquals("Fútbol", guide.now(now).title);
        assertEquals("Noticias", guide.next(now).title);
        assertEquals(0.25f, guide.now(now).progress(now), 0.001f);
        // At t+7200 s, the end of the last program, now() is null, so the end time is exclusive.
        assertNull(guide.now((t + 7200) * 1000L));
        // A null answer still gives a Guide whose now() is null, not a null Guide.
        assertNull(EpgData.parse(null).now(now));
    }

    @Test
    public void weaveAlternatesAndKeepsTheRest() {
        // weave takes one element from each list in turn, starting with the first list; once the
        // shorter list runs out, the rest of the longer one follows in order.
        assertEquals(Arrays.asList(1, 10, 2, 20, 3, 4),
                ListMix.weave(Arrays.asList(1, 2, 3, 4), Arrays.asList(10, 20)));
        // An empty first list yields the second list unchanged.
        assertEquals(Arrays.asList(10), ListMix.weave(Collections.<Integer>emptyList(), Arrays.asList(10)));
    }
}
