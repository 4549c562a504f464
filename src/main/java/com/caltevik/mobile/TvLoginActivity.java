/*
 * Builds a remote-friendly login screen for a TV app entirely in code, then checks the server
 * config in the background before it lets the user sign in. onCreate lays out the card, wires
 * D-pad focus order and keyboard actions, and starts loadConfig; submit refuses to authenticate
 * until that config has arrived with at least one base, and reloads it if not. Both network calls
 * run one at a time on the single io thread, and their results are posted back with runOnUiThread.
 * applyCompact shrinks the card whenever the password field gains or loses focus, so the on-screen
 * keyboard has room. A successful login replaces this activity with TvMainActivity.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TvLoginActivity extends Activity {
    private TvCatalog catalog;
    private EditText user;
    private EditText pass;
    private TextView message;
    private TextView enter;
    private LinearLayout card;
    private View logoView;
    private View hintView;
    private View tipView;
    /**
     * Starts false to match the centered, full-padding layout built in onCreate, so the first
     * applyCompact call with the password unfocused changes nothing.
     */
    private boolean lastCompact;
    /**
     * Set only on the UI thread while a login request is in flight; it makes repeated OK presses
     * or IME actions no-ops.
     */
    private boolean busy;
    /**
     * Becomes true only after a config with a non-empty base list has been stored in
     * catalog.config; submit depends on it.
     */
    private boolean configLoaded;
    /**
     * A single thread runs config loads and login attempts in submission order, so a reload and a
     * login never overlap on the network.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReport.install(this);
        catalog = TvCatalog.get(this);
        // An existing session skips the form entirely; the early return leaves every view field
        // null, which is why applyCompact checks card first.
        if (catalog.loggedIn()) { openMain(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);

        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(32);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(TvUi.shape(this, TvUi.PANEL, 24));

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_logo);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView = mark;
        card.addView(mark, TvUi.lp(-1, dp(84)));

        TextView title = TvUi.text(this, "Bienvenido a GX MAX TV", 26, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, TvUi.lp(-2, -2, 0, dp(12), 0, 0));

        TextView subtitle = TvUi.text(this, "Ingresa tus datos para continuar", 16, TvUi.MUTED, false);
        subtitle.setGravity(Gravity.CENTER);
        hintView = subtitle;
        card.addView(subtitle, TvUi.lp(-2, -2, 0, dp(6), 0, dp(18)));

        user = field("Usuario", false);
        card.addView(user, TvUi.lp(-1, dp(58), 0, 0, 0, dp(12)));

        // Contraseña + botón ojo (deja ver lo que se escribe).
        pass = field("Contraseña", true);
        LinearLayout passRow = new LinearLayout(this);
        passRow.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the password field take whatever width remains after the
        // fixed-size eye button.
        passRow.addView(pass, new LinearLayout.LayoutParams(0, -1, 1));
        final EyeToggle eye = new EyeToggle(this);
        // Navegación lateral entre el campo y el ojo:
        // Right del campo → ojo; Left del ojo → campo.
        eye.setId(View.generateViewId());
        // The eye's ID must exist before it is used as the field's right-focus target, so both IDs
        // are generated before the links are set.
        pass.setId(View.generateViewId());
        pass.setNextFocusRightId(eye.getId());
        eye.setNextFocusLeftId(pass.getId());
        passRow.addView(eye, TvUi.lp(dp(58), dp(58), dp(10), 0, 0, 0));
        card.addView(passRow, TvUi.lp(-1, dp(58), 0, 0, 0, dp(18)));
        eye.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                eye.setRevealed(!eye.isRevealed());
                // The visibility is read back from the button after toggling, so the field and the
                // icon cannot disagree.
                setPasswordVisible(eye.isRevealed());
            }
        });

        enter = TvUi.button(this, "Iniciar sesión", true);
        card.addView(enter, TvUi.lp(-1, dp(56)));

        message = TvUi.text(this, "Conectando con el servidor…", 14, TvUi.MUTED, false);
        message.setGravity(Gravity.CENTER);
        card.addView(message, TvUi.lp(-1, -2, 0, dp(14), 0, 0));

        TextView tip = TvUi.text(this, "Pulsa OK en un campo para escribir con el teclado en pantalla.",
                13, TvUi.MUTED, false);
        tip.setGravity(Gravity.CENTER);
        tipView = tip;
        card.addView(tip, TvUi.lp(-1, -2, 0, dp(10), 0, 0));

        // The card is at most 520 dp wide but keeps an 80 dp total side margin; for example, if dp
        // returned its input unchanged, a 1000 px screen gives min(520, 920) = 520 and a 500 px
        // screen gives 420.
        int width = Math.min(dp(520), getResources().getDisplayMetrics().widthPixels - dp(80));
        root.addView(card, new FrameLayout.LayoutParams(width, -2, Gravity.CENTER));
        setContentView(root);

        // IDs y orden de foco con el mando: usuario → contraseña → botón,
        // y el ojo también baja al botón.
        user.setId(View.generateViewId());
        enter.setId(View.generateViewId());
        user.setNextFocusDownId(pass.getId());
        pass.setNextFocusUpId(user.getId());
        pass.setNextFocusDownId(enter.getId());
        eye.setNextFocusDownId(enter.getId());
        enter.setNextFocusUpId(pass.getId());

        // Acción del teclado: en el usuario pasa a la contraseña;
        // en la contraseña lanza el login.
        user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        user.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Several action IDs are accepted, so any of them moves on to the password even if
                // the keyboard does not report NEXT.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    pass.requestFocus();
                    return true;
                }
                return false;
            }
        });
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any finishing action from the keyboard, including NEXT, submits, because nothing
                // in the form comes after the password.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        // Al cerrar el teclado con Atrás: enfoca el botón y recompacta.
        Runnable toEnter = new Runnable() {
            @Override public void run() { enter.requestFocus(); applyCompact(); }
        };
        ((LoginField) user).onImeBack = toEnter;
        ((LoginField) pass).onImeBack = toEnter;

        // Los cambios de foco en la contraseña, el ojo o el botón recompactan el formulario.
        View.OnFocusChangeListener fieldFocus = new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) { applyCompact(); }
        };
        pass.setOnFocusChangeListener(fieldFocus);
        eye.setOnFocusChangeListener(fieldFocus);
        // Any focus listener the button already carries is kept and called first, so the
        // compaction hook is added without replacing it; the null check covers a button that has
        // none.
        final View.OnFocusChangeListener enterBase = enter.getOnFocusChangeListener();
        enter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) {
                if (enterBase != null) enterBase.onFocusChange(v, f);
                applyCompact();
            }
        });

        enter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        // Focus starts on the user field, so the first OK press on the remote opens the keyboard
        // there.
        user.requestFocus();
        loadConfig();
    }

    // Con la contraseña enfocada oculta logo y textos informativos y sube
    // el card arriba, para dejar sitio al teclado en pantalla.
    private void applyCompact() {
        if (card == null) return;
        // Compactar solo con la contraseña enfocada (no con el ojo ni el botón).
        final boolean compact = pass != null && pass.hasFocus();
        // Compares against the last applied state, so the repeated focus events from the field,
        // eye and button only relayout when the mode actually flips.
        if (compact == lastCompact) return;
        lastCompact = compact;
        int vis = compact ? View.GONE : View.VISIBLE;
        logoView.setVisibility(vis);
        hintView.setVisibility(vis);
        tipView.setVisibility(vis);
        int pad = dp(compact ? 16 : 32);
        card.setPadding(pad, pad, pad, pad);
        // The card was added with FrameLayout.LayoutParams in onCreate, which makes this cast
        // valid; setLayoutParams is needed so the new gravity and margin take effect.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
        // Compact mode pins the card 12 dp from the top, so the keyboard covers the space below it
        // rather than the fields.
        lp.gravity = compact ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        lp.topMargin = compact ? dp(12) : 0;
        card.setLayoutParams(lp);
    }

    private EditText field(String hint, boolean password) {
        // Every field is a LoginField, which the casts in onCreate that set onImeBack rely on.
        EditText input = new LoginField(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(TvUi.MUTED);
        input.setTextSize(19);
        input.setPadding(dp(18), 0, dp(18), 0);
        // The username turns off suggestions, and the password uses the masked variation that
        // setPasswordVisible later swaps.
        input.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = TvUi.shape(this, TvUi.FOCUS_FILL, 14);
        // The stroke is never thinner than 2 px, even if dp(3) rounds to less on a low-density
        // screen.
        focused.setStroke(Math.max(2, dp(3)), TvUi.ACCENT);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        // StateListDrawable uses the first state that matches, so the empty catch-all must be
        // added after the focused state or it would always win.
        states.addState(new int[]{}, TvUi.shape(this, TvUi.CARD, 14));
        input.setBackground(states);
        return input;
    }

    // Muestra u oculta la contraseña cambiando inputType y transformación,
    // conservando la selección.
    private void setPasswordVisible(boolean show) {
        // A missing selection reports -1, which is clamped to 0, so setSelection below never gets
        // a negative index.
        int start = Math.max(0, pass.getSelectionStart());
        int end = Math.max(0, pass.getSelectionEnd());
        pass.setInputType(InputType.TYPE_CLASS_TEXT | (show
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Single-line mode is set again after the input type changes, so the field stays one line,
        // and before the transformation, since setSingleLine puts in its own (without the mask).
        pass.setSingleLine(true);
        pass.setTransformationMethod(show
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        int n = pass.getText().length();
        // The restored positions are capped at the text length; for example, a cursor at 3 in
        // "abc" returns to 3, and any stale offset past the end lands at the end.
        pass.setSelection(Math.min(start, n), Math.min(end, n));
    }

    // Carga el config en segundo plano; el login solo se permite si trae bases.
    private void loadConfig() {
        message.setText("Conectando con el servidor…");
        message.setTextColor(TvUi.MUTED);
        io.execute(new Runnable() {
            @Override public void run() {
                JSONObject config = null;
                String err = null;
                try {
                    // Runs on the io thread; any exception becomes a user-facing message instead
                    // of crashing the screen.
                    config = catalog.api.config();
                } catch (Exception exception) {
                    err = UserMessage.of(exception,
                            "El servicio no está disponible en este momento. Inténtalo de nuevo en unos minutos.");
                }
                final JSONObject result = config;
                final String problem = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A config counts only when it holds at least one base; a null or empty
                        // result leaves configLoaded false, so the next submit retries the load.
                        if (result != null && !catalog.api.bases(result).isEmpty()) {
                            catalog.config = result;
                            configLoaded = true;
                            message.setText("");
                        } else {
                            message.setText((problem != null ? problem : "No se pudo conectar.")
                                    + " Pulsa Iniciar sesión para reintentar.");
                            message.setTextColor(TvUi.DANGER);
                        }
                    }
                });
            }
        });
    }

    private void submit() {
        if (busy) return;
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        final String userName = user.getText().toString().trim();
        final String password = pass.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            message.setText("Ingresa usuario y contraseña");
            message.setTextColor(TvUi.DANGER);
            return;
        }
        // Cierra el teclado, enfoca el botón y recompacta el formulario.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard is best effort; any failure is ignored so that the login still
            // goes ahead.
            if (imm != null) imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
        } catch (Throwable ignored) {}
        enter.requestFocus();
        applyCompact();
        // Without a usable config there are no bases to authenticate against, so the button press
        // starts another load and asks the user to press it again.
        if (!configLoaded) {
            message.setText("Conectando con el servidor… vuelve a pulsar «Iniciar sesión» en un momento.");
            message.setTextColor(TvUi.MUTED);
            loadConfig();
            return;
        }
        busy = true;
        enter.setEnabled(false);
        enter.setText("Entrando…");
        message.setText("");
        io.execute(new Runnable() {
            @Override public void run() {
                // Credentials are stored on the api before authenticating; if authentication
                // fails, logout is called so they are not kept.
                catalog.api.credentials(userName, password);
                String err = null;
                try {
                    catalog.api.authenticate(catalog.api.bases(catalog.config));
                    // Set only after authenticate returns without throwing.
                    catalog.accountFresh = true;
                } catch (Exception exception) {
                    catalog.api.logout();
                    err = UserMessage.of(exception,
                            "No se pudo iniciar sesión. Revisa tus datos e inténtalo de nuevo.");
                }
                final String problem = err;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The button is re-enabled and busy cleared on both success and failure,
                        // so a failed attempt can be retried at once.
                        busy = false;
                        enter.setEnabled(true);
                        enter.setText("Iniciar sesión");
                        if (problem == null) openMain();
                        else {
                            message.setText(problem);
                            message.setTextColor(TvUi.DANGER);
                        }
                    }
                });
            }
        });
    }

    private void openMain() {
        Intent intent = new Intent(this, TvMainActivity.class);
        intent.putExtra("welcome", true);
        // CLEAR_TOP with NEW_TASK, followed by finish, keeps this screen from staying in the back
        // stack, so Back from the main screen does not return to the form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private int dp(int value) { return TvUi.dp(this, value); }

    @Override protected void onDestroy() {
        // shutdownNow interrupts any running config or login task and drops queued ones when the
        // screen is destroyed.
        io.shutdownNow();
        super.onDestroy();
    }

    // EditText que avisa cuando se pulsa Atrás con el teclado abierto.
    static class LoginField extends EditText {
        Runnable onImeBack;
        LoginField(Context c) { super(c); }
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // onKeyPreIme sees Back before the keyboard consumes it; reacting only to ACTION_DOWN
            // runs the callback once per press, and super is still called so the keyboard closes
            // as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && onImeBack != null) onImeBack.run();
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
