/*
 * Robolectric tests that check what the TV hub shows by itself when it starts: the saved-session
 * shortcut through the login screen, the welcome notice and then the update offer, warnings for
 * some accounts, and the profile picker with a PIN-protected kids profile. Each test stores
 * credentials through Api before it builds an activity, and the StandIn rule in server runs around
 * every test. The static helpers work as a chain: find walks the visible views for a text, click
 * presses the nearest clickable ancestor, dialog polls until the newest dialog shows a text, and
 * type fills the focused field. Both click and type drain the main looper, so whatever the UI
 * posts has run before the next assertion.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Lo que el hub arranca solo: sesion guardada, avisos de cuenta, oferta de actualizacion y perfiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HubStartTest {
    @Rule public final StandIn server = new StandIn();

    @Before public void start() throws Exception {
        // Each test starts from the state that CatalogTest.freshCatalog sets up.
        CatalogTest.freshCatalog();
    }

    @After public void stop() throws Exception {
        // The same reset also runs after each test, so whatever a test leaves behind does not
        // reach the next one.
        CatalogTest.freshCatalog();
    }

    /** La vista visible cuyo texto contiene text, o null. */
    static TextView find(View view, String text) {
        // Hidden views and their whole subtrees are skipped, so text in a closed panel never
        // matches; the search is depth-first and returns the first hit.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        // The instanceof check sits in the loop condition, so a view that is not a group simply
        // falls through to return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Pulsa OK en la vista que muestra text, o en el primer padre que lo acepte. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("sin texto: " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // The click only posts work such as opening a dialog or redrawing a list; idling the main
        // looper runs it before the caller looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Espera un dialogo nuevo que muestre text. */
    static Dialog dialog(String text) {
        // A one-element array lets the lambda hand the dialog back out, because a captured local
        // must stay effectively final.
        Dialog[] seen = {null};
        CatalogTest.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked. An older dialog that shows the same text
            // does not count unless nothing newer has opened over it.
            seen[0] = d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null ? d : null;
            return seen[0] != null;
        });
        return seen[0];
    }

    /** Escribe en el primer campo del dialogo (el PIN se confirma solo con 4 numeros). */
    static void type(Dialog d, String text) {
        ((EditText) d.getWindow().getDecorView().findFocus()).setText(text);
        // Setting the text fires the field's listeners; idling lets a four-digit PIN complete its
        // step before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static TvMainActivity hub(Intent intent) {
        // setup takes the activity all the way to resumed and visible, so dialogs it opens at
        // start are already posted.
        return Robolectric.buildActivity(TvMainActivity.class, intent).setup().get();
    }

    @Test public void savedSessionSkipsTheFormToAHubThatWelcomesThenOffersTheUpdate() {
        // The credentials are saved before the login activity exists, so it starts with a stored
        // session.
        new Api(RuntimeEnvironment.getApplication()).credentials("prueba", "prueba123");
        TvLoginActivity login = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        // The login activity finishes right away without showing its form and hands off to the hub
        // through the intent it started.
        assertTrue(login.isFinishing());
        assertNull(find(login.getWindow().getDecorView(), "Iniciar sesión"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), next.getComponent().getClassName());

        // The hub is built from that exact intent, so it gets whatever extras the login put in.
        hub(next);
        Dialog welcome = dialog("Sesión iniciada · prueba");
        assertNotNull(find(welcome.getWindow().getDecorView(), "Cuenta de prueba"));
        welcome.dismiss();
        // Cerrado el aviso, la version que publica el panel se ofrece.
        Dialog offer = dialog("Actualización disponible");
        assertNotNull(find(offer.getWindow().getDecorView(), "1.44.0"));
    }

    @Test public void expiredAndDisabledAccountsAreTold() throws Exception {
        // Each pair is a username and the notice it must produce; the password is the username
        // followed by 123.
        String[][] cases = {{"vencido", "Tu cuenta venció"}, {"bloqueado", "Cuenta inhabilitada"}};
        for (String[] c : cases) {
            // The reset runs inside the loop, so the second account does not see the first one's
            // session or catalog.
            CatalogTest.freshCatalog();
            new Api(RuntimeEnvironment.getApplication()).credentials(c[0], c[0] + "123");
            hub(new Intent().putExtra("welcome", true));
            dialog(c[1]).dismiss();
        }
    }

    @Test public void whoIsWatchingAddsAKidsProfileWithAPinAndShowsOnlyChildrensTitles() {
        new Api(RuntimeEnvironment.getApplication()).credentials("demo", "demo123");
        // A profile already exists before the hub starts, and the test then expects the picker to
        // appear without being asked for.
        Profiles.add(RuntimeEnvironment.getApplication(), "Ana", 1, false);
        TvMainActivity main = hub(new Intent());
        Dialog picker = dialog("¿Quién está viendo?");
        // The picker's view tree is kept and searched again after each click, so these steps
        // change it in place and do not open a new dialog.
        View faces = picker.getWindow().getDecorView();
        // Administrar y «Listo»: el subtitulo vuelve al de elegir.
        click(faces, "Administrar perfiles");
        assertNotNull(find(faces, "Elige un perfil para cambiar su nombre"));
        click(faces, "Listo");
        assertNotNull(find(faces, "Elige un perfil para ver tus favoritos"));
        click(faces, "Agregar perfil");
        Dialog editor = dialog("Nuevo perfil");
        type(editor, "Peque");
        click(editor.getWindow().getDecorView(), "Perfil de niños");
        click(editor.getWindow().getDecorView(), "PIN del perfil");
        Dialog newPin = dialog("Escribe un PIN");
        // The same PIN is typed twice in the same dialog, once as the entry and once as the
        // confirmation.
        type(newPin, "1234");
        type(newPin, "1234");
        ((AlertDialog) editor).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(faces, "Peque");
        Dialog ask = dialog("Escribe el PIN de «Peque»");
        // A wrong PIN keeps the dialog open with an error and leaves kids mode off. The correct
        // PIN then turns it on and closes the picker.
        type(ask, "0000");
        assertNotNull(find(ask.getWindow().getDecorView(), "PIN incorrecto."));
        assertFalse(Profiles.kids(main));
        type(ask, "1234");
        assertTrue(Profiles.kids(main));
        assertFalse(picker.isShowing());

        // El hub se rehace con el perfil de ninos: en Peliculas solo su categoria.
        main.select("peliculas");
        View root = main.getWindow().getDecorView();
        // The test first waits for the kids category to appear. Only then is the absence of the
        // other categories meaningful, because before that the tab could simply be empty.
        CatalogTest.waitFor(() -> find(root, "Infantil") != null);
        assertNull(find(root, "Acción"));
        assertNull(find(root, "Adultos"));
    }
}
