/*
 * Checks three small rule helpers. HiddenCategories removes configured categories and their items,
 * CatalogMarker decides when a saved catalog may be reused, and UserMessage picks the text shown
 * for an error. Filtering runs in two steps that share the drop set: filterGroups fills it with
 * the ids of hidden categories, then filterItems removes the items in those ids.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reglas de categorias ocultas, marca del catalogo y mensajes para el usuario. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    @Test public void hiddenCategoriesDropTheirItems() throws Exception {
        // The JSON is lenient, with single quotes and unquoted keys; names are trimmed and empty
        // ones are discarded.
        List<String> hidden = HiddenCategories.names(new JSONObject("{hiddenCategories: [' Pruebas ', '']}"));
        assertEquals(Collections.singletonList("Pruebas"), hidden);
        assertTrue(HiddenCategories.names(null).isEmpty());

        Set<String> drop = new HashSet<>();
        // Name matching ignores case: "PRUEBAS" matches "Pruebas", so id 5 goes into drop.
        JSONArray groups = HiddenCategories.filterGroups(new JSONArray(
                "[{category_id: '1', category_name: 'Noticias'}, {category_id: '5', category_name: 'PRUEBAS'}]"),
                hidden, drop);
        assertEquals(1, groups.length());
        assertEquals(Collections.singleton("5"), drop);
        JSONArray items = HiddenCategories.filterItems(new JSONArray(
                "[{stream_id: 1, category_id: '1'}, {stream_id: 2, category_id: '5'}]"), drop);
        assertEquals(1, items.length());
        assertEquals(1, items.getJSONObject(0).getInt("stream_id"));
    }

    @Test public void markerIsReusedOnlyWhenSameAndYoung() {
        long now = 1_000_000_000L;
        // Reuse needs the same non-empty marker, an age below MAX_AGE_MS and a last argument of
        // true; a marker one minute old passes.
        assertTrue(CatalogMarker.canReuse("m1", now - 60_000, "m1", now, true));
        assertFalse(CatalogMarker.canReuse("m1", now - 60_000, "m2", now, true));
        assertFalse(CatalogMarker.canReuse("", now, "", now, true));
        // An age of exactly MAX_AGE_MS is already too old.
        assertFalse(CatalogMarker.canReuse("m1", now - CatalogMarker.MAX_AGE_MS, "m1", now, true));
        assertFalse(CatalogMarker.canReuse("m1", now, "m1", now, false));
    }

    @Test public void userMessageLooksThroughCauses() {
        // A plain IOException with no recognised cause gets the fallback text.
        assertEquals("Otra vez.", UserMessage.of(new IOException("HTTP 500"), "Otra vez."));
        // A SecurityException's own message is shown, even when it is wrapped in an
        // ExecutionException.
        assertEquals("Cuenta rechazada.",
                UserMessage.of(new ExecutionException(new SecurityException("Cuenta rechazada.")), "Otra vez."));
        // Timeouts and connection failures found anywhere in the cause chain get their own texts
        // instead of the fallback.
        assertTrue(UserMessage.of(new ExecutionException(new SocketTimeoutException()), "Otra vez.").contains("tardó"));
        assertTrue(UserMessage.of(new IOException(new ConnectException()), "Otra vez.").startsWith("No se pudo conectar"));
    }
}
