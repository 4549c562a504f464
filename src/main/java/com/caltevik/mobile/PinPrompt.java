/*
 * Builds two four-digit PIN dialogs on AlertDialog: askPin checks an entry with a caller-supplied
 * Check, and askNewPin asks for the PIN twice and passes it on only when both entries match. Both
 * take the same path. field makes a numeric, masked input capped at LENGTH digits, box stacks it
 * over a red error line, and a submit Runnable holds the validation. The positive button's
 * listener is replaced once the dialog is shown, so a wrong entry keeps the dialog open.
 * onComplete fires submit at the fourth digit or on the keyboard action, and show opens the dialog
 * with the keyboard up and focus in the field.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialogos de PIN de 4 numeros para el mando: pedir el PIN (con "Olvidé el PIN", que pide la
 * contraseña de la cuenta) y crear uno nuevo escribiendolo dos veces. Al completar los 4 numeros
 * se confirma solo.
 */
final class PinPrompt {
    private PinPrompt() {}

    interface Check {
        boolean test(String pin);
    }

    interface Done {
        void run(String pin);
    }

    static final int LENGTH = 4;

    /**
     * done runs only after check accepts the PIN and the dialog is dismissed; onForgot, when not
     * null, adds the neutral button and runs after the account password is verified.
     */
    static void askPin(final Activity act, final String key, String title, String message,
                       final Check check, final Done done, final Runnable onForgot) {
        final EditText field = field(act);
        final TextView error = new TextView(act);
        error.setTextColor(TvUi.DANGER);
        AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                .setView(box(act, field, error))
                .setPositiveButton("Aceptar", null)
                .setNegativeButton("Cancelar", null);
        if (onForgot != null) b.setNeutralButton("Olvidé el PIN", null);
        final AlertDialog dialog = b.create();
        final Runnable submit = new Runnable() {
            public void run() {
                String pin = field.getText().toString();
                // The length filter caps input at LENGTH, so this only catches shorter entries,
                // such as three digits sent with the keyboard action.
                if (pin.length() != LENGTH) {
                    error.setText("El PIN tiene " + LENGTH + " números.");
                    return;
                }
                if (check.test(pin)) {
                    dialog.dismiss();
                    done.run(pin);
                    return;
                }
                // Clearing lets the next attempt start empty; the watcher then sees length 0 and
                // does not resubmit.
                field.setText("");
                error.setText("PIN incorrecto.");
            }
        };
        // Buttons exist only after show. An AlertDialog button set with a null listener still
        // dismisses the dialog on click, so replacing its click listener here keeps the dialog
        // open after an error.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit.run());
                if (onForgot == null) return;
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    // Solo quien tiene la cuenta lo quita: su contraseña hace de PIN.
                    final EditText password = new EditText(act);
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setHint("Contraseña de la cuenta");
                    new AlertDialog.Builder(act).setTitle("¿Olvidaste el PIN?")
                            .setMessage("Escribe la contraseña de la cuenta: se quita el PIN y se sigue sin pedirlo. Luego puedes crear uno nuevo.")
                            .setView(password)
                            .setPositiveButton("Quitar el PIN", (dd, w) -> {
                                // A wrong password leaves the PIN dialog open; only a match
                                // dismisses it and hands over to onForgot.
                                if (!new Api(act).isPassword(password.getText().toString())) {
                                    Toast.makeText(act, "Contraseña incorrecta.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                dialog.dismiss();
                                onForgot.run();
                            })
                            .setNegativeButton("Cancelar", null).show();
                });
            }
        });
        onComplete(field, submit);
        show(dialog, field);
    }

    static void askNewPin(final Activity act, String title, String message, final Done done) {
        final EditText field = field(act);
        final TextView error = new TextView(act);
        error.setTextColor(TvUi.DANGER);
        final TextView step = new TextView(act);
        step.setText("Escribe un PIN de " + LENGTH + " números.");
        LinearLayout box = box(act, field, error);
        box.addView(step, 0);
        final AlertDialog dialog = new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                .setView(box)
                .setPositiveButton("Aceptar", null)
                .setNegativeButton("Cancelar", null).create();
        // A one-element array lets the anonymous Runnable keep the first entry between submits;
        // null means the first step.
        final String[] first = {null};
        final Runnable submit = new Runnable() {
            public void run() {
                String pin = field.getText().toString();
                // The field is cleared on every submit, so the confirmation starts empty.
                field.setText("");
                if (pin.length() != LENGTH) {
                    error.setText("El PIN tiene " + LENGTH + " números.");
                } else if (first[0] == null) {
                    first[0] = pin;
                    error.setText("");
                    step.setText("Vuelve a escribirlo para confirmar.");
                } else if (!first[0].equals(pin)) {
                    first[0] = null;
                    error.setText("Los PIN no coinciden. Empieza de nuevo.");
                    step.setText("Escribe un PIN de " + LENGTH + " números.");
                } else {
                    dialog.dismiss();
                    done.run(pin);
                }
            }
        };
        // Same override as in askPin, so the dialog stays open through both steps until the two
        // entries match.
        dialog.setOnShowListener(d ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit.run()));
        onComplete(field, submit);
        show(dialog, field);
    }

    private static EditText field(Activity act) {
        EditText field = new EditText(act);
        // Numeric keyboard with masked digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        field.setGravity(Gravity.CENTER);
        field.setTextSize(28);
        field.setHint("••••");
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return field;
    }

    private static LinearLayout box(Activity act, EditText field, TextView error) {
        // 24 dp in pixels: at density 2 that is 48 px side padding and 16 px top padding.
        int pad = Math.round(24 * act.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 3, pad, 0);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        box.addView(field, new LinearLayout.LayoutParams(-1, -2));
        box.addView(error);
        return box;
    }

    /** Con los 4 numeros escritos, o con "Listo" del teclado, se confirma. */
    private static void onComplete(final EditText field, final Runnable submit) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Posting runs submit after this edit finishes, so its own setText("") does not
                // re-enter the watcher mid-change. The length is checked again because the text
                // may change before the posted run.
                if (s.length() == LENGTH) field.post(() -> {
                    if (field.length() == LENGTH) submit.run();
                });
            }
        });
        // Any editor action submits, and returning true consumes it.
        field.setOnEditorActionListener((v, action, event) -> {
            submit.run();
            return true;
        });
    }

    private static void show(AlertDialog dialog, EditText field) {
        dialog.show();
        // Asks for the soft keyboard to show with the dialog; the window is checked for null
        // first.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        field.requestFocus();
    }
}
