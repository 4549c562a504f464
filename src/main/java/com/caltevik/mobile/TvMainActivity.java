/*
 * Builds the TV hub screen in code: a top bar of tabs with a clock, a page area that shows one
 * cached page per tab, a top layer for the live preview and its expand cover, and a splash that
 * stays until the catalog is ready. onCreate shows the stored catalog first and then refreshes
 * from the network; each onCatalog call rebuilds the pages when the catalog signature changes and
 * then tries the account notices, which run once. The inner Hub is the Host handed to child
 * screens, routing opens to the detail or player activities and placing the preview. Key handling
 * limits arrow moves between tabs, sidebar and content, and Back climbs from content to tab to
 * Home.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Pantalla principal (hub) de la TV. Las pantallas que cuelga reciben un Host. */
public class TvMainActivity extends Activity {

    /** Lo que el hub ofrece a sus pantallas; todo se llama en el hilo de la UI. */
    interface Host {
        /**
         * Short toast on this activity.
         */
        void toast(String msg);

        /** Pide el PIN y ejecuta onUnlocked solo si es correcto. */
        void askPin(Runnable onUnlocked);

        /**
         * Grid column count for the screen width minus the given sidebar width.
         */
        int columns(int sidebarDp);

        int posterWidth(int sidebarDp);

        void open(TvCatalog.Ref ref);

        void resume(TvCatalog.Ref ref);

        void play(TvCatalog.Ref ref);

        /** true si el hub adopta la vista de la vista previa. */
        boolean attachPreview(View preview, FrameLayout frame);

        void detachPreview(View preview);

        void setPreviewExpanded(boolean on);

        boolean canExpandPreview();

        void showExpandCover(Bitmap frame);

        void openLiveOverlay(JSONObject channel, String category);

        void playLive(JSONObject channel, String category);

        /** Id de la vista de la pestana elegida. */
        int selectedTabId();

        void rememberMatchForReturn(MatchesLogic.Match m);

        void playLiveEvent(JSONObject channel, String title, ArrayList<Integer> ids);

        /** Puede ser null: la busqueda ignora entonces la voz. */
        TvVoice voice();
    }

    // Pestanas: clave, texto y numero de IconDrawable.
    static final String[] TABS = {"inicio", "vivo", "peliculas", "series", "partidos", "plataformas", "buscar", "ajustes"};
    private static final String[] LABELS = {"Inicio", "En vivo", "Películas", "Series", "Partidos", "Plataformas", "Buscar", "Ajustes"};
    /**
     * ICONS[i] is the IconDrawable number for TABS[i] and the numbers are not in tab order, so
     * adding a tab needs a matching entry at the same position in TABS, LABELS and ICONS.
     */
    private static final int[] ICONS = {0, 1, 2, 3, 5, 6, 4, 7};
    // Ancho (dp) que pide cada nivel de la barra superior.
    private static final int[] BAR_WIDTHS = {1500, 1300, 1150, 1000, 880, 0};

    private final Handler ui = new Handler(Looper.getMainLooper());
    private TvCatalog catalog;
    private TvVoice voice;
    private FrameLayout root, page, layer;
    private LinearLayout bar;
    private final TextView[] tabs = new TextView[TABS.length];
    private TextView clock;
    private View splash;
    /**
     * Because signature starts as null, the first onCatalog call always rebuilds the pages,
     * whatever signature the catalog has.
     */
    private String current = "inicio", signature;  // null hasta el primer armado
    /**
     * Pages built by build, keyed by tab; dropPages empties it except for the search page.
     */
    private final HashMap<String, View> pages = new HashMap<>();
    private final Hub hub = new Hub();
    private TvHero hero;
    private TvLive live;
    private TvMatches matches;
    private TvSearch search;
    private TvBrowse movies, shows;
    private LinearLayout platformRow, matchRow;
    private View preview, cover;
    private FrameLayout previewFrame;
    /**
     * expanded makes the preview fill the layer; overlayUp marks that the live overlay activity
     * was opened from here, so pausing or stopping does not pause the live page or count as time
     * away; noticesDone keeps startNotices to a single run.
     */
    private boolean expanded, overlayUp, noticesDone;
    private MatchesLogic.Match returnMatch;
    /**
     * leftAt is set in onStop and reset to 0 in onResume, after it was used to decide whether to
     * refresh.
     */
    private long startedAt, leftAt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CrashReport.install(this);
        catalog = TvCatalog.get(this);
        // Logging out here returns before any view exists, so page stays null; onResume, select
        // and dispatchKeyEvent check page for this case.
        if (!catalog.loggedIn()) { loggedOut(); return; }
        voice = new TvVoice(this);
        startedAt = System.currentTimeMillis();
        root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(topBar(), new LinearLayout.LayoutParams(-1, -2));
        page = new FrameLayout(this);
        column.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        // Capa superior: la vista previa adoptada, que puede crecer a pantalla completa.
        layer = new FrameLayout(this);
        root.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        // The preview lives in the top layer, not in its frame, so every layout pass must move it
        // over the frame again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::placePreview);
        splash = splash();
        // Added last so it covers the page and the preview layer; its clickable box absorbs
        // touches until it is removed.
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        ui.post(splashCheck);

