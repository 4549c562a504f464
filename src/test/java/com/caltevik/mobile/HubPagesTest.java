/*
 * Drives the search and settings pages of TvMainActivity on a television-sized Robolectric
 * configuration. It uses HubStartTest's find, click, type and dialog helpers and the StandIn
 * rule's server. Setup resets the TvCatalog singleton, stores the demo credentials and starts the
 * activity. It then dismisses the update dialog and requires the catalog to be ready and fresh,
 * and teardown resets the singleton again. The search test types queries in three modes and then
 * feeds a spoken phrase through a registered recognizer; the settings test clears the cache,
 * creates and removes a parental PIN, and logs out.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.HubStartTest.click;
import static com.caltevik.mobile.HubStartTest.dialog;
import static com.caltevik.mobile.HubStartTest.find;
import static com.caltevik.mobile.HubStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Buscar y Ajustes tal como el hub los arma, contra el stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HubPagesTest {
    @Rule public final StandIn server = new StandIn();
    private TvMainActivity main;
    private View root;

    @Before public void start() throws Exception {
        CatalogTest.freshCatalog();
        new Api(RuntimeEnvironment.getApplication()).credentials("demo", "demo123");
        main = Robolectric.buildActivity(TvMainActivity.class, new Intent()).setup().get();
        TvCatalog catalog = TvCatalog.get(main);
        dialog("Actualización disponible").dismiss();
        assertTrue(catalog.ready && catalog.accountFresh);
        root = main.getWindow().getDecorView();
    }

    @After public void stop() throws Exception {
        // Resets the singleton again so that later tests do not inherit this catalog.
        CatalogTest.freshCatalog();
    }

    /**
     * Each pass moves the looper clock 100 ms ahead, so the search delay runs out within a few
     * passes. It returns once both the count label and an expected title are on screen.
     */
    private void results(String count, String title) {
        // La busqueda espera 250 o 450 ms tras la ultima tecla: el reloj del looper avanza.
        CatalogTest.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return find(root, count) != null && find(root, title) != null;
        });
    }

    @Test public void searchByNameYearActorAndVoice() {
        main.select("buscar");
        // The text field is taken as the first child of the voice button's parent.
        EditText field = (EditText) ((android.view.ViewGroup) find(root, "Buscar por voz").getParent()).getChildAt(0);
        field.setText("tren");
        results("1 resultado", "El último tren");
        // In Year mode "2024" finds two items, and in Actor mode "Ana Villa" also finds two.
        click(root, "Año");
        field.setText("2024");
        results("2 resultados", "El dragón dormilón");
        click(root, "Actor");
        field.setText("Ana Villa");
        results("2 resultados", "Risas en la oficina");

        // Por voz, con el reconocedor del sistema: el hub le devuelve su resultado a TvVoice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers an activity that answers ACTION_RECOGNIZE_SPEECH and grants RECORD_AUDIO, so
        // the voice button starts the recognizer for a result.
        ComponentName recogniser = new ComponentName("standin.tv", "standin.tv.Dictado");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(recogniser);
        IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(recogniser, speech);
        click(root, "Buscar por voz");
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The returned phrase "series de Ana Villa" parses to the series kind, actor mode and the
        // query "Ana Villa". That query goes into the field and finds one series.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("series de Ana Villa"))));
        results("1 resultado", "La casa del río");
        assertEquals("Ana Villa", field.getText().toString());
    }

    @Test public void settingsClearCacheSetParentalPinAndLogOut() {
        main.select("ajustes");
        // Waits until the row with the cache size is shown.
        CatalogTest.waitFor(() -> find(root, "de imágenes y datos guardados") != null);
        click(root, "Borrar caché");
        ((AlertDialog) dialog("Se borran las imágenes")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming clears the cache: the toast says so, and the saved demo catalog can no longer
        // be read.
        CatalogTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Caché borrada"));
        assertNull(new CatalogCache(main, "demo").read());

        click(root, "Control parental");
        // The same PIN is typed twice, first to create it and then to confirm it.
        type(dialog("Crear PIN parental"), "1234");
        type(dialog("Crear PIN parental"), "1234");
        assertTrue(TvCatalog.get(main).viewing().hasPin());
        assertTrue(find(root, "activado, las categorías de adultos piden PIN") != null);
        // PIN olvidado: sin la contraseña de la cuenta se queda; con ella se quita y, sin crear
        // otro, la fila ya lo dice.
        click(root, "Control parental");
        // The first item of the parental menu opens the current-PIN dialog, whose neutral button
        // opens the forgotten-PIN dialog.
        shadowOf((AlertDialog) dialog("Control parental")).clickOnItem(0);
        AlertDialog current = (AlertDialog) dialog("PIN actual");
        current.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog forgot = (AlertDialog) dialog("¿Olvidaste el PIN?");
        // Typing the PIN instead of the account password is refused with a toast, and the PIN
        // stays.
        type(forgot, "1234");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Contraseña incorrecta.", ShadowToast.getTextOfLatestToast());
        assertTrue(TvCatalog.get(main).viewing().hasPin());
        current.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        forgot = (AlertDialog) dialog("¿Olvidaste el PIN?");
        // With the account password demo123 the PIN is removed and a create dialog opens;
        // cancelling it leaves the profile without a PIN, as the settings row shows.
        type(forgot, "demo123");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Crear PIN parental").cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(find(root, "«Principal»: sin PIN") != null);

        click(root, "Cerrar sesión");
        ((AlertDialog) dialog("¿Salir de la cuenta demo")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TvLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", new Api(main).user());
        assertFalse(TvCatalog.get(main).loggedIn());
    }
}
