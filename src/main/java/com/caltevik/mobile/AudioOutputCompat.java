package com.caltevik.mobile;

import android.content.Context;

import org.videolan.libvlc.MediaPlayer;

/** Salida de audio de VLC: AudioTrack de Android, la que anda en todos los equipos. */
final class AudioOutputCompat {
    static final String AUDIOTRACK = "android_audiotrack";

    private AudioOutputCompat() {}

    static String preferred(Context c) {
        return AUDIOTRACK;
    }

    /** Nunca lanza: sin salida elegida queda la de libVLC. */
    static void apply(MediaPlayer mp, String aout) {
        if (aout == null || aout.isEmpty()) return;
        try {
            mp.setAudioOutput(aout);
        } catch (Throwable ignored) {
        }
    }
}
