package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Reproductor en vivo de la vista previa embebida, independiente de la
 * reproducción a pantalla completa.
 *
 * Abre cada canal con ExoPlayer o con VLC según LiveEngine, cae a VLC cuando
 * ExoPlayer no muestra imagen o no tiene decodificador de audio, y prueba una
 * vez el otro formato (TS/HLS) cuando VLC falla.
 *
 * El reproductor vivo se puede prestar a pantalla completa ({@link #handoff},
 * {@link #handoffExo}) y recibir de vuelta ({@link #adoptReturned},
 * {@link #adoptReturnedExo}) sin volver a abrir la señal.
 */
final class TvPreview {

    private final VLCVideoLayout layout;
    private final FrameLayout box;
    private final LinearLayout idle;
    private final TextView status;
    private final ImageView logo;
    private TextView caption;
    private final Activity activity;

    /** Ejecutor propio: crea y abre los reproductores VLC fuera del hilo de UI. */
    private final ExecutorService vlcExec = Executors.newSingleThreadExecutor();

    /**
     * Written from vlcExec and read on the UI thread, hence volatile.
     */
    private volatile MediaPlayer player;
    private LibVLC engine;

    /**
     * Never null: null arguments are stored as "".
     */
    private String currentUrl = "";
    private String currentKey = "";
    private String currentName = "";
    private boolean shown;
    private boolean destroyed;
    // ExoPlayer de la vista embebida, cuando LiveEngine.useExo lo elige para el canal.
    private ExoLive exo;
    // Canal que ExoPlayer no pudo mostrar y pasó a VLC: se recuerda cuando VLC da imagen.
    private String exoFallbackKey;
    /**
     * Reset on every ExoPlayer start, so the audio check and the language choice run once per
     * start.
     */
    private boolean exoAudioChecked;
    private boolean exoLangDone;

    /**
     * Holds for a single start() call only.
     */
    private boolean forceVlc;
    // ya se probó el otro formato: no reintentar sin fin
    private boolean triedOther;
    // recordar qué formato anduvo al abrir con el de respaldo
    private boolean openFallback;
    // cuándo se le pidió el stream al reproductor: diagnóstico del log
    private long startedAt;

    // invalida los callbacks de aperturas anteriores
    private int requestId;
    /**
     * 0 means ExoPlayer is not buffering; otherwise it holds the uptime when the current buffering
     * spell began.
     */
    private long exoBufferSince;
    // cuándo ExoPlayer mostró el primer frame
    private long exoShownAt;

    private boolean expanded;

    interface Snapshot {
        void onDone(Bitmap frame);
    }

    static final String IDLE = "Pulsa OK sobre un canal para verlo aquí";

    TvPreview(Activity act) {
        activity = act;

        box = new FrameLayout(act);
        box.setBackgroundColor(0xFF000000);

        layout = new VLCVideoLayout(act);
        // The most recently created preview becomes the layout returned by hostLayout().
        hostLayoutRef = new WeakReference<>(layout);
        box.addView(layout, new FrameLayout.LayoutParams(-1, -1));

        idle = new LinearLayout(act);
        idle.setOrientation(LinearLayout.VERTICAL);
        // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        idle.setGravity(Gravity.CENTER);
        idle.setBackgroundColor(0xFF0B0F17);
        logo = new ImageView(act);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setVisibility(View.GONE);
        idle.addView(logo, TvUi.lp(TvUi.dp(act, 96), TvUi.dp(act, 60),
                0, 0, 0, TvUi.dp(act, 10)));
        status = TvUi.text(act, IDLE, 15, TvUi.MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(TvUi.dp(act, 12), 0, TvUi.dp(act, 12), 0);
        idle.addView(status, TvUi.lp(-1, -2));
        box.addView(idle, new FrameLayout.LayoutParams(-1, -1));

        caption = TvUi.text(act, "", 13, 0xFFFFFFFF, true);
        caption.setSingleLine(true);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setBackground(TvUi.shape(act, 0xAA000000, 10f));
        caption.setPadding(TvUi.dp(act, 10), TvUi.dp(act, 4),
                TvUi.dp(act, 10), TvUi.dp(act, 4));
        caption.setVisibility(View.GONE);
        FrameLayout.LayoutParams capLp = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.LEFT);
        capLp.setMargins(TvUi.dp(act, 8), 0, TvUi.dp(act, 8), TvUi.dp(act, 8));
        box.addView(caption, capLp);
    }

    View view() {
        return box;
    }

    // ────────────────── préstamo a la pública ──────────────────

    /** La vista de video de la vista previa viva. WeakReference: no retiene la vista destruida. */
    private static WeakReference<VLCVideoLayout> hostLayoutRef;

    static VLCVideoLayout hostLayout() {
        return hostLayoutRef == null ? null : hostLayoutRef.get();
    }

    /** Hay un video vivo que se puede prestar a pantalla completa. */
    boolean canExpand() {
        // Also requires the video layout to be attached to a window and no expansion to be in
        // progress.
        return !destroyed && !expanded && (player != null || exo != null)
                && shown && layout.isAttachedToWindow();
    }

    /**
     * Acepta de vuelta el reproductor VLC prestado a pantalla completa y sigue
     * con el canal como si la vista previa lo hubiera abierto.
     */
    void adoptReturned(MediaPlayer mp, String url, String key, String name) {
        if (mp == null) return;
        // After destroy the returned player is stopped and released instead of adopted.
        if (destroyed) { dispose(mp); return; }
        // Any other VLC player or ExoPlayer still in the box is freed first, as in adoptReturnedExo.
        retire();
        releaseExo();
        // The returned player's events are tied to this new request, so anything left from earlier
        // opens is ignored.
        final int request = ++requestId;
        player = mp;
        currentUrl = url != null ? url : "";
        currentKey = key != null ? key : "";
        currentName = name != null ? name : "";
        // If the key already has a saved fallback format, the URL counts as the alternative, and
        // no further swap is tried on error.
        triedOther = !currentKey.isEmpty()
                && LiveFormat.isFallback(activity, currentKey, currentUrl);
        openFallback = false;
        shown = true;
        startedAt = SystemClock.uptimeMillis();
        try {
            mp.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(final MediaPlayer.Event e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() { handle(e, request); }
                    });
                }
            });
            mp.setVolume(100);
        } catch (Throwable ignored) {
        }
        say(null);
        NetworkLog.record(activity,
                "vista previa -> el canal volvió de pantalla completa y sigue sonando en la ventana: "
                        + currentName);
    }

    /** Cápsula translúcida sobre la imagen: el canal que se está viendo. */
    void setCaption(String name) {
        // Hidden while expanded, because the host underneath is covered.
        boolean show = name != null && !name.isEmpty() && !expanded;
        caption.setText(name == null ? "" : "▶  " + name);
        caption.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ────────────────── ventanear ──────────────────

    /** En pantalla completa el host de abajo queda tapado: no mostrar cápsula ni cartel. */
    void setExpanded(boolean expand) {
        expanded = expand;
        if (expand) caption.setVisibility(View.GONE);
        if (expand) idle.setVisibility(View.GONE);
    }

    // ────────────────── reproducir ──────────────────

    private void say(String text) {
        boolean show = text != null && !text.isEmpty();
        status.setText(show ? text : "");
        idle.setVisibility(show ? View.VISIBLE : View.GONE);
        // El logo del canal solo acompaña los avisos de carga o de error;
        // en reposo o con imagen se oculta.
        if (show && !text.equals(IDLE)) return;
        logo.setVisibility(View.GONE);
    }

    void play(String url) {
        play(url, "");
    }

    void play(String url, String logoUrl) {
        play(url, logoUrl, "");
    }

    void play(String url, String logoUrl, String key) {
        play(url, logoUrl, key, "");
    }

    /**
     * @param name nombre del canal: alimenta el diagnóstico del log.
     */
    void play(String url, String logoUrl, String key, String name) {
        // After destroy, or with a null url, nothing changes, not even the stored channel.
        if (destroyed || url == null) return;
        currentKey = key != null ? key : "";
        currentName = name != null ? name : "";
        currentUrl = url;
        triedOther = !currentKey.isEmpty()
                && LiveFormat.isFallback(activity, currentKey, url);
        openFallback = false;
        // Limpiar siempre el logo anterior antes de cargar el del canal nuevo.
        logo.setImageDrawable(null);
        if (logoUrl != null && !logoUrl.isEmpty()) {
            logo.setVisibility(View.VISIBLE);
            Artwork.load(activity, logo, logoUrl, 120);
        } else {
            logo.setVisibility(View.GONE);
        }
        start(url);
    }

    /** ¿Está mostrando un canal? */
    boolean showing() {
        return shown && (player != null || exo != null) && !destroyed;
    }

    /** La URL del canal actual. */
    String url() {
        return currentUrl;
    }

    private void start(String url) {
        // forceVlc obliga a VLC una sola vez: es el respaldo cuando ExoPlayer falla.
        if (!forceVlc && LiveEngine.useExo(activity, currentKey)) {
            startExo(url);
        } else {
            // forceVlc is consumed here, so the next start() asks LiveEngine again.
            forceVlc = false;
            startVlc(url);
        }
    }

    // ────────────────── ExoPlayer (vista embebida) ──────────────────

    private ExoLive.Listener exoListener(final int request) {
        return new ExoLive.Listener() {
            @Override public void onFirstFrame() {
                if (request != requestId || destroyed || exo == null) return;
                shown = true;
                say(null);
                exo.setMuted(false);
                exoBufferSince = 0;
                exoShownAt = SystemClock.uptimeMillis();
                NetworkLog.record(activity, "vista previa -> imagen lista a los "
                        + (SystemClock.uptimeMillis() - startedAt) + " ms (ExoPlayer)");
            }
            @Override public void onBuffering(boolean buffering) {
                if (request != requestId || destroyed) return;
                if (buffering) {
                    if (exoBufferSince == 0) exoBufferSince = SystemClock.uptimeMillis();
                    // "Cargando canal…" shows only before the first frame; later buffering leaves
                    // the image on screen.
                    if (!shown) say("Cargando canal…");
                } else {
                    exoBufferSince = 0;
                }
            }
            @Override public void onError(String msg) {
                exoFailure(request, msg);
            }
            @Override public void onEnded() {
                exoFailure(request, "el canal terminó");
            }
        };
    }

    private void startExo(String url) {
        // Taken before anything is released, so callbacks from the previous ExoPlayer or VLC
        // player are ignored from here on.
        final int request = ++requestId;
        shown = false;
        startedAt = SystemClock.uptimeMillis();
        exoBufferSince = 0;
        exoAudioChecked = false;
        exoLangDone = false;
        NetworkLog.record(activity, "vista previa -> abrir con ExoPlayer "
                + (LiveFormat.isTs(ExoLive.preferTs(url)) ? "MPEG-TS" : "HLS")
                + ": " + currentName);
        say("Cargando canal…");
        retire();
        releaseExo();

        // Arranca en silencio; el sonido se abre con el primer frame.
        try {
            // An exception here reaches exoFailure with shown still false, so the channel falls
            // back to VLC.
            exo = new ExoLive(activity, exoListener(request));
            exo.setAspect(0);
            exo.setMuted(true);
            layout.addView(exo.view(), new FrameLayout.LayoutParams(-1, -1));
            exo.play(url);
            final Runnable watch = new Runnable() {
                @Override public void run() {
                    if (request != requestId || destroyed || exo == null) return;
                    if (!shown
                            && SystemClock.uptimeMillis() - startedAt > 12000L) {
                        NetworkLog.record(activity, "vista previa -> ExoPlayer sin imagen en 12 s:\n"
                                + exo.events());
                        exoFailure(request, "sin imagen en 12 s");
                        return;
                    }
                    if (shown && exoBufferSince != 0
                            && SystemClock.uptimeMillis() - exoBufferSince > 20000L) {
                        exoFailure(request, "sin datos por 20 s");
                        return;
                    }
                    // Idioma preferido: en cuanto hay más de una pista de audio,
                    // o a los 6 s si solo aparece una.
                    if (shown && !exoLangDone
                            && SystemClock.uptimeMillis() - exoShownAt > 1200) {
                        boolean ready = exo.audioTracks().size() > 1
                                || SystemClock.uptimeMillis() - exoShownAt > 6000;
                        if (ready) {
                            exoLangDone = true;
                            exo.selectPreferred(AudioPreference.saved(activity, currentKey));
                        }
                    }
                    // A los 3.5 s de imagen: sin decodificador de audio se pasa a VLC.
                    if (shown && !exoAudioChecked
                            && SystemClock.uptimeMillis() - exoShownAt > 3500) {
                        exoAudioChecked = true;
                        if (exo.audioProblem()) {
                            NetworkLog.record(activity, "vista previa -> ExoPlayer sin decodificador de audio: se usa VLC");
                            releaseExo();
                            // shown is cleared so that showing() and canExpand() report nothing
                            // while VLC opens; start() takes a new request, so this watcher stops
                            // on its next run.
                            shown = false;
                            exoFallbackKey = currentKey;
                            forceVlc = true;
                            start(currentUrl);
                            return;
                        }
                    }
                    // Reschedules only while the request is current; any newer request ends the
                    // loop at its first check.
                    box.postDelayed(this, 2000L);
                }
            };
            box.postDelayed(watch, 2000L);
        } catch (Throwable t) {
            exoFailure(request, "no arrancó: " + t.getClass().getSimpleName());
        }
    }

    /** Un stream cayó con ExoPlayer. Si nunca dio imagen se reabre con VLC;
     *  si ya estaba vivo, libera y deja "Sin señal". */
    private void exoFailure(int request, String reason) {
        if (request != requestId || destroyed) return;
        NetworkLog.record(activity, "vista previa -> ExoPlayer: " + reason);
        // Read before releasing: only a channel that never showed an image is retried with VLC; a
        // live one ends in "Sin señal".
        boolean wasShown = shown;
        releaseExo();
        if (wasShown) {
            shown = false;
            say("Sin señal en la vista previa");
            return;
        }
        // Este canal no anduvo con ExoPlayer: recordarlo y usar VLC.
        exoFallbackKey = currentKey;
        forceVlc = true;
        start(currentUrl);
    }

    private void releaseExo() {
        exoBufferSince = 0;
        final ExoLive c = exo;
        exo = null;
        if (c != null) {
            try { c.release(); } catch (Throwable ignored) {}
        }
    }

    // ────────────────── préstamo a la pública (ExoPlayer) ──────────────────

    /**
     * Presta el ExoPlayer vivo sin destruirlo: incrementa requestId para
     * invalidar sus callbacks y lo entrega. {@link #adoptReturnedExo} lo
     * recibe de vuelta. null si no hay nada sonando en ExoPlayer.
     */
    ExoLive handoffExo() {
        ExoLive c = exo;
        if (c == null || !shown || destroyed) return null;
        // Incrementing requestId makes the loaned instance's listener and the 2 s watcher ignore
        // it. With exo cleared, this class never releases the loaned instance.
        requestId++;
        exo = null;
        shown = false;
        exoBufferSince = 0;
        return c;
    }

    /** Último frame del ExoPlayer actual, o null. */
    Bitmap exoSnapshot() {
        ExoLive c = exo;
        return c == null ? null : c.lastFrame();
    }

    /** Un consumidor toma la instancia y conserva sus surfaces. */
    ExoLive handoffKeepViewsExo() {
        ExoLive c = exo;
        if (c == null || !shown || destroyed) return null;
        requestId++;
        exo = null;
        shown = false;
        exoBufferSince = 0;
        return c;
    }

    void adoptReturnedExo(ExoLive instance, String url, String key, String name) {
        if (instance == null) return;
        if (destroyed) {
            try { instance.release(); } catch (Throwable ignored) {}
            return;
        }
        // Any VLC player or other ExoPlayer still in the box is freed before the returned one
        // takes over.
        retire();
        releaseExo();
        final int request = ++requestId;
        exo = instance;
        // Listener nuevo atado al request nuevo.
        instance.setListener(exoListener(request));
        currentUrl = url != null ? url : "";
        currentKey = key != null ? key : "";
        currentName = name != null ? name : "";
        shown = true;
        startedAt = SystemClock.uptimeMillis();
        say(null);
        instance.setMuted(false);
        NetworkLog.record(activity,
                "vista previa -> el canal volvió de pantalla completa y sigue sonando (ExoPlayer): " + currentName);
    }

    private void startVlc(String url) {
        releaseExo();
        // Each open takes a new requestId. Every callback, watcher and executor task captured the
        // old value and returns early once it no longer matches.
        final int request = ++requestId;
        shown = false;
        startedAt = SystemClock.uptimeMillis();
        NetworkLog.record(activity, "vista previa -> abrir "
                + (LiveFormat.isTs(url) ? "MPEG-TS" : "HLS")
                + ": " + currentName
                + (triedOther ? " (formato de respaldo)" : ""));
        say("Cargando canal…");
        retire();

        try {
            // execute throws once destroy() has shut vlcExec down; the catch below then shows the
            // error text.
            vlcExec.execute(new Runnable() {
                @Override public void run() {
                    // This task may run after a later play() or stop(); a stale request creates no
                    // player.
                    if (request != requestId) return;
                    MediaPlayer mp;
                    try {
                        if (engine == null) {
                            // Created lazily and then reused; engine is only read and written
                            // inside vlcExec tasks.
                            engine = VlcEngine.get(activity.getApplicationContext());
                        }
                        mp = new MediaPlayer(engine);
                        AudioOutputCompat.apply(mp, AudioOutputCompat.preferred(activity));
                    } catch (Throwable t) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (request == requestId) say("No se pudo iniciar la vista previa");
                            }
                        });
                        return;
                    }
                    // A newer request arrived while the player was being built, so this one is
                    // disposed instead of published.
                    if (request != requestId) {
                        dispose(mp);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Published here, on the thread where play and stop run, so no newer
                            // request can come between the check and the assignment.
                            if (request != requestId || destroyed) { dispose(mp); return; }
                            player = mp;
                            // Oyente antes de enganchar la vista: no se pierde el primer frame.
                            mp.setEventListener(new MediaPlayer.EventListener() {
                                @Override public void onEvent(final MediaPlayer.Event e) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override public void run() { handle(e, request); }
                                    });
                                }
                            });
                            try {
                                mp.attachViews(layout, null, false, false);
                                mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                            } catch (Throwable t) {
                                say("No se pudo preparar la imagen");
                                return;
                            }
                            // Opening goes back to vlcExec because open() can block in StreamGate.
                            vlcExec.execute(new Runnable() {
                                @Override public void run() { open(mp, url, request); }
                            });
                        }
                    });
                }
            });
        } catch (Throwable t) {
            say("No se pudo iniciar la vista previa");
        }
    }

    /**
     * Runs on vlcExec and never on the UI thread, because StreamGate.awaitClosed below can block
     * for up to 2.5 s.
     */
    private void open(MediaPlayer mp, String url, int request) {
        if (request != requestId || engine == null) return;
        // Esperar a que termine de cerrarse el reproductor anterior.
        StreamGate.awaitClosed(2500);
        // Checked again because the wait above can outlast a newer play() or stop(); a request
        // overtaken meanwhile opens nothing.
        if (request != requestId) return;
        try {
            Media media = new Media(engine, Uri.parse(url));
            media.setHWDecoderEnabled(true, false);
            int cache = SeekLogic.liveCacheForName(currentName);
            // The larger of the two caches wins; without a key only the name-based value applies.
            if (!currentKey.isEmpty()) cache = Math.max(cache, DecodeCompat.liveCache(activity, currentKey));
            media.addOption(":network-caching=" + cache);
            if (AudioProfile.wanted(activity, currentKey, currentName)) AudioProfile.apply(media);
            media.addOption(":http-reconnect");
            mp.setMedia(media);
            media.release();
            mp.setVolume(100);
            mp.play();
        } catch (Throwable t) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() { if (request == requestId) say("Sin señal"); }
            });
        }
    }

    private void handle(MediaPlayer.Event e, int request) {
        if (request != requestId || destroyed) return;
        switch (e.type) {
            case MediaPlayer.Event.Vout:
                // Vout events with a count of 0 are ignored; only an actual video output counts as
                // an image.
                if (e.getVoutCount() > 0) {
                    shown = true;
                    say(null);
                    volumeUp();
                    // VLC mostró el canal que ExoPlayer no pudo: se recuerda con VLC.
                    if (exoFallbackKey != null) {
                        // The channel is marked only if the VLC image belongs to the channel
                        // ExoPlayer failed. A channel change in between just clears the key.
                        if (exoFallbackKey.equals(currentKey)) {
                            LiveEngine.markFailed(activity, exoFallbackKey);
                            NetworkLog.record(activity,
                                    "vista previa -> este canal se recuerda con VLC (ExoPlayer no pudo mostrarlo)");
                        }
                        exoFallbackKey = null;
                    }
                    NetworkLog.record(activity, "vista previa -> imagen lista a los "
                            + (SystemClock.uptimeMillis() - startedAt) + " ms");
                    // El formato de respaldo dio imagen: recordarlo para este canal.
                    if (openFallback && !currentKey.isEmpty()) {
                        openFallback = false;
                        LiveFormat.openFallbackWorked(activity, currentKey,
                                LiveFormat.isTs(currentUrl) ? "ts" : "m3u8");
                    }
                }
                break;
            case MediaPlayer.Event.Playing:
                say(null);
                volumeUp();
                break;
            case MediaPlayer.Event.EncounteredError:
            case MediaPlayer.Event.EndReached:
                NetworkLog.record(activity, "vista previa -> "
                        + (e.type == MediaPlayer.Event.EncounteredError ? "error" : "el canal terminó")
                        + " a los " + (SystemClock.uptimeMillis() - startedAt) + " ms");
                // Antes de rendirse, probar una vez el otro formato del canal.
                if (!triedOther
                        && !LiveFormat.swap(currentUrl).equals(currentUrl)) {
                    triedOther = true;
                    openFallback = true;
                    forceVlc = true;
                    // forceVlc keeps the swapped URL on VLC even if LiveEngine would pick
                    // ExoPlayer for this key.
                    currentUrl = LiveFormat.swap(currentUrl);
                    start(currentUrl);
                    break;
                }
                retire();
                say("Sin señal en la vista previa");
                break;
        }
    }

    private void volumeUp() {
        MediaPlayer mp = player;
        if (mp == null) return;
        try {
            mp.setVolume(100);
        } catch (Throwable ignored) {
        }
    }

    // ────────────────── préstamo a pantalla completa ──────────────────

    /**
     * Entrega el reproductor VLC vivo sin destruirlo, con el oyente quitado y
     * las vistas desconectadas, para seguir el canal sin abrirlo de nuevo.
     * null si no hay nada mostrándose.
     */
    MediaPlayer handoff() {
        MediaPlayer mp = player;
        if (mp == null || !shown || destroyed) return null;
        // Invalidates pending events and tasks. With player cleared, retire(), stop() and
        // destroy() no longer touch the loaned player.
        requestId++;
        player = null;
        shown = false;
        try {
            mp.setEventListener(null);
        } catch (Throwable ignored) {
        }
        try {
            mp.detachViews();
        } catch (Throwable ignored) {
        }
        say(IDLE);
        return mp;
    }

    /**
     * Entrega el reproductor VLC vivo y conserva sus superficies; a diferencia
     * de {@link #handoff()}, no desconecta las vistas.
     */
    MediaPlayer handoffKeepViews() {
        MediaPlayer mp = player;
        if (mp == null || !shown || destroyed) return null;
        requestId++;
        player = null;
        shown = false;
        // Only the listener is removed; the views stay attached to layout for the caller.
        try { mp.setEventListener(null); } catch (Throwable ignored) {}
        return mp;
    }

    /**
     * Le saca una foto al video en vivo; devuelve null si no hay imagen, si la
     * copia falla o sale casi negra, o si no responde en 300 ms.
     */
    void capture(final Snapshot cb) {
        // done makes cb run exactly once, whichever comes first: the copy result, the 300 ms
        // timeout or an early failure.
        final boolean[] done = { false };
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable fallback = new Runnable() {
            @Override public void run() {
                if (!done[0]) {
                    done[0] = true;
                    cb.onDone(null);
                }
            }
        };
        main.postDelayed(fallback, 300);
        try {
            final android.view.SurfaceView sv = firstSurface(layout);
            // PixelCopy on a SurfaceView needs API 24. shown keeps a surface from being captured
            // before the first frame.
            if (Build.VERSION.SDK_INT >= 24 && sv != null && sv.getWidth() > 0
                    && sv.getHeight() > 0 && sv.getHolder().getSurface().isValid()
                    && shown) {
                // Caps the copy at 960 px wide and keeps the aspect ratio: a 1920×1080 surface
                // gives 960×540. max(1, …) keeps a very flat surface from giving a height of 0.
                int w = Math.min(960, sv.getWidth());
                int h = Math.max(1, sv.getHeight() * w / sv.getWidth());
                final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                PixelCopy.request(sv, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override public void onPixelCopyFinished(final int result) {
                        main.post(new Runnable() {
                            @Override public void run() {
                                // The result and the timeout both run on the main looper, so done
                                // needs no locking.
                                main.removeCallbacks(fallback);
                                if (done[0]) return;
                                done[0] = true;
                                cb.onDone(result == PixelCopy.SUCCESS
                                        && !mostlyBlack(bmp) ? bmp : null);
                            }
                        });
                    }
                }, main);
                return;
            }
            main.removeCallbacks(fallback);
            if (!done[0]) { done[0] = true; cb.onDone(null); }
        } catch (Throwable t) {
            main.removeCallbacks(fallback);
            if (!done[0]) { done[0] = true; cb.onDone(null); }
        }
    }

    /**
     * Depth-first search; returns the first SurfaceView found under v, or null.
     */
    static android.view.SurfaceView firstSurface(View v) {
        if (v instanceof android.view.SurfaceView) return (android.view.SurfaceView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.SurfaceView s = firstSurface(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    static boolean mostlyBlack(Bitmap b) {
        if (b == null) return true;
        int w = b.getWidth(), h = b.getHeight();
        int dark = 0, total = 0;
        // Samples a grid that starts 10% in, with steps of 1/8 of each side: a 1920×1080 frame
        // gives 8×8 = 64 points.
        for (int y = h / 10; y < h; y += Math.max(1, h / 8)) {
            for (int x = w / 10; x < w; x += Math.max(1, w / 8)) {
                int p = b.getPixel(x, y);
                // Brightness is the plain average of R, G and B; alpha is ignored.
                int lum = ((p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF)) / 3;
                total++;
                if (lum < 12) dark++;
            }
        }
        // 90% or more points below 12 counts as black; with 64 samples that takes 58 dark points.
        // An empty sample also counts as black.
        return total == 0 || dark * 100 / total >= 90;
    }

    void stop() {
        // Unlike destroy(), this keeps the executor running, so play() works again afterwards.
        requestId++;
        shown = false;
        retire();
        releaseExo();
        say(IDLE);
        caption.setVisibility(View.GONE);
    }

    void destroy() {
        destroyed = true;
        requestId++;
        shown = false;
        retire();
        releaseExo();
        vlcExec.shutdown();
        // Cleared only if it still points at this preview's layout, since a newer preview may
        // already have replaced it.
        if (hostLayoutRef != null && hostLayoutRef.get() == layout) hostLayoutRef = null;
    }

    /** Desprende la superficie y se deshace del reproductor en un hilo aparte. */
    private void retire() {
        // player is cleared first so that volumeUp and the handoffs no longer reach a player that
        // is being disposed.
        final MediaPlayer mp = player;
        player = null;
        if (mp == null) return;
        try {
            mp.setEventListener(null);
        } catch (Throwable ignored) {
        }
        try {
            mp.detachViews();
        } catch (Throwable ignored) {
        }
        dispose(mp);
    }

    /**
     * Stop and release run off the calling thread. StreamGate.closing is called first so that an
     * open started right after waits for them.
     */
    static void dispose(final MediaPlayer mp) {
        // Quien abra justo después espera (StreamGate) a que el stop termine.
        StreamGate.closing();
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    mp.stop();
                } catch (Throwable ignored) {
                }
                // closed is signalled after stop but before release, so the next open waits only
                // for the stop.
                StreamGate.closed();
                try {
                    mp.release();
                } catch (Throwable ignored) {
                }
            }
        }, "vlc-liberar");
        // Daemon thread, so it never keeps the process alive.
        worker.setDaemon(true);
        try {
            worker.start();
        } catch (Throwable ignored) {
            // el hilo no arrancó: liberar la espera
            StreamGate.closed();
        }
    }
}
