package com.caltevik.mobile;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Logica pura de los avisos de cuenta (bienvenida, recordatorio de vencimiento, vencida o
 * inhabilitada): clave del dia, ventana del recordatorio y los textos. Las preferencias y el
 * dialogo estan en TvAccountNotice.
 */
final class AccountNotice {
    private AccountNotice() {}

    /** Duracion de la prueba (del alta al vencimiento); "" si no es prueba o faltan fechas. */
    static String durationLine(AccountStatus st) {
        if (!st.trial || st.createdAt <= 0 || st.expiresAt <= st.createdAt) return "";
        long hours = Math.round((st.expiresAt - st.createdAt) / 3600000.0);
        if (hours < 48) return hours <= 1 ? "1 hora" : hours + " horas";
        long days = Math.round(hours / 24.0);
        return days + " días";
    }

    /** Dia local ("2025-04-12") del instante, con el desfase de la zona en ese instante. */
    static String dayKey(long nowMs, int offsetMs) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(nowMs + offsetMs);
        return String.format(Locale.US, "%d-%02d-%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Cuenta vigente a la que le queda poco: se le recuerda el vencimiento. */
    static boolean inReminderWindow(AccountStatus st, long nowMs) {
        return !st.disabled && st.endingSoon(nowMs);
    }

    /** Un recordatorio por dia local: toca si esta en la ventana y hoy no se mostro. */
    static boolean reminderDue(AccountStatus st, long nowMs, int offsetMs, String lastReminderDay) {
        return inReminderWindow(st, nowMs) && !dayKey(nowMs, offsetMs).equals(lastReminderDay);
    }

    static String expiredTitle(AccountStatus st) {
        if (st.disabled) return "Cuenta inhabilitada";
        return st.trial ? "Tu prueba terminó" : "Tu cuenta venció";
    }

    static String expiredBody(AccountStatus st) {
        if (st.disabled) {
            return "Esta cuenta está desactivada y no puede reproducir contenido. "
                    + "Comunícate con tu proveedor para reactivarla.";
        }
        String when = st.expiresAt > 0 ? " el " + AccountStatus.date(st.expiresAt) : "";
        return (st.trial ? "La cuenta de prueba terminó" : "La suscripción venció") + when
                + ". Para seguir viendo, renuévala con tu proveedor.";
    }

    static String reminderTitle(AccountStatus st) {
        return st.trial ? "Tu prueba termina pronto" : "Tu cuenta vence pronto";
    }

    static String reminderBody(AccountStatus st, long nowMs) {
        return (st.trial ? "La prueba termina" : "La cuenta vence") + " el "
                + AccountStatus.date(st.expiresAt) + " (" + AccountStatus.remaining(st.expiresAt - nowMs)
                + "). Renueva con tu proveedor para no quedarte sin servicio.";
    }
}
