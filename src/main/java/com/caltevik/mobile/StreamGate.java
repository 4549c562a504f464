package com.caltevik.mobile;

/**
 * Turno entre el cierre de un reproductor y la apertura del siguiente: quien abre espera a que
 * terminen los stop() pendientes (se cuentan, porque pueden solaparse) o a que pase el tiempo.
 */
final class StreamGate {
    private static int pending;

    private StreamGate() {}

    static synchronized void closing() {
        pending++;
    }

    static synchronized void closed() {
        if (pending > 0) pending--;
        if (pending == 0) StreamGate.class.notifyAll();
    }

    /** true si ya no queda cierre pendiente; false si se agoto la espera. */
    static synchronized boolean awaitClosed(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (pending > 0 && (left = end - System.currentTimeMillis()) > 0) {
            try {
                StreamGate.class.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return pending == 0;
    }
}
