/*
 * Drives TvLoginActivity against the StandIn server through its views, which are found by exact
 * text or hint. Setup clears the catalog, launches the activity and waits until the message under
 * the sign-in button is empty. submit fills both fields, clicks the button and waits until it is
 * enabled again, then returns the message view. Correct credentials start TvMainActivity with a
 * welcome flag and store the user. Empty or wrong ones show a red message and leave no user. The
 * eye next to the password toggles masking.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Inicio de sesion por TvLoginActivity contra el stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule public final StandIn server = new StandIn();
    private TvLoginActivity login;

    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
        login = Robolectric.buildActivity(TvLoginActivity.class).setup().get();
        TextView message = message();
        // Tests start typing only once the message line is empty.
        CatalogTest.waitFor(() -> message.getText().length() == 0);
    }

    /** La vista de texto (o campo, por su pista) que muestra text. */
    private static TextView find(View view, String text) {
        // Matches on the exact text or on the hint, so an edit field can be found by its hint
        // while it is still empty.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** El mensaje, bajo el boton de entrar. */
    private TextView message() {
        TextView enter = find(login.getWindow().getDecorView(), "Iniciar sesión");
        ViewGroup card = (ViewGroup) enter.getParent();
        // The message is the view right after the button in the same parent, so this depends on
        // that child order.
        return (TextView) card.getChildAt(card.indexOfChild(enter) + 1);
    }

    private TextView submit(String user, String password) {
        View root = login.getWindow().getDecorView();
        find(root, "Usuario").setText(user);
        find(root, "Contraseña").setText(password);
        TextView enter = find(root, "Iniciar sesión");
        enter.performClick();
        // The button stays disabled during an attempt. Waiting for it to be enabled again means
        // the reply has been handled and the message set.
        CatalogTest.waitFor(() -> enter.isEnabled());
        return message();
    }

    @Test public void rightPasswordOpensTheMainScreen() {
        submit("demo", "demo123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("welcome", false));
        assertTrue(login.isFinishing());
        assertEquals("demo", new Api(login).user());
    }

    @Test public void wrongOrEmptyIsRefusedInRed() {
        TextView message = submit("demo", "");
        assertEquals("Ingresa usuario y contraseña", message.getText().toString());
        assertEquals(TvUi.DANGER, message.getCurrentTextColor());

        message = submit("demo", "otra");
        assertEquals("Usuario o contraseña incorrectos.", message.getText().toString());
        assertEquals(TvUi.DANGER, message.getCurrentTextColor());
        // A refused attempt starts no activity and leaves the stored user as an empty string.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new Api(login).user());
    }

    @Test public void theEyeShowsThePasswordAndMasksItAgain() {
        TextView pass = find(login.getWindow().getDecorView(), "Contraseña");
        // The eye is taken as the second child of the password field's parent.
        View eye = ((ViewGroup) pass.getParent()).getChildAt(1);
        eye.performClick();
        // The first click shows the password in plain text; the second restores the masking
        // method.
        assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        eye.performClick();
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
