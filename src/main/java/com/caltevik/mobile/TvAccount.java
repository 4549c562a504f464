/*
 * Builds the TV account settings panel inside a scrolling column, top to bottom: an account card
 * from `catalog.api.accountInfo()`, an active-profile row, an update card, then cache,
 * parental-control and logout rows. State changes are not redrawn in place. They are passed back
 * through `Actions`: PIN edits and the manual update check call `refreshAccount`, logout calls
 * `loggedOut`, and the profile row calls `showProfiles`. Cache measuring and clearing run on
 * worker threads and post their results back with `runOnUiThread`. Parental-PIN flows chain
 * `PinPrompt` dialogs on the current profile's viewing state, and every PIN change also empties
 * `catalog.unlocked`.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static builders; the private constructor below keeps it from being instantiated.
 */
final class TvAccount {
    /**
     * Callbacks the panel uses to ask its owner to rebuild it, log out or open the profile picker.
     * The only call of the one-argument `refreshAccount` here passes "check", the same string set
     * as the tag of the update-check button.
     */
    interface Actions {
        void refreshAccount();
        void refreshAccount(String focusTitle);
        void loggedOut();
        void showProfiles();
    }

    private TvAccount() {}

    /**
     * Reads the active profile once when the row is built. A null profile falls back to avatar 0
     * and the name "Principal", with no kids prefix. The whole row is one focusable target, and
     * selecting it only calls `showProfiles`.
     */
    private static View profileCard(final Activity activity, final Actions actions) {
        JSONObject profile = Profiles.active(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(TvUi.dp(activity, 22), TvUi.dp(activity, 14),
                TvUi.dp(activity, 22), TvUi.dp(activity, 14));
        row.setBackground(TvUi.focusBackground(activity, TvUi.PANEL, 18));
        TvUi.focusable(row, 1.02f);
        row.addView(TvProfilePicker.avatarView(activity, profile == null ? 0 : profile.optInt("avatar"), 64),
                new LinearLayout.LayoutParams(TvUi.dp(activity, 64), TvUi.dp(activity, 64)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(TvUi.text(activity, "PERFIL ACTIVO", 12, TvUi.ACCENT, true));
        texts.addView(TvUi.text(activity,
                profile == null ? "Principal" : profile.optString("name", "Principal"), 24,
                0xffffffff, true), TvUi.lp(-2, -2, 0, TvUi.dp(activity, 2), 0, 0));
        texts.addView(TvUi.text(activity,
                ((profile != null && profile.optBoolean("kids")) ? "Modo ni\u00f1os \u00b7 " : "")
                        + "Cada perfil guarda sus favoritos e historial", 14, TvUi.MUTED, false));
        // A weight of 1 makes the text column take the row's spare width. This pushes the "Cambiar
        // ›" label to the end of the row.
        LinearLayout.LayoutParams textParams = TvUi.lp(0, -2, TvUi.dp(activity, 16), 0,
                TvUi.dp(activity, 10), 0);
        textParams.weight = 1;
        row.addView(texts, textParams);
        row.addView(TvUi.text(activity, "Cambiar \u203a", 17, TvUi.ACCENT, true));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.showProfiles();
            }
        });
        return row;
    }

