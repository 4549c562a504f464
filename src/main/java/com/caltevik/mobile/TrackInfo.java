package com.caltevik.mobile;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/** Datos de la pista de video en curso de libVLC: tamano y codec. */
final class TrackInfo {
    /** {ancho, alto} de la pista de video en curso; {0, 0} mientras no se sepa. */
    static int[] videoSize(MediaPlayer player) {
        IMedia.VideoTrack track = player == null ? null : player.getCurrentVideoTrack();
        return track == null ? new int[] {0, 0}
                : new int[] {Math.max(0, track.width), Math.max(0, track.height)};
    }

    /** 4K (Ultra HD): 3840 de ancho o 2160 de alto, tambien los recortes de cine (3840x1600). */
    static boolean isUltraHd(int width, int height) {
        return width >= 3840 || height >= 2160;
    }

    static String videoCodec(MediaPlayer player) {
        IMedia.VideoTrack track = player == null ? null : player.getCurrentVideoTrack();
        boolean unknown = track == null || track.codec == null || track.codec.isEmpty();
        return unknown ? "códec desconocido" : track.codec;
    }
}
