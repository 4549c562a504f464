package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Canal en vivo con ExoPlayer (media3). Sin el modulo HLS, el canal se pide en MPEG-TS
 * ({@link #preferTs}). Los avisos llegan al oyente en el hilo de UI.
 */
final class ExoLive {

    interface Listener {
        void onFirstFrame();
        void onBuffering(boolean buffering);
        void onError(String detail);
        void onEnded();
    }

    /** Pista de audio tal como se muestra en el menu. */
    static final class AudioTrack {
        final String label, name, lang;
        final boolean selected;
        final Tracks.Group group;
        final int index;

        AudioTrack(String label, String name, String lang, boolean selected, Tracks.Group group, int index) {
            this.label = label;
            this.name = name;
            this.lang = lang;
            this.selected = selected;
            this.group = group;
            this.index = index;
        }
    }

    private final ExoPlayer player;
    private Listener listener;
    private Frame frame;
    private TextureView texture;
    private String url;
    private final ArrayList<String> log = new ArrayList<>();

    ExoLive(Context context, Listener l) {
        listener = l;
        player = new ExoPlayer.Builder(context).build();
        build(context);
        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                note("primer cuadro");
                if (listener != null) listener.onFirstFrame();
            }
            @Override public void onPlaybackStateChanged(int state) {
                note(state == Player.STATE_BUFFERING ? "cargando" : state == Player.STATE_READY ? "listo"
                        : state == Player.STATE_ENDED ? "terminó" : "detenido");
                if (listener == null) return;
                if (state == Player.STATE_ENDED) listener.onEnded();
                else listener.onBuffering(state == Player.STATE_BUFFERING);
            }
            @Override public void onPlayerError(PlaybackException e) {
                String detail = e.getErrorCodeName() + (e.getCause() != null ? ": " + e.getCause().getMessage() : "");
                note("error " + detail);
                if (listener != null) listener.onError(detail);
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size.height > 0) frame.ratio = size.width * size.pixelWidthHeightRatio / size.height;
                frame.requestLayout();
            }
        });
    }

    /** Sin HLS servido: un canal .m3u8 se pide como .ts. */
    static String preferTs(String url) {
        return LiveFormat.isTs(url) ? url : LiveFormat.swap(url);
    }

    private void build(Context context) {
        Frame old = frame;
        frame = new Frame(context);
        if (old != null) frame.mode = old.mode;
        if (old != null) frame.ratio = old.ratio;
        texture = new TextureView(context);
        frame.addView(texture, new FrameLayout.LayoutParams(-1, -1, android.view.Gravity.CENTER));
        player.setVideoTextureView(texture);
    }

    private void note(String event) {
        if (log.size() >= 12) log.remove(0);
        log.add(String.format(Locale.US, "%tT %s", System.currentTimeMillis(), event));
    }

    /** 0 ajustar sin recortar, 1 estirar, 2 llenar la pantalla recortando. */
    void setAspect(int mode) {
        frame.mode = mode;
        frame.requestLayout();
    }

    void setMuted(boolean muted) {
        player.setVolume(muted ? 0f : 1f);
    }

    View view() {
        return frame;
    }

    void play(String streamUrl) {
        url = preferTs(streamUrl);
        note("abrir " + url);
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        player.setMediaSource(new ProgressiveMediaSource.Factory(http, new DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(url)));
        player.prepare();
        player.play();
    }

    /** Vuelve a pedir el mismo canal con el mismo reproductor. */
    void reconnect() {
        if (url == null) return;
        player.stop();
        play(url);
    }

    void setListener(Listener l) {
        listener = l;
    }

    /** Pasa la imagen a otra actividad: vista nueva en su contexto, la vieja se suelta. */
    void rehome(Activity activity) {
        detach();
        build(activity);
    }

    private void detach() {
        ViewGroup parent = (ViewGroup) frame.getParent();
        if (parent != null) parent.removeView(frame);
    }

    void release() {
        listener = null;
        detach();
        player.release();
    }

    Bitmap lastFrame() {
        return texture.isAvailable() ? texture.getBitmap() : null;
    }

    String describe() {
        Format v = player.getVideoFormat(), a = player.getAudioFormat();
        return "ExoPlayer " + (LiveFormat.isTs(url) ? "MPEG-TS" : "HLS")
                + (v != null ? " · video " + v.width + "x" + v.height + " " + v.sampleMimeType : " · sin video")
                + (a != null ? " · audio " + a.sampleMimeType : " · sin audio");
    }

    String events() {
        return String.join("\n", log);
    }

    ArrayList<AudioTrack> audioTracks() {
        ArrayList<AudioTrack> list = new ArrayList<>();
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                String lang = f.language != null ? f.language : "";
                String name = f.label != null ? f.label : "Pista " + (list.size() + 1);
                String label = name + (lang.isEmpty() ? "" : " (" + lang + ")")
                        + (g.isTrackSupported(i) ? "" : " · no soportada");
                list.add(new AudioTrack(label, name, lang, g.isTrackSelected(i), g, i));
            }
        }
        return list;
    }

    String tracksSummary() {
        StringBuilder sb = new StringBuilder();
        for (AudioTrack t : audioTracks()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(t.label).append(t.selected ? " *" : "");
        }
        return sb.length() == 0 ? "sin pistas de audio" : sb.toString();
    }

    void selectAudio(AudioTrack track) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(track.group.getMediaTrackGroup(), track.index))
                .build());
    }

    /** La pista guardada (nombre, idioma) de AudioPreference: primero por nombre, luego por idioma. */
    void selectPreferred(String[] saved) {
        if (saved == null) return;
        ArrayList<AudioTrack> tracks = audioTracks();
        for (int pass = 0; pass < 2; pass++) {
            for (AudioTrack t : tracks) {
                String want = saved[pass], have = pass == 0 ? t.name : t.lang;
                if (!want.isEmpty() && want.equalsIgnoreCase(have)) {
                    if (!t.selected) selectAudio(t);
                    return;
                }
            }
        }
    }

    /** El canal trae audio pero ninguna pista se puede decodificar aqui. */
    boolean audioProblem() {
        boolean any = false;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            any = true;
            if (g.isSupported()) return false;
        }
        return any;
    }

    /** Coloca la imagen segun el modo: ajustada, estirada o recortada para llenar. */
    private static final class Frame extends FrameLayout {
        int mode;
        float ratio;

        Frame(Context context) {
            super(context);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            if (mode == 1 || ratio <= 0 || w == 0 || h == 0) return;
            boolean wider = ratio > (float) w / h;
            // Ajustar: se achica el lado que sobra; llenar: se agranda el que falta.
            if (wider == (mode == 0)) h = Math.round(w / ratio);
            else w = Math.round(h * ratio);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
