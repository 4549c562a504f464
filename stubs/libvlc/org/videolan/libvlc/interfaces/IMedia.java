// Stand-in de org.videolan.libvlc.interfaces.IMedia (libVLC real: nativo, no carga en esta JVM):
// solo lo que la app lee de un medio: sus contadores (Stats) y la pista de video (VideoTrack).
package org.videolan.libvlc.interfaces;

public interface IMedia {
    /** Contadores de la reproduccion del medio; null mientras no se reproduce. */
    Stats getStats();

    void release();

    class Stats {
        public final int decodedVideo, decodedAudio, displayedPictures;

        public Stats(int decodedVideo, int decodedAudio, int displayedPictures) {
            this.decodedVideo = decodedVideo;
            this.decodedAudio = decodedAudio;
            this.displayedPictures = displayedPictures;
        }
    }

    class VideoTrack {
        public final String codec;
        public final int width, height;

        public VideoTrack(String codec, int width, int height) {
            this.codec = codec;
            this.width = width;
            this.height = height;
        }
    }
}
