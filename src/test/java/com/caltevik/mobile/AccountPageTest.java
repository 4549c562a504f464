/*
 * Builds the account page with TvAccount.build against a local test server and checks the texts it
 * shows. The test points the app at the server through the caltevik.origin system property, stores
 * the demo credentials, and waits for TvCatalog.refresh to report a fresh load with no problem
 * before building the page, so the account and catalog data are already in place. A dynamic proxy
 * answers every Host call, and the Actions callback leaves a trace only for showProfiles. Labels
 * are located by text prefix over the whole view tree.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** La pagina de la cuenta armada por TvAccount.build con los datos del stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    private StandInServer server;

    @After
    public void stop() {
        // System properties are JVM-wide, so the origin set by the test is cleared here and does
        // not stay set for later tests in the same run.
        System.clearProperty("caltevik.origin");
        server.stop();
    }

    /**
     * Depth-first walk that adds the view itself before its children; unlike a visibility-aware
     * search, hidden TextViews are collected too.
     */
    private static void texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Returns the first TextView in depth-first order whose text starts with start, so a short
     * prefix such as "demo" matches the earliest such label; when none matches it throws an
     * AssertionError naming the prefix, which fails the test.
     */
    private static TextView find(FrameLayout root, String start) {
        List<TextView> all = new ArrayList<>();
        texts(root, all);
        for (TextView t : all) if (t.getText().toString().startsWith(start)) return t;
        throw new AssertionError("sin texto: " + start);
    }

    @Test
    public void showsUserConnectionsProfileAndPublishedUpdate() throws Exception {
        server = StandInServer.start();
        System.setProperty("caltevik.origin", server.origin());
        CatalogTest.freshCatalog();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Api(activity).credentials("demo", "demo123");
        TvCatalog catalog = TvCatalog.get(activity);
        List<String> seen = new ArrayList<>();
        // Each callback adds "fresh problem" as text; "true null" therefore means a fresh load
        // that reported no problem, which is what waitFor polls for.
        catalog.refresh((fresh, problem) -> seen.add(fresh + " " + problem));
        CatalogTest.waitFor(() -> seen.contains("true null"));

        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The handler returns 0 for int methods, false for boolean ones and null for everything
        // else, so any Host call from the page gets a neutral answer.
        TvMainActivity.Host host = (TvMainActivity.Host) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TvMainActivity.Host.class}, (proxy, method, args) ->
                        method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        // Only showProfiles records anything, so the click on the Cambiar row can be checked
        // through the same seen list.
        TvAccount.build(activity, catalog, root, host, new TvAccount.Actions() {
            public void refreshAccount() { }
            public void refreshAccount(String focusTitle) { }
            public void loggedOut() { }
            public void showProfiles() { seen.add("profiles"); }
        });

        find(root, "demo");
        find(root, "Conexiones: 1 activas de 2 permitidas");
        find(root, "Vigencia: ");
        // The header label and the profile name share a parent; the child at index 1 of that
        // parent holds the active profile name.
        ViewGroup profile = (ViewGroup) find(root, "PERFIL ACTIVO").getParent();
        assertEquals("Principal", ((TextView) profile.getChildAt(1)).getText().toString());
        ((View) find(root, "Cambiar").getParent()).performClick();
        assertTrue(seen.contains("profiles"));
        // El panel publica la 1.44.0: se ofrece descargarla.
        find(root, "1.43.4   \u2192   1.44.0");
        find(root, "Descargar e instalar");
        // El catalogo guardado cuenta en la cache que se puede borrar.
        CatalogTest.waitFor(() -> find(root, "Borrar cach").getText().toString().endsWith("de imágenes y datos guardados"));
    }
}
