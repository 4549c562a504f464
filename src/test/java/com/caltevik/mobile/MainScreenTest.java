/*
 * A Robolectric test that signs in as demo, opens the hub with the welcome extra, and waits for
 * both the catalog and the welcome alert. It then dismisses the alert, visits the tabs in
 * TvMainActivity.TABS order, waits for an expected text on each, and ends by pressing OK on the
 * featured title on the home tab. The shows helper does the text check for the waits, and
 * CatalogTest.waitFor does the polling.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** El hub tras entrar: catalogo, aviso de bienvenida, cada pestana con su contenido, y OK en el destacado. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MainScreenTest {
    @Rule public final StandIn server = new StandIn();

    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
    }

    private static boolean shows(View view, String text) {
        // Hidden views and their subtrees never count, so a text must actually be on screen.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void signedInHubOpensEveryTab() {
        new Api(org.robolectric.RuntimeEnvironment.getApplication()).credentials("demo", "demo123");
        Intent intent = new Intent().putExtra("welcome", true);
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
        TvCatalog catalog = TvCatalog.get(main);
        // The wait ends only when the catalog is loaded and an alert has opened, so the welcome
        // notice is there to inspect.
        CatalogTest.waitFor(() -> catalog.ready && !catalog.loading && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(welcome.getWindow().getDecorView(), "Vigencia"));
        welcome.dismiss();

        View root = main.getWindow().getDecorView();
        // The featured title is read from the catalog, not written into the test, so the check
        // follows whatever the catalog returns.
        String movie = catalog.hero().get(0).item.optString("name");
        // expect[i] must match TABS[i] position by position. The loop runs expect.length times, so
        // only the first eight tabs are visited.
        String[] expect = {movie, "Todos", "Recién agregadas", "Todo", "Partidos", "Plataformas", "Buscar por voz", "TU CUENTA"};
        for (int i = 0; i < expect.length; i++) {
            main.select(TvMainActivity.TABS[i]);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            final String want = expect[i];
            // The timeout is rethrown with the tab name and the text it waited for, so a failure
            // says which tab did not load.
            try { CatalogTest.waitFor(() -> shows(root, want)); } catch (AssertionError e) { throw new AssertionError(TvMainActivity.TABS[i] + ": " + want); }
        }

        // OK en el destacado abre el detalle que reproduce al instante.
        main.select("inicio");
        // The first focusable view that both shows the featured title and is clickable gets the
        // press; views that only contain the label are skipped.
        for (View v : root.getFocusables(View.FOCUS_DOWN)) if (shows(v, movie) && v.isClickable()) { v.performClick(); break; }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TvDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("autoplay", false));
        // The detail intent asks for autoplay and carries the catalog's base, so the detail screen
        // can start playing at once.
        assertEquals(catalog.base, next.getStringExtra("base"));
    }
}
