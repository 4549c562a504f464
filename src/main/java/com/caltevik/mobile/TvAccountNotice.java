/*
 * Picks and shows an account notice for one session on the TV. decide turns the account status and
 * two per-use flags into NONE, WELCOME, EXPIRED or REMINDER, and show builds an AlertDialog for
 * that mode. The day a reminder was last shown is kept per user in private preferences, as a day
 * key in the device's current time-zone offset. decide passes that key to
 * AccountNotice.reminderDue. show writes it whenever reminder text is displayed, and runs onClosed
 * after the dialog is dismissed, or at once when nothing is shown.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * Cuadro de estado/caducidad de la cuenta para la TV.
 *
 * Muestra un diálogo al iniciar sesión con los datos de la cuenta, un recordatorio cuando se
 * acerca el vencimiento (registrado por día) y un aviso cuando la cuenta caducó o está
 * inhabilitada.
 */
final class TvAccountNotice {
    private TvAccountNotice() {}

    static final int NONE = 0, WELCOME = 1, EXPIRED = 2, REMINDER = 3;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("account_notice", Context.MODE_PRIVATE);
    }

    static String lastReminderDay(Context c, String user) {
        // Returns an empty string when no reminder has been recorded for this user.
        return prefs(c).getString("reminder_" + user, "");
    }

    static void markReminder(Context c, String user, long nowMs) {
        prefs(c).edit()
                .putString("reminder_" + user,
                        AccountNotice.dayKey(nowMs, TimeZone.getDefault().getOffset(nowMs)))
                .apply();
    }

    /** Decide qué aviso (si corresponde) mostrar para esta sesión. */
    static int decide(Context c, String user, AccountStatus st, long nowMs,
                      boolean welcomeEveryUse, boolean reminderEveryUse) {
        if (st.expired || st.disabled) {
            // Expired or disabled accounts win over everything else; the notice is suppressed only
            // when reminderEveryUse is true and welcomeEveryUse is false.
            return (reminderEveryUse && !welcomeEveryUse) ? NONE : EXPIRED;
        }
        // Welcome mode skips the per-day reminder check entirely.
        if (welcomeEveryUse) return WELCOME;
        boolean due = AccountNotice.reminderDue(st, nowMs,
                TimeZone.getDefault().getOffset(nowMs), lastReminderDay(c, user));
        return due ? REMINDER : NONE;
    }

    static void show(Activity activity, String user, AccountStatus st, long nowMs, int mode,
                     final Runnable onClosed) {
        // onClosed still runs here so the caller's flow continues even when no dialog appears.
        if (activity == null || activity.isFinishing() || mode == NONE) {
            if (onClosed != null) onClosed.run();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        if (mode == EXPIRED) {
            b.setTitle(AccountNotice.expiredTitle(st))
                    .setMessage(AccountNotice.expiredBody(st));
        } else if (mode == REMINDER) {
            // The day is recorded when the reminder is built, before the user closes it.
            markReminder(activity, user, nowMs);
            b.setTitle(AccountNotice.reminderTitle(st))
                    .setMessage(AccountNotice.reminderBody(st, nowMs));
        } else {
            StringBuilder msg = new StringBuilder();
            msg.append(st.kind());
            String dur = AccountNotice.durationLine(st);
            if (!dur.isEmpty()) msg.append("\nDuración de la prueba: ").append(dur);
            msg.append("\nVigencia: ").append(st.expiryText(nowMs));
            msg.append("\nConexiones permitidas: ").append(st.connectionsText());
            // Inside the reminder window the welcome text carries the reminder body and records
            // the day, just as REMINDER mode does.
            if (AccountNotice.inReminderWindow(st, nowMs)) {
                markReminder(activity, user, nowMs);
                msg.append("\n\n").append(AccountNotice.reminderBody(st, nowMs));
            } else if (st.trial) {
                msg.append("\n\nEs una cuenta de prueba: cuando termine el tiempo dejará de funcionar.");
            }
            b.setTitle("Sesión iniciada · " + user).setMessage(msg.toString());
        }
        // With a null listener the button only dismisses the dialog, so onDismiss below still
        // fires.
        b.setPositiveButton(mode == WELCOME ? "Continuar" : "Entendido", null);
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                if (onClosed != null) onClosed.run();
            }
        });
        b.show();
    }
}