        // Catalogo guardado primero, despues la red.
        TvCatalog.Listener loaded = this::onCatalog;
        // The catalog object is shared, so it may already be ready; otherwise the stored copy is
        // loaded first, and refresh always runs so the network result arrives through the same
        // listener.
        if (catalog.ready) onCatalog(false, null); else catalog.loadCached(loaded);
        catalog.refresh(loaded);
        // Perfiles del panel (de otros aparatos): el selector los muestra al llegar.
        ProfileSync.sync(this);
        // Quien esta viendo, si hay mas de un perfil.
        if (ProfileLogic.alive(Profiles.list(this)).length() > 1) {
            // startNotices is skipped while the picker is open, so it is called again once a
            // profile is chosen.
            TvProfilePicker.show(this, false, () -> { profileChosen(); startNotices(); }, true);
        }
    }

    private final Runnable splashCheck = new Runnable() { @Override public void run() {
        if (splash == null) return;
        // Polls every 150 ms until TvMath.splashDone accepts the elapsed time and loading state.
        if (!TvMath.splashDone(System.currentTimeMillis() - startedAt, catalog.ready, catalog.loading)) { ui.postDelayed(this, 150); return; }
        root.removeView(splash); splash = null;
        // Focus goes to the current tab only when the profile picker is not holding it.
        if (!TvProfilePicker.isOpen()) tabs[TvMath.tabIndex(TABS, current)].requestFocus();
    }};

    private View splash() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(TvUi.BG);
        box.setClickable(true);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_logo);
        box.addView(logo, new LinearLayout.LayoutParams(TvUi.dp(this, 180), TvUi.dp(this, 180)));
        box.addView(TvUi.text(this, "Cargando el catálogo…", 18, TvUi.MUTED, false), TvUi.lp(-2, -2, 0, TvUi.dp(this, 18), 0, 0));
        return box;
    }

    // ── Barra superior ──────────────────────────────────────

    private View topBar() {
        // The level picks, from BAR_WIDTHS and the screen width in dp, the logo width, tab
        // padding, text sizes and clock format used below.
        int level = TvMath.topBarLevel(BAR_WIDTHS, TvUi.widthDp(this));
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(TvUi.dp(this, 24), TvUi.dp(this, 10), TvUi.dp(this, 24), TvUi.dp(this, 8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        bar.addView(logo, TvUi.lp(TvUi.dp(this, TvMath.TOP_LOGO_DP[level]), TvUi.dp(this, 40), 0, 0, TvUi.dp(this, 12), 0));
        LinearLayout strip = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            final String key = TABS[i];
            int pad = TvUi.dp(this, TvMath.TOP_TAB_PAD_DP[level]);
            TextView tab = TvUi.text(this, LABELS[i], TvMath.TOP_TAB_SP[level], TvUi.TEXT, true);
            tab.setId(View.generateViewId());
            tab.setSingleLine(true);
            tab.setPadding(pad, TvUi.dp(this, 9), pad, TvUi.dp(this, 9));
            tab.setCompoundDrawablePadding(TvUi.dp(this, 6));
            tab.setBackground(TvUi.focusBackground(this, 0x00000000, 22));
            TvUi.focusable(tab, 1.04f);
            // Al enfocar, la pestana se elige tras una pausa corta; OK la elige y entra.
            final View.OnFocusChangeListener zoom = tab.getOnFocusChangeListener();
            // Every focus change cancels the pending selection, so sweeping across tabs only opens
            // the one focus rests on for 350 ms.
            tab.setOnFocusChangeListener((v, has) -> { zoom.onFocusChange(v, has); ui.removeCallbacks(pendingTab);
                if (has && !key.equals(current)) { pendingKey = key; ui.postDelayed(pendingTab, 350); } });
            // OK selects at once and moves focus down into the page.
            tab.setOnClickListener(v -> { select(key); page.requestFocus(View.FOCUS_DOWN); });
            // Up from a tab points at the tab itself, so focus cannot leave the bar upwards.
            tab.setNextFocusUpId(tab.getId());
            tabs[i] = tab;
            strip.addView(tab, TvUi.lp(-2, -2, 0, 0, TvUi.dp(this, 4), 0));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(strip);
        bar.addView(scroller, new LinearLayout.LayoutParams(0, -2, 1));
        TextView mic = TvUi.button(this, "", false);
        mic.setCompoundDrawables(icon(10, TvUi.TEXT), null, null, null);
        // select builds the search page when needed, so search is set before startVoice is called.
        mic.setOnClickListener(v -> { select("buscar"); search.startVoice(); });
        bar.addView(mic, TvUi.lp(-2, -2, TvUi.dp(this, 8), 0, TvUi.dp(this, 8), 0));
        clock = TvUi.text(this, "", TvMath.TOP_CLOCK_SP[level], TvUi.TEXT, true);
        // The clock format is kept in the tag for tick to read.
        clock.setTag(TvMath.topClockFormat(level, android.text.format.DateFormat.is24HourFormat(this)));
        bar.addView(clock, TvUi.lp(-2, -2, TvUi.dp(this, 8), 0, 0, 0));
        paintTabs();
        return bar;
    }

    private String pendingKey;
    /**
     * Reads pendingKey when it runs, so only the last focused tab is selected.
     */
    private final Runnable pendingTab = () -> select(pendingKey);

    private final Runnable tick = new Runnable() { @Override public void run() {
        clock.setText(new SimpleDateFormat((String) clock.getTag(), new Locale("es")).format(new Date()));
        // Refreshed every 20 s, so the shown minute can lag by up to that.
        ui.postDelayed(this, 20000);
    }};

    private android.graphics.drawable.Drawable icon(int n, int color) {
        IconDrawable d = new IconDrawable(n, color);
        d.setBounds(0, 0, TvUi.dp(this, 22), TvUi.dp(this, 22));
        return d;
    }

    /**
     * A new IconDrawable is created for each tab because its color is given at construction.
     */
    private void paintTabs() {
        for (int i = 0; i < TABS.length; i++) {
            int color = TABS[i].equals(current) ? TvUi.ACCENT : TvUi.TEXT;
            tabs[i].setTextColor(color);
            tabs[i].setCompoundDrawables(icon(ICONS[i], color), null, null, null);
        }
    }

    // ── Paginas ─────────────────────────────────────────────

    /** Muestra la pagina de la pestana; las paginas se crean una vez y se guardan. */
    void select(String key) {
        // A null page means onCreate stopped early at logout.
        if (key == null || page == null) return;
        if (!key.equals(current)) {
            // The hero and live page are paused only when leaving their tab; selecting the same
            // tab again leaves them running.
            if ("inicio".equals(current) && hero != null) hero.pause();
            if ("vivo".equals(current) && live != null) live.pause();
        }
        current = key;
        paintTabs();
        View view = pages.get(key);
        // Each page is built once and reused from the map until dropPages.
        if (view == null) { view = build(key); pages.put(key, view); }
        // The view is detached from any old parent before being added, since a cached view cannot
        // have two parents; if it is already in page nothing moves.
        if (view.getParent() != page) { page.removeAllViews(); if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view); page.addView(view, new FrameLayout.LayoutParams(-1, -1)); }
        if ("inicio".equals(key) && hero != null) hero.resume();
        if ("vivo".equals(key) && live != null) { live.resume(); live.link(); }
        // Down links are cleared on every tab, then only the live and matches tabs point Down at
        // their entry view.
        for (TextView tab : tabs) tab.setNextFocusDownId(View.NO_ID);
        if ("vivo".equals(key) && live != null) tabs[TvMath.tabIndex(TABS, key)].setNextFocusDownId(live.entry().getId());
        if ("partidos".equals(key) && matches != null) tabs[TvMath.tabIndex(TABS, key)].setNextFocusDownId(matches.entry());
    }

    private View build(String key) {
        switch (key) {
            case "vivo": live = new TvLive(this, catalog, hub); return live.view();
            case "peliculas": movies = new TvBrowse(this, catalog, "movie", hub); return padded(movies.view());
            case "series": shows = new TvBrowse(this, catalog, "series", hub); return padded(shows.view());
            case "partidos": matches = new TvMatches(this, catalog, hub); return padded(matches.view());
            case "plataformas": return platformsPage();
            // The TvSearch instance survives dropPages and is reused when the page is wrapped
            // again.
            case "buscar": if (search == null) search = new TvSearch(this, catalog, hub); return padded(search.view());
            // The hub is passed twice: once as Host and once as TvAccount.Actions.
            case "ajustes": FrameLayout box = new FrameLayout(this); TvAccount.build(this, catalog, box, hub, hub); return padded(box);
            default: return home();
        }
    }

    private View padded(View v) {
        FrameLayout box = new FrameLayout(this);
        box.setPadding(TvUi.dp(this, 24), TvUi.dp(this, 4), TvUi.dp(this, 24), 0);
        box.addView(v, new FrameLayout.LayoutParams(-1, -1));
        return box;
    }

    /** Inicio: el destacado y sus filas. */
    private View home() {
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(TvUi.dp(this, 24), TvUi.dp(this, 6), TvUi.dp(this, 24), TvUi.dp(this, 40));
        col.setClipChildren(false);
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        // The old hero is stopped before a new one replaces it.
        if (hero != null) hero.stop();
        hero = new TvHero(this, catalog, hub, scroll);
        col.addView(hero.view(), TvUi.lp(-1, hero.height(), 0, 0, 0, TvUi.dp(this, 14)));
        hero.start(catalog.hero(), 0);
        // Up to 12 movies then up to 12 series, movies listed first.
        ArrayList<TvCatalog.Ref> going = catalog.continueWatching("movie", 12);
        going.addAll(catalog.continueWatching("series", 12));
        posterRow(col, "Seguir viendo", 9, going, true);
        matchRow = row(col, "Partidos de hoy", 5);
        fillMatches();
        // fillMatches is the callback, so when MatchesStore refreshes data older than 60 000 ms
        // the row is refilled from the store.
        MatchesStore.refreshIfOlder(this, 60000L, this::fillMatches);
        posterRow(col, "Recomendados", 8, catalog.recommended(), false);
        platformRow = row(col, "Plataformas", 6);
        fillPlatforms(platformRow, null);
        posterRow(col, "Películas recién agregadas", 2, catalog.newest("movie", 20), false);
        posterRow(col, "Series recién agregadas", 3, catalog.newest("series", 20), false);
        return scroll;
    }

    /** Titulo con icono y una fila horizontal; devuelve la fila (oculta mientras este vacia). */
    private LinearLayout row(LinearLayout col, String title, int icon) {
        TextView head = TvUi.accentTitle(TvUi.text(this, title, 20, TvUi.TEXT, true));
        head.setCompoundDrawables(icon(icon, TvUi.ACCENT), null, null, null);
        col.addView(head, TvUi.lp(-2, -2, 0, TvUi.dp(this, 12), 0, TvUi.dp(this, 6)));
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipChildren(false);
        LinearLayout line = new LinearLayout(this);
        line.setClipChildren(false);
        line.setPadding(0, TvUi.dp(this, 4), 0, TvUi.dp(this, 4));
        hs.addView(line);
        col.addView(hs);
        // The tag keeps the title and scroller so shown can hide both while the row is empty.
        line.setTag(new View[]{head, hs});
        return line;
    }

    private static void shown(LinearLayout line) {
        for (View v : (View[]) line.getTag()) v.setVisibility(line.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void posterRow(LinearLayout col, String title, int icon, List<TvCatalog.Ref> refs, final boolean resume) {
        LinearLayout line = row(col, title, icon);
        int w = TvMath.rowCardWidth(TvUi.widthDp(this));
        ViewingState state = catalog.viewing();
        for (final TvCatalog.Ref ref : refs) {
            JSONObject h = resume ? state.findHistory(ref.item, ref.kind) : null;
            // Progress is position over duration, e.g. 1800 of 3600 gives 0.5; -1 when there is no
            // history or the duration is 0.
            float p = h != null && h.optLong("duration") > 0 ? (float) h.optLong("position") / h.optLong("duration") : -1f;
            // Posters are 2:3, e.g. a width of 200 gives a height of 300.
            View card = TvUi.posterCard(this, ref.item, ref.kind, w, w * 3 / 2,
                    h == null ? null : h.optString("episode_name", ""), p, v -> { if (resume) hub.resume(ref); else hub.open(ref); });
            // Long press toggles the favorite, and the toast reads the state after the toggle.
            card.setOnLongClickListener(v -> { ViewingState s = catalog.viewing(); s.toggle(ref.item, ref.kind);
                hub.toast(s.isFavorite(ref.item, ref.kind) ? "Añadido a favoritos" : "Quitado de favoritos"); return true; });
            line.addView(card, TvUi.lp(-2, -2, 0, 0, TvUi.dp(this, 8), 0));
        }
        shown(line);
    }

    private void fillMatches() {
        if (matchRow == null || isFinishing()) return;
        matchRow.removeAllViews();
        // Match times are compared in seconds.
        long now = System.currentTimeMillis() / 1000L;
        int w = TvMath.matchCardWidth(TvUi.widthDp(this));
        // At most 12 matches, filtered against the channels the catalog has.
        for (MatchesLogic.Match m : MatchesLogic.visibleFor(MatchesStore.matches(this), now, 12, catalog.channels)) {
            View card = TvMatches.homeCard(this, catalog, hub, m, now, w);
            ((LinearLayout.LayoutParams) card.getLayoutParams()).rightMargin = TvUi.dp(this, TvMath.MATCH_CARD_GAP);
            matchRow.addView(card);
        }
        shown(matchRow);
    }

    /** Tarjetas de plataforma (logo o nombre); OK muestra sus titulos en la cuadricula dada o en su pagina. */
    private void fillPlatforms(LinearLayout line, final FrameLayout grid) {
        if (line == null) return;
        line.removeAllViews();
        int side = TvMath.platformCardSide(TvUi.widthDp(this));
        for (final String name : TvPlatforms.get(this).snapshot()) {
            FrameLayout face = new FrameLayout(this);
            Bitmap logo = PlatformLogos.cached(name);
            if (logo != null) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(logo);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                face.addView(image, new FrameLayout.LayoutParams(-1, -1));
            } else {
                TextView label = TvUi.text(this, name, 16, TvUi.TEXT, true);
                label.setGravity(Gravity.CENTER);
                face.addView(label, new FrameLayout.LayoutParams(-1, -1));
            }
            face.setPadding(TvUi.dp(this, 12), TvUi.dp(this, 12), TvUi.dp(this, 12), TvUi.dp(this, 12));
            // Cards are two thirds as tall as wide, e.g. a side of 150 gives 100 dp.
            FrameLayout card = TvUi.ringCard(this, face, new FrameLayout.LayoutParams(TvUi.dp(this, side), TvUi.dp(this, side * 2 / 3)), TvUi.CARD, 14, TvUi.ACCENT);
            TvUi.focusable(card, 1.05f);
            card.setOnClickListener(v -> showPlatform(name, grid));
            line.addView(card, TvUi.lp(-2, -2, 0, 0, TvUi.dp(this, 10), 0));
        }
        shown(line);
    }

    private void showPlatform(final String name, final FrameLayout grid) {
        // From the home row there is no grid: the platforms tab is selected, which builds
        // platformGrid, and the call repeats with that grid.
        if (grid == null) { select("plataformas"); showPlatform(name, platformGrid); return; }
        // The grid is filled only once platform data is loaded, which can happen after the
        // activity is finishing, hence the check.
        TvPlatforms.get(this).whenLoaded(() -> {
            if (isFinishing()) return;
            grid.removeAllViews();
            TvGrid g = new TvGrid(this, hub, 0);
            grid.addView(g.build(TvPlatforms.get(this).titles(name, catalog), name), new FrameLayout.LayoutParams(-1, -1));
            g.focusFirst();
        });
    }

    private FrameLayout platformGrid;
    private LinearLayout platformPageRow;

    private View platformsPage() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        platformGrid = new FrameLayout(this);
        platformPageRow = row(col, "Plataformas", 6);
        fillPlatforms(platformPageRow, platformGrid);
        // With no platform cards the grid shows a message instead of staying blank.
        if (platformPageRow.getChildCount() == 0)
            platformGrid.addView(TvUi.text(this, "Todavía no hay plataformas con títulos de tu lista.", 17, TvUi.MUTED, false));
        col.addView(platformGrid, new LinearLayout.LayoutParams(-1, 0, 1));
        return padded(col);
    }

    /** Suelta todas las paginas (menos la busqueda) para rehacerlas con el catalogo nuevo. */
    private void dropPages() {
        // The hero and live page are stopped and the matches page destroyed before their views are
        // let go.
        if (hero != null) { hero.stop(); hero = null; }
        if (live != null) { live.destroy(); live = null; }
        if (matches != null) { matches.destroy(); matches = null; }
        // Only the search page is kept, so its TvSearch and view are reused after the rebuild.
        View keep = pages.get("buscar");
        pages.clear();
        if (keep != null) pages.put("buscar", keep);
        // Nulling the rows makes fillMatches and platformsChanged do nothing until the pages are
        // built again.
        matchRow = platformRow = platformPageRow = null;
        movies = shows = null;
    }

    private void rebuild() {
        signature = catalog.signature();
        // Read before dropPages, because dropping the pages removes the focused view and the focus
        // would be lost.
        boolean inPage = getCurrentFocus() != null && !isInside(getCurrentFocus(), bar);
        dropPages();
        // select builds the current page again from the new catalog.
        select(current);
        if (inPage || getCurrentFocus() == null) tabs[TvMath.tabIndex(TABS, current)].requestFocus();
    }

    private static boolean isInside(View v, View parent) {
        // Walks the parent chain up to the root.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == parent) return true;
        return false;
    }

    // ── Catalogo, avisos y perfiles ─────────────────────────

    private void onCatalog(boolean fresh, String problem) {
        // Catalog callbacks can arrive after the activity was closed.
        if (isFinishing() || isDestroyed()) return;
        if (problem != null) hub.toast(problem);
        if (!catalog.loggedIn()) { loggedOut(); return; }
        // Pages are rebuilt only when the catalog signature changed, so repeated identical loads
        // keep scroll and focus.
        if (!catalog.signature().equals(signature)) rebuild();
        // Platform titles are synced only after a network refresh, not after the stored copy.
        if (fresh) TvPlatforms.get(this).syncSummary(this::platformsChanged);
        // Una cuenta vencida o inhabilitada entra pero no trae listados: el aviso sale igual.
        startNotices();
    }

    private void platformsChanged() {
        if (isFinishing()) return;
        fillPlatforms(platformRow, null);
        fillPlatforms(platformPageRow, platformGrid);
    }

    /** Tras el primer refresco y con el selector de perfil cerrado: aviso de cuenta y oferta de actualizacion. */
    private void startNotices() {
        // Waits for the first account refresh with no load in progress and the picker closed;
        // noticesDone is set before showing so later calls do nothing.
        if (noticesDone || TvProfilePicker.isOpen() || catalog.loading || !catalog.accountFresh) return;
        noticesDone = true;
        long now = System.currentTimeMillis();
        String user = catalog.account();
        AccountStatus st = AccountStatus.from(catalog.api.accountInfo(), now);
        int mode = TvAccountNotice.decide(this, user, st, now, getIntent().getBooleanExtra("welcome", false), false);
        if (mode == TvAccountNotice.EXPIRED) {
            // The expired notice is shown once per catalog instance; later decisions that it is
            // expired show nothing.
            if (catalog.expiredNoticeShown) mode = TvAccountNotice.NONE; else catalog.expiredNoticeShown = true;
        }
        // The welcome extra is removed after the first decision, so it counts only once.
        getIntent().removeExtra("welcome");
        TvAccountNotice.show(this, user, st, now, mode, () -> {
            // The update offer comes only after the account notice is done.
            if (!isFinishing()) TvUpdate.offer(this, TvUpdateCheck.from(catalog.config, 107));
        });
    }

    private void profileChosen() {
        catalog.resetViewing();
        rebuild();
    }

    private void detail(TvCatalog.Ref ref, String flag) {
        // Without a base the detail screen cannot build stream addresses, so it is not opened.
        if (catalog.base == null) { hub.toast("Todavía se está cargando el catálogo"); return; }
        Intent intent = new Intent(this, TvDetailActivity.class)
                .putExtra("item", ref.item.toString()).putExtra("kind", ref.kind).putExtra("base", catalog.base);
        if (flag != null) intent.putExtra(flag, true);
        startActivity(intent);
    }

    /** Intent del reproductor en vivo con los extras que lee TvPlayerActivity. */
    private Intent liveIntent(Class<?> target, JSONObject channel, String category) {
        // optInt gives 0 when the channel has no stream_id.
        int id = channel.optInt("stream_id");
        try {
            return new Intent(this, target).putExtra("kind", "live").putExtra("base", catalog.base)
                    .putExtra("url", catalog.api.stream(catalog.base, "live", id, LiveFormat.ext(this, "l:" + id)))
                    .putExtra("title", channel.optString("name", "Canal")).putExtra("item", channel.toString())
                    .putExtra("channelId", id).putExtra("category", category == null ? "" : category);
        } catch (Exception e) {
            // Any failure building the stream address is reported as the catalog still loading,
            // and the caller starts nothing.
            hub.toast("Todavía se está cargando el catálogo");
            return null;
        }
    }

    private void dropCover() {
        if (cover != null) { layer.removeView(cover); cover = null; }
    }

    private void placePreview() {
        if (preview == null || previewFrame == null) return;
        // Hidden when its frame is off screen, unless it is expanded to full screen.
        boolean visible = expanded || previewFrame.isShown();
        preview.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
        // The default is margins 0 and -1 (MATCH_PARENT) for width and height, which is the
        // expanded layout.
        int[] r = {0, 0, -1, -1};
        if (!expanded) {
            int[] a = new int[2], o = new int[2];
            previewFrame.getLocationInWindow(a);
            layer.getLocationInWindow(o);
            // The frame position is taken relative to the layer origin, since the preview's
            // margins are measured inside the layer.
            r = TvMath.previewRect(a[0], a[1], previewFrame.getWidth(), previewFrame.getHeight(), o[0], o[1], TvUi.dp(this, 3));
        }
        // Runs on every global layout; setting unchanged params would request another layout and
        // repeat without end.
        if (lp.leftMargin == r[0] && lp.topMargin == r[1] && lp.width == r[2] && lp.height == r[3]) return;
        lp.leftMargin = r[0]; lp.topMargin = r[1]; lp.width = r[2]; lp.height = r[3];
        preview.setLayoutParams(lp);
    }

    private void overlayBack() {
        overlayUp = false;
        dropCover();
        // The live page ends the overlay itself; without it only the expanded flag is cleared.
        if (live != null) live.endOverlay(); else expanded = false;
        placePreview();
    }

    // ── Host ────────────────────────────────────────────────

    /** Lo que el hub da a sus pantallas (Host) y a Ajustes (TvAccount.Actions). */
    private final class Hub implements Host, TvAccount.Actions {
        @Override public void refreshAccount() { refreshAccount("Control parental"); }

        @Override public void refreshAccount(String focus) {
            // Dropping the cached page makes the next select build Settings again with fresh
            // account data.
            pages.remove("ajustes");
            if (!"ajustes".equals(current)) return;
            select("ajustes");
            // Focus is restored to the view tagged with the given text, e.g. "Control parental".
            View target = page.findViewWithTag(focus);
            if (target != null) target.requestFocus();
        }

        @Override public void loggedOut() { TvMainActivity.this.loggedOut(); }

        @Override public void showProfiles() { TvMainActivity.this.showProfiles(); }

        @Override public void toast(String msg) { Toast.makeText(TvMainActivity.this, msg, Toast.LENGTH_SHORT).show(); }

        @Override public void askPin(Runnable onUnlocked) {
            TvAccount.verifyPin(TvMainActivity.this, catalog, "Categoría protegida", "Introduce el PIN parental para continuar.", onUnlocked);
        }

        @Override public int columns(int sidebarDp) { return TvMath.columns(TvUi.widthDp(TvMainActivity.this), sidebarDp); }

        @Override public int posterWidth(int sidebarDp) { return TvMath.posterWidth(TvUi.widthDp(TvMainActivity.this), sidebarDp); }

        @Override public void open(TvCatalog.Ref ref) {
            // Live channels go straight to the player; everything else opens the detail screen.
            if (ref.kind.equals("live")) playLive(ref.item, ref.item.optString("category_id", ""));
            else detail(ref, null);
        }

        @Override public void resume(TvCatalog.Ref ref) { detail(ref, "resume"); }

        @Override public void play(TvCatalog.Ref ref) { detail(ref, "autoplay"); }

        @Override public void playLive(JSONObject channel, String category) {
            Intent intent = liveIntent(TvPlayerActivity.class, channel, category);
            if (intent != null) startActivity(intent);
        }

        @Override public void openLiveOverlay(JSONObject channel, String category) {
            Intent intent = liveIntent(TvLiveOverlayActivity.class, channel, category);
            // overlayUp is set even when no intent could be built; overlayBack is then posted to
            // undo it.
            overlayUp = true;
            if (intent != null) { startActivity(intent); overridePendingTransition(0, 0); }
            else ui.post(TvMainActivity.this::overlayBack);
        }

        @Override public void playLiveEvent(JSONObject channel, String title, ArrayList<Integer> ids) {
            Intent intent = liveIntent(TvPlayerActivity.class, channel, channel.optString("category_id", ""));
            if (intent != null) startActivity(intent.putExtra("eventTitle", title).putIntegerArrayListExtra("eventIds", ids));
        }

        /**
         * Math.max guards a -1 from tabIndex by falling back to the first tab.
         */
        @Override public int selectedTabId() { return tabs[Math.max(0, TvMath.tabIndex(TABS, current))].getId(); }

        @Override public void rememberMatchForReturn(MatchesLogic.Match m) { returnMatch = m; }

        @Override public TvVoice voice() { return voice; }

        // La vista previa de TvLive vive en la capa superior, encima de su marco.
        @Override public boolean attachPreview(View view, FrameLayout frame) {
            preview = view;
            previewFrame = frame;
            // Added at 1 x 1 until placePreview sizes and positions it over the frame.
            layer.addView(view, new FrameLayout.LayoutParams(1, 1));
            return true;
        }

        @Override public void detachPreview(View view) {
            layer.removeView(view);
            // State is cleared only when the view removed is the one being tracked.
            if (view == preview) { preview = null; previewFrame = null; expanded = false; }
        }

        @Override public void setPreviewExpanded(boolean on) {
            expanded = on;
            placePreview();
        }

        @Override public boolean canExpandPreview() {
            // Expanding needs the preview attached, the live tab shown and no overlay already up.
            return preview != null && !overlayUp && "vivo".equals(current) && preview.isAttachedToWindow();
        }

        @Override public void showExpandCover(Bitmap frame) {
            dropCover();
            ImageView image = new ImageView(TvMainActivity.this);
            image.setImageBitmap(frame);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            cover = image;
            layer.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            // La cubierta se quita cuando el reproductor muestra imagen real.
            PlayerHandoff.holdHostCover(() -> ui.post(TvMainActivity.this::dropCover));
        }
    }

    private void loggedOut() {
        catalog.logout();
        TvPlatforms.get(this).reset();
        Intent intent = new Intent(this, TvLoginActivity.class);
        // Clearing the task keeps Back from returning to this hub after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showProfiles() {
        TvProfilePicker.show(this, false, this::profileChosen);
    }

    // ── Ciclo de vida y teclas ──────────────────────────────

    @Override protected void onResume() {
        super.onResume();
        // Both are null only after logout in onCreate, when nothing was built.
        if (catalog == null || page == null) return;
        TvUpdate.resumeAfterPermission(this);
        DeviceHeartbeat.send(this);
        ui.removeCallbacks(tick);
        // Runs once now so the clock is right at once, then keeps itself scheduled.
        tick.run();
        // Coming back from the overlay activity: the cover is removed and the preview returned.
        if (overlayUp) overlayBack();
        else if ("vivo".equals(current) && live != null) live.resume();
        // Lo visto o marcado en el reproductor (recientes, favoritos) se ve al volver.
        if ("vivo".equals(current) && live != null) live.reload();
        if ("inicio".equals(current) && hero != null) hero.resume();
        if (returnMatch != null) { TvMatchDetail.show(this, catalog, hub, returnMatch); returnMatch = null; }
        // leftAt is set only by onStop outside an overlay, so coming back from the overlay never
        // triggers this.
        if (TvMath.awayLongEnough(leftAt, System.currentTimeMillis())) {
            // Tras un rato fuera: catalogo al dia y, con varios perfiles, de nuevo quien mira.
            catalog.refresh(this::onCatalog);
            if (ProfileLogic.alive(Profiles.list(this)).length() > 1) showProfiles();
        }
        leftAt = 0;
    }

    @Override protected void onPause() {
        super.onPause();
        TvUpdate.notePaused();
        ui.removeCallbacks(tick);
        if (hero != null) hero.pause();
        // While the overlay activity is up the live page is not paused here.
        if (live != null && !overlayUp) live.pause();
    }

    @Override protected void onStop() {
        super.onStop();
        // Time spent in the overlay does not count as time away.
        if (!overlayUp) leftAt = System.currentTimeMillis();
    }

    @Override protected void onDestroy() {
        // Removes the clock tick, splash poll and pending tab selection along with any other
        // posts.
        ui.removeCallbacksAndMessages(null);
        dropPages();
        if (voice != null) voice.destroy();
        // Sin hub no queda vista previa a la que devolver el reproductor de la ampliacion.
        TvLiveOverlayActivity overlay = TvLiveOverlayActivity.current();
        // With the hub gone there is no preview for the overlay's player to return to.
        if (overlay != null && TvLiveOverlayActivity.isVisible()) overlay.finishWithoutReturn();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (voice != null) voice.onPermissionResult(requestCode, grants);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The voice search gets the result first; only results it does not take go to the default
        // handling.
        if (voice == null || !voice.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key presses are inspected; releases and repeats of other actions pass through.
        if (page == null || e.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
        int key = e.getKeyCode();
        View focus = getCurrentFocus();
        // The search key opens the search tab and starts voice input at once.
        if (key == KeyEvent.KEYCODE_SEARCH) { select("buscar"); search.startVoice(); return true; }
        // Assumes the four arrow key codes are consecutive in the order up, down, left, right,
        // matching dirs.
        if (key >= TvMath.KEY_UP && key <= TvMath.KEY_RIGHT && focus != null) {
            // Solo se cambia de seccion (pestanas, barra lateral, contenido) con la tecla que toca.
            int[] dirs = {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT};
            View next = focus.focusSearch(dirs[key - TvMath.KEY_UP]);
            // When TvMath.moveAllowed refuses the move between sections the key is consumed, so
            // focus stays where it is.
            if (next != null && !TvMath.moveAllowed(section(focus), section(next), key)) return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /** Al volver el foco a la ventana (tras un dialogo) sin vista enfocada, a la pestana elegida. */
    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Skipped while the splash is up, since splashCheck sets the focus when it removes it.
        if (has && page != null && splash == null && getCurrentFocus() == null) tabs[TvMath.tabIndex(TABS, current)].requestFocus();
    }

    /** Atras: del contenido a su pestana, de la pestana a Inicio; en Inicio sale. */
    @Override public void onBackPressed() {
        View focus = getCurrentFocus();
        // From content, focus goes to its tab; from a tab other than Home, Home is selected; on
        // Home the activity closes.
        if (page != null && focus != null && !isInside(focus, bar)) tabs[TvMath.tabIndex(TABS, current)].requestFocus();
        else if (page != null && !"inicio".equals(current)) { select("inicio"); tabs[0].requestFocus(); }
        else super.onBackPressed();
    }

    private int section(View v) {
        if (isInside(v, bar)) return TvMath.SECTION_TABS;
        // Only the movies and series pages have a sidebar section.
        TvBrowse browse = "peliculas".equals(current) ? movies : "series".equals(current) ? shows : null;
        if (browse != null && browse.inSidebar(v)) return TvMath.SECTION_SIDEBAR;
        return TvMath.SECTION_CONTENT;
    }
}
