package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Besides playing, it answers Sessions.Kickable so the session layer can close it; all playback
 * state lives in fields mutated on the main thread, with player also read through AudioGuard's
 * host.
 */
public class TvPlayerActivity extends Activity implements Sessions.Kickable {
    /**
     * Used both for the bottom controls and for the live channel banner: each is hidden this long
     * after it was last shown or refreshed.
     */
    private static final long OSD_HIDE_MS = 5500;
    /**
     * Watchdog limit for a live URL that LiveFormat.isTs does not recognise; the limit is measured
     * from lastProgress, so any buffering or vout event restarts the count.
     */
    private static final long LIVE_HLS_TIMEOUT_MS = 20000;
    /**
     * Watchdog limit for MPEG-TS only after the other format was tried; a first TS attempt gets
     * 12000 ms.
     */
    private static final long LIVE_TS_TIMEOUT_MS = 15000;
    /**
     * Every delayed check and UI update is posted here; onDestroy clears all of them at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread so player creation and startMedia for successive opens run strictly in order
     * and off the main thread; it is shut down in onDestroy.
     */
    private final ExecutorService vlcExec = Executors.newSingleThreadExecutor();
    private FrameLayout root, cover;
    private LinearLayout pauseBadge;
    private LinearLayout errorView;
    private VLCVideoLayout video;
    private View ring;
    private TextView status;
    private LinearLayout osd;
    private LinearLayout seekBox;
    private ProgressBar seek;
    private TextView title, current, total, pauseBtn, bannerView;
    private TextView prevBtn, nextBtn, episodesBtn, suggestBtn, audioBtn;
    private ImageView coverLogo;
    private TextView coverTitle;
    private TextClock clockView;
    private TvChannelPanel channelPanel;
    private TvListPanel listPanel;
    private String zapCategory = "";
    /**
     * Stream URLs of the series episodes in the order of the episodes array; empty for movies and
     * live, which hides the episode buttons.
     */
    private final ArrayList<String> playList = new ArrayList<>();
    /**
     * Channels that up/down zap through; zapIndex is -1 until a list is built, so every read
     * checks it against the list bounds first.
     */
    private final ArrayList<JSONObject> zapChannels = new ArrayList<>();
    private int zapIndex;
    /**
     * Channel ids of one sports event; when it holds more than one id the zap list is limited to
     * those channels and the banner shows the event title.
     */
    private ArrayList<Integer> eventIds;
    private String eventTitle = "";
    private String kind, base;
    private boolean live, opened;
    private JSONObject item;
    private JSONArray episodes;
    private int episodeIndex;
    /**
     * Only created for on-demand content with an item, so savePosition does nothing for live
     * channels or a missing item.
     */
    private ViewingState progress;
    private LibVLC engine;
    /**
     * Written on the UI thread by open, adopt and retirePlayer, and also read through the
     * AudioGuard host; volatile so a read on any thread sees the latest write.
     */
    private volatile MediaPlayer player;
    private boolean osdVisible;

    /**
     * Shows the reason text and closes through finishWithoutReturn, so an overlay does not hand
     * the player back to the preview after being kicked.
     */
    @Override public void onSessionKicked(String reason) {
        Toast.makeText(this, SessionsLogic.kickedMessage(reason), Toast.LENGTH_LONG).show();
        finishWithoutReturn();
    }

    private int dp(float x) {
        return TvUi.dp(this, x);
    }

    /**
     * Order matters here: views are built before the overlay and URL checks so show() has an error
     * view, and playback starts only in the root.post callback once the layout exists.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashReport.install(this);
        CrashReport.watchMainThread(this);
        // Keeps the TV from dimming or sleeping while the player window is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The saved value must be a MediaPlayer.ScaleType name; applyAspect falls back to best fit
        // if it is not.
        aspect = getSharedPreferences("tv_player", MODE_PRIVATE).getString("aspect", "SURFACE_BEST_FIT");
        String url = getIntent().getStringExtra("url");
        kind = getIntent().getStringExtra("kind");
        base = getIntent().getStringExtra("base");
        String playerTitle = getIntent().getStringExtra("title");
        Sessions.setWatching(playerTitle);
        live = "live".equals(kind);
        // A malformed item or episodes extra is ignored and leaves the field null, which turns off
        // resume saving and the episode playlist.
        try {
            String raw = getIntent().getStringExtra("item");
            if (raw != null) item = new JSONObject(raw);
            String eps = getIntent().getStringExtra("episodes");
            if (eps != null) episodes = new JSONArray(eps);
        } catch (Exception ignored) {}
        if (item != null && !live) progress = new ViewingState(this, base);
        buildUi();
        // When a preview player is waiting to be handed over, the cover is removed at once so the
        // picture already running in the host keeps showing without a flash.
        if (overlay && live
                && (PlayerHandoff.has(getIntent().getIntExtra("channelId", 0))
                || ExoHandoff.has(getIntent().getIntExtra("channelId", 0)))
                && cover != null) {
            cover.animate().cancel();
            cover.setVisibility(View.GONE);
        }
        // An overlay with no host layout to draw into cannot show video, so it restarts itself as
        // a plain TvPlayerActivity with the same extras and closes.
        if (overlay && TvPreview.hostLayout() == null) {
            relaunched = true;
            try {
                Intent recover = new Intent(this, TvPlayerActivity.class);
                recover.putExtras(getIntent());
                startActivity(recover);
            } catch (Throwable ignored) {}
            finish();
            return;
        }
        // Only http and https URLs are played; anything else leaves the error text on screen, and
        // no player or progress tick is started.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            show("Enlace inválido");
            return;
        }
        // Each episode becomes a series stream URL built from its id and extension (mp4 when
        // absent); null entries and ones whose URL cannot be built are skipped.
        if (episodes != null && episodes.length() > 0) {
            Api api = new Api(this);
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject ep = episodes.optJSONObject(i);
                if (ep != null) {
                    try {
                        playList.add(api.stream(base, "series", ep.optInt("id"), ep.optString("extension", "mp4")));
                    } catch (Exception ignored) {}
                }
            }
            if (playList.isEmpty()) {
                show("No hay episodios disponibles");
                return;
            }
            // The requested index is clamped into the playlist: with five entries an extra of 7
            // becomes 4 and -2 becomes 0.
            episodeIndex = Math.max(0, Math.min(getIntent().getIntExtra("episodeIndex", 0), playList.size() - 1));
            url = playList.get(episodeIndex);
            JSONObject ep = episodes.optJSONObject(episodeIndex);
            if (ep != null) title.setText(ep.optString("title", "Episodio"));
        }
        // Final copy because the posted lambda below needs it, while url was reassigned above.
        final String first = url;
        if (live) {
            eventTitle = getIntent().getStringExtra("eventTitle") == null ? "" : getIntent().getStringExtra("eventTitle");
            eventIds = getIntent().getIntegerArrayListExtra("eventIds");
            buildZapList();
        }
        updateNextPrev();
        // Negative resume positions from the intent are treated as the start.
        final long resume = Math.max(0, getIntent().getLongExtra("resumePosition", 0));
        // Taking a handoff removes it from PlayerHandoff or ExoHandoff; the Exo one is only taken
        // when no VLC player was waiting, so at most one of the two is used.
        final PlayerHandoff.Taken handed = live
                ? PlayerHandoff.take(getIntent().getIntExtra("channelId", 0)) : null;
        final ExoHandoff.Taken exoHanded = live && handed == null
                ? ExoHandoff.take(getIntent().getIntExtra("channelId", 0)) : null;
        if (live) {
            // A frozen frame from the preview is shown as the cover so the switch to full screen
            // has no dark gap while the player reattaches.
            Bitmap snap = PlayerHandoff.takeSnapshot();
            if (snap != null) showSnapshotCover(snap);
        }
        // Runs after the first layout pass, when the video layout is attached; if the activity was
        // destroyed first, the players taken above are released here since nothing else owns them.
        root.post(() -> {
            if (destroyed) {
                if (handed != null) dispose(handed.player);
                if (exoHanded != null) try { exoHanded.exo.release(); } catch (Throwable ignored) {}
                return;
            }
            // opened marks that a start was attempted, which onStop and onStart use to decide
            // whether to retire and reopen.
            opened = true;
            initialResume = resume;
            startRetries = 0;
            cutRetries = 0;
            restartedFromZero = false;
            triedOther = false;
            // An adopted player keeps playing without reloading; only when adoption is refused or
            // fails is the URL opened from scratch.
            final boolean adopted = exoHanded != null ? adoptExo(exoHanded)
                    : (handed != null && adopt(handed));
            if (!adopted) open(first, resume, false);
            if (live) showBanner();
        });
        // Starts the 500 ms tick, which keeps reposting itself until the activity is destroyed.
        ui.post(progressTick);
    }

    /**
     * Position to seek to on the next Playing event; startMedia clears it when the position went
     * in as a start-time option instead.
     */
    private long pendingResume;
    /**
     * Position captured on stop that onStart reopens at; always 0 for live channels.
     */
    private long reopenAt;
    private boolean stopped;

