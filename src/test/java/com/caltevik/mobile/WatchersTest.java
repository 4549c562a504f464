/*
 * Tests for the playback watchers. StallGuard and VideoFlow take timestamps and counters straight
 * from the test and report a stall or a frozen picture, plus an escalation step. VideoGate,
 * VideoHealth, AudioTracks and AudioGuard read a Player whose counters, tracks and volume are set
 * by hand; their timers run as the Robolectric main looper is moved on. GuardHost stands in for
 * the player activity and logs, in order, each remedy AudioGuard asks for.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.interfaces.IMedia;

/** Reglas de los vigilantes de la reproduccion: cortes, congelados, imagen y audio. */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest {

    @Test public void stallGuardSeesAStopAndEscalatesReopenCacheFormatThenGivesUp() {
        StallGuard stall = new StallGuard();
        stall.resetAll(0);
        // The position stays at 500 from 1000 to 9000, so it last moved at 1000. A stall needs
        // more than 10000 ms since then: false at 11000, true at 11001.
        stall.onTime(500, 1_000);
        stall.onTime(500, 9_000);
        assertFalse(stall.stalled(11_000));
        assertTrue(stall.stalled(11_001));
        // While paused, nothing counts as a stall. The new position at 65000 restarts the clock,
        // and 75000 is exactly 10000 later, so it is not yet a stall.
        stall.setPaused(true, 11_001);
        assertFalse(stall.stalled(60_000));
        stall.setPaused(false, 60_000);
        stall.onTime(900, 65_000);
        assertFalse(stall.stalled(75_000));

        // Five calls 15 s apart climb 1, 2, 3, 4 and then stay at 4, while attempts counts all
        // five.
        int[] steps = {stall.next(80_000), stall.next(95_000), stall.next(110_000),
                stall.next(125_000), stall.next(140_000)};
        assertEquals("[1, 2, 3, 4, 4]", java.util.Arrays.toString(steps));
        assertEquals(5, stall.attempts());
        // Una apertura no borra la escalera; dos minutos sin cortes o un canal nuevo, si.
        stall.reset(141_000);
        assertEquals(4, stall.next(150_000));
        // FORGET_MS plus 1 after the call at 150000, the ladder starts again at 1.
        assertEquals(1, stall.next(150_000 + StallGuard.FORGET_MS + 1));
        stall.resetAll(400_000);
        assertEquals(1, stall.next(400_000));
    }

    @Test public void videoFlowSeesAFrozenPictureWithLiveAudioAndEscalates() {
        VideoFlow flow = new VideoFlow();
        flow.resetAll(0);
        // Imagen negra desde el principio (0 cuadros): no es congelado, es otro caso.
        for (long t = 2_000; t <= 10_000; t += 2_000) flow.onStats(t, 0, 0, t);
        assertFalse(flow.videoFrozen(10_000, false));

        flow.reset(10_000);
        // Displayed pictures stop at 58 from 14000 while the audio value keeps rising, so by 20000
        // the picture has stood still for 6 s and counts as frozen.
        flow.onStats(12_000, 50, 48, 100);
        flow.onStats(14_000, 60, 58, 120);
        for (long t = 16_000; t <= 20_000; t += 2_000) flow.onStats(t, 60, 58, 120 + t);
        assertTrue(flow.videoFrozen(20_000, false));
        // En pausa el congelado no prueba nada, y el reloj vuelve a empezar.
        assertFalse(flow.videoFrozen(20_000, true));
        flow.onStats(22_000, 60, 58, 150_000);
        // Only 2 s have passed since the pause restarted the clock.
        assertFalse(flow.videoFrozen(22_000, false));
        // Cuadros quietos con el audio tambien quieto: es un corte (StallGuard), no un congelado.
        flow.onStats(26_000, 60, 58, 150_000);
        assertFalse(flow.videoFrozen(26_000, false));
        // Sin contador de mostrados (-1) cuentan los decodificados.
        flow.reset(30_000);
        flow.onStats(30_000, 70, -1, 10);
        flow.onStats(32_000, 80, -1, 20);
        // Decoded frames stop at 80 from 32000 while audio goes from 20 to 30, which is 6 s still
        // by 38000.
        flow.onStats(38_000, 80, -1, 30);
        assertTrue(flow.videoFrozen(38_000, false));

        int[] steps = new int[6];
        // Calls 10 s apart climb 1 to 5 and then stay at 5. FORGET_MS plus 1 after the last call
        // at 90000, it starts over at 1.
        for (int i = 0; i < steps.length; i++) steps[i] = flow.next(40_000 + i * 10_000);
        assertEquals("[1, 2, 3, 4, 5, 5]", java.util.Arrays.toString(steps));
        assertEquals(1, flow.next(90_000 + VideoFlow.FORGET_MS + 1));
    }

    /** Un reproductor de libVLC con lo que leen los vigilantes a mano; el medio es el mismo. */
    static final class Player extends MediaPlayer implements IMedia {
        /**
         * Each field backs one override below. The defaults are one video track, no selected audio
         * track (-1), volume 100 and playing.
         */
        int decodedVideo, displayedPictures, decodedAudio, videoTracks = 1, audioTrack = -1;
        int volume = 100;
        boolean playing = true;
        TrackDescription[] tracks;
        Player() { super((LibVLC) null); }
        @Override public IMedia getMedia() { return this; }
        /**
         * Stats takes decoded video, decoded audio and then displayed pictures. VideoHealth.read
         * returns them as decoded video, displayed, decoded audio, so 30 and 90 read back as [30,
         * 0, 90].
         */
        @Override public Stats getStats() { return new Stats(decodedVideo, decodedAudio, displayedPictures); }
        @Override public void release() {}
        @Override public int getVideoTracksCount() { return videoTracks; }
        @Override public TrackDescription[] getAudioTracks() { return tracks; }
        @Override public int getAudioTrack() { return audioTrack; }
        @Override public boolean isPlaying() { return playing; }
        @Override public int getVolume() { return volume; }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void videoGateRevealsOnARealFrameOrAudioOnlyAndStallsFromPlaying() {
        ArrayList<String> seen = new ArrayList<>();
        VideoGate gate = new VideoGate((request, how) -> seen.add(request + " " + how),
                (request, how) -> seen.add(request + " traba " + how));
        Player mp = new Player();
        // La salida de video sin cuadros no destapa; el primer cuadro mostrado si.
        gate.begin(mp, 1, 6_000);
        gate.vout();
        gate.playing();
        idle(1_000);
        assertTrue(seen.isEmpty());
        mp.displayedPictures = 2;
        idle(300);
        assertEquals("[1 primer cuadro (2 cuadros)]", seen.toString());

        // Sin reproducir el plazo no corre; reproduciendo sin imagen, la traba llega una vez.
        seen.clear();
        mp.displayedPictures = 0;
        gate.begin(mp, 2, 6_000);
        // The 10 s before playing do not count. After playing, 5500 ms is still under the 6000 ms
        // limit and 7500 ms is past it, which gives one stall report.
        idle(10_000);
        gate.playing();
        idle(5_500);
        assertTrue(seen.isEmpty());
        idle(2_000);
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).startsWith("2 traba sin imagen"));

        // Cancelar descarta el aviso pendiente.
        gate.begin(mp, 3, 6_000);
        gate.playing();
        gate.cancel();
        idle(10_000);
        assertEquals(1, seen.size());

        // Sin pista de video y con audio: solo audio. Sin contadores: la salida de video basta.
        mp.videoTracks = 0;
        mp.decodedAudio = 40;
        gate.begin(mp, 4, 6_000);
        gate.playing();
        idle(3_300);
        gate.begin(null, 5, 6_000);
        gate.vout();
        idle(1_000);
        gate.playing();
        idle(100);
        assertEquals("[2 traba sin imagen a los 6000 ms de reproducir, 4 solo audio (sin pista de video),"
                + " 5 primer cuadro (salida de video)]", seen.toString());
    }

    @Test public void videoHealthTellsBlackPictureFromAudioOnlyAndStopsEscalatingAtSoftware() {
        Player mp = new Player();
        mp.decodedVideo = 30;
        mp.decodedAudio = 90;
        // A plain MediaPlayer on a null LibVLC gives no stats, and read returns null for it.
        assertEquals("[30, 0, 90]", java.util.Arrays.toString(VideoHealth.read(mp)));
        assertEquals(null, VideoHealth.read(new MediaPlayer((LibVLC) null)));
        assertEquals(1, VideoHealth.videoTracks(mp));
        // Decodifica pero no muestra: negra. Sin pista de video, en pausa, pronto o sin audio: no.
        assertTrue(VideoHealth.blackWithAudio(1, 30, 0, 90, 10_500, false));
        assertFalse(VideoHealth.blackWithAudio(0, 0, 0, 90, 10_500, false));
        assertFalse(VideoHealth.blackWithAudio(1, 30, 0, 90, 10_500, true));
        assertFalse(VideoHealth.blackWithAudio(1, 30, 0, 90, 7_000, false));
        assertFalse(VideoHealth.blackWithAudio(1, 0, 0, 0, 10_500, false));
        assertFalse(VideoHealth.blackWithAudio(-1, 0, 0, 90, 10_500, false));
        // Sin contador de mostrados (-1) deciden los decodificados.
        assertFalse(VideoHealth.blackWithAudio(1, 30, -1, 90, 10_500, false));
        assertTrue(VideoHealth.blackWithAudio(1, 0, -1, 90, 10_500, false));
        // The escalation goes to step 1, then 2, and after step 2 returns -1.
        assertEquals("[1, 2, -1]", "[" + VideoHealth.next(0) + ", " + VideoHealth.next(1) + ", "
                + VideoHealth.next(2) + "]");
        // A width of 3840 counts as ultra HD even at a height of 1600; 2560 by 1440 does not.
        assertTrue(TrackInfo.isUltraHd(3840, 1600));
        assertFalse(TrackInfo.isUltraHd(2560, 1440));
        // With nothing set on the Player, the width reads as 0.
        assertEquals(0, TrackInfo.videoSize(mp)[0]);
    }

    @Test public void audioTracksSplitTheLanguageAndKeepTheDisableEntry() {
        Player mp = new Player();
        assertTrue(AudioTracks.list(mp).isEmpty());
        mp.tracks = new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(3, "Track 1 - [Spanish]"), new TrackDescription(4, "Original"),
                new TrackDescription(5, "")};
        mp.audioTrack = 3;
        ArrayList<AudioTracks.Entry> tracks = AudioTracks.list(mp);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tracks.size(); i++) labels.append(tracks.get(i).label(i)).append('|');
        // Labels come from position and name. The -1 entry reads Sin audio, and the bracketed
        // language is put in parentheses and kept as lang. A plain name stays as it is, and the
        // empty name at position 3 becomes Pista 4.
        assertEquals("Sin audio|Track 1 (Spanish)|Original|Pista 4|", labels.toString());
        assertTrue(tracks.get(0).disabled());
        assertEquals("Spanish", tracks.get(1).lang);
        // trackId calls the getter named by the string on the player. Audio track 3 was set, while
        // the subtitle track reads -1.
        assertEquals(3, VideoGate.trackId(mp, "getAudioTrack"));
        assertEquals(-1, VideoGate.trackId(mp, "getSpuTrack"));
        // trackLabel gives Desactivar for id -1 and Pista plus index plus 1 for a blank name, so
        // Pista 2 at index 1; otherwise it gives the name itself.
        assertEquals("Desactivar|Pista 2|Inglés", VideoGate.trackLabel("x", -1, 0) + "|"
                + VideoGate.trackLabel(" ", 7, 1) + "|" + VideoGate.trackLabel("Inglés", 8, 2));
    }

    /** El anfitrion de TvPlayerActivity reducido a un registro; cada reapertura detiene la guardia. */
    private static final class GuardHost implements AudioGuard.Host {
        final Player mp = new Player();
        final ArrayList<String> log = new ArrayList<>();
        AudioGuard guard;
        /**
         * canFlip and tolerant answer canFlipFormat and tolerantActive, which lets the test turn
         * those remedies off.
         */
        boolean muted, canFlip = true, tolerant;
        public MediaPlayer player() { return mp; }
        public boolean muted() { return muted; }
        public boolean alive() { return true; }
        public void applyVolume() { log.add("volumen"); mp.volume = 100; }
        public void reopenWithAudioTrack(int index) { reopen("pista " + index); }
        public android.content.Context context() { return RuntimeEnvironment.getApplication(); }
        public String channelKey() { return "l:7"; }
        public boolean canFlipFormat() { return canFlip; }
        public boolean usingTs() { return true; }
        public void reopenWithOtherFormat() { reopen("formato"); }
        public String audioOutput() { return AudioOutputCompat.preferred(context()); }
        public void reopenWithAudioOutput(String aout) { reopen(aout); }
        public void reopenWithLiveCache(int ms) { reopen("bufer " + ms); }
        public void reopenTolerant() { reopen("tolerante"); }
        public boolean tolerantActive() { return tolerant; }
        public boolean live() { return true; }
        public void reopenSame() { reopen("igual"); }
        public void note(String what) {}
        public void tell(String message) { log.add("aviso"); }
        /**
         * Every reopen stops the guard before logging; play starts it again with begin.
         */
        private void reopen(String what) { guard.stop(); log.add(what); }

        /** Destapa y deja correr la imagen; el audio solo avanza si se pide. */
        void play(int seconds, boolean audio) {
            // Every 2 s of looper time adds 50 displayed pictures and, only when audio is true, 80
            // decoded audio, so the picture always moves while audio may stand still.
            guard.begin();
            for (int t = 0; t < seconds; t += 2) {
                mp.displayedPictures += 50;
                if (audio) mp.decodedAudio += 80;
                idle(2_000);
            }
        }
    }

    @Test public void audioGuardWorksThroughItsRemediesInOrderSkippingWhatDoesNotApply() {
        GuardHost host = new GuardHost();
        host.guard = new AudioGuard(host);
        host.mp.tracks = new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(1, "A"), new TrackDescription(2, "B")};
        host.mp.audioTrack = 1;
        // Silenciado por el usuario no hay nada que remediar; con audio, el volumen perdido vuelve.
        host.muted = true;
        // Muted by the user, 20 s without audio logs nothing.
        host.play(20, false);
        host.muted = false;
        host.mp.volume = 0;
        // Volume 0 with audio moving brings back only the volume.
        host.play(4, true);
        // Silent 6 s rounds then walk the remedies in order: another audio track, the other
        // format, another audio output, the live cache from SeekLogic.nextLiveCache(0), tolerant
        // mode, the same reopen, and finally a message instead of a reopen.
        for (int i = 0; i < 8; i++) host.play(6, false);
        assertEquals("[volumen, pista 1, formato, opensles_android, bufer " + SeekLogic.nextLiveCache(0)
                + ", tolerante, igual, aviso]", host.log.toString());

        // Otro canal: sin otra pista, sin otro formato y ya tolerante, esos pasos se saltan.
        host.log.clear();
        host.guard.reset();
        host.mp.tracks = new TrackDescription[] {new TrackDescription(1, "A")};
        host.canFlip = false;
        host.tolerant = true;
        // With one track, no format flip and tolerant mode already on, those three steps are
        // skipped. The volume is still 100, so it is not logged again.
        for (int i = 0; i < 5; i++) host.play(6, false);
        assertEquals("[opensles_android, bufer " + SeekLogic.nextLiveCache(0) + ", igual, aviso]",
                host.log.toString());
    }
}
