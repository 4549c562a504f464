package com.caltevik.mobile;

/** Datos de la pista de video en curso de libVLC: tamano y codec (leidos como en VideoHealth). */
final class TrackInfo {
    /** {ancho, alto} de la pista de video en curso; {0, 0} mientras no se sepa. */
    static int[] videoSize(Object player) {
        Object track = VideoHealth.call(player, "getCurrentVideoTrack");
        return new int[] {(int) Math.max(0, VideoHealth.number(track, "width")),
                (int) Math.max(0, VideoHealth.number(track, "height"))};
    }

    /** 4K (Ultra HD): 3840 de ancho o 2160 de alto, tambien los recortes de cine (3840x1600). */
    static boolean isUltraHd(int width, int height) {
        return width >= 3840 || height >= 2160;
    }

    static String videoCodec(Object player) {
        Object codec = VideoHealth.call(VideoHealth.call(player, "getCurrentVideoTrack"), "codec");
        return codec == null || codec.toString().isEmpty() ? "códec desconocido" : codec.toString();
    }
}
