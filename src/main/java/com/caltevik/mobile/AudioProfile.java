package com.caltevik.mobile;

import android.content.Context;

import org.videolan.libvlc.Media;

/**
 * Perfil de audio tolerante para canales en vivo: sin confiar en el PCR del flujo ni estirar el
 * audio. Lo piden las radios, cuyo flujo de solo audio suele traer un reloj irregular.
 */
final class AudioProfile {
    private AudioProfile() {}

    static boolean wanted(Context c, String key, String channelName) {
        return channelName != null && channelName.toLowerCase(java.util.Locale.ROOT).contains("radio");
    }

    static void apply(Media media) {
        media.addOption(":clock-synchro=0");
        media.addOption(":clock-jitter=0");
        media.addOption(":no-audio-time-stretch");
    }
}