    /**
     * Adds the whole panel to `root`. The order of the `addView` calls below is the on-screen
     * order, and it also sets the order of focus that the keep-top listener relies on.
     * `accountInfo()` is called directly on the calling thread, and its result feeds every line of
     * the account card.
     */
    static void build(final Activity activity, final TvCatalog catalog, FrameLayout root,
                      final TvMainActivity.Host host, final Actions actions) {
        final ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(TvUi.dp(activity, 6), 0, TvUi.dp(activity, 6), TvUi.dp(activity, 40));
        // Width -1 and height -2 are `MATCH_PARENT` and `WRAP_CONTENT`. The column grows with its
        // content, so the `ScrollView` has something taller than itself to scroll.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        JSONObject user = catalog.api.accountInfo();
        // The time is taken once so that `from`, `expiryText` and `endingSoon` all judge the
        // account against the same instant.
        long now = System.currentTimeMillis();
        AccountStatus status = AccountStatus.from(user, now);
        // An empty duration drops the "· duración …" suffix, leaving just "Tipo: <kind>".
        String duration = AccountNotice.durationLine(status);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(TvUi.dp(activity, 22), TvUi.dp(activity, 18),
                TvUi.dp(activity, 22), TvUi.dp(activity, 18));
        card.setBackground(TvUi.shape(activity, TvUi.PANEL, 18));
        card.addView(TvUi.text(activity, "TU CUENTA", 12, TvUi.ACCENT, true));
        card.addView(TvUi.text(activity, catalog.api.user(), 28, 0xffffffff, true),
                TvUi.lp(-2, -2, 0, TvUi.dp(activity, 6), 0, TvUi.dp(activity, 10)));
        card.addView(TvUi.text(activity, "Tipo: " + status.kind()
                        + (duration.isEmpty() ? "" : " \u00b7 duraci\u00f3n " + duration), 17, TvUi.TEXT, false));
        // `expired` is tested first, so an expired account always shows the danger colour, even if
        // `endingSoon` would also be true. Only a live account can get the amber colour.
        card.addView(TvUi.text(activity, "Vigencia: " + status.expiryText(now), 17,
                status.expired ? TvUi.DANGER
                        : status.endingSoon(now) ? 0xfff5b942 : TvUi.TEXT, false),
                TvUi.lp(-2, -2, 0, TvUi.dp(activity, 4), 0, 0));
        // Each missing connection field shows an em dash instead, e.g. "Conexiones: — activas de 3
        // permitidas".
        card.addView(TvUi.text(activity, "Conexiones: "
                + user.optString("active_cons", "\u2014") + " activas de "
                + user.optString("max_connections", "\u2014") + " permitidas", 17, TvUi.TEXT, false),
                TvUi.lp(-2, -2, 0, TvUi.dp(activity, 4), 0, 0));
        // The cards and rows use a fixed 640 dp width, so they form a narrow column rather than
        // stretching across the TV.
        body.addView(card, TvUi.lp(TvUi.dp(activity, 640), -2, 0, 0, 0, TvUi.dp(activity, 12)));

        // Active profile: selecting it reopens the profile picker.
        body.addView(profileCard(activity, actions),
                TvUi.lp(TvUi.dp(activity, 640), -2, 0, 0, 0, TvUi.dp(activity, 16)));

        // When focus lands on the first focusable row, scroll back to the top so the
        // account card above it stays visible.
        final ViewTreeObserver.OnGlobalFocusChangeListener keepTop =
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        if (newFocus == null) return;
                        // The focusables are listed in downward order. Focus landing on the first
                        // one means the user has moved up to the top of the list.
                        ArrayList<View> all = body.getFocusables(View.FOCUS_DOWN);
                        if (!all.isEmpty() && all.get(0) == newFocus) {
                            // Posting defers the scroll until the current focus change has been
                            // handled. That includes the `ScrollView`'s own scroll-into-view,
                            // which runs first.
                            scroll.post(new Runnable() {
                                @Override public void run() {
                                    scroll.smoothScrollTo(0, 0);
                                }
                            });
                        }
                    }
                };
        // The listener is registered on the window-wide tree observer, not on this panel alone.
        // Because of that, it has to be removed when the panel leaves the window.
        scroll.getViewTreeObserver().addOnGlobalFocusChangeListener(keepTop);
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            // Removing on detach stops rebuilt panels from piling up listeners that still hold old
            // views. The `isAlive` check avoids the `IllegalStateException` a dead observer
            // throws.
            @Override public void onViewDetachedFromWindow(View v) {
                ViewTreeObserver vto = v.getViewTreeObserver();
                if (vto.isAlive()) vto.removeOnGlobalFocusChangeListener(keepTop);
            }
        });

        // The update card goes between the profile row and the action rows.
        updateCard(activity, catalog, body, host, actions);

        // The row starts with the "Calculando…" placeholder and no listener. The listener is
        // attached afterwards, and the real size replaces the placeholder when `refreshCacheSize`
        // finishes in the background.
        final TextView cache = action(activity, body, "Borrar cach\u00e9", "Calculando\u2026", null);
        cache.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmClearCache(activity, cache, host);
            }
        });
        refreshCacheSize(activity, cache);

        // The PIN state is read once here. The detail text below stays as it was at build time,
        // and each PIN change rebuilds the panel through `refreshAccount`.
        boolean hasPin = catalog.viewing().hasPin();
        JSONObject active = Profiles.active(activity);
        String profileName = active != null ? active.optString("name", "Principal") : "Principal";
        action(activity, body, "Control parental",
                Profiles.kids(activity)
                        ? "No aplica al perfil de ni\u00f1os: siempre bloquea lo de adultos"
                        : "Perfil \u00ab" + profileName + "\u00bb: "
                        + (hasPin ? "activado, las categor\u00edas de adultos piden PIN"
                        : "sin PIN"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The kids check is repeated at click time instead of reusing the
                        // build-time value. A kids profile gets a toast and never reaches the PIN
                        // dialogs.
                        if (Profiles.kids(activity)) {
                            Toast.makeText(activity, "El perfil de ni\u00f1os siempre bloquea el contenido de adultos: no necesita PIN.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        parental(activity, catalog, actions);
                    }
                });

        TextView leave = action(activity, body, "Cerrar sesi\u00f3n",
                "Salir de esta cuenta en esta TV", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the positive button acts. It hands logout to the owner through
                        // `loggedOut`, and "Cancelar" just closes the dialog.
                        new AlertDialog.Builder(activity).setTitle("Cerrar sesi\u00f3n")
                                .setMessage("\u00bfSalir de la cuenta " + catalog.api.user() + " en esta TV?")
                                .setPositiveButton("Cerrar sesi\u00f3n",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int w) {
                                                actions.loggedOut();
                                            }
                                        })
                                .setNegativeButton("Cancelar", null).show();
                    }
                });
        // The danger colour is applied after `action()` returns, because `action()` always creates
        // the row in the normal text colour.
        leave.setTextColor(TvUi.DANGER);
    }

    /**
     * Builds one two-line row: the title, a newline, then the detail. It appends the row to `body`
     * and returns it so callers can restyle it or change its text. The icon is picked by title
     * prefix: "Control…" gets 20, "Borrar…" gets 21 and "Cerrar…" gets 23, while any other title
     * gets -1 and no icon. Renaming a title can therefore change or drop its icon.
     */
    private static TextView action(Activity activity, LinearLayout body, String title,
                                   String detail, View.OnClickListener listener) {
        TextView button = TvUi.text(activity, title + "\n" + detail, 18, TvUi.TEXT, true);
        button.setPadding(TvUi.dp(activity, 22), TvUi.dp(activity, 13),
                TvUi.dp(activity, 22), TvUi.dp(activity, 13));
        button.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 16));
        button.setLineSpacing(TvUi.dp(activity, 3), 1);
        TvUi.focusable(button, 1.02f);
        int icon;
        if (title.startsWith("Control")) icon = 20;
        else if (title.startsWith("Borrar")) icon = 21;
        else if (title.startsWith("Cerrar")) icon = 23;
        else icon = -1;
        if (icon >= 0) {
            IconDrawable drawable = new IconDrawable(icon, TvUi.ACCENT);
            int size = TvUi.dp(activity, 28);
            // `setCompoundDrawables` draws a drawable using its own bounds. Without `setBounds`,
            // the icon would have zero size and not appear.
            drawable.setBounds(0, 0, size, size);
            button.setCompoundDrawables(drawable, null, null, null);
            button.setCompoundDrawablePadding(TvUi.dp(activity, 16));
        }
        button.setOnClickListener(listener);
        // The tag is the plain title. This parallels the string tags "primary" and "check" given
        // to the update buttons.
        button.setTag(title);
        body.addView(button, TvUi.lp(TvUi.dp(activity, 640), -2, 0, 0, 0, TvUi.dp(activity, 10)));
        return button;
    }

    /**
     * Builds the update card from `catalog.config`, using 107 as the current build code; the same
     * code appears in the up-to-date text. There are two branches. When an update is available,
     * the card shows the version change, size, date and notes. Otherwise, it shows the installed
     * version and the last check time. Both branches end with a button row and a hidden progress
     * box that swap visibility during an install.
     */
    private static void updateCard(final Activity activity, final TvCatalog catalog,
                                   LinearLayout body, final TvMainActivity.Host host,
                                   final Actions actions) {
        final TvUpdateCheck.Status status = TvUpdateCheck.from(catalog.config, 107);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(TvUi.dp(activity, 24), TvUi.dp(activity, 20),
                TvUi.dp(activity, 24), TvUi.dp(activity, 20));
        // An available update gets a different background colour from the normal panel shade, so
        // the card stands out.
        box.setBackground(TvUi.shape(activity, status.available ? 0xff33291a : TvUi.PANEL, 18));
        box.addView(TvUi.text(activity, "ACTUALIZACIONES", 12, TvUi.ACCENT, true));

        if (status.available) {
            box.addView(TvUi.text(activity, "\u25cf  Hay una versi\u00f3n nueva", 15, 0xffffb257, true),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 8), 0, 0));
            // These are separate literals for the same build: this version string, the one in the
            // up-to-date text, and the 107 passed to `from` here and in the check listener. They
            // must change together.
            String installed = "1.43.4";
            box.addView(TvUi.text(activity, TvUpdateCheck.transition(installed, status), 30, 0xffffffff, true),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 2), 0, TvUi.dp(activity, 4)));
            StringBuilder meta = new StringBuilder();
            // Integer division rounds the size down to whole MiB, and `max(1, …)` keeps small
            // files from showing 0. For example, 25,000,000 bytes gives 23 MB, and 400,000 bytes
            // gives 1 MB.
            if (status.size > 0) {
                meta.append("Descarga de ");
                meta.append(Math.max(1, status.size / (1024 * 1024)));
                meta.append(" MB");
            }
            if (status.published > 0) {
                // The separator is added only when the size part was written first. With no size,
                // the line starts directly with "Publicada el".
                meta.append(meta.length() > 0 ? "   \u00b7   " : "");
                meta.append("Publicada el ");
                meta.append(TvUpdate.date(status.published));
            }
            if (meta.length() > 0) box.addView(TvUi.text(activity, meta.toString(), 14, TvUi.MUTED, false));
            // The bulleted notes are capped at seven lines, with an ellipsis at the end. This
            // keeps long release notes from pushing the buttons down.
            String notes = TvUpdateCheck.bullets(status.notes);
            if (!notes.isEmpty()) {
                TextView what = TvUi.text(activity, notes, 15, TvUi.TEXT, false);
                what.setMaxLines(7);
                what.setEllipsize(TextUtils.TruncateAt.END);
                what.setLineSpacing(TvUi.dp(activity, 3), 1);
                what.setPadding(TvUi.dp(activity, 14), TvUi.dp(activity, 10),
                        TvUi.dp(activity, 14), TvUi.dp(activity, 10));
                what.setBackground(TvUi.shape(activity, 0x33000000, 12));
                box.addView(what, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 12), 0, 0));
            }
        } else {
            box.addView(TvUi.text(activity, "\u2713  Tienes la \u00faltima versi\u00f3n", 22, 0xffffffff, true),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 8), 0, TvUi.dp(activity, 4)));
            box.addView(TvUi.text(activity, "GX MAX TV 1.43.4   (c\u00f3digo 107)", 15, TvUi.MUTED, false));
            // A timestamp of zero is treated as "not checked yet in this session". Any positive
            // value is shown as a clock time.
            long when = catalog.configCheckedAt;
            box.addView(TvUi.text(activity, when > 0
                    ? "\u00daltima comprobaci\u00f3n: " + EpgData.clock(when)
                    : "Todav\u00eda no se ha comprobado en esta sesi\u00f3n", 13, TvUi.MUTED, false),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 2), 0, 0));
        }

        // Download progress is shown in place of the buttons while an update installs.
        final LinearLayout actionsRow = new LinearLayout(activity);
        // The button row and `progressBox` below are meant to be visible one at a time. The
        // install listener and `reset` toggle between them.
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);

        final LinearLayout progressBox = new LinearLayout(activity);
        progressBox.setOrientation(LinearLayout.VERTICAL);
        // The progress box starts hidden, and it is only ever shown from the install listener.
        // When no update is available, nothing here shows it.
        progressBox.setVisibility(View.GONE);
        final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Indeterminate until a percentage is reported.
        bar.setIndeterminate(true);
        bar.setProgressTintList(ColorStateList.valueOf(TvUi.ACCENT));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x44ffffff));
        final TextView progressText = TvUi.text(activity, "Iniciando\u2026", 15, TvUi.TEXT, false);
        final TextView cancel = TvUi.button(activity, "Cancelar descarga", false);
        progressBox.addView(progressText);
        progressBox.addView(bar, TvUi.lp(-1, TvUi.dp(activity, 8), 0, TvUi.dp(activity, 8), 0,
                TvUi.dp(activity, 10)));
        progressBox.addView(cancel);

        // There is an install button only when an update is available. Otherwise the row holds
        // just "Comprobar ahora", and the cancel button never gets a listener.
        final TextView install = status.available ? TvUi.button(activity, "Descargar e instalar", true) : null;
        final TextView check = TvUi.button(activity, "Comprobar ahora", false);
        if (install != null) actionsRow.addView(install, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 12), 0));
        actionsRow.addView(check);
        // These tags are how the buttons are identified. "check" matches the focus title passed to
        // `refreshAccount` after a manual check.
        if (install != null) install.setTag("primary");
        check.setTag("check");

        box.addView(actionsRow, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 14), 0, 0));
        box.addView(progressBox, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 14), 0, 0));

        if (install != null) {
            // A one-element array lets the anonymous listeners share and replace the download
            // handle while still capturing a final variable.
            final AppUpdater.Handle[] handle = new AppUpdater.Handle[1];
            // Restores the buttons and moves focus to install. Without this, D-pad focus would be
            // left on the cancel button, which has just been hidden.
            final Runnable reset = new Runnable() {
                public void run() {
                    progressBox.setVisibility(View.GONE);
                    actionsRow.setVisibility(View.VISIBLE);
                    install.requestFocus();
                }
            };
            // `cancel()` is called only if a handle exists. The buttons come back either way.
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (handle[0] != null) handle[0].cancel();
                    reset.run();
                }
            });
            install.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The bar and text are reset on every attempt, because an earlier failed or
                    // cancelled run may have left a percentage showing. Focus moves to cancel,
                    // which is now the only visible control.
                    actionsRow.setVisibility(View.GONE);
                    progressBox.setVisibility(View.VISIBLE);
                    bar.setIndeterminate(true);
                    progressText.setText("Iniciando\u2026");
                    cancel.requestFocus();
                    handle[0] = TvUpdate.run(activity, status, new TvUpdate.Ui() {
                        // A negative percent only updates the text and keeps the bar in its
                        // current mode. A value such as 42 switches the bar to determinate and
                        // fills 42 of its 100 steps.
                        public void progress(String text, int percent) {
                            progressText.setText(text);
                            if (percent >= 0) {
                                bar.setIndeterminate(false);
                                bar.setProgress(percent);
                            }
                        }
                        // Switches back to an indeterminate bar for the file check, even after
                        // percentages were shown.
                        public void checking() {
                            bar.setIndeterminate(true);
                            progressText.setText("Comprobando el archivo\u2026");
                        }
                        // The buttons are restored before the error dialog opens. When the dialog
                        // closes, focus can return to the install button.
                        public void failed(String title, String message) {
                            reset.run();
                            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                                    .setPositiveButton("Cerrar", null).show();
                        }
                        public void done() {
                            reset.run();
                        }
                    });
                }
            });
        }

        // Manual re-read of the remote config, then the account panel is rebuilt.
        check.setOnClickListener(new View.OnClickListener() {
            // The button is disabled and relabelled so repeated presses cannot start overlapping
            // requests. It is never re-enabled here, because the callback always ends with
            // `refreshAccount`, which replaces this card.
            public void onClick(View v) {
                check.setText("Comprobando\u2026");
                check.setEnabled(false);
                catalog.refreshConfig(new TvCatalog.ConfigListener() {
                    public void onConfig(boolean ok) {
                        // On success, the availability check is run again on the freshly loaded
                        // config. The toast therefore reflects the new data, not the `status`
                        // captured when the card was built.
                        if (!ok) host.toast("No se pudo conectar. Revisa tu conexi\u00f3n a internet e int\u00e9ntalo de nuevo.");
                        else host.toast(TvUpdateCheck.from(catalog.config, 107).available
                                ? "Hay una versi\u00f3n nueva: pulsa \u00abDescargar e instalar\u00bb"
                                : "Ya tienes la \u00faltima versi\u00f3n");
                        actions.refreshAccount("check");
                    }
                });
            }
        });

        // This card is 680 dp wide, a little wider than the 640 dp of the other rows.
        body.addView(box, TvUi.lp(TvUi.dp(activity, 680), -2, 0, 0, 0, TvUi.dp(activity, 12)));
    }

    /**
     * Sizes of at least 1 MiB get one decimal place, formatted with `Locale.US` so the separator
     * is a dot. For example, 1,572,864 bytes gives "1.5 MB". Smaller sizes are whole KiB with a
     * minimum of 1: 300 bytes gives "1 KB", and 10,240 gives "10 KB".
     */
    private static String megabytes(long bytes) {
        if (bytes >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        return Math.max(1, bytes / 1024) + " KB";
    }

    // Measures the cache off the UI thread and shows the result on the button.
    private static void refreshCacheSize(final Activity activity, final TextView cache) {
        // The measured size is applied through `runOnUiThread`, because the `TextView` may only be
        // changed on the UI thread. A size of zero or less shows "No hay nada que borrar".
        new Thread(new Runnable() {
            public void run() {
                final long size = CacheCleaner.size(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        cache.setText("Borrar caché\n" + (size <= 0 ? "No hay nada que borrar"
                                : megabytes(size) + " de imágenes y datos guardados"));
                    }
                });
            }
        }, "tamano-cache").start();
    }

    /**
     * Asks for confirmation first. On "Borrar", the row shows "Borrando…", the clear runs on its
     * own thread, and then a toast reports the freed size. The size is measured again afterwards,
     * so the row shows what is left after clearing.
     */
    private static void confirmClearCache(final Activity activity, final TextView cache,
                                           final TvMainActivity.Host host) {
        new AlertDialog.Builder(activity).setTitle("Borrar caché")
                .setMessage("Se borran las imágenes y los logos guardados, y el catálogo guardado. La próxima vez que abras la app tardará un poco más en cargar mientras vuelve a descargarlos.\n\nNo se borran tu sesión, tus favoritos, «Seguir viendo» ni el PIN parental.")
                .setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cache.setText("Borrar caché\nBorrando\u2026");
                        new Thread(new Runnable() {
                            public void run() {
                                final long freed = CacheCleaner.clear(activity);
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A result of zero or less gets the "nothing to delete"
                                        // toast instead of a freed-size message.
                                        host.toast(freed > 0
                                                ? "Caché borrada: se liberaron " + megabytes(freed)
                                                : "No había nada que borrar");
                                        refreshCacheSize(activity, cache);
                                    }
                                });
                            }
                        }, "borrar-cache").start();
                    }
                }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Asks for the current profile's PIN under the "parental" key and runs `onSuccess` when
     * `verifyPin` accepts it. The third callback clears the PIN and then also runs `onSuccess`, so
     * the caller proceeds in both cases.
     */
    static void verifyPin(final Activity activity, final TvCatalog catalog, String title,
                          String message, final Runnable onSuccess) {
        PinPrompt.askPin(activity, "parental", title, message,
                new PinPrompt.Check() {
                    public boolean test(String pin) {
                        return catalog.viewing().verifyPin(pin);
                    }
                }, new PinPrompt.Done() {
                    public void run(String pin) {
                        onSuccess.run();
                    }
                }, new Runnable() {
                    public void run() {
                        // A forgotten PIN must not leave adult content locked forever.
                        catalog.viewing().clearPin();
                        // `unlocked` is emptied together with the PIN, so no earlier unlocks
                        // outlast it.
                        catalog.unlocked.clear();
                        Toast.makeText(activity, "PIN parental quitado. Crea uno nuevo en Ajustes → Control parental.",
                                Toast.LENGTH_LONG).show();
                        onSuccess.run();
                    }
                });
    }

    /**
     * Without a PIN, this goes straight to creating one. With a PIN, it offers two options,
     * "change" (`which` 0) or "disable" (`which` 1), and both require the current PIN first.
     */
    private static void parental(final Activity activity, final TvCatalog catalog, final Actions actions) {
        final boolean hasPin = catalog.viewing().hasPin();
        if (!hasPin) {
            createPin(activity, catalog, actions);
            return;
        }
        final String[] options = new String[]{"Cambiar PIN", "Desactivar control parental"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Control parental")
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        PinPrompt.askPin(activity, "parental", "PIN actual",
                                "Introduce el PIN actual para continuar.", new PinPrompt.Check() {
                                    public boolean test(String pin) {
                                        return catalog.viewing().verifyPin(pin);
                                    }
                                }, new PinPrompt.Done() {
                                    public void run(String pin) {
                                        // For "change", the old PIN is not cleared first.
                                        // `createPin` replaces it only if the new PIN prompt
                                        // completes. For "disable", the PIN and unlocks are
                                        // cleared and the panel is rebuilt.
                                        if (which == 0) {
                                            createPin(activity, catalog, actions);
                                        } else {
                                            catalog.viewing().clearPin();
                                            catalog.unlocked.clear();
                                            actions.refreshAccount();
                                        }
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        // This path clears the PIN for either option. The panel is
                                        // rebuilt before the new PIN prompt opens, so it already
                                        // reads "sin PIN" even if that prompt is abandoned.
                                        catalog.viewing().clearPin();
                                        catalog.unlocked.clear();
                                        actions.refreshAccount();
                                        if (which == 0) createPin(activity, catalog, actions);
                                    }
                                });
                    }
                });
        builder.show();
    }

    /**
     * Asks for a new PIN and stores it on the current profile's viewing state. It then empties
     * `unlocked` so existing unlocks must be redone under the new PIN, and rebuilds the panel so
     * the parental row shows it as active.
     */
    private static void createPin(final Activity activity, final TvCatalog catalog, final Actions actions) {
        PinPrompt.askNewPin(activity, "Crear PIN parental",
                "Bloquear\u00e1 las categor\u00edas de contenido adulto de ESTE perfil. Cada perfil tiene el suyo. Se guarda en el servidor: lo tendr\u00e1s en todos tus aparatos.",
                new PinPrompt.Done() {
                    public void run(String pin) {
                        catalog.viewing().setPin(pin);
                        catalog.unlocked.clear();
                        actions.refreshAccount();
                    }
                });
    }
}
