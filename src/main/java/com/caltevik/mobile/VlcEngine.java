package com.caltevik.mobile;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

/** Una sola instancia de libVLC para todo el proceso; nadie la libera. */
final class VlcEngine {
    private static LibVLC instance;

    private VlcEngine() {}

    static synchronized LibVLC get(Context context) {
        if (instance == null) instance = new LibVLC(context.getApplicationContext());
        return instance;
    }
}
