package com.caltevik.mobile;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Mantiene el Wi-Fi a pleno rendimiento mientras se reproduce. acquire se llama en cada apertura
 * y release una sola vez al cerrar el reproductor: el candado no cuenta referencias.
 */
final class PlaybackLocks {
    private static WifiManager.WifiLock wifi;

    private PlaybackLocks() {}

    static synchronized void acquire(Context context) {
        try {
            if (wifi == null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "caltevik:reproductor");
                wifi.setReferenceCounted(false);
            }
            if (!wifi.isHeld()) wifi.acquire();
        } catch (Throwable ignored) {
            // sin candado se reproduce igual
        }
    }

    static synchronized void release() {
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Throwable ignored) {
        }
    }
}
