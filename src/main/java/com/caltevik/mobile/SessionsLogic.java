package com.caltevik.mobile;

/** Textos de las sesiones de visionado que el panel puede cerrar. */
final class SessionsLogic {
    private SessionsLogic() {}

    /** Aviso al cerrar el reproductor porque el panel termino la sesion. */
    static String kickedMessage(String reason) {
        String why = reason == null ? "" : reason.trim();
        if (why.isEmpty()) return "La reproducción se detuvo: la sesión se cerró desde el panel.";
        return "La reproducción se detuvo: " + why + (why.matches(".*[.!?]$") ? "" : ".");
    }
}
