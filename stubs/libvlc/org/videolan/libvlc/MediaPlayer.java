// Stand-in de org.videolan.libvlc.MediaPlayer: la libreria real es codigo nativo de Android que
// no carga en esta JVM. No decodifica: abre la URL del medio de verdad (HTTP o archivo); si no
// responde, la rechaza o da 404, avisa EncounteredError. Si no, Opening, Buffering, Playing y
// Vout, TimeChanged a medida que pasa el tiempo y EndReached al final. Un cuerpo con largo
// conocido es un medio con fin (dura un segundo cada BYTES_PER_SECOND bytes) y se puede saltar;
// uno sin largo es en vivo y sigue mientras el servidor mande datos. Una lista HLS se sigue
// hasta su primer segmento. Mientras reproduce cuenta cuadros y audio (FRAMES_PER_TICK cada
// 250 ms sin pausa) y tiene una pista de video de tamano y codec desconocidos, dos de audio y
// una de subtitulos; sin reproducir o tras un error no hay contadores ni pistas. Guarda la
// velocidad, el aspecto y las pistas elegidas y los devuelve.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class MediaPlayer {
    /** Ritmo nominal de un medio con fin: este stand-in no lee la duracion del contenido. */
    public static final long BYTES_PER_SECOND = 1000;
    /** Cuadros (y bloques de audio) contados cada 250 ms de reproduccion: unos 24 por segundo. */
    static final int FRAMES_PER_TICK = 6;

    public static class Event {
        public static final int Opening = 258, Buffering = 259, Playing = 260, Paused = 261,
                Stopped = 262, EndReached = 265, EncounteredError = 266, TimeChanged = 267,
                Vout = 274;
        public final int type;
        private final long arg;
        private final float buffering;

        Event(int type, long arg, float buffering) {
            this.type = type;
            this.arg = arg;
            this.buffering = buffering;
        }

        public float getBuffering() { return buffering; }
        public long getTimeChanged() { return arg; }
        public int getVoutCount() { return (int) arg; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private volatile EventListener listener;
    private Media media;
    private VLCVideoLayout layout;
    private Thread session;
    private InputStream body;
    private HttpURLConnection connection;
    private boolean started, paused, finite, released;
    private long length = -1, time, clockAt, frames;
    private float rate = 1f;
    private int audioTrack = -1, spuTrack = -1, volume = 100;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener l) { listener = l; }

    private void emit(int type, long arg, float buffering) {
        EventListener l = listener;
        if (l != null) l.onEvent(new Event(type, arg, buffering));
    }

    public void attachViews(VLCVideoLayout view, Object displayManager, boolean subtitles, boolean textureView) {
        layout = view;
        view.attachSurface();
    }

    public void detachViews() {
        final VLCVideoLayout v = layout;
        layout = null;
        if (v == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) v.detachSurface();
        else new Handler(Looper.getMainLooper()).post(v::detachSurface);
    }

    private volatile ScaleType scale = ScaleType.SURFACE_BEST_FIT;

    public void setVideoScale(ScaleType type) { scale = type; }

    public ScaleType getVideoScale() { return scale; }

    public boolean setAudioOutput(String aout) { return true; }

    public synchronized void setMedia(Media m) {
        stopSession();
        media = m;
        if (m != null) m.player = this;
    }

    public synchronized int setVolume(int v) {
        volume = v;
        return 0;
    }

    public synchronized int getVolume() { return volume; }

    public synchronized IMedia getMedia() { return media; }

    /** Los contadores del medio puesto mientras reproduce; null si no. */
    synchronized IMedia.Stats stats(Media m) {
        return m == media && started ? new IMedia.Stats((int) frames, (int) frames, (int) frames) : null;
    }

    public synchronized int getVideoTracksCount() { return started ? 1 : -1; }

    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        return started ? new IMedia.VideoTrack(null, 0, 0) : null;
    }

    public synchronized void setRate(float r) {
        time = currentTime();
        clockAt = now();
        rate = r;
    }

    public synchronized float getRate() { return rate; }

    public synchronized void play() {
        if (released || media == null) return;
        if (session != null) {
            if (paused && started) {
                paused = false;
                clockAt = now();
                emit(Event.Playing, 0, 0);
            }
            return;
        }
        final Media m = media;
        final Thread t = new Thread(() -> run(m), "vlc-standin");
        session = t;
        t.setDaemon(true);
        t.start();
    }

    public synchronized void pause() {
        if (!started || paused) return;
        time = currentTime();
        paused = true;
        emit(Event.Paused, 0, 0);
    }

    public void stop() {
        boolean was;
        synchronized (this) { was = session != null; stopSession(); }
        if (was) emit(Event.Stopped, 0, 0);
    }

    public void release() {
        stop();
        synchronized (this) { released = true; media = null; }
        listener = null;
    }

    public synchronized long getTime() { return started ? currentTime() : 0; }

    public synchronized long getLength() { return media == null ? -1 : finite ? length : 0; }

    public synchronized void setTime(long t) {
        if (!started || !finite) return;
        time = Math.max(0, Math.min(t, length));
        clockAt = now();
        emit(Event.TimeChanged, time, 0);
    }

    public synchronized boolean isPlaying() { return started && !paused; }

    public synchronized boolean isSeekable() { return started && finite; }

    public synchronized TrackDescription[] getAudioTracks() {
        return started ? new TrackDescription[] { new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1"),
                new TrackDescription(2, "Track 2 - [English]") } : null;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return started ? new TrackDescription[] { new TrackDescription(-1, "Disable"), new TrackDescription(3, "Track 1 - [Español]") } : null;
    }

    public synchronized int getAudioTrack() { return audioTrack; }

    public synchronized int getSpuTrack() { return spuTrack; }

    public synchronized boolean setAudioTrack(int id) {
        if (!started || id < -1 || id == 0 || id > 2) return false;
        audioTrack = id;
        return true;
    }

    public synchronized boolean setSpuTrack(int id) {
        if (id != -1 && (!started || id != 3)) return false;
        spuTrack = id;
        return true;
    }

    private static long now() { return System.nanoTime() / 1_000_000; }

    private long currentTime() {
        long t = paused ? time : time + (long) ((now() - clockAt) * rate);
        return finite ? Math.min(t, length) : t;
    }

    private void stopSession() {
        Thread t = session;
        session = null;
        started = paused = false;
        time = frames = 0;
        audioTrack = spuTrack = -1;
        closeBody();
        if (t != null) t.interrupt();
    }

    private void closeBody() {
        try { if (body != null) body.close(); } catch (Exception ignored) {}
        if (connection != null) connection.disconnect();
        body = null;
        connection = null;
    }

    private synchronized boolean current(Thread t) { return session == t && !released; }

    /** Abre la URL; devuelve el largo del cuerpo (-1 si no tiene) o lanza si no sirve. */
    private long open(String url, Thread self) throws Exception {
        android.net.Uri uri = android.net.Uri.parse(url);
        String scheme = uri.getScheme();
        long size;
        InputStream in;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            synchronized (this) { if (!current(self)) { c.disconnect(); throw new InterruptedException(); } connection = c; }
            if (c.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + c.getResponseCode());
            size = c.getContentLengthLong();
            in = c.getInputStream();
        } else if ("file".equals(scheme)) {
            File f = new File(uri.getPath());
            size = f.length();
            in = new FileInputStream(f);
        } else {
            throw new java.io.IOException("esquema no soportado: " + scheme);
        }
        synchronized (this) { if (!current(self)) { in.close(); throw new InterruptedException(); } body = in; }
        return size;
    }

    private void run(Media m) {
        final Thread self = Thread.currentThread();
        emit(Event.Opening, 0, 0);
        long size;
        InputStream in;
        try {
            String url = m.uri.toString();
            size = open(url, self);
            emit(Event.Buffering, 0, 0f);
            byte[] buf = new byte[8192];
            int first = body.read(buf);
            if (first < 0 && size != 0) throw new java.io.IOException("sin datos");
            String head = first > 0 ? new String(buf, 0, first, "UTF-8") : "";
            if (head.startsWith("#EXTM3U")) {
                // Lista HLS: se sigue su primer segmento; con fin si la lista lo dice.
                String segment = null;
                long total = 0;
                for (String line : head.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) total += (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                    else if (!line.isEmpty() && !line.startsWith("#") && segment == null) segment = line;
                }
                if (segment == null) throw new java.io.IOException("lista sin segmentos");
                synchronized (this) { closeBody(); }
                open(URI.create(url).resolve(segment).toString(), self);
                size = head.contains("#EXT-X-ENDLIST") ? total * BYTES_PER_SECOND / 1000 : -1;
            }
            in = body;
        } catch (Exception e) {
            if (current(self)) {
                synchronized (this) { session = null; closeBody(); }
                emit(Event.EncounteredError, 0, 0);
            }
            return;
        }
        synchronized (this) {
            if (!current(self)) return;
            finite = size >= 0;
            length = finite ? size * 1000 / BYTES_PER_SECOND : 0;
            time = finite ? Math.min(m.startTimeMs(), length) : 0;
            clockAt = now();
            started = true;
            audioTrack = 1;
        }
        emit(Event.Buffering, 0, 100f);
        emit(Event.Playing, 0, 0);
        emit(Event.Vout, 1, 0);
        // El cuerpo se lee en otro hilo: en vivo, su fin es el fin del canal.
        final boolean[] eof = { false };
        Thread reader = new Thread(() -> {
            byte[] b = new byte[8192];
            try { while (in.read(b) >= 0) { } } catch (Exception ignored) {}
            synchronized (eof) { eof[0] = true; }
        }, "vlc-standin-lectura");
        reader.setDaemon(true);
        reader.start();
        long last = -1;
        while (current(self)) {
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            long t;
            boolean end;
            synchronized (this) {
                if (!current(self)) return;
                t = currentTime();
                if (!paused) frames += FRAMES_PER_TICK;
                boolean ended;
                synchronized (eof) { ended = eof[0]; }
                end = finite ? t >= length : ended;
                if (end) { session = null; started = false; closeBody(); }
            }
            if (end) { emit(Event.EndReached, 0, 0); return; }
            if (t != last) emit(Event.TimeChanged, t, 0);
            last = t;
        }
    }
}
