package com.caltevik.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/** Detecta equipos de gama baja (poca RAM, pocos núcleos o Android antiguo)
 *  y acorta las duraciones en ellos. El resultado se calcula una sola vez. */
final class TvPerf {
    /**
     * -1 means not computed yet, 0 means normal and 1 means low-end.
     */
    private static int cached = -1;

    private TvPerf() {
    }

    static boolean lowEnd(Context context) {
        if (cached >= 0) {
            return cached == 1;
        }
        boolean lowEnd = false;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                lowEnd = activityManager.isLowRamDevice()
                        || activityManager.getMemoryClass() <= 128;
            }
            lowEnd |= Runtime.getRuntime().availableProcessors() <= 2;
            lowEnd |= Build.VERSION.SDK_INT <= 22;
        } catch (Throwable ignored) {
            // Se queda con lo calculado hasta el fallo.
        }
        cached = lowEnd ? 1 : 0;
        return lowEnd;
    }

    static int ms(Context context, int calm) {
        // On low-end devices durations shrink to 55 %, so 300 becomes 165.
        return lowEnd(context) ? Math.round(calm * 0.55f) : calm;
    }
}
