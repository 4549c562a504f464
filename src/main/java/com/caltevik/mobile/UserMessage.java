package com.caltevik.mobile;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Texto en español para el usuario a partir de una excepción (mirando sus causas). */
final class UserMessage {
    private UserMessage() {}

    static String of(Exception e, String fallback) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Los rechazos de la cuenta ya traen su texto para el usuario.
            if (t instanceof SecurityException && t.getMessage() != null) return t.getMessage();
            if (t instanceof SocketTimeoutException) {
                return "El servidor tardó demasiado en responder. Inténtalo de nuevo.";
            }
            if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException) {
                return "No se pudo conectar con el servidor. Revisa la conexión a internet.";
            }
            if (t.getCause() == t) break;
        }
        return fallback;
    }
}