    /**
     * Saves progress before the player is retired, because savePosition needs a live player with a
     * picture. The player is released rather than paused, so nothing keeps playing or holding the
     * stream while the app is in the background.
     */
    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        savePosition();
        if (opened) {
            long at = 0;
            if (!live) at = Math.max(0, lastKnownTime());
            pendingResume = at;
            reopenAt = at;
            retirePlayer();
        }
    }

    /**
     * Reopens only after a stop that retired an opened player. triedOther is preset when this
     * channel is already known to play in its fallback format, so the watchdog and fallback logic
     * treat the current URL as the second choice.
     */
    @Override protected void onStart() {
        super.onStart();
        if (stopped && opened && currentUrl != null && !destroyed) {
            stopped = false;
            startRetries = 0;
            cutRetries = 0;
            restartedFromZero = false;
            triedOther = live && LiveFormat.isFallback(this, compatKey(), currentUrl);
            openFallback = false;
            initialResume = 0;
            // seekAfterStart is true, so the saved position is applied with setTime on the Playing
            // event rather than as a start-time option.
            open(currentUrl, reopenAt, true);
        }
        stopped = false;
    }

    /**
     * When true, video is drawn into TvPreview.hostLayout() instead of this activity's own layout,
     * the root stays transparent, and finish may return a live player to the preview.
     */
    protected boolean overlay;

    /**
     * Set when closing must not hand the player back, for example after a session kick.
     */
    protected boolean noReturn;

    void finishWithoutReturn() {
        noReturn = true;
        finish();
    }

    private String currentChannelJson() {
        // Prefers the current zap entry, falls back to the intent item, and yields an empty string
        // when neither exists.
        JSONObject cur = zapIndex >= 0 && zapIndex < zapChannels.size() ? zapChannels.get(zapIndex) : item;
        return cur == null ? "" : cur.toString();
    }

    /**
     * In overlay mode a live player that is showing a picture and has not failed is handed back to
     * the preview instead of being released; its event listener is cleared first so this activity
     * gets no more events from it. Anything else is retired.
     */
    @Override public void finish() {
        if (overlay) {
            try {
                ui.removeCallbacksAndMessages(null);
                // The VLC player is checked first; the Exo branch applies only when no VLC player
                // is active.
                if (!noReturn && live && player != null && videoShown && !failed && currentUrl != null) {
                    audioGuard.stop();
                    MediaPlayer mp = player;
                    player = null;
                    try { mp.setEventListener(null); } catch (Throwable ignored) {}
                    PlayerHandoff.offerBack(mp, currentUrl, currentChannelJson());
                } else if (!noReturn && live && exo != null && videoShown && !failed && currentUrl != null) {
                    audioGuard.stop();
                    ui.removeCallbacks(exoWatch);
                    ExoLive ex = exo;
                    exo = null;
                    ExoHandoff.offerBack(ex, currentUrl, currentChannelJson());
                } else {
                    retirePlayer();
                }
            } catch (Throwable ignored) {}
        }
        // blackWatch is removed even outside overlay mode, since finish can be called while it is
        // still scheduled.
        ui.removeCallbacks(blackWatch);
        super.finish();
        // Zero animations so leaving the player does not slide over the screen behind it.
        overridePendingTransition(0, 0);
    }

    private VLCVideoLayout videoTarget() {
        // Can return null in overlay mode when the host is gone; open and openExo then fail or
        // fall back instead of attaching.
        return overlay ? TvPreview.hostLayout() : video;
    }

    private boolean destroyed, failed, relaunched;

    @Override protected void onDestroy() {
        // Set first so any callback still queued on the handler or executor sees it and returns.
        destroyed = true;
        // An instance that relaunched itself runs this after the new one started: it leaves the
        // session title and the locks to it.
        if (!relaunched) Sessions.setWatching("");
        // Progress is saved before retirePlayer, since it reads the player's time and length.
        savePosition();
        audioGuard.stop();
        if (!relaunched) PlaybackLocks.release();
        ui.removeCallbacksAndMessages(null);
        gate.cancel();
        retirePlayer();
        // Tasks already queued still run, but they check requestId and destroyed before touching a
        // player.
        vlcExec.shutdown();
        super.onDestroy();
    }

    // ---------------- UI ----------------

    private void buildUi() {
        // Views are stacked in the order they are added: video, cover, loading/error box, pause
        // badge, banner, clock, then the controls on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(overlay ? Color.TRANSPARENT : Color.BLACK);
        video = new VLCVideoLayout(this);
        // In overlay mode the layout is created but never added; the host's layout receives the
        // video instead.
        if (!overlay) root.addView(video, new FrameLayout.LayoutParams(-1, -1));

        // The cover hides the video surface while a stream is opening; it shows either the channel
        // logo and title or a full-screen snapshot.
        cover = new FrameLayout(this);
        cover.setBackgroundColor(0xFF0B0F17);
        LinearLayout coverBox = new LinearLayout(this);
        coverBox.setOrientation(LinearLayout.VERTICAL);
        coverBox.setGravity(Gravity.CENTER_HORIZONTAL);
        coverLogo = new ImageView(this);
        coverLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverLogo.setVisibility(View.GONE);
        coverBox.addView(coverLogo, TvUi.lp(dp(160), dp(100), 0, 0, 0, dp(14)));
        coverTitle = TvUi.text(this, "", 26, 0xFFFFFFFF, true);
        coverTitle.setGravity(Gravity.CENTER);
        coverTitle.setSingleLine(true);
        coverTitle.setEllipsize(TextUtils.TruncateAt.END);
        coverBox.addView(coverTitle, TvUi.lp(dp(640), -2));
        FrameLayout.LayoutParams cblp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        // Lifts the logo and title above the centre so they do not sit under the loading ring.
        cblp.bottomMargin = dp(150);
        cover.addView(coverBox, cblp);
        coverBoxView = coverBox;
        coverSnap = new ImageView(this);
        coverSnap.setScaleType(ImageView.ScaleType.FIT_XY);
        coverSnap.setVisibility(View.GONE);
        cover.addView(coverSnap, new FrameLayout.LayoutParams(-1, -1));
        root.addView(cover, new FrameLayout.LayoutParams(-1, -1));

        // Shared by loading and error states: show() hides the ring and keeps the text,
        // showLoading() shows the ring and optional text.
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        ring = new LoadingRing(this);
        errorView.addView(ring, TvUi.lp(dp(64), dp(64)));
        status = TvUi.text(this, "", 18, 0xFFFFFFFF, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(20), dp(10), dp(20), dp(10));
        status.setBackground(TvUi.shape(this, 0xCC10131B, 16));
        errorView.addView(status, TvUi.lp(-2, -2, 0, dp(12), 0, 0));
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // Pause indicator built from two rounded bars inside a translucent circle; setPausedUi
        // decides when it is visible.
        pauseBadge = new LinearLayout(this);
        pauseBadge.setOrientation(LinearLayout.VERTICAL);
        pauseBadge.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout circle = new FrameLayout(this);
        circle.setBackground(TvUi.shape(this, 0xB3000000, 60));
        LinearLayout bars = new LinearLayout(this);
        bars.setGravity(Gravity.CENTER);
        View bar1 = new View(this), bar2 = new View(this);
        bar1.setBackground(TvUi.shape(this, 0xFFFFFFFF, 5));
        bar2.setBackground(TvUi.shape(this, 0xFFFFFFFF, 5));
        bars.addView(bar1, TvUi.lp(dp(14), dp(48)));
        bars.addView(bar2, TvUi.lp(dp(14), dp(48), dp(14), 0, 0, 0));
        circle.addView(bars, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        pauseBadge.addView(circle, TvUi.lp(dp(120), dp(120)));
        TextView pausedLabel = TvUi.text(this, "EN PAUSA", 18, 0xFFFFFFFF, true);
        pausedLabel.setShadowLayer(6, 0, 2, 0xCC000000);
        pauseBadge.addView(pausedLabel, TvUi.lp(-2, -2, 0, dp(10), 0, 0));
        pauseBadge.setVisibility(View.GONE);
        root.addView(pauseBadge, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // Banner superior para los canales en vivo (nombre + alcance del control).
        bannerView = TvUi.text(this, "", 22, 0xFFFFFFFF, true);
        bannerView.setPadding(dp(18), dp(10), dp(18), dp(10));
        bannerView.setBackground(TvUi.shape(this, 0xCC10131B, 14));
        bannerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams bnlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        bnlp.setMargins(dp(48), dp(32), 0, 0);
        root.addView(bannerView, bnlp);

        // Only visible while the controls or the live banner are, as decided by updateClock.
        clockView = new TextClock(this);
        clockView.setTextColor(0xFFFFFFFF);
        clockView.setTextSize(22);
        clockView.setTypeface(Typeface.DEFAULT_BOLD);
        clockView.setShadowLayer(6, 0, 2, 0xCC000000);
        clockView.setVisibility(View.GONE);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        clp.setMargins(0, dp(34), dp(52), 0);
        root.addView(clockView, clp);

        // Bottom control strip over a gradient that fades from transparent at the top to nearly
        // black at the bottom.
        osd = new LinearLayout(this);
        osd.setOrientation(LinearLayout.VERTICAL);
        osd.setPadding(dp(56), dp(70), dp(56), dp(34));
        osd.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, 0xE6000000}));
        title = TvUi.text(this, getIntent().getStringExtra("title") != null
                ? getIntent().getStringExtra("title") : "", 24, 0xFFFFFFFF, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        osd.addView(title, TvUi.lp(-1, -2, 0, 0, 0, dp(10)));
        seekBox = new LinearLayout(this);
        seekBox.setGravity(Gravity.CENTER_VERTICAL);
        seekBox.setPadding(dp(12), dp(8), dp(12), dp(8));
        seekBox.setBackground(TvUi.focusBackground(this, Color.TRANSPARENT, 14));
        // The bar is the default focus target of the controls: left and right on key down seek, OK
        // toggles play and pause.
        TvUi.focusable(seekBox, 1f);
        current = TvUi.text(this, "00:00", 16, 0xFFFFFFFF, false);
        seek = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths of the length, so 1000 means the end.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(TvUi.ACCENT));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        total = TvUi.text(this, "00:00", 16, 0xFFFFFFFF, false);
        seekBox.addView(current, TvUi.lp(dp(70), -2));
        seekBox.addView(seek, new LinearLayout.LayoutParams(0, dp(8), 1));
        seekBox.addView(total, TvUi.lp(dp(70), -2));
        total.setGravity(Gravity.RIGHT);
        osd.addView(seekBox, TvUi.lp(-1, -2, 0, 0, 0, dp(8)));
        seekBox.setOnKeyListener((v, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { stepSeek(-1, event); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { stepSeek(1, event); return true; }
            return false;
        });
        seekBox.setOnClickListener(v -> togglePlay());

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Each button also restarts the auto-hide timer through the button helper.
        prevBtn = button(row, "Anterior", () -> previousEpisode());
        button(row, "−10 s", () -> seekBy(-10_000));
        pauseBtn = button(row, "Pausar", () -> togglePlay());
        button(row, "+10 s", () -> seekBy(10_000));
        nextBtn = button(row, "Siguiente", () -> nextEpisode());
        episodesBtn = button(row, "Episodios", () -> openEpisodes());
        suggestBtn = button(row, "Sugerencias", () -> openSuggestions());
        audioBtn = button(row, "Audio", () -> chooseTrack(1));
        // Hidden for live channels until a picture appears; reveal and exoWatch show it again when
        // tracks can be chosen.
        if (live) audioBtn.setVisibility(View.GONE);
        // Subtitles are offered only for on-demand content.
        if (!live) button(row, "Subtítulos", () -> chooseTrack(3));
        button(row, "Aspecto", () -> chooseAspect());
        button(row, "Opciones", () -> openOptions());
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(true);
        scroller.addView(row);
        osd.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        osd.setVisibility(View.GONE);
        root.addView(osd, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentView(root);
        root.setFocusable(true);

        // Picking a channel drops any sports-event list, so the zap list becomes the picked
        // channel's category, rebuilt around its id before switching.
        channelPanel = new TvChannelPanel(this, root,
                TvCatalog.get(this), new TvChannelPanel.Listener() {
            @Override public void play(JSONObject picked, String category) {
                eventIds = null;
                eventTitle = "";
                zapCategory = category;
                buildZapList(picked.optInt("stream_id"));
                switchTo(picked);
            }
            @Override public void closed() { root.requestFocus(); }
        });
        // Closing a list panel hands focus back to the root so D-pad keys reach onKeyDown again.
        listPanel = new TvListPanel(this, root, () -> root.requestFocus());
    }

    /**
     * Adds a compact button to the row; its click runs the action and then restarts the control
     * auto-hide timer.
     */
    private TextView button(LinearLayout row, String label, Runnable action) {
        TextView v = TvUi.button(this, label, false);
        v.setTextSize(15);
        v.setPadding(dp(16), dp(10), dp(16), dp(10));
        row.addView(v, TvUi.lp(-2, -2, 0, 0, dp(8), 0));
        v.setOnClickListener(x -> { action.run(); scheduleHide(); });
        return v;
    }

    private View coverBoxView;
    private ImageView coverSnap;
    private boolean snapshotCover;

    /**
     * userPaused is recorded even before the views exist; the badge only shows for on-demand
     * content that already has a picture and has not failed.
     */
    private void setPausedUi(boolean paused) {
        userPaused = paused;
        if (pauseBadge == null) return;
        boolean show = paused && !live && videoShown && !failed;
        pauseBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A snapshot cover is just brought back to full opacity. Otherwise the title comes from the
     * intent, replaced by the zap channel name for live or by the current episode title for
     * series, and a logo is loaded only for live channels that have one.
     */
    private void showCover() {
        if (cover == null) return;
        if (snapshotCover) {
            cover.animate().cancel();
            cover.setAlpha(1f);
            cover.setVisibility(View.VISIBLE);
            return;
        }
        String coverTitleText = getIntent().getStringExtra("title");
        String coverChannelLogo = "";
        if (live && zapIndex >= 0 && zapIndex < zapChannels.size()) {
            JSONObject coverPeek = zapChannels.get(zapIndex);
            coverTitleText = coverPeek.optString("name", coverTitleText == null ? "" : coverTitleText);
            coverChannelLogo = coverPeek.optString("stream_icon", "");
        } else if (live && item != null) {
            coverChannelLogo = item.optString("stream_icon", "");
        }
        if (!live && episodes != null) {
            JSONObject ep = episodes.optJSONObject(episodeIndex);
            if (ep != null) coverTitleText = ep.optString("title", coverTitleText == null ? "" : coverTitleText);
        }
        coverTitle.setText(coverTitleText == null ? "" : coverTitleText);
        if (!coverChannelLogo.isEmpty()) {
            coverLogo.setImageDrawable(null);
            coverLogo.setVisibility(View.VISIBLE);
            Artwork.load(this, coverLogo, coverChannelLogo, 200);
        } else {
            coverLogo.setVisibility(View.GONE);
        }
        cover.animate().cancel();
        cover.setAlpha(1f);
        cover.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the cover to the snapshot image and hides the logo box; hideCover undoes both once
     * the fade ends.
     */
    private void showSnapshotCover(Bitmap bmp) {
        if (cover == null || bmp == null) return;
        snapshotCover = true;
        coverSnap.setImageBitmap(bmp);
        coverSnap.setVisibility(View.VISIBLE);
        if (coverBoxView != null) coverBoxView.setVisibility(View.GONE);
        cover.animate().cancel();
        cover.setAlpha(1f);
        cover.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the fresh-frame polling and any timed release, then releases the cover right away and
     * tells PlayerHandoff a real frame is on screen.
     */
    private void finishCover(String why) {
        freshFramePolling = false;
        ui.removeCallbacks(freshFrame);
        ui.removeCallbacks(releaseCover);
        NetworkLog.record(this, "traspaso -> cubierta quitada: " + why);
        releaseCover.run();
        PlayerHandoff.fireRealFrame();
    }

    /**
     * Does nothing while holdCover is set. The fade takes 300 ms over a snapshot and 220 ms
     * otherwise; the end action checks alpha and holdCover again because showCover or a new hold
     * may have run during the fade.
     */
    private void hideCover() {
        if (cover == null || holdCover || cover.getVisibility() != View.VISIBLE) return;
        cover.animate().cancel();
        cover.animate().alpha(0f).setDuration(snapshotCover ? 300 : 220).withEndAction(() -> {
            if (!holdCover && cover.getAlpha() == 0f) {
                cover.setVisibility(View.GONE);
                if (snapshotCover) {
                    snapshotCover = false;
                    coverSnap.setImageDrawable(null);
                    coverSnap.setVisibility(View.GONE);
                    if (coverBoxView != null) coverBoxView.setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    /**
     * Error or final message without the ring; stays until another state replaces it.
     */
    private void show(String message) {
        errorView.setVisibility(View.VISIBLE);
        ring.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText(message);
    }

    /** Carga en curso: aro girando y mensaje opcional. */
    private void showLoading(String message) {
        errorView.setVisibility(View.VISIBLE);
        ring.setVisibility(View.VISIBLE);
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        status.setText(message == null ? "" : message);
    }

    private void hideLoading() { errorView.setVisibility(View.GONE); }

    // ---------------- Controles y progreso ----------------

    private final Runnable hide = this::hideOverlay;
    /**
     * Every 500 ms: refreshes the controls when visible, saves on-demand progress at most every 20
     * s once a picture exists, and runs the on-demand stall and seek watcher.
     */
    private final Runnable progressTick = new Runnable() { @Override public void run() {
        if (destroyed) return;
        if (osdVisible) updateProgress();
        long nowMs = SystemClock.uptimeMillis();
        if (!live && player != null && videoShown && nowMs - lastSaveAt > 20000) {
            lastSaveAt = nowMs;
            savePosition();
        }
        if (!live) watchPlayback(nowMs);
        ui.postDelayed(this, 500);
    }};
    /**
     * Uptime stamps in milliseconds; pausedAtUp stays 0 while not paused, and lastSeekAt also
     * marks play toggles so rebuffering right after one is ignored.
     */
    private long lastSaveAt, lastResume, lastProgress, playingSince, pausedAtUp, lastSeekAt;
    private long vodStillSince;
    private int vodStallReopens;
    /** Repeticiones del salto y reaperturas hechas para el salto en curso. */
    private int reseeks, seekReopens;
    /** Momento del último remedio aplicado al salto en curso. */
    private long remedyAt;
    /**
     * -1 when no seek is in flight; otherwise the target and the uptime at which applySeek sent
     * it.
     */
    private long activeSeekTarget = -1, activeSeekAt;

    /**
     * Last non-zero position seen while playback advanced, used when a reopen finds the player
     * reporting 0.
     */
    private long lastGoodTime;
    private long initialResume;
    private int startRetries, cutRetries;
    /**
     * Makes sure a failing resume is retried from the start only once per open sequence.
     */
    private boolean restartedFromZero;

    /**
     * Upper bound for holding the cover while waiting for a non-black sample.
     */
    private static final long MAX_COVER_WAIT_MS = 7000;

    /**
     * True only while freshFrame samples are wanted; clearing it makes pending PixelCopy results
     * return without acting.
     */
    private boolean freshFramePolling;

    /**
     * A pause longer than this makes the next play reopen the stream at the current point instead
     * of resuming.
     */
    private static final long LONG_PAUSE_MS = 60_000;

    /** Vigila el avance del VOD: registra saltos reanudados y reabre si se queda quieto. */
    private void watchPlayback(long now) {
        MediaPlayer mp = player;
        if (mp == null || !videoShown || userPaused) return;
        long playerTime;
        try {
            playerTime = mp.getTime();
        } catch (Throwable ignored) {
            return;
        }
        boolean advancing = lastTickTime >= 0 && Math.abs(playerTime - lastTickTime) >= 300
                && mp.isPlaying();
        lastTickTime = playerTime;
        if (advancing) {
            advancingTicks++;
            lastMoveAt = now;
            if (playerTime > 0) lastGoodTime = playerTime;
            if (playingSince == 0) playingSince = now;
            // Once playback has stayed stable, the start and cut retry budgets are refilled for
            // later problems.
            if (SeekLogic.stable(now, playingSince) && (cutRetries > 0 || startRetries > 0)) {
                cutRetries = 0;
                startRetries = 0;
                playingSince = now;
            }
            // A seek counts as resumed after two advancing ticks; the delay is logged to a tenth
            // of a second, for example 2345 ms becomes 2.3 s.
            if (activeSeekTarget >= 0 && advancingTicks >= 2) {
                float s = Math.round((now - activeSeekAt) / 100f) / 10f;
                NetworkLog.record(this, "reproductor -> salto reanudó en " + s + " s"
                        + (ultraHd ? " (4K)" : "")
                        + (reseeks > 0 ? " tras repetir el salto" : ""));
                activeSeekTarget = -1;
            }
        } else {
            advancingTicks = 0;
            playingSince = 0;
        }
        // VOD quieto sin error que avisar: se reabre en su punto, hasta 3 veces.
        if (advancing) {
            vodStillSince = 0;
            if (SeekLogic.stable(now, playingSince)) vodStallReopens = 0;
        } else if (activeSeekTarget < 0 && pendingSeek < 0 && !stopped && currentUrl != null
                && !(mp.getLength() > 0 && playerTime >= mp.getLength() - 1500)) {
            if (vodStillSince == 0) vodStillSince = now;
            else if (now - vodStillSince > 25000 && vodStallReopens < 3) {
                vodStallReopens++;
                reopenAtCurrent("sin avanzar 25 s");
                return;
            }
        } else {
            vodStillSince = 0;
        }
        // Salto que no avanza: primero se repite el salto y, si sigue sin moverse, se reabre en el punto.
        if (activeSeekTarget < 0 || pendingSeek >= 0 || stopped || currentUrl == null) return;
        int action = SeekLogic.remedy(now, activeSeekAt, lastMoveAt,
                Math.max(lastProgress, remedyAt), ultraHd, reseeks, seekReopens);
        if (action == 1) {
            reseeks++;
            remedyAt = now;
            lastSeekAt = now;
            NetworkLog.record(this, "reproductor -> salto sin avanzar: se repite el salto en "
                    + clock(activeSeekTarget) + (ultraHd ? " (4K)" : ""));
            try { mp.setTime(activeSeekTarget); } catch (Throwable ignored) {}
        } else if (action == 2) {
            long resumeAt = activeSeekTarget;
            seekReopens++;
            NetworkLog.record(this, "reproductor -> salto sin avanzar tras repetirlo: se reabre en "
                    + clock(resumeAt) + (ultraHd ? " (4K)" : "") + " (una sola vez por salto)");
            // fastRestart lowers the cache for this reopen and quietNext keeps the cover away so
            // the picture is not hidden.
            showLoading("Reconectando…");
            fastRestart = true;
            quietNext = true;
            open(currentUrl, resumeAt, false);
            activeSeekTarget = -1;
        }
    }

    /** Espera a que el contador de cuadros mostrados supere la marca antes de quitar la cubierta. */
    private long frameWaitStart;
    private long frameWaitBaseline = -1;
    /**
     * Polls every 100 ms: once the displayed-frame count from VideoHealth rises above the baseline
     * and at least 250 ms have passed, the cover is released; after 2500 ms it is released anyway.
     */
    private final Runnable frameWait = new Runnable() { @Override public void run() {
        MediaPlayer mp = player;
        if (destroyed || mp == null || frameWaitBaseline < 0) return;
        long waited = SystemClock.uptimeMillis() - frameWaitStart;
        long[] h = VideoHealth.read(mp);
        boolean moved = h != null && h[1] > frameWaitBaseline && waited >= 250;
        if (moved || waited > 2500) {
            frameWaitBaseline = -1;
            releaseCover.run();
        } else {
            ui.postDelayed(this, 100);
        }
    }};

    /**
     * Samples a 64x36 copy of the video surface with PixelCopy (API 24 and later) every 200 ms and
     * releases the cover on the first sample that TvPreview.mostlyBlack rejects, or after
     * MAX_COVER_WAIT_MS.
     */
    private final Runnable freshFrame = new Runnable() { @Override public void run() {
        if (destroyed || !holdCover || !freshFramePolling) return;
        long waited = SystemClock.uptimeMillis() - frameWaitStart;
        SurfaceView probe = TvPreview.firstSurface(videoTarget());
        if (Build.VERSION.SDK_INT < 24 || probe == null || probe.getWidth() <= 0
                || probe.getHeight() <= 0 || !probe.getHolder().getSurface().isValid()) {
            // Sin superficie utilizable: se suelta la cubierta tras una espera corta.
            if (waited >= (overlay ? 700 : 1500)) finishCover("sin copia de pantalla, a los " + waited + " ms");
            else ui.postDelayed(this, 150);
            return;
        }
        // En la ventana superpuesta solo cuenta la imagen cuando la superficie ya ocupa casi toda la pantalla.
        final boolean ready = !overlay || (waited >= 300
                && probe.getWidth() >= getResources().getDisplayMetrics().widthPixels * 0.9f);
        try {
            final Bitmap sample = Bitmap.createBitmap(
                    64, 36, Bitmap.Config.ARGB_8888);
            // The copy result arrives on ui and is checked again, since the cover may have been
            // released or the activity destroyed meanwhile.
            PixelCopy.request(probe, sample, result -> ui.post(() -> {
                if (destroyed || !holdCover || !freshFramePolling) return;
                long w = SystemClock.uptimeMillis() - frameWaitStart;
                if (result == PixelCopy.SUCCESS && ready && !TvPreview.mostlyBlack(sample)) {
                    finishCover("imagen real a los " + w + " ms");
                } else if (w >= MAX_COVER_WAIT_MS) {
                    finishCover("tiempo máximo (" + w + " ms) sin imagen real");
                } else {
                    ui.postDelayed(freshFrame, 200);
                }
            }), ui);
        } catch (Throwable t) {
            // When a copy cannot be requested, the cover is released after 1500 ms instead of
            // waiting for the full maximum.
            if (waited >= 1500) finishCover("falló la copia de pantalla");
            else ui.postDelayed(this, 150);
        }
    }};

    /**
     * Clears the hold first because hideCover refuses to act while holdCover is set.
     */
    private final Runnable releaseCover = () -> { holdCover = false; hideCover(); };

    private void scheduleHide() {
        ui.removeCallbacks(hide);
        ui.postDelayed(hide, OSD_HIDE_MS);
    }

    /**
     * Live channels use the banner instead of the bottom controls, so this does nothing for them.
     */
    private void showOverlay() {
        if (live) return;
        osd.setVisibility(View.VISIBLE);
        osdVisible = true;
        updateProgress();
        updateClock();
        // El foco vive en la barra: así D-pad izq/der salta y OK alterna play/pausa.
        if (!osd.hasFocus()) seekBox.requestFocus();
        scheduleHide();
    }

    private void hideOverlay() {
        ui.removeCallbacks(hide);
        if (!osdVisible) return;
        osd.setVisibility(View.GONE);
        osdVisible = false;
        root.requestFocus();
        updateClock();
    }

    private void updateClock() {
        boolean banner = bannerView != null && bannerView.getVisibility() == View.VISIBLE;
        if (clockView != null) clockView.setVisibility(osdVisible || banner ? View.VISIBLE : View.GONE);
    }

    /**
     * Previous and next stay visible when a playlist exists but are dimmed at either end, where
     * their handlers ignore the press.
     */
    private void updateNextPrev() {
        if (episodesBtn != null) episodesBtn.setVisibility(playList.isEmpty() ? View.GONE : View.VISIBLE);
        if (suggestBtn != null) suggestBtn.setVisibility(!live && item != null ? View.VISIBLE : View.GONE);
        if (nextBtn != null) {
            boolean hasNext = episodeIndex + 1 < playList.size();
            nextBtn.setVisibility(playList.isEmpty() ? View.GONE : View.VISIBLE);
            nextBtn.setAlpha(hasNext ? 1f : 0.4f);
        }
        if (prevBtn != null) {
            boolean hasPrev = episodeIndex > 0;
            prevBtn.setVisibility(playList.isEmpty() ? View.GONE : View.VISIBLE);
            prevBtn.setAlpha(hasPrev ? 1f : 0.4f);
        }
    }

    /** La próxima apertura no muestra la cubierta. */
    private boolean quietNext;

    /**
     * While a seek is pending, its target is shown instead of the player's time so the bar does
     * not jump back between presses; 30 minutes into 60 gives 500 of 1000.
     */
    private void updateProgress() {
        MediaPlayer mp = player;
        if (mp == null) return;
        long length = Math.max(0, mp.getLength());
        long time = pendingSeek >= 0 ? pendingSeek : Math.max(0, mp.getTime());
        current.setText(clock(time));
        total.setText(length > 0 ? clock(length) : "--:--");
        seek.setProgress(length > 0 ? (int) Math.min(1000, time * 1000 / length) : 0);
        pauseBtn.setText(mp.isPlaying() ? "Pausar" : "Reproducir");
    }

    /**
     * Hours appear only from one hour up: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05;
     * negative values show as 00:00.
     */
    private String clock(long ms) {
        long total = Math.max(0, ms / 1000);
        return total >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                : String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /**
     * An output forced for the next open wins over the one AudioOutputCompat prefers.
     */
    private String currentAout() {
        if (forcedAout != null) return forcedAout;
        return AudioOutputCompat.preferred(this);
    }

    private String bannerHint = "", bannerChannelName = "";
    /**
     * Id of the channel whose guide is awaited; a guide arriving after a zap to another channel is
     * dropped by comparing against it.
     */
    private int bannerChannelId;
    private final Runnable hideBanner = new Runnable() { @Override public void run() {
        bannerView.setVisibility(View.GONE);
        updateClock();
    }};

    /**
     * The first line gets a position hint when zapping is possible, such as "3 / 12", or, for a
     * sports event, the event title with the channel count; the guide lines are added when the
     * asynchronous guide arrives.
     */
    private void showBanner() {
        if (!live) return;
        String fallbackTitle = getIntent().getStringExtra("title");
        JSONObject nowPlaying = zapIndex >= 0 && zapIndex < zapChannels.size()
                ? zapChannels.get(zapIndex) : null;
        String channelName = nowPlaying != null
                ? nowPlaying.optString("name", fallbackTitle == null ? "Canal" : fallbackTitle)
                : (fallbackTitle == null ? "Canal" : fallbackTitle);
        String hint = "";
        if (zapChannels.size() > 1 && zapIndex >= 0) {
            hint = eventIds != null && !eventTitle.isEmpty()
                    ? "⚽ " + eventTitle + "  ·  canal " + (zapIndex + 1) + " de " + zapChannels.size()
                    + "  (▲ ▼ cambian de canal)    "
                    : (zapIndex + 1) + " / " + zapChannels.size() + "    ";
        }
        bannerHint = hint;
        bannerChannelName = channelName;
        renderBanner(null);
        bannerChannelId = nowPlaying != null ? nowPlaying.optInt("stream_id") : 0;
        // La guía llega después: solo se pinta si el canal sigue siendo el mismo.
        if (bannerChannelId > 0 && EpgData.hasGuide(nowPlaying)) {
            final int loading = bannerChannelId;
            TvCatalog.get(this).epg().get(base, loading, guide -> {
                if (destroyed || loading != bannerChannelId) return;
                renderBanner(guide);
            });
        }
    }

    /** Banner del canal con la guía (ahora y luego) cuando está disponible. */
    private void renderBanner(EpgData.Guide guide) {
        SpannableStringBuilder text = new SpannableStringBuilder(bannerHint + bannerChannelName);
        if (guide != null) {
            long now = System.currentTimeMillis();
            EpgData.Program on = guide.now(now), up = guide.next(now);
            int line = text.length();
            if (on != null)
                text.append("\nAHORA  ").append(on.title).append("   ")
                        .append(EpgData.clock(on.start)).append("–").append(EpgData.clock(on.end));
            if (up != null)
                text.append("\nLUEGO  ").append(EpgData.clock(up.start)).append("  ").append(up.title);
            if (text.length() > line)
                text.setSpan(new RelativeSizeSpan(0.66f), line, text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int line = text.length();
        text.append("\n◀ Canales    ▶ Audio y aspecto    ▲▼ Cambiar canal");
        text.setSpan(new RelativeSizeSpan(0.55f), line, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bannerView.setText(text);
        bannerView.setVisibility(View.VISIBLE);
        updateClock();
        ui.removeCallbacks(hideBanner);
        ui.postDelayed(hideBanner, OSD_HIDE_MS);
    }

    /**
     * Looks up the guide of the channel now on screen and shows it in a dialog unless the activity
     * was destroyed meanwhile.
     */
    private void showGuide() {
        if (!live || zapIndex < 0 || zapIndex >= zapChannels.size()) return;
        JSONObject shown = zapChannels.get(zapIndex);
        TvCatalog.get(this).epg().get(base, shown.optInt("stream_id"),
                guide -> { if (!destroyed) GuideDialog.show(this, shown.optString("name", "Canal"), guide); });
    }

    /**
     * Open panels get keys first, then media keys, then OK as retry after a failure. Live channels
     * map up and down to zapping, left or OK to the channel list and right to options; on-demand
     * keys go to the focused controls when they are visible, otherwise left and right seek and OK
     * toggles.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((channelPanel != null && channelPanel.isOpen())
                || (listPanel != null && listPanel.isOpen()))
            return super.onKeyDown(keyCode, event);
        if (handleMediaKey(keyCode)) return true;
        if (failed && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            retry();
            return true;
        }
        if (live) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    zapBy(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    zapBy(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    openChannelList();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    openOptions();
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        if (osdVisible) {
            scheduleHide();
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                stepSeek(-1, event);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stepSeek(1, event);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                togglePlay();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showOverlay();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns true when the key was consumed; channel keys are left to the system for on-demand
     * content. Fast forward and rewind move 30 s and do nothing on live channels.
     */
    private boolean handleMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (player != null && !player.isPlaying()) togglePlay();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player != null && player.isPlaying()) togglePlay();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlay();
                showOverlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (!live) {
                    seekBy(30_000);
                    showOverlay();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (!live) {
                    seekBy(-30_000);
                    showOverlay();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (live) zapBy(1); else nextEpisode();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (live) zapBy(-1); else previousEpisode();
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (live) {
                    zapBy(1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (live) {
                    zapBy(-1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                chooseTrack(1);
                return true;
            case KeyEvent.KEYCODE_CAPTIONS:
                chooseTrack(3);
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_MENU:
                openOptions();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Closes the topmost layer first: list panel, channel panel, controls, and only then the
     * player.
     */
    @Override public void onBackPressed() {
        if (listPanel != null && listPanel.isOpen()) { listPanel.close(); return; }
        if (channelPanel != null && channelPanel.isOpen()) { channelPanel.close(); return; }
        if (osdVisible) { hideOverlay(); return; }
        finish();
    }

    /**
     * Number of seek presses in a row each less than 1.2 s apart; it selects larger steps through
     * TvMath.seekStep.
     */
    private int seekStreak;

    /**
     * While a key is held only every fourth repeat seeks (repeat counts 4, 8, 12…), so auto-repeat
     * does not flood seeks.
     */
    private void stepSeek(int direction, KeyEvent event) {
        if (live) return;
        if (event != null && event.getRepeatCount() > 0 && event.getRepeatCount() % 4 != 0) return;
        long now = SystemClock.uptimeMillis();
        seekStreak = now - lastSeekAt < 1200 ? seekStreak + 1 : 0;
        lastSeekAt = now;
        seekBy(direction * TvMath.seekStep(seekStreak));
        showOverlay();
    }

    /**
     * Presses accumulate into pendingSeek and only the last target is applied after
     * SeekLogic.debounceMs: two +10 s presses from 60 s queue one seek computed from 70 s rather
     * than two seeks.
     */
    private void seekBy(long deltaMs) {
        lastSeekAt = SystemClock.uptimeMillis();
        MediaPlayer mp = player;
        if (mp == null || live || !mp.isSeekable()) return;
        long base = pendingSeek >= 0 ? pendingSeek : mp.getTime();
        pendingSeek = TvMath.seekTarget(base, deltaMs, mp.getLength());
        showSeekTarget(mp, pendingSeek);
        ui.removeCallbacks(applySeek);
        ui.postDelayed(applySeek, SeekLogic.debounceMs(ultraHd));
    }

    /**
     * Moves only the time label and bar to the target; the player is not touched until applySeek
     * runs.
     */
    private void showSeekTarget(MediaPlayer mp, long ms) {
        long length = Math.max(0, mp.getLength());
        current.setText(clock(ms));
        seek.setProgress(length > 0 ? (int) Math.min(1000, ms * 1000 / length) : 0);
    }

    /**
     * -1 means no seek waiting for the debounce to expire.
     */
    private long pendingSeek = -1;
    private long lastTickTime = -1;
    private int advancingTicks;

    /**
     * Consumes the pending target, then resets the seek bookkeeping that watchPlayback uses to
     * detect whether this seek resumes, before sending setTime.
     */
    private final Runnable applySeek = new Runnable() { @Override public void run() {
        MediaPlayer mp = player;
        long ms = pendingSeek;
        pendingSeek = -1;
        if (mp == null || destroyed || ms < 0) return;
        long now = SystemClock.uptimeMillis();
        lastSeekAt = now;
        activeSeekTarget = ms;
        activeSeekAt = now;
        advancingTicks = 0;
        lastTickTime = -1;
        lastMoveAt = 0;
        reseeks = 0;
        seekReopens = 0;
        remedyAt = 0;
        NetworkLog.record(TvPlayerActivity.this, "reproductor -> salto a "
                + clock(ms) + (ultraHd ? " (4K)" : "")
                + (softwareDecode ? " [software]" : " [chip de video]"));
        mp.setTime(ms);
        updateProgress();
    }};

    /**
     * Pausing records when it happened; resuming after more than LONG_PAUSE_MS reopens an
     * on-demand stream at its point instead of calling play, since the connection may have gone
     * stale.
     */
    private void togglePlay() {
        lastSeekAt = SystemClock.uptimeMillis();
        MediaPlayer mp = player;
        if (mp == null) return;
        boolean wasPlaying = mp.isPlaying();
        if (wasPlaying) {
            mp.pause();
            pausedAtUp = SystemClock.uptimeMillis();
        } else {
            if (!live && currentUrl != null && pausedAtUp > 0
                    && SystemClock.uptimeMillis() - pausedAtUp > LONG_PAUSE_MS) {
                // Tras una pausa larga la transmisión se reabre en el punto actual.
                reopenAtCurrent("pausa larga");
                return;
            }
            mp.play();
            pausedAtUp = 0;
        }
        setPausedUi(wasPlaying);
        updateProgress();
    }

    /**
     * When the player reports 0, the last position seen while advancing is used, so a reopen does
     * not restart the video from the beginning.
     */
    private void reopenAtCurrent(String reason) {
        MediaPlayer mp = player;
        if (mp == null || currentUrl == null || live) return;
        long at = 0;
        try { at = Math.max(0, mp.getTime()); } catch (Throwable ignored) {}
        if (at == 0) at = Math.max(0, lastGoodTime);
        NetworkLog.record(this, "reproductor -> " + reason + ": se vuelve a abrir en "
                + (at / 1000) + " s");
        pausedAtUp = 0;
        vodStillSince = 0;
        setPausedUi(false);
        open(currentUrl, at, false);
    }

    /**
     * Key under which settings learned for this content are stored: "l:" with the live stream id,
     * "e:" with the episode id, or "m:" with the item's stream id, 0 when absent.
     */
    private String compatKey() {
        if (live) return "l:" + (zapIndex >= 0 && zapIndex < zapChannels.size()
                ? zapChannels.get(zapIndex).optInt("stream_id") : 0);
        if (episodes != null) {
            JSONObject ep = episodes.optJSONObject(episodeIndex);
            return "e:" + (ep != null ? ep.optInt("id") : 0);
        }
        return "m:" + (item != null ? item.optInt("stream_id") : 0);
    }

    // ---------------- Reproducción ----------------

    private String currentUrl;
    private boolean openFallback;

    /** Con seekAfterStart la reanudación se aplica con setTime al empezar y no como :start-time. */
    private void open(String url, long resumeMs, boolean seekAfterStart) {
        if (destroyed) return;
        // Live channels go to ExoPlayer unless forceVlc is set; forceVlc is cleared on the VLC
        // path so it only applies to one open.
        if (live && !forceVlc && LiveEngine.useExo(this, compatKey())) {
            openExo(url);
            return;
        }
        forceVlc = false;
        audioGuard.stop();
        // Every open gets a new request number; callbacks from older opens compare against it and
        // drop their work.
        final int request = ++requestId;
        currentUrl = url;
        pendingResume = resumeMs;
        openedAt = SystemClock.uptimeMillis();
        lastResume = resumeMs;
        lastProgress = openedAt;
        videoShown = false;
        voutSeen = false;
        failed = false;
        rebuffers.clear();
        rebuffering = false;
        gateExtended = false;
        // 4K status is remembered per content, so the longer cache and gate timeouts apply from
        // the first open after it was detected.
        ultraHd = getSharedPreferences("tv_player", MODE_PRIVATE).getBoolean("4k_" + compatKey(), false);
        // For live channels the cache is the largest of the TvMath value, the cache learned or
        // forced for the channel and SeekLogic's floor for the channel name; for example 1500,
        // 3000 and 2000 give 3000.
        int effectiveCacheMs = TvMath.cacheMs(live, ultraHd, cacheBoost);
        if (live) {
            int learnedCache = forcedLiveCache > 0 ? forcedLiveCache
                    : DecodeCompat.liveCache(this, compatKey());
            if (learnedCache > effectiveCacheMs) effectiveCacheMs = learnedCache;
            int nameFloor = SeekLogic.liveCacheForName(currentChannelName());
            if (nameFloor > effectiveCacheMs) effectiveCacheMs = nameFloor;
            stall.reset(SystemClock.uptimeMillis());
            flow.reset(SystemClock.uptimeMillis());
            armStallCheck();
            PlaybackLocks.acquire(this);
        }
        // A fast restart after a cut or a failed seek caps the cache at the recovery value so the
        // picture returns sooner.
        if (fastRestart) {
            effectiveCacheMs = Math.min(effectiveCacheMs, TvMath.recoveryCacheMs(ultraHd));
            fastRestart = false;
        }
        final int cache = effectiveCacheMs;
        final boolean wait4k = ultraHd;
        ui.removeCallbacks(releaseCover);
        ui.removeCallbacks(freshFrame);
        freshFramePolling = false;
        holdCover = false;
        // quietNext is a one-shot flag: the cover stays hidden for this open only.
        if (quietNext) {
            quietNext = false;
        } else {
            showCover();
        }
        setPausedUi(false);
        activeSeekTarget = -1;
        pendingSeek = -1;
        advancingTicks = 0;
        lastTickTime = -1;
        playingSince = 0;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        retirePlayer();
        // Decode mode 2 forces software; in mode 0 software is used when forced after a gate
        // stall, already learned for this content, or reached by escalation level 2.
        int pref = DecodeCompat.mode(this);
        boolean knownSoftware = pref == 0 && DecodeCompat.software(this, compatKey());
        softwareDecode = pref == 2
                || (pref == 0 && (forceSoftware || knownSoftware || escalatedLevel >= 2));
        softwareKnown = knownSoftware;
        forceSoftware = false;
        // Sin render directo: aprendido para este título o por escalado tras imagen negra.
        boolean knownNoDirect = pref != 2
                && DecodeCompat.noDirectRendering(this, compatKey());
        noDirectKnown = knownNoDirect;
        // Level 1 keeps hardware decoding but without direct rendering; it is never combined with
        // software decoding.
        noDirectRendering = !softwareDecode && (knownNoDirect || escalatedLevel >= 1);
        ui.removeCallbacks(blackWatch);
        final boolean hardware = !softwareDecode;
        final String aout = currentAout();
        showLoading(live ? "Conectando canal…" : "Cargando video…");

        try {
            // Two hops through the executor: the player is created off the main thread, views are
            // attached on the UI thread, then the media is started on the executor; a player from
            // a superseded request is disposed at either hop.
            vlcExec.execute(() -> {
                if (request != requestId) return;
                MediaPlayer mp;
                try {
                    if (engine == null) engine = VlcEngine.get(getApplicationContext());
                    mp = new MediaPlayer(engine);
                    AudioOutputCompat.apply(mp, aout);
                } catch (Throwable t) {
                    runOnUiThread(() -> fail("No se pudo iniciar el reproductor", request));
                    return;
                }
                if (request != requestId) { dispose(mp); return; }
                // The field is written on the UI thread, where opens and retirePlayer run, so no
                // newer open can come between the check and the assignment.
                runOnUiThread(() -> {
                    if (request != requestId || destroyed) { dispose(mp); return; }
                    player = mp;
                    mp.setEventListener(event -> runOnUiThread(() -> onPlayerEvent(event, request)));
                    try {
                        VLCVideoLayout target = videoTarget();
                        if (target == null) { fail("No hay pantalla de video", request); return; }
                        mp.attachViews(target, null, !overlay, false);
                        applyAspect(mp);
                    } catch (Throwable t) {
                        fail("No se pudo preparar la imagen", request);
                        return;
                    }
                    vlcExec.execute(() -> startMedia(mp, url, resumeMs, seekAfterStart, hardware, cache, wait4k, request));
                });
            });
        } catch (Throwable t) {
            // Reached when the executor rejects the task, for example after it was shut down.
            fail("No se pudo iniciar el reproductor", request);
        }
    }

    /**
     * Takes over a VLC player the preview already has running. In the window it is refused when
     * this channel is set to software decoding or no direct rendering, since the handed player was
     * not opened that way; the caller then opens the URL again.
     */
    private boolean adopt(PlayerHandoff.Taken taken) {
        MediaPlayer mp = taken.player;
        int pref = DecodeCompat.mode(this);
        if (!overlay && (pref == 2 || pref == 0 && DecodeCompat.software(this, compatKey())
                || DecodeCompat.noDirectRendering(this, compatKey()))) {
            NetworkLog.record(this, "traspaso -> RECHAZADO: este canal usa "
                    + (DecodeCompat.noDirectRendering(this, compatKey()) ? "sin render directo"
                    : "decodificación por software")
                    + " y la ventana usa el chip de video: se abre de nuevo (recarga)");
            if (overlay) {
                try { mp.detachViews(); } catch (Throwable ignored) {}
            }
            dispose(mp);
            return false;
        }
        audioGuard.stop();
        final int request = ++requestId;
        currentUrl = taken.url;
        pendingResume = 0;
        openedAt = SystemClock.uptimeMillis();
        lastResume = 0;
        lastProgress = openedAt;
        videoShown = false;
        // The handed player is already rendering, so a video output is treated as seen.
        voutSeen = true;
        failed = false;
        rebuffers.clear();
        rebuffering = false;
        gateExtended = false;
        triedOther = live && LiveFormat.isFallback(this, compatKey(), taken.url);
        openFallback = false;
        ultraHd = getSharedPreferences("tv_player", MODE_PRIVATE).getBoolean("4k_" + compatKey(), false);
        softwareDecode = false;
        softwareKnown = false;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        retirePlayer();
        player = mp;
        try {
            mp.setEventListener(event -> runOnUiThread(() -> onPlayerEvent(event, request)));
            if (!overlay) mp.attachViews(video, null, true, false);
            applyAspect(mp);
        } catch (Throwable t) {
            player = null;
            dispose(mp);
            return false;
        }
        // In overlay mode the surface does not change; the cover is held only over a snapshot or
        // an active host cover, with fresh-frame polling and a hard release after 7500 ms.
        if (overlay) {
            if (snapshotCover || PlayerHandoff.hostCoverActive()) {
                holdCover = true;
                freshFramePolling = true;
                frameWaitBaseline = -1;
                frameWaitStart = SystemClock.uptimeMillis();
                ui.removeCallbacks(releaseCover);
                ui.removeCallbacks(freshFrame);
                ui.postDelayed(freshFrame, 150);
                ui.postDelayed(releaseCover, 7500);
            } else {
                holdCover = false;
                freshFramePolling = false;
            }
            stall.reset(SystemClock.uptimeMillis());
            flow.reset(SystemClock.uptimeMillis());
            armStallCheck();
            PlaybackLocks.acquire(this);
            reveal();
            NetworkLog.record(this, "traspaso -> PANTALLA COMPLETA EN EL SITIO: mismo reproductor y misma "
                    + "superficie de video, sin recargar ("
                    + (LiveFormat.isTs(currentUrl) ? "MPEG-TS" : "HLS") + ")");
            return true;
        }
        // In the window the player moves to a new surface, so the cover stays up until a real
        // frame: PixelCopy sampling on API 24 and later, else the displayed-frame counter, else a
        // fixed 1500 ms over a snapshot or 900 ms.
        holdCover = true;
        showCover();
        ui.removeCallbacks(releaseCover);
        ui.removeCallbacks(frameWait);
        ui.removeCallbacks(freshFrame);
        frameWaitStart = SystemClock.uptimeMillis();
        if (Build.VERSION.SDK_INT >= 24 && TvPreview.firstSurface(video) != null) {
            freshFramePolling = true;
            frameWaitBaseline = -1;
            ui.postDelayed(freshFrame, 200);
            ui.postDelayed(releaseCover, 7500);
        } else {
            long[] h = VideoHealth.read(mp);
            if (h != null && h[1] >= 0) {
                frameWaitBaseline = h[1];
                ui.postDelayed(frameWait, 100);
            } else {
                frameWaitBaseline = -1;
                ui.postDelayed(releaseCover, snapshotCover ? 1500 : 900);
            }
        }
        stall.reset(SystemClock.uptimeMillis());
        flow.reset(SystemClock.uptimeMillis());
        armStallCheck();
        PlaybackLocks.acquire(this);
        reveal();
        NetworkLog.record(this, "traspaso -> pantalla completa recoge el canal ya cargado ("
                + (LiveFormat.isTs(currentUrl) ? "MPEG-TS" : "HLS")
                + "); espera imagen real sobre la imagen congelada");
        return true;
    }

    /**
     * Runs on vlcExec. The request is checked again after the gate wait because another open may
     * have started while it blocked.
     */
    private void startMedia(MediaPlayer target, String url, long resumeMs, boolean seekAfterStart,
            boolean hardware, int cache, boolean wait4k, int request) {
        if (request != requestId || engine == null) return;
        // dispose marks StreamGate closing before stopping a player and closed after; this waits
        // at most 2500 ms for that to finish.
        StreamGate.awaitClosed(2500);
        if (request != requestId) return;
        try {
            Media media = new Media(engine, Uri.parse(url));
            media.setHWDecoderEnabled(hardware, false);
            if (hardware && noDirectRendering) media.addOption(":no-mediacodec-dr");
            if (forcedAudio >= 0) media.addOption(":audio-track=" + forcedAudio);
            if (live) media.addOption(":http-reconnect");
            if (live) {
                boolean tolerant = forcedTolerant || AudioProfile.wanted(this, compatKey(), currentChannelName());
                tolerantAudio = tolerant;
                forcedTolerant = false;
                if (tolerant) {
                    AudioProfile.apply(media);
                    NetworkLog.record(this,
                            "audio -> perfil tolerante activo (sin confiar en el PCR del flujo ni estirar el audio)");
                }
            }
            media.addOption(":network-caching=" + cache);
            // VLC takes start-time in seconds, so 95500 ms becomes 95.5; pendingResume is cleared
            // so the Playing event does not seek a second time.
            if (!live && resumeMs > 0 && !seekAfterStart) {
                media.addOption(":start-time=" + resumeMs / 1000.0);
                pendingResume = 0;
            }
            if (!live) media.addOption(":http-reconnect");
            if (!live) media.addOption(":input-fast-seek");
            target.setMedia(media);
            media.release();
            // Starts muted; reveal or the Playing event after reveal restores the volume once a
            // picture exists.
            target.setVolume(0);
            target.play();
            if (!live) target.setRate(speeds[speedIndex]);
            runOnUiThread(() -> {
                if (request == requestId && !destroyed) {
                    // The gate gets 30 s to show a picture for 4K content and 6 s otherwise.
                    gate.begin(target, request, wait4k ? 30000L : 6000L);
                    if (live) armWatchdog();
                }
            });
        } catch (Throwable t) {
            runOnUiThread(() -> fail("Error del reproductor", request));
        }
    }

    /** Ajustes forzados para la próxima apertura; se limpian al reintentar o cambiar de contenido. */
    private int forcedAudio = -1;
    private String forcedAout;
    private int forcedLiveCache;
    private boolean forcedTolerant;
    private boolean tolerantAudio;
    /**
     * -1 when no escalation is in force; 1 asks for hardware decoding without direct rendering and
     * 2 for software decoding.
     */
    private int escalatedLevel = -1;
    private final StallGuard stall = new StallGuard();
    private final VideoFlow flow = new VideoFlow();
    /**
     * Key of the content that fell back from ExoPlayer to VLC; a later video output from VLC for
     * the same key marks ExoPlayer as failed for it.
     */
    private String exoFallbackKey;
    private boolean forceVlc;
    private boolean muted;
    /**
     * Playback speeds cycled by the options menu; only on-demand streams apply them.
     */
    private final float[] speeds = {1f, 1.25f, 1.5f, 2f};
    private int speedIndex;
    private String aspect = "SURFACE_BEST_FIT";
    /**
     * Uptime stamps of recent rebuffers, kept to the last six.
     */
    private final ArrayList<Long> rebuffers = new ArrayList<>();
    private boolean ultraHd;
    /**
     * Set after the gate was extended once for 4K, so a second stall goes on to the other
     * remedies.
     */
    private boolean gateExtended;

    /**
     * Stopping and releasing run on a daemon thread so a slow stop does not block the UI.
     * StreamGate is closed right after the stop, or immediately if the thread cannot start.
     */
    private static void dispose(final MediaPlayer mp) {
        if (mp == null) return;
        StreamGate.closing();
        Thread cut = new Thread(() -> {
            try { mp.stop(); } catch (Throwable ignored) {}
            StreamGate.closed();
            try { mp.release(); } catch (Throwable ignored) {}
        }, "vlc-liberar");
        cut.setDaemon(true);
        try { cut.start(); } catch (Throwable e) {
            StreamGate.closed();
        }
    }

    /**
     * Events from a superseded request, or after the player was retired, are ignored.
     */
    private void onPlayerEvent(MediaPlayer.Event event, int request) {
        MediaPlayer mp = player;
        if (request != requestId || mp == null || destroyed) return;
        long now = SystemClock.uptimeMillis();
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                lastProgress = now;
                float pct = event.getBuffering();
                // Before the first picture, progress shows as a percentage; 99.5% or more counts
                // as fully buffered.
                if (!videoShown) {
                    if (pct < 99.5f) showLoading((live ? "Cargando canal… " : "Cargando video… ")
                            + Math.round(pct) + "%");
                } else if (!live && SeekLogic.showBufferingAfterSeek(
                        pct, mp.isPlaying(), now, lastSeekAt)) {
                    showLoading("Cargando… " + Math.round(pct) + "%");
                } else if (pct < 99.5f && !mp.isPlaying()) {
                    showLoading("Cargando video…");
                } else {
                    hideLoading();
                }
                // A rebuffer is counted once per dip below 99.5%, not on every buffering event
                // during it.
                if (videoShown) {
                    boolean buffering = pct < 99.5f;
                    if (!buffering) { rebuffering = false; break; }
                    if (!rebuffering) { rebuffering = true; onRebuffer(); }
                }
                break;
            case MediaPlayer.Event.Vout:
                if (event.getVoutCount() > 0) {
                    voutSeen = true;
                    lastProgress = now;
                    gate.vout();
                    // The first video output records which live format worked for this channel so
                    // later opens start with it.
                    if (live && currentUrl != null) {
                        if (openFallback) {
                            openFallback = false;
                            LiveFormat.openFallbackWorked(this, compatKey(), LiveFormat.isTs(currentUrl) ? "ts" : "m3u8");
                            NetworkLog.record(this, "canal en vivo -> "
                                    + (LiveFormat.isTs(currentUrl) ? "MPEG-TS" : "HLS")
                                    + " sí abre: se recuerda para " + currentChannelName());
                        } else if (!triedOther) LiveFormat.firstChoiceWorked(this);
                        // VLC showed video where ExoPlayer did not, so ExoPlayer is marked as
                        // failed for this channel.
                        if (compatKey().equals(exoFallbackKey)) LiveEngine.markFailed(this, exoFallbackKey);
                        exoFallbackKey = null;
                    }
                    // When no other cover wait is running, the cover goes 120 ms after the video
                    // output appears.
                    if (holdCover && frameWaitBaseline < 0 && !freshFramePolling) {
                        ui.removeCallbacks(releaseCover);
                        ui.postDelayed(releaseCover, 120);
                    }
                }
                break;
            case MediaPlayer.Event.TimeChanged:
                if (live) stall.onTime(event.getTimeChanged(), now);
                break;
            case MediaPlayer.Event.Paused:
                stall.setPaused(true, now);
                setPausedUi(true);
                break;
            case MediaPlayer.Event.Playing:
                lastProgress = now;
                stall.setPaused(false, now);
                setPausedUi(false);
                // Applies the resume point that was deferred to the first Playing event.
                if (pendingResume > 0) {
                    long ms = pendingResume;
                    pendingResume = 0;
                    mp.setTime(ms);
                }
                if (videoShown) {
                    hideLoading();
                    mp.setVolume(muted ? 0 : 100);
                } else {
                    gate.playing();
                    showLoading("Cargando imagen…");
                }
                break;
            case MediaPlayer.Event.EndReached:
                // A live stream ending with a picture is reconnected; ending before any picture
                // tries the other format or fails. On-demand endings go through handleEarlyEnd,
                // and only a real end moves to the next episode or closes the player after 2.5 s.
                if (live) { if (videoShown) recoverLive("el canal se cerró"); else liveFallbackOrFail(request); }
                else if (!handleEarlyEnd()) {
                    savePosition();
                    if (episodeIndex + 1 < playList.size()) ui.post(this::nextEpisode);
                    else {
                        show("Terminó la reproducción");
                        ui.postDelayed(() -> { if (!destroyed) finish(); }, 2500);
                    }
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                if (live) { if (videoShown) recoverLive("error de VLC con el canal en marcha"); else liveFallbackOrFail(request); }
                else {
                    gate.cancel();
                    failed = true;
                    show("No se pudo reproducir.\nPulsa OK para reintentar.");
                }
                break;
        }
    }

    /**
     * Set only while the ExoPlayer path plays; retirePlayer releases it and nulls it.
     */
    private ExoLive exo;
    private boolean exoAudioChecked;
    private boolean exoLangDone;
    private int exoRestarts;
    private long exoBufferSince;

    private String exoAspectName() {
        return aspect;
    }

    /**
     * Maps the saved VLC scale name onto ExoLive modes: fill is 1, fit screen is 2, and anything
     * else 0.
     */
    private int exoAspect() {
        return "SURFACE_FILL".equals(aspect) ? 1
                : "SURFACE_FIT_SCREEN".equals(aspect) ? 2 : 0;
    }

    /**
     * Each listener is bound to one request; callbacks from an older ExoPlayer session are
     * ignored.
     */
    private ExoLive.Listener exoListener(final int request) {
        return new ExoLive.Listener() {
            @Override public void onFirstFrame() {
                if (request != requestId || exo == null || destroyed) return;
                voutSeen = true;
                revealExo();
            }

            @Override public void onBuffering(boolean buffering) {
                if (request != requestId || destroyed) return;
                long now = SystemClock.uptimeMillis();
                lastProgress = now;
                if (buffering) {
                    if (exoBufferSince == 0) exoBufferSince = now;
                    if (!videoShown) showLoading("Cargando canal…");
                } else {
                    exoBufferSince = 0;
                }
            }

            @Override public void onError(String detail) {
                exoFailure(request, detail);
            }

            @Override public void onEnded() {
                exoFailure(request, "el flujo terminó");
            }
        };
    }

    /**
     * Mirrors the state reset of open for ExoPlayer. Playback starts muted and exoWatch checks it
     * every 2 s; any failure here falls back to VLC.
     */
    private void openExo(String url) {
        audioGuard.stop();
        final int request = ++requestId;
        currentUrl = url;
        pendingResume = 0;
        openedAt = SystemClock.uptimeMillis();
        lastResume = 0;
        lastProgress = openedAt;
        videoShown = false;
        voutSeen = false;
        failed = false;
        exoRestarts = 0;
        exoBufferSince = 0;
        exoAudioChecked = false;
        exoLangDone = false;
        ui.removeCallbacks(releaseCover);
        ui.removeCallbacks(freshFrame);
        freshFramePolling = false;
        holdCover = false;
        if (quietNext) quietNext = false;
        else showCover();
        setPausedUi(false);
        gate.cancel();
        ui.removeCallbacks(watchdog);
        ui.removeCallbacks(blackWatch);
        retirePlayer();
        PlaybackLocks.acquire(this);
        showLoading("Conectando canal…");
        NetworkLog.record(this, "reproductor -> abrir con ExoPlayer ("
                + (LiveFormat.isTs(ExoLive.preferTs(url)) ? "MPEG-TS" : "HLS") + ")");

        VLCVideoLayout target = videoTarget();
        if (target == null) { exoFallback(request, "sin pantalla de video"); return; }
        try {
            exo = new ExoLive(this, exoListener(request));
            exo.setAspect(exoAspect());
            exo.setMuted(true);
            target.addView(exo.view(), new FrameLayout.LayoutParams(-1, -1));
            exo.play(url);
            ui.removeCallbacks(exoWatch);
            ui.postDelayed(exoWatch, 2000);
        } catch (Throwable t) {
            exoFallback(request, "no arrancó: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Ends the loading phase for ExoPlayer: unmutes unless the user muted, removes the cover and
     * notifies the preview host.
     */
    private void revealExo() {
        if (exo == null) return;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        videoShown = true;
        exo.setMuted(muted);
        hideLoading();
        failed = false;
        hideCover();
        if (overlay) PlayerHandoff.fireRealFrame();
        revealedAt = SystemClock.uptimeMillis();
        exoBufferSince = 0;
        NetworkLog.record(this, "reproductor -> " + exo.describe());
    }

    /**
     * After a picture was showing, the same ExoPlayer reconnects up to two times before the
     * channel is declared stopped; before any picture it falls back to VLC.
     */
    private void exoFailure(int request, String detail) {
        if (request != requestId || exo == null || destroyed) return;
        NetworkLog.record(this, "canal en vivo -> ExoPlayer: " + detail
                + (exo.events().isEmpty() ? "" : "\n" + exo.events()));
        if (videoShown) {
            // Ya había imagen: se reconecta el mismo reproductor hasta dos veces antes de rendirse.
            if (exoRestarts < 2) {
                exoRestarts++;
                showLoading("Reconectando…");
                videoShown = false;
                openedAt = SystemClock.uptimeMillis();
                exo.reconnect();
                ui.removeCallbacks(exoWatch);
                ui.postDelayed(exoWatch, 2000);
            } else {
                retirePlayer();
                failed = true;
                show("El canal se detuvo y no volvió.\nPulsa OK para reintentar.");
            }
        } else {
            exoFallback(request, detail);
        }
    }

    /**
     * Reopens the same URL with VLC and notes the channel key so a success with VLC marks
     * ExoPlayer as failed for it.
     */
    private void exoFallback(int request, String why) {
        NetworkLog.record(this, "canal en vivo -> se prueba con VLC (" + why + ")");
        retirePlayer();
        withLimitCheck(request, () -> {
            exoFallbackKey = compatKey();
            forceVlc = true;
            open(currentUrl, 0, false);
        });
    }

    /**
     * Every 2 s: no picture within 12 s or buffering for more than 20 s hands over to VLC or the
     * failure path. The saved audio language is applied 1.2 s after reveal when several tracks
     * exist, or after 6 s at the latest, and at 3.5 s a missing audio decoder also switches to
     * VLC.
     */
    private final Runnable exoWatch = new Runnable() { @Override public void run() {
        if (exo == null || destroyed || stopped) return;
        long now = SystemClock.uptimeMillis();
        if (!videoShown && now - openedAt > 12000) {
            NetworkLog.record(TvPlayerActivity.this, "ExoPlayer sin imagen en 12 s:\n" + exo.events());
            retirePlayer();
            exoFallbackKey = compatKey();
            forceVlc = true;
            open(currentUrl, 0, false);
            return;
        }
        if (exoBufferSince != 0 && now - exoBufferSince > 20000) {
            exoBufferSince = 0;
            exoFailure(requestId, "sin datos por 20 s");
            return;
        }
        if (videoShown && !exoLangDone && now - revealedAt > 1200
                && (exo.audioTracks().size() > 1 || now - revealedAt > 6000)) {
            exoLangDone = true;
            NetworkLog.record(TvPlayerActivity.this, "audio -> pistas: " + exo.tracksSummary());
            exo.selectPreferred(AudioPreference.saved(TvPlayerActivity.this, compatKey()));
            if (audioBtn != null && exo.audioTracks().size() > 1) audioBtn.setVisibility(View.VISIBLE);
        }
        if (videoShown && !exoAudioChecked && now - revealedAt > 3500) {
            exoAudioChecked = true;
            if (exo.audioProblem()) {
                NetworkLog.record(TvPlayerActivity.this,
                        "canal en vivo -> ExoPlayer sin decodificador de audio ("
                        + exo.describe() + "): se usa VLC");
                retirePlayer();
                exoFallbackKey = compatKey();
                forceVlc = true;
                open(currentUrl, 0, false);
                return;
            }
        }
        ui.postDelayed(this, 2000);
    }};

    /**
     * In overlay mode the handed ExoPlayer keeps its view and is revealed at once; in the window
     * it is moved by adoptExoWindowed.
     */
    private boolean adoptExo(ExoHandoff.Taken taken) {
        if (!overlay) return adoptExoWindowed(taken);
        audioGuard.stop();
        final int request = ++requestId;
        currentUrl = taken.url;
        pendingResume = 0;
        openedAt = SystemClock.uptimeMillis();
        lastResume = 0;
        lastProgress = openedAt;
        videoShown = false;
        voutSeen = true;
        failed = false;
        exoRestarts = 0;
        exoBufferSince = 0;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        retirePlayer();
        exo = taken.exo;
        exo.setListener(exoListener(request));
        exo.setAspect(exoAspect());
        holdCover = false;
        freshFramePolling = false;
        PlaybackLocks.acquire(this);
        revealExo();
        ui.removeCallbacks(exoWatch);
        ui.postDelayed(exoWatch, 2000);
        NetworkLog.record(this, "traspaso -> PANTALLA COMPLETA EN EL SITIO con ExoPlayer: "
                + "mismo reproductor, sin recargar ("
                + (LiveFormat.isTs(currentUrl) ? "MPEG-TS" : "HLS") + ")");
        return true;
    }

    /**
     * Moves the ExoPlayer view into this window's layout; a snapshot cover is kept 350 ms to hide
     * the move. On any failure the player is released and the caller opens the URL normally.
     */
    private boolean adoptExoWindowed(ExoHandoff.Taken taken) {
        VLCVideoLayout target = videoTarget();
        if (target == null) {
            try { taken.exo.release(); } catch (Throwable ignored) {}
            return false;
        }
        audioGuard.stop();
        final int request = ++requestId;
        currentUrl = taken.url;
        pendingResume = 0;
        openedAt = SystemClock.uptimeMillis();
        lastResume = 0;
        lastProgress = openedAt;
        videoShown = false;
        voutSeen = true;
        failed = false;
        exoRestarts = 0;
        exoBufferSince = 0;
        exoAudioChecked = false;
        exoLangDone = false;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        ui.removeCallbacks(blackWatch);
        retirePlayer();
        try {
            exo = taken.exo;
            exo.setListener(exoListener(request));
            exo.rehome(this);
            exo.setAspect(exoAspect());
            target.addView(exo.view(), new FrameLayout.LayoutParams(-1, -1));
            freshFramePolling = false;
            if (snapshotCover) {
                // La imagen congelada queda un instante antes de soltar la cubierta.
                holdCover = true;
                ui.removeCallbacks(releaseCover);
                ui.postDelayed(releaseCover, 350);
            } else {
                holdCover = false;
            }
            PlaybackLocks.acquire(this);
            revealExo();
            ui.removeCallbacks(exoWatch);
            ui.postDelayed(exoWatch, 2000);
            NetworkLog.record(this, "traspaso -> pantalla completa con ExoPlayer: "
                    + "mismo reproductor, sin recargar ("
                    + (LiveFormat.isTs(currentUrl) ? "MPEG-TS" : "HLS") + ")");
            return true;
        } catch (Throwable t) {
            NetworkLog.record(this, "traspaso -> no se pudo pasar el reproductor ExoPlayer: "
                    + t.getClass().getSimpleName());
            try { taken.exo.release(); } catch (Throwable ignored) {}
            exo = null;
            return false;
        }
    }

    /** Resumen del motor, sus pistas y los últimos sucesos del registro. */
    private void showDiagnostics() {
        StringBuilder text = new StringBuilder();
        text.append(exo != null ? exo.describe() : (player != null ? "VLC" : "sin reproductor")).append('\n');
        if (exo != null) {
            text.append("pistas: ").append(exo.tracksSummary()).append('\n');
            if (!exo.events().isEmpty()) text.append(exo.events()).append('\n');
        }
        String[] lines = NetworkLog.text(this).split("\n");
        int from = Math.max(0, lines.length - 22);
        text.append("\n— últimos sucesos —\n");
        for (int i = from; i < lines.length; i++) text.append(lines[i]).append('\n');
        TextView view = TvUi.text(this, text.toString().trim(), 14, 0xFFFFFFFF, false);
        view.setPadding(TvUi.dp(this, 20), TvUi.dp(this, 12), TvUi.dp(this, 20), TvUi.dp(this, 12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        scroll.setFocusable(true);
        new AlertDialog.Builder(this).setTitle("Diagnóstico del canal")
                .setView(scroll).setPositiveButton("Cerrar", null).show();
    }

    /**
     * Lists ExoPlayer's audio tracks with the selected one checked and remembers the pick for this
     * channel.
     */
    private void chooseExoAudio() {
        final ArrayList<ExoLive.AudioTrack> tracks = exo.audioTracks();
        if (tracks.isEmpty()) {
            Toast.makeText(this, "Todavía no hay pistas de audio: espera unos segundos a que "
                    + "cargue el canal y vuelve a intentarlo", Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[tracks.size()];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = tracks.get(i).label;
            if (tracks.get(i).selected) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("Pista de audio")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    if (exo == null) return;
                    ExoLive.AudioTrack pick = tracks.get(which);
                    exo.selectAudio(pick);
                    AudioPreference.remember(this, compatKey(), pick.name, pick.lang);
                }).show();
    }

    /**
     * Releases whichever engine is active and cancels the gate; the VLC player is detached and its
     * listener cleared before dispose so it cannot touch these views again.
     */
    private void retirePlayer() {
        if (exo != null) {
            ui.removeCallbacks(exoWatch);
            ExoLive moving = exo;
            exo = null;
            try { moving.release(); } catch (Throwable ignored) {}
        }
        MediaPlayer mp = player;
        player = null;
        gate.cancel();
        if (mp == null) return;
        try { mp.setEventListener(null); } catch (Throwable ignored) {}
        try { mp.detachViews(); } catch (Throwable ignored) {}
        dispose(mp);
    }

    private boolean rebuffering;

    private boolean slowHintShown;
    private int cacheBoost;
    private long lastBoostAt;

    /**
     * Rebuffers within the settle time after a seek, or after an on-demand open, are ignored. When
     * TvMath.shouldBoostCache judges the recent stamps too dense, the cache boost goes up one step
     * and the stream reopens with it; live channels also store the larger cache.
     */
    private void onRebuffer() {
        long now = SystemClock.uptimeMillis();
        long settledAt = SeekLogic.settleMs(live, ultraHd);
        if (now - lastSeekAt < settledAt) return;
        if (!live && now - openedAt < settledAt) return;
        rebuffers.add(now);
        while (rebuffers.size() > 6) rebuffers.remove(0);
        long[] stamps = new long[rebuffers.size()];
        for (int i = 0; i < stamps.length; i++) stamps[i] = rebuffers.get(i);
        if (TvMath.shouldBoostCache(stamps, now, cacheBoost, lastBoostAt,
                SeekLogic.boostMinRebuffers(live))) {
            cacheBoost++;
            lastBoostAt = now;
            rebuffers.clear();
            NetworkLog.record(this, "reproductor -> cortes seguidos: búfer a "
                    + TvMath.cacheMs(live, ultraHd, cacheBoost) + " ms (refuerzo " + cacheBoost + ")");
            if (live) DecodeCompat.rememberLiveCache(this, compatKey(), TvMath.cacheMs(live, ultraHd, cacheBoost));
            showLoading("Mejorando la reproducción…");
            if (currentUrl != null) {
                if (!live) quietNext = true;
                open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), live);
            }
        } else if (cacheBoost >= 3 && stamps.length >= 2 && !slowHintShown) {
            slowHintShown = true;
            Toast.makeText(this, "La conexión no alcanza para este video. "
                    + "Prueba con cable de red o Wi-Fi de 5 GHz.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * In automatic mode a picture reached with software decoding is remembered for this content,
     * except for 4K or an audio-only reveal; a first frame without direct rendering is remembered
     * as well.
     */
    private void onGateReveal(String how) {
        if (DecodeCompat.mode(this) == 0 && softwareDecode
                && !softwareKnown && !ultraHd && !how.startsWith("solo audio")) {
            DecodeCompat.remember(this, compatKey());
            softwareKnown = true;
        }
        if (noDirectRendering && !noDirectKnown && how.startsWith("primer cuadro")) {
            DecodeCompat.rememberNoDirectRendering(this, compatKey());
            noDirectKnown = true;
            NetworkLog.record(this, "video -> con el chip de video sin render directo sí "
                    + "hay imagen: se recuerda para este " + (live ? "canal" : "título"));
        }
        reveal();
    }

    /** Nombre para mensajes: el del canal vigente, no el del primer título entrado. */
    private String currentChannelName() {
        if (!live) return "";
        JSONObject ch = zapIndex >= 0 && zapIndex < zapChannels.size()
                ? zapChannels.get(zapIndex) : item;
        return ch == null ? "" : ch.optString("name", "");
    }

    /** Revisa cada 2 s, mientras haya canal en vivo, si el video se detuvo o la imagen se congeló. */
    private void armStallCheck() {
        if (stallCheck == null) stallCheck = new Runnable() { @Override public void run() {
            if (destroyed || !live || player == null) return;
            if (videoShown && !failed) {
                long now = SystemClock.uptimeMillis();
                if (stall.stalled(now)) recoverLive("el video dejó de avanzar");
                else {
                    long[] h = VideoHealth.read(player);
                    if (h != null) flow.onStats(now, h[0], h[1], h[2]);
                    // En pausa o sin reproducir, el congelado no prueba nada.
                    boolean undemonstrable = userPaused || !player.isPlaying();
                    // Frozen video with audio still flowing triggers the video-specific recovery
                    // instead of a plain reconnect.
                    if (flow.videoFrozen(now, undemonstrable))
                        recoverLiveVideo("la imagen se congeló (el audio sigue)");
                }
            }
            ui.postDelayed(this, 2000);
        }};
        ui.removeCallbacks(stallCheck);
        ui.postDelayed(stallCheck, 2000);
    }

    private Runnable stallCheck;

    /**
     * StallGuard.next escalates across attempts: 2 raises and stores a larger cache, 3 swaps the
     * stream format, 4 gives up and shows the failure. The reopen is quiet and resumes at position
     * 0.
     */
    private void recoverLive(String reason) {
        if (!live || destroyed || currentUrl == null || player == null) return;
        int action = stall.next(SystemClock.uptimeMillis());
        NetworkLog.record(this, "canal en vivo -> detenido (" + reason + "): "
                + currentChannelName() + ", intento " + stall.attempts());
        if (action == 4) {
            withLimitCheck(requestId, () -> {
                gate.cancel();
                failed = true;
                show("El canal se detuvo y no volvió.\nPulsa OK para reintentar.");
            });
            return;
        }
        String url = currentUrl;
        if (action == 3) {
            try { url = LiveFormat.swap(url); } catch (Throwable ignored) {}
        }
        if (action == 2) {
            int currentCache = forcedLiveCache > 0 ? forcedLiveCache
                    : Math.max(DecodeCompat.liveCache(this, compatKey()),
                    SeekLogic.liveCacheForName(currentChannelName()));
            forcedLiveCache = SeekLogic.nextLiveCache(currentCache);
            DecodeCompat.rememberLiveCache(this, compatKey(), forcedLiveCache);
            NetworkLog.record(this, "canal en vivo -> búfer a " + forcedLiveCache
                    + " ms para " + currentChannelName());
        }
        showLoading("Reconectando canal…");
        quietNext = true;
        open(url, 0, true);
    }

    /** Reconexión ante imagen congelada con audio vivo: escala el modo de video o cambia de formato. */
    private void recoverLiveVideo(String reason) {
        if (!live || destroyed || currentUrl == null || player == null) return;
        int action = flow.next(SystemClock.uptimeMillis());
        int level = softwareDecode ? 2 : noDirectRendering ? 1 : 0;
        NetworkLog.record(this, "canal en vivo -> imagen congelada: " + currentChannelName()
                + ", intento " + flow.attempts() + ", " + VideoHealth.label(level)
                + " (" + reason + ")");
        if (action == 5) {
            gate.cancel();
            failed = true;
            show("La imagen del canal se congeló y no volvió.\nPulsa OK para reintentar.");
            return;
        }
        String url = currentUrl;
        if (action == 4) {
            try { url = LiveFormat.swap(url); } catch (Throwable ignored) {}
        }
        // Se escala el modo de video solo si queda uno permitido.
        if (action == 2 || action == 3) {
            int pref = DecodeCompat.mode(this);
            int next = VideoHealth.next(level);
            // Mode 2 allows no change, mode 1 and 4K content do not allow moving to software
            // decoding.
            boolean canEscalate = next >= 0 && pref != 2
                    && !(pref == 1 && next == 2)
                    && !(ultraHd && next == 2);
            if (canEscalate) escalatedLevel = next;
        }
        showLoading("Reconectando canal…");
        quietNext = true;
        open(url, 0, true);
    }

    /**
     * Lets AudioGuard inspect audio on live channels and reopen the stream with another track,
     * output, cache, format or a tolerant profile; each reopen goes through open, so the request
     * number changes.
     */
    private final AudioGuard audioGuard = new AudioGuard(new AudioGuard.Host() {
        @Override public MediaPlayer player() { return TvPlayerActivity.this.player; }
        @Override public boolean muted() { return muted; }
        @Override public boolean alive() { return !destroyed && !stopped; }
        @Override public void applyVolume() {
            try {
                if (TvPlayerActivity.this.player != null) TvPlayerActivity.this.player.setVolume(muted ? 0 : 100);
            } catch (Throwable ignored) {}
        }
        @Override public void reopenWithAudioTrack(int id) {
            forcedAudio = id;
            if (currentUrl != null) open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), true);
        }
        @Override public Context context() { return TvPlayerActivity.this; }
        @Override public String channelKey() { return compatKey(); }
        @Override public boolean canFlipFormat() {
            return live && currentUrl != null && !LiveFormat.swap(currentUrl).equals(currentUrl);
        }
        @Override public boolean usingTs() { return LiveFormat.isTs(currentUrl); }
        @Override public void reopenWithOtherFormat() {
            if (currentUrl == null) return;
            String swapped = LiveFormat.swap(currentUrl);
            triedOther = true;
            showLoading("Probando otro formato del canal…");
            open(swapped, 0, false);
        }
        @Override public String audioOutput() { return currentAout(); }
        @Override public void reopenWithAudioOutput(String aout) {
            forcedAout = aout;
            if (currentUrl != null) open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), true);
        }
        @Override public void reopenWithLiveCache(int ms) {
            forcedLiveCache = ms;
            if (currentUrl != null) open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), true);
        }
        @Override public void reopenTolerant() {
            forcedTolerant = true;
            // The tolerant profile gets at least 6000 ms of cache.
            forcedLiveCache = Math.max(forcedLiveCache, 6000);
            if (currentUrl != null) open(currentUrl, 0, true);
        }
        @Override public boolean tolerantActive() { return tolerantAudio; }
        @Override public boolean live() { return live; }
        @Override public void reopenSame() {
            if (currentUrl != null) open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), true);
        }
        @Override public void note(String what) {
            NetworkLog.record(TvPlayerActivity.this, "audio -> " + what);
        }
        @Override public void tell(String message) {
            Toast.makeText(TvPlayerActivity.this, message, Toast.LENGTH_LONG).show();
        }
    });
    /**
     * VideoGate reports either a picture or a stall for the current open; both go through
     * onGateReveal and onGateStall.
     */
    private final VideoGate gate = new VideoGate(new VideoGate.Reveal() {
        @Override public void onReveal(int request, String how) { onGateReveal(how); }
    }, new VideoGate.Stall() {
        @Override public void onStall(int request, String how) { onGateStall(how); }
    });

    /**
     * Runs 5.5 s after reveal. If the picture is not black it checks again every 3 s only while no
     * frames were decoded or shown and less than 20 s passed. Black with audio moves to the next
     * video mode when the decode setting allows it.
     */
    private final Runnable blackWatch = new Runnable() { @Override public void run() {
        MediaPlayer mp = player;
        if (mp == null || destroyed || stopped || !videoShown || currentUrl == null) return;
        long shownFor = SystemClock.uptimeMillis() - revealedAt;
        long[] h = VideoHealth.read(mp);
        if (h == null) return;
        boolean paused = userPaused || !mp.isPlaying();
        boolean black = VideoHealth.blackWithAudio(VideoHealth.videoTracks(mp), h[0], h[1], h[2],
                5000L + shownFor, paused);
        if (!black) {
            if (shownFor < 20000 && h[0] == 0 && h[1] == 0) ui.postDelayed(this, 3000);
            return;
        }
        int pref = DecodeCompat.mode(TvPlayerActivity.this);
        int level = softwareDecode ? 2 : noDirectRendering ? 1 : 0;
        int next = VideoHealth.next(level);
        boolean canEscalate = next >= 0 && pref != 2 && (pref != 1 || next != 2) && (!ultraHd || next != 2);
        NetworkLog.record(TvPlayerActivity.this, "video -> imagen negra con audio (cuadros decodificados "
                + h[0] + ", mostrados " + h[1] + ", audio " + h[2] + "; " + TrackInfo.videoCodec(mp) + " "
                + VideoHealth.label(level) + ")"
                + (canEscalate ? ": se reabre con " + VideoHealth.label(next) : ": no hay otro modo que probar"));
        if (!canEscalate) {
            Toast.makeText(TvPlayerActivity.this,
                    "No se pudo mostrar la imagen de este video en esta TV.", Toast.LENGTH_LONG).show();
            return;
        }
        escalatedLevel = next;
        showLoading("Ajustando la imagen para esta TV…");
        quietNext = true;
        open(currentUrl, live ? 0 : Math.max(0, lastKnownTime()), true);
    }};

    /**
     * Live only, before any picture: when nothing happened for longer than the limit the channel
     * tries the other format or fails. TS gets 12 s on the first try and 15 s after the other
     * format; HLS gets 20 s.
     */
    private final Runnable watchdog = new Runnable() { @Override public void run() {
        if (!live || destroyed || videoShown || failed) return;
        long limit = LiveFormat.isTs(currentUrl)
                ? (triedOther ? LIVE_TS_TIMEOUT_MS : 12000) : LIVE_HLS_TIMEOUT_MS;
        if (SystemClock.uptimeMillis() - lastProgress > limit) {
            liveFallbackOrFail(requestId);
            return;
        }
        ui.postDelayed(this, 1500);
    }};

    private boolean noDirectRendering;
    private boolean noDirectKnown;
    private boolean voutSeen;
    private boolean holdCover;
    private long openedAt;

    /**
     * Ends the loading phase for VLC: restores volume, drops the cover, starts the black-picture
     * check and, on live channels, the audio guard.
     */
    private void reveal() {
        MediaPlayer mp = player;
        if (mp == null) return;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        videoShown = true;
        mp.setVolume(muted ? 0 : 100);
        hideLoading();
        failed = false;
        hideCover();
        if (audioBtn != null) audioBtn.setVisibility(View.VISIBLE);
        revealedAt = SystemClock.uptimeMillis();
        ui.removeCallbacks(blackWatch);
        ui.postDelayed(blackWatch, 5500);
        int[] size = TrackInfo.videoSize(mp);
        // 4K is detected from the decoded size, which switches this content to the longer 4K cache
        // and waits.
        if (TrackInfo.isUltraHd(size[0], size[1])) markUltraHd(size);
        if (live) audioGuard.begin();
    }

    /**
     * Logs the device only the first time per open, but always stores the 4K flag under this
     * content's key.
     */
    private void markUltraHd(int[] size) {
        if (!ultraHd) {
            NetworkLog.record(this, "reproductor -> video 4K detectado ("
                    + size[0] + "x" + size[1] + ", " + TrackInfo.videoCodec(player) + ") en "
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + " (" + Build.HARDWARE + ", Android " + Build.VERSION.RELEASE + ")");
        }
        ultraHd = true;
        getSharedPreferences("tv_player", MODE_PRIVATE).edit()
                .putBoolean("4k_" + compatKey(), true).apply();
    }

    private long revealedAt;
    private boolean userPaused;

    /** Hoy no hay límite que comprobar: se continúa directamente. */
    private void withLimitCheck(final int request, final Runnable proceed) { proceed.run(); }

    /**
     * 4K gets one extension of the gate to 30 s. Otherwise, in automatic mode with hardware
     * decoding, the stream reopens with software decoding; if nothing else is left, whatever there
     * is gets revealed and a notice is shown.
     */
    private void onGateStall(String why) {
        MediaPlayer mp = player;
        if (mp == null) return;
        int[] size = TrackInfo.videoSize(mp);
        if (ultraHd || TrackInfo.isUltraHd(size[0], size[1])) {
            markUltraHd(size);
            if (!gateExtended) {
                gateExtended = true;
                showLoading("Cargando video 4K… puede tardar unos segundos");
                gate.begin(mp, requestId, 30_000L);
                gate.playing();
                return;
            }
        }
        if (!softwareDecode && DecodeCompat.mode(this) == 0 && currentUrl != null) {
            forceSoftware = true;
            open(currentUrl, live ? 0 : Math.max(0, mp.getTime()), true);
            return;
        }
        reveal();
        Toast.makeText(this, "No se pudo mostrar la imagen de este video en esta TV.",
                Toast.LENGTH_LONG).show();
    }

    private boolean softwareDecode, softwareKnown;
    private boolean forceSoftware;
    private int requestId;

    /** Último momento en que el video avanzó. */
    private long lastMoveAt;

    private boolean videoShown;

    /**
     * Failures from a superseded request are ignored; the failure text always ends with the
     * OK-to-retry hint that onKeyDown honours.
     */
    private void fail(String message, int request) {
        if (request != requestId) return;
        gate.cancel();
        ui.removeCallbacks(watchdog);
        failed = true;
        show(message + "\nPulsa OK para reintentar.");
    }

    private boolean fastRestart;

    private boolean triedOther;

    /**
     * Starts over with every forced setting cleared, beginning with the format already known to
     * work for this channel.
     */
    private void retry() {
        if (currentUrl == null) return;
        failed = false;
        startRetries = 0;
        cutRetries = 0;
        restartedFromZero = false;
        triedOther = false;
        forcedAudio = -1;
        forcedAout = null;
        forcedLiveCache = 0;
        forcedTolerant = false;
        escalatedLevel = -1;
        audioGuard.reset();
        stall.resetAll(SystemClock.uptimeMillis());
        flow.resetAll(SystemClock.uptimeMillis());
        String url = currentUrl;
        if (live && LiveFormat.isFallback(this, compatKey(), url)) url = LiveFormat.swap(url);
        open(url, live ? 0 : Math.max(0, lastKnownTime()), true);
    }

    private void armWatchdog() { ui.removeCallbacks(watchdog); ui.postDelayed(watchdog, 1500); }

    /** Where playback is, or, before this open shows a picture, the point it opened at. */
    private long lastKnownTime() {
        MediaPlayer mp = player;
        return mp == null || !videoShown ? lastResume : mp.getTime();
    }

    /**
     * Returns true when the end was handled as a problem. Ending within 8 s of an open that
     * resumed, before any retry, restarts once from 0. After a picture, SeekLogic.shouldReconnect
     * decides whether to reopen at the computed point. Without a picture, two retries follow,
     * after 400 ms and 1500 ms, before failing.
     */
    private boolean handleEarlyEnd() {
        MediaPlayer mp = player;
        if (mp == null || currentUrl == null) return false;
        long duration = mp.getLength();
        long elapsed = SystemClock.uptimeMillis() - openedAt;
        long positionMs = Math.max(0, mp.getTime());
        // Punto donde retomar tras un corte.
        long at = SeekLogic.resumeAt(positionMs, activeSeekTarget, activeSeekAt, lastGoodTime,
                SystemClock.uptimeMillis());
        if (initialResume > 0 && startRetries == 0 && cutRetries == 0 && elapsed < 8000
                && !restartedFromZero) {
            restartedFromZero = true;
            initialResume = 0;
            String from0 = currentUrl;
            showLoading("Empezando desde el principio…");
            ui.postDelayed(() -> { if (!destroyed) open(from0, 0, false); }, 300);
            return true;
        }
        String same = currentUrl;
        if (videoShown || voutSeen) {
            if (SeekLogic.shouldReconnect(at, duration, cutRetries)) {
                cutRetries++;
                showLoading("Reconectando…");
                NetworkLog.record(this, "reproductor -> corte a mitad: reconectando en "
                        + clock(at) + " (corte " + cutRetries + ")");
                fastRestart = true;
                ui.postDelayed(() -> { if (!destroyed) { quietNext = true; open(same, at, false); } }, 500);
                return true;
            }
            return false;
        }
        if (startRetries >= 2) {
            gate.cancel();
            failed = true;
            show("No se pudo abrir el video.\nPulsa OK para reintentar.");
            return true;
        }
        startRetries++;
        long retryAt = lastResume;
        showLoading("Reintentando…");
        ui.postDelayed(() -> { if (!destroyed) open(same, retryAt, true); },
                startRetries == 1 ? 400 : 1500);
        return true;
    }

    private void liveFallbackOrFail(int request) {
        if (request != requestId || destroyed) return;
        withLimitCheck(request, () -> liveFallbackOrFailNow(request));
    }

    /**
     * The other live format is tried once per open sequence, and only when LiveFormat.swap gives a
     * different URL.
     */
    private void liveFallbackOrFailNow(int request) {
        if (request != requestId || destroyed) return;
        if (!triedOther && currentUrl != null && !LiveFormat.swap(currentUrl).equals(currentUrl)) {
            triedOther = true;
            openFallback = true;
            showLoading("Probando formato compatible…");
            open(LiveFormat.swap(currentUrl), 0, false);
        } else {
            fail("No se pudo abrir este canal.", request);
        }
    }

    /**
     * The category comes from the intent, or else from the item's category_id; an empty category
     * means all channels.
     */
    private void buildZapList() {
        final JSONObject cur = item;
        final int currentId = getIntent().hasExtra("channelId")
                ? getIntent().getIntExtra("channelId", 0) : 0;
        String category = getIntent().getStringExtra("category");
        if ((category == null || category.isEmpty()) && cur != null)
            category = cur.optString("category_id", "");
        zapCategory = category == null ? "" : category;
        buildZapList(currentId);
    }

    /**
     * With more than one event id the list follows the id order and skips blocked or unknown
     * channels; otherwise it keeps catalog order filtered by category. If the current channel is
     * not in the list, the item is put first and becomes index 0.
     */
    private void buildZapList(int currentId) {
        final TvCatalog catalog = TvCatalog.get(this);
        zapChannels.clear();
        zapIndex = -1;
        final JSONArray all = catalog.channels;
        if (eventIds != null && eventIds.size() > 1) {
            for (int wantedId : eventIds)
                for (int i = 0; i < all.length(); i++) {
                    JSONObject channel = all.optJSONObject(i);
                    if (channel == null || channel.optInt("stream_id") != wantedId
                            || catalog.blocked(channel, "live")) continue;
                    if (wantedId == currentId) zapIndex = zapChannels.size();
                    zapChannels.add(channel);
                    break;
                }
            if (zapIndex < 0 && item != null) {
                zapChannels.add(0, item);
                zapIndex = 0;
            }
            return;
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = all.optJSONObject(i);
            if (channel == null) continue;
            boolean wanted = zapCategory.isEmpty() || zapCategory.equals(channel.optString("category_id"));
            if (!wanted || catalog.blocked(channel, "live")) continue;
            if (channel.optInt("stream_id") == currentId) zapIndex = zapChannels.size();
            zapChannels.add(channel);
        }
        if (zapIndex < 0 && item != null) {
            zapChannels.add(0, item);
            zapIndex = 0;
        }
    }

    /**
     * Wraps around both ends: at index 0 of five channels, going up gives (0 - 1 + 5) % 5 = 4.
     * With fewer than two channels only the banner is shown.
     */
    private void zapBy(int direction) {
        if (zapChannels.size() < 2) {
            showBanner();
            return;
        }
        zapIndex = (zapIndex + direction + zapChannels.size()) % zapChannels.size();
        switchTo(zapChannels.get(zapIndex));
    }

    /**
     * Resets every retry budget and forced setting, since those belong to the previous channel.
     * The intent title is updated so the cover and banner use the new name, and the extension
     * comes from the format stored for this channel id.
     */
    private void switchTo(JSONObject channel) {
        int id = channel.optInt("stream_id");
        if (id <= 0 || base == null) return;
        try {
            item = channel;
            String url = new Api(this).stream(base, "live", id, LiveFormat.ext(this, "l:" + id));
            getIntent().putExtra("title", channel.optString("name", "Canal"));
            Sessions.setWatching(channel.optString("name", "Canal"));
            stall.resetAll(SystemClock.uptimeMillis());
            flow.resetAll(SystemClock.uptimeMillis());
            startRetries = 0;
            cutRetries = 0;
            triedOther = false;
            cacheBoost = 0;
            slowHintShown = false;
            lastBoostAt = 0;
            forcedAudio = -1;
            forcedAout = null;
            forcedLiveCache = 0;
            forcedTolerant = false;
            escalatedLevel = -1;
            audioGuard.reset();
            open(url, 0, false);
            showBanner();
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir el canal", Toast.LENGTH_SHORT).show();
        }
    }

    private void openChannelList() {
        int id = zapIndex >= 0 && zapIndex < zapChannels.size() ? zapChannels.get(zapIndex).optInt("stream_id") : 0;
        channelPanel.open(zapCategory, id);
    }

    // ---------------- Episodios ----------------

    private void nextEpisode() {
        if (episodeIndex + 1 >= playList.size()) return;
        savePosition();
        episodeIndex++;
        playEpisodeAt();
    }

    private void previousEpisode() {
        if (episodeIndex <= 0) return;
        savePosition();
        episodeIndex--;
        playEpisodeAt();
    }

    /**
     * Starts the episode at index from 0 with every retry, boost and forced setting cleared.
     */
    private void playEpisodeAt() {
        JSONObject ep = episodes == null ? null : episodes.optJSONObject(episodeIndex);
        if (ep != null) title.setText(ep.optString("title", "Episodio"));
        if (ep != null) Sessions.setWatching(ep.optString("title", "Episodio"));
        startRetries = 0;
        cutRetries = 0;
        restartedFromZero = false;
        initialResume = 0;
        cacheBoost = 0;
        slowHintShown = false;
        lastBoostAt = 0;
        forcedAudio = -1;
        forcedAout = null;
        forcedLiveCache = 0;
        forcedTolerant = false;
        escalatedLevel = -1;
        audioGuard.reset();
        open(playList.get(episodeIndex), 0, false);
        updateNextPrev();
        showOverlay();
    }

    private void jumpToEpisode(int index) {
        if (index < 0 || index >= playList.size() || index == episodeIndex) return;
        savePosition();
        episodeIndex = index;
        playEpisodeAt();
    }

    /**
     * Movies save with episode id 0 and an empty episode title.
     */
    private void savePosition() {
        MediaPlayer mp = player;
        // Only VOD with a picture, an item, a kind and a progress store is saved: a player that
        // has not started yet reports 0, which would wipe the resume point.
        if (mp == null || !videoShown || progress == null || item == null || kind == null || live) return;
        int episodeId = 0;
        String episodeTitle = "";
        JSONObject ep = episodes != null ? episodes.optJSONObject(episodeIndex) : null;
        if (ep != null) {
            episodeId = ep.optInt("id");
            episodeTitle = ep.optString("title", "");
        }
        try {
            progress.record(item, kind, episodeId, episodeTitle, mp.getTime(), mp.getLength());
        } catch (Throwable ignored) {}
    }

    /**
     * An unknown saved name makes valueOf throw, and best fit is used instead.
     */
    private void applyAspect(MediaPlayer mp) {
        if (mp == null) return;
        try {
            mp.setVideoScale(MediaPlayer.ScaleType.valueOf(aspect));
        } catch (Throwable t) {
            try { mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT); } catch (Throwable ignored) {}
        }
    }

    /**
     * ASPECTS rows hold the scale name and its label; the choice is saved, applied to VLC and
     * mapped for ExoPlayer.
     */
    private void chooseAspect() {
        String[] labels = new String[TvMath.ASPECTS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = TvMath.ASPECTS[i][1];
        new AlertDialog.Builder(this).setTitle("Aspecto de la imagen")
                .setSingleChoiceItems(labels, TvMath.aspectIndex(aspect), (dialog, which) -> {
                    aspect = TvMath.ASPECTS[which][0];
                    getSharedPreferences("tv_player", MODE_PRIVATE).edit().putString("aspect", aspect).apply();
                    applyAspect(player);
                    if (exo != null) exo.setAspect(exoAspect());
                    Toast.makeText(this, TvMath.ASPECTS[which][1], Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    root.requestFocus();
                }).show();
    }

    /**
     * Seasons appear as tabs in order of first appearance, an empty season is labelled as plain
     * episodes, and the tab of the playing episode opens first.
     */
    private void openEpisodes() {
        if (episodes == null || episodes.length() == 0) return;
        hideOverlay();
        final ArrayList<String> seasons = new ArrayList<>();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject ep = episodes.optJSONObject(i);
            String season = ep != null ? ep.optString("season", "") : "";
            if (!seasons.contains(season)) seasons.add(season);
        }
        JSONObject currentEp = episodes.optJSONObject(episodeIndex);
        int selected = Math.max(0, seasons.indexOf(currentEp != null ? currentEp.optString("season", "") : ""));
        String[] tabs = new String[seasons.size()];
        for (int i = 0; i < tabs.length; i++)
            tabs[i] = seasons.get(i).isEmpty() ? "Episodios" : "Temporada " + seasons.get(i);
        listPanel.open("Episodios", tabs, selected, 96, 54, new TvListPanel.Provider() {
            @Override public ArrayList<TvListPanel.Row> rows(int tab) {
                ArrayList<TvListPanel.Row> rows = new ArrayList<>();
                String season = seasons.get(Math.max(0, Math.min(tab, seasons.size() - 1)));
                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject ep = episodes.optJSONObject(i);
                    if (ep == null || !ep.optString("season", "").equals(season)) continue;
                    boolean playing = i == episodeIndex;
                    final int index = i;
                    rows.add(new TvListPanel.Row(ep.optString("title", "Episodio " + (i + 1)),
                            playing ? "Reproduciendo" : "", ep.optString("image", ""), playing, () -> {
                        listPanel.close();
                        jumpToEpisode(index);
                    }));
                }
                return rows;
            }
        });
    }

    /**
     * Up to 12 titles from the same catalog with artwork and not blocked; picking one saves
     * progress, opens its detail screen and closes the player.
     */
    private void openSuggestions() {
        if (item == null || live || kind == null) return;
        hideOverlay();
        final TvCatalog catalog = TvCatalog.get(this);
        final String type = kind.equals("series") ? "series" : "movie";
        String idField = TvCatalog.idField(type);
        final ArrayList<JSONObject> picks = TvSuggest.pick(catalog.items(type), idField, item.optInt(idField),
                item.optString("category_id", ""), 12, new TvSuggest.Filter() {
            @Override public boolean ok(JSONObject candidate) {
                return !TvUi.artwork(candidate, type).isEmpty() && !catalog.blocked(candidate, type);
            }
        });
        listPanel.open("Más como esto", null, 0, 60, 90, new TvListPanel.Provider() {
            @Override public ArrayList<TvListPanel.Row> rows(int tab) {
                ArrayList<TvListPanel.Row> rows = new ArrayList<>();
                for (JSONObject pick : picks) {
                    rows.add(new TvListPanel.Row(pick.optString("name", "Sin título"),
                            type.equals("series") ? "Serie" : "Película", TvUi.artwork(pick, type), false, () -> {
                        Intent detail = new Intent(TvPlayerActivity.this, TvDetailActivity.class);
                        detail.putExtra("item", pick.toString());
                        detail.putExtra("kind", type);
                        detail.putExtra("base", base);
                        savePosition();
                        startActivity(detail);
                        finish();
                    }));
                }
                return rows;
            }
        });
    }

    /**
     * Entries are chosen by content type and dispatched by their text, so a label change must be
     * matched in the handler below. Audio is listed except for a live ExoPlayer with one track or
     * none, speed cycles 1, 1.25, 1.5, 2 and back to 1, and the last entry retries.
     */
    private void openOptions() {
        final ArrayList<String> entries = new ArrayList<>();
        if (!live || exo == null || exo.audioTracks().size() > 1) entries.add("Audio");
        entries.add("Aspecto de la imagen: " + TvMath.aspectLabel(aspect));
        if (!live) entries.add("Subtítulos");
        if (live && zapIndex >= 0 && zapIndex < zapChannels.size()
                && EpgData.hasGuide(zapChannels.get(zapIndex))) entries.add("Guía de programación");
        if (live) entries.add("Diagnóstico del canal");
        if (!live) entries.add("Velocidad: " + speeds[speedIndex] + "×");
        if (!playList.isEmpty()) entries.add("Episodios");
        if (!live && item != null) entries.add("Más como esto");
        entries.add(muted ? "Activar sonido" : "Silenciar");
        entries.add("Reintentar reproducción");
        final String[] names = entries.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Opciones de reproducción")
                .setItems(names, (dialog, which) -> {
                    String choice = entries.get(which);
                    if (choice.equals("Audio")) {
                        chooseTrack(1);
                        return;
                    }
                    if (choice.startsWith("Aspecto")) {
                        chooseAspect();
                        return;
                    }
                    if (choice.equals("Subtítulos")) {
                        chooseTrack(3);
                        return;
                    }
                    if (choice.equals("Guía de programación")) {
                        showGuide();
                        return;
                    }
                    if (choice.equals("Diagnóstico del canal")) {
                        showDiagnostics();
                        return;
                    }
                    if (choice.equals("Episodios")) {
                        openEpisodes();
                        return;
                    }
                    if (choice.equals("Más como esto")) {
                        openSuggestions();
                        return;
                    }
                    if (choice.startsWith("Velocidad")) {
                        speedIndex = (speedIndex + 1) % speeds.length;
                        if (player != null) player.setRate(speeds[speedIndex]);
                        Toast.makeText(this, "Velocidad " + speeds[speedIndex] + "×", Toast.LENGTH_SHORT).show();
                    } else if (choice.equals("Silenciar") || choice.equals("Activar sonido")) {
                        muted = !muted;
                        if (videoShown && player != null) player.setVolume(muted ? 0 : 100);
                        if (videoShown && exo != null) exo.setMuted(muted);
                    } else {
                        retry();
                    }
                    root.requestFocus();
                })
                .show();
    }

    /**
     * ExoPlayer tracks use their own dialog. For VLC the checked row is the track id the player
     * reports, and picks are remembered for this content unless the entry is the disabled one.
     */
    private void chooseAudioTrack() {
        if (exo != null) {
            chooseExoAudio();
            return;
        }
        MediaPlayer mp = player;
        if (mp == null) return;
        ArrayList<AudioTracks.Entry> tracks = AudioTracks.list(mp);
        for (AudioTracks.Entry track : tracks) track.disabled();
        if (tracks.isEmpty()) {
            Toast.makeText(this, "Todavía no hay pistas de audio: espera unos segundos a que "
                            + "cargue el canal y vuelve a intentarlo",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[tracks.size()];
        int current = VideoGate.trackId(mp, "getAudioTrack");
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = tracks.get(i).label(i);
            if (tracks.get(i).id == current) checked = i;
        }
        new AlertDialog.Builder(this).setTitle("Pista de audio")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    MediaPlayer target = player;
                    if (target == null) return;
                    AudioTracks.Entry pick = tracks.get(which);
                    target.setAudioTrack(pick.id);
                    if (!pick.disabled()) {
                        AudioPreference.remember(this, compatKey(), pick.name, pick.lang);
                    }
                }).show();
    }

    /**
     * Audio goes through chooseAudioTrack; otherwise the player's subtitle tracks are listed with
     * the current one checked, and a tap applies the chosen track id.
     */
    private void chooseTrack(int type) {
        if (type == 1) {
            chooseAudioTrack();
            return;
        }
        MediaPlayer mp = player;
        if (mp == null) return;
        MediaPlayer.TrackDescription[] tracks = type == 1 ? mp.getAudioTracks() : mp.getSpuTracks();
        if (tracks == null || tracks.length == 0) {
            Toast.makeText(this, type == 1
                            ? "Todavía no hay pistas de audio: espera unos segundos a que cargue el "
                                    + "canal y vuelve a intentarlo"
                            : "Este video no trae subtítulos",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[tracks.length];
        int current = VideoGate.trackId(mp, type == 1 ? "getAudioTrack" : "getSpuTrack");
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = VideoGate.trackLabel(tracks[i].name, tracks[i].id, i);
            if (tracks[i].id == current) checked = i;
        }
        new AlertDialog.Builder(this).setTitle(type == 1 ? "Pista de audio" : "Subtítulos")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    MediaPlayer target = player;
                    if (target != null) {
                        if (type == 1) target.setAudioTrack(tracks[which].id);
                        else target.setSpuTrack(tracks[which].id);
                    }
                    dialog.dismiss();
                }).show();
    }
}
