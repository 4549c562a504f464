/*
 * Builds and runs a three-pane live-TV screen inside the hub: a category list with its own search
 * field, a paged channel list (or a two-column card grid on kids profiles), and a 16:9 preview
 * player showing the focused channel's current and next programme with guide and favorite buttons.
 * Focusing a category schedules its selection after a short delay. Selecting it gathers that
 * category's channels into inCategory, and applyChannelFilter narrows them by the channel search
 * and builds rows one page at a time. Clicking a row plays it in the preview, and clicking the
 * playing channel again opens it full screen, either by expanding the preview in place or by
 * launching the host's player, handing over the running player when it can. endOverlay takes a
 * returned player back, and link rewires every D-pad neighbor after each rebuild.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

/** The in-hub Live mode: [categories][channels][piloto automatico que reproduce]. EPG actual +
 *  siguiente, recientes, favoritos y busqueda. */
final class TvLive {

    private static final String RECENT = "__recent__";
    private static final String FAVORITES = "__favorites__";
    /**
     * PAGE is how many rows one appendRows call builds; more are appended as focus nears the end.
     * GRID_COLS is the width of the kids grid, and MAX_RECENT is handed to LiveLogic.pushRecent
     * when a channel is remembered.
     */
    private static final int PAGE = 60;
    private static final int GRID_COLS = 2;
    private static final int MAX_RECENT = 20;

    /**
     * One drawn category entry. The label and count views are kept so that styleCats and
     * toggleFavorite can restyle the entry or change its number without rebuilding the list.
     */
    private static final class Cat {
        String id, label; int count; TextView labelView, countView; LinearLayout view;
    }
    /**
     * One built channel row or kids card. now holds the current programme title, star the favorite
     * mark and dot the playing mark. requested records that an EPG request was already sent, so
     * each row asks at most once.
     */
    private static final class Row {
        JSONObject item; LinearLayout view; TextView now, star; View dot; boolean requested;
    }

    private final Activity activity;
    private final TvCatalog catalog;
    private final TvMainActivity.Host host;
    private final Epg epg;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final LinearLayout root;
    private final EditText catSearch;
    private final ScrollView catScroll;
    private final LinearLayout catList;
    private final EditText chanSearch;
    private final ScrollView chanScroll;
    private final LinearLayout chanList;
    private final TvPreview preview;
    private final RatioFrame previewFrame;
    private final TextView title, nowLine, timeLine, nextLine, epgButton, favButton;
    private final HeartToggle heart;
    private final android.widget.ProgressBar bar;

    /**
     * opening is true while a preview frame is being captured before going full screen, so a
     * second OK cannot start another capture.
     */
    private boolean destroyed, opening;
    private boolean paused;
    private boolean recentHintShown;        // una sola vez por vida del hub
    private Runnable categoryJob;           // seleccion diferida al enfocar la categoria
    /**
     * kidsGrid is re-read from the active profile on every applyChannelFilter. kidsLine is the
     * grid line that appendRows is currently filling with cells.
     */
    private boolean kidsGrid;
    private LinearLayout kidsLine;
    private String category = "";
    private final ArrayList<Cat> cats = new ArrayList<>();
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * inCategory holds every unblocked channel of the selected category, channels holds the subset
     * matching the search text, and shown counts how many entries of channels already have rows.
     */
    private ArrayList<JSONObject> inCategory = new ArrayList<>();
    private ArrayList<JSONObject> channels = new ArrayList<>();
    private int shown;
    /**
     * Channel count per category id, with "" holding the total. It is computed only from unblocked
     * channels.
     */
    private HashMap<String, Integer> counts = new HashMap<>();

    /**
     * The row last focused or previewed. The heart, the favorite button and the guide button act
     * on it.
     */
    private Row focused;
    /**
     * playingItem and playingId describe the channel in the preview and survive row rebuilds.
     * playing is that channel's row only while such a row is built, so rebuilt rows with the same
     * stream_id can take the dot back.
     */
    private JSONObject playingItem;
    private int playingId;
    private Row playing;
    private boolean overlayUp;              // reproductor a pantalla completa encima
    private boolean settingText;            // evita bucles al limpiar la busqueda por codigo

    TvLive(Activity activity, TvCatalog catalog, TvMainActivity.Host host) {
        this.activity = activity;
        this.catalog = catalog;
        this.host = host;
        this.epg = catalog.epg();

        int gap = TvUi.dp(activity, 6);
        root = new LinearLayout(activity);
        root.setPadding(gap, gap, gap, 0);

        // --- pane 1: categorias + su buscador ---
        LinearLayout catPane = new LinearLayout(activity);
        catPane.setOrientation(LinearLayout.VERTICAL);
        catSearch = searchField("Buscar categoría");
        catPane.addView(catSearch, TvUi.lp(-1, TvUi.dp(activity, 46), 0, 0, 0, TvUi.dp(activity, 8)));
        catScroll = new ScrollView(activity);
        catScroll.setVerticalScrollBarEnabled(false);
        catList = new LinearLayout(activity);
        catList.setOrientation(LinearLayout.VERTICAL);
        catScroll.addView(catList);
        catPane.addView(catScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(catPane, weighted(0.27f, 0, TvUi.dp(activity, 12)));

        // --- pane 2: canales + su buscador ---
        LinearLayout chanPane = new LinearLayout(activity);
        chanPane.setOrientation(LinearLayout.VERTICAL);
        chanSearch = searchField("Buscar canales");
        chanPane.addView(chanSearch, TvUi.lp(-1, TvUi.dp(activity, 46), 0, 0, 0, TvUi.dp(activity, 8)));
        chanScroll = new ScrollView(activity);
        chanScroll.setVerticalScrollBarEnabled(false);
        chanList = new LinearLayout(activity);
        chanList.setOrientation(LinearLayout.VERTICAL);
        chanScroll.addView(chanList);
        chanPane.addView(chanScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(chanPane, weighted(0.31f, 0, TvUi.dp(activity, 12)));

        // --- pane 3: reproductor piloto automatico + datos del canal ---
        LinearLayout detail = new LinearLayout(activity);
        detail.setOrientation(LinearLayout.VERTICAL);
        preview = new TvPreview(activity);
        previewFrame = new RatioFrame(activity);
        // Si el host no adopta la vista de video, se monta aqui mismo.
        if (!host.attachPreview(preview.view(), previewFrame)) {
            previewFrame.addView(preview.view(), new FrameLayout.LayoutParams(-1, -1));
        }
        previewFrame.setBackground(TvUi.focusBackground(activity, 0xFF000000, 16));
        // Marco enfocable: se enfoca con el mando y OK abre a pantalla completa.
        previewFrame.setPadding(TvUi.dp(activity, 3), TvUi.dp(activity, 3),
                TvUi.dp(activity, 3), TvUi.dp(activity, 3));
        TvUi.focusable(previewFrame, 1f);
        detail.addView(previewFrame, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout infoRow = new LinearLayout(activity);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        title = TvUi.text(activity, "Elige un canal", 22, 0xFFFFFFFF, true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        infoRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        heart = new HeartToggle(activity);
        infoRow.addView(heart, TvUi.lp(TvUi.dp(activity, 44), TvUi.dp(activity, 44)));
        detail.addView(infoRow, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 8), 0, 0));

        nowLine = TvUi.text(activity, "", 15, TvUi.ACCENT, true);
        nowLine.setSingleLine(true);
        nowLine.setEllipsize(android.text.TextUtils.TruncateAt.END);
        detail.addView(nowLine);
        timeLine = TvUi.text(activity, "", 12, TvUi.MUTED, false);
        timeLine.setSingleLine(true);
        detail.addView(timeLine, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 1), 0, TvUi.dp(activity, 4)));
        // The maximum is 1000 so that showInfo can store a progress fraction times 1000; a
        // programme 25% through shows as 250.
        bar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(TvUi.ACCENT));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x44FFFFFF));
        bar.setVisibility(View.GONE);
        detail.addView(bar, TvUi.lp(-1, TvUi.dp(activity, 5)));
        nextLine = TvUi.text(activity, "", 12, TvUi.TEXT, false);
        nextLine.setSingleLine(true);
        nextLine.setEllipsize(android.text.TextUtils.TruncateAt.END);
        detail.addView(nextLine, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 5), 0, 0));

        // Botones debajo de la informacion del canal: uno para la guia completa y otro para
        // favoritos.
        LinearLayout actionsRow = new LinearLayout(activity);
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);
        epgButton = TvUi.button(activity, "EPG", false);
        favButton = TvUi.button(activity, "Agregar a los favoritos", false);
        actionsRow.addView(epgButton, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 10), 0));
        actionsRow.addView(favButton);
        detail.addView(actionsRow, TvUi.lp(-1, -2, 0,
                TvUi.dp(activity, 10), 0, 0));
        root.addView(detail, weighted(0.42f, 0, 0));

        // Generated ids let link point setNextFocus*Id at these views. Category and channel views
        // get their ids when they are built.
        for (View v : new View[]{catSearch, chanSearch, previewFrame, heart, epgButton, favButton})
            v.setId(View.generateViewId());

        // OK on the frame opens the playing channel full screen. With nothing playing, it acts
        // like a click on the focused row, which starts that channel in the preview.
        previewFrame.setOnClickListener(v -> {
            if (playingItem != null) openFullscreen(playingItem);
            else if (focused != null) activate(focused);
        });
        heart.setOnClickListener(v -> { if (focused != null) toggleFavorite(focused); });
        favButton.setOnClickListener(v -> { if (focused != null) toggleFavorite(focused); });
        epgButton.setOnClickListener(v -> showGuide());

        // Each edit redraws the category list and then relinks, because every category view and
        // its id is replaced.
        catSearch.addTextChangedListener(new SimpleWatcher() {
            @Override void changed() { renderCategories(); link(); }
        });
        // settingText is true while selectCategory clears this field, so that clear does not run
        // the filter. selectCategory runs the filter itself right after.
        chanSearch.addTextChangedListener(new SimpleWatcher() {
            @Override void changed() {
                if (!settingText) applyChannelFilter(false);
            }
        });

        counts = LiveLogic.counts(new JSONArray(collect("")));  // los bloqueados no cuentan
        renderCategories();                                   // Recientes, Todos, Favoritos y categorias
        selectCategory(hasFavorites() ? FAVORITES : "", false); // Favoritos si hay, si no Todos
    }

    /**
     * A zero width with a weight lets the parent LinearLayout share the row width by weight; only
     * the side margins are set.
     */
    private static LinearLayout.LayoutParams weighted(float weight, int lm, int rm) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        p.setMargins(lm, 0, rm, 0);
        return p;
    }

    /**
     * Builds a single-line text field with a Done action and a focus background, so that it can be
     * reached and typed into from the remote.
     */
    private EditText searchField(String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(TvUi.MUTED);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(TvUi.dp(activity, 18), 0, TvUi.dp(activity, 18), 0);
        input.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 23));
        TvUi.focusable(input, 1.0f);
        return input;
    }

    // ---- cara-hub ----
    View view() { return root; }

    // Llamar al mostrarse la pantalla. No reanuda la reproduccion.
    void resume() { paused = false; }

    /**
     * True while any channel is in the preview, including one adopted back from full screen.
     */
    boolean isPlaying() { return playingItem != null; }

    /** Re-renderiza preservando la categoria activa y el foco. */
    void reload() {
        if (destroyed) return;
        View currentFocus = activity.getCurrentFocus();
        // Focus is noted as inside the channel list or inside the category list, and the focused
        // channel is remembered by stream_id because the Row objects will be new.
        boolean wasOnChannels = currentFocus != null && isInside(currentFocus, chanList);
        boolean wasOnCategories = currentFocus != null && isInside(currentFocus, catList);
        int focusedId = focused != null && focused.item != null
                ? focused.item.optInt("stream_id") : 0;
        String keepCat = category;
        counts = LiveLogic.counts(new JSONArray(collect("")));
        renderCategories();                      // recuenta lo visible (lo oculto ya no cuenta)
        // category is set back to keepCat and restyled so that the highlight of the selected entry
        // survives the redraw.
        category = keepCat;
        styleCats();
        // Unlike selectCategory, this keeps the current channel search text and filters with it.
        inCategory = collect(keepCat);
        applyChannelFilter(false);               // los canales bloqueados se filtran aqui
        link();
        // Focus goes back to the row with the same stream_id. If that channel is no longer listed,
        // no focus request is made.
        if (wasOnChannels && focusedId > 0) {
            for (Row row : rows) {               // vuelve al mismo canal con el mando en la mano
                if (row.item.optInt("stream_id") == focusedId) { row.view.requestFocus(); return; }
            }
        } else if (wasOnCategories) {
            for (Cat cat : cats) {
                if (cat.id.equals(keepCat) && cat.view != null) { cat.view.requestFocus(); return; }
            }
        }
    }

    /**
     * Walks up the parents of view and returns true when parent is one of its ancestors. A view
     * passed as its own parent gives false.
     */
    private static boolean isInside(View view, View parent) {
        android.view.ViewParent node = view.getParent();
        while (node != null) {
            if (node == parent) return true;
            node = node.getParent();
        }
        return false;
    }

    /**
     * Besides setting paused, this clears playingItem, playingId and the playing dot through
     * stopPreview; launchFullscreen calls it for that reason.
     */
    void pause() {
        paused = true; // detiene la vista previa
        stopPreview();
    }

    /**
     * Removes every pending post on the UI handler, including a scheduled categoryJob, and
     * detaches the video view from the host before the preview player is destroyed.
     */
    void destroy() {
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        host.detachPreview(preview.view()); // se suelta la vista antes que el player
        preview.destroy();
    }

    /** Vuelta de pantalla completa. Puede venir un traspaso vivo (ExoPlayer o libvlc); si no,
     *  se detiene la vista previa. */
    void endOverlay() {
        // Clears the expanded state, then tries the returned ExoPlayer and after it the returned
        // libvlc player. The first one adopted ends the method. If parsing or adoption throws,
        // that returned player is discarded and the next path is tried. With nothing taken back,
        // the preview stops.
        overlayUp = false;
        preview.setExpanded(false);
        host.setPreviewExpanded(false);
        // Primero el traspaso de ExoPlayer, luego el de libvlc.
        ExoHandoff.Taken exoReturn = ExoHandoff.takeBack();
        if (exoReturn != null) {
            try {
                JSONObject item = new JSONObject(exoReturn.itemJson);
                int sid = item.optInt("stream_id");
                // The old dot is cleared before the returned channel is marked. If that channel
                // has no built row, playing stays null, and buildRow or buildKidsCard marks the
                // row later by comparing playingId.
                if (playing != null) { playing.dot.setVisibility(View.GONE); playing = null; }
                playingItem = item;
                playingId = sid;
                // The key "l:" plus the stream id is the same form that playInPreview and
                // streamUrl use for this channel.
                preview.adoptReturnedExo(exoReturn.exo, exoReturn.url, "l:" + sid,
                        item.optString("name", ""));
                preview.setCaption(item.optString("name", ""));
                for (Row row : rows) {
                    if (row.item != null && row.item.optInt("stream_id") == sid) {
                        playing = row; row.dot.setVisibility(View.VISIBLE);
                        row.view.requestFocus();
                        break;
                    }
                }
                return;
            } catch (Exception ignored) {
                ExoHandoff.discardBack();
            }
        }
        PlayerHandoff.Back back = PlayerHandoff.takeBack();
        if (back != null) {
            try {
                JSONObject item = new JSONObject(back.itemJson);
                int sid = item.optInt("stream_id");
                if (playing != null) { playing.dot.setVisibility(View.GONE); playing = null; }
                playingItem = item;
                playingId = sid;
                preview.adoptReturned(back.player, back.url, "l:" + sid,
                        item.optString("name", ""));
                preview.setCaption(item.optString("name", ""));
                for (Row row : rows) {
                    if (row.item != null && row.item.optInt("stream_id") == sid) {
                        playing = row; row.dot.setVisibility(View.VISIBLE);
                        row.view.requestFocus();
                        break;
                    }
                }
                return;
            } catch (Exception ignored) {
                PlayerHandoff.discardBack();
            }
        }
        stopPreview();
    }

    /**
     * Returns true unless the tv_player preference inplace_unsupported is true. When that key was
     * never written, in-place expansion is allowed.
     */
    private boolean inPlaceSupported() {
        return !activity.getSharedPreferences("tv_player", Context.MODE_PRIVATE)
                .getBoolean("inplace_unsupported", false);
    }

    /**
     * Returns the view to focus when the screen is entered: the selected category, else the first
     * listed category, else the category search field when the search hides every entry.
     */
    View entry() {
        for (Cat cat : cats) if (cat.id.equals(category)) return cat.view;
        return cats.isEmpty() ? catSearch : cats.get(0).view;
    }

    // ================= categorias =================

    /** Visto recientemente del perfil activo, sin los bloqueados. */
    private ArrayList<JSONObject> recents() {
        // Reads the active profile's recents and drops blocked items. Any exception ends the read
        // and returns whatever was gathered so far, possibly nothing.
        ArrayList<JSONObject> out = new ArrayList<>();
        try {
            JSONArray arr = Profiles.readRecents(activity, Profiles.activeId(activity));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null && !catalog.blocked(item, "live")) out.add(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("live_recent", Context.MODE_PRIVATE);
    }

    private String recentKey() { return "items_" + catalog.api.user(); }

    /**
     * Passes the profile's recents, the item and MAX_RECENT to LiveLogic.pushRecent, stores the
     * result and touches the profile. Failures are ignored so that opening the player still goes
     * ahead.
     */
    private void remember(JSONObject item) {
        try {
            String prof = Profiles.activeId(activity);
            JSONArray arr = Profiles.readRecents(activity, prof);
            JSONArray next = LiveLogic.pushRecent(arr, item, MAX_RECENT);
            Profiles.writeRecents(activity, prof, next);
            Profiles.touch(activity, prof);
        } catch (Exception ignored) {}
    }

    /**
     * Counts favorites of kind "live" that carry an item and are not blocked. This is the same
     * filter collect(FAVORITES) applies, so the count equals the Favoritos rows shown with an
     * empty search.
     */
    private int favoriteCount() {
        JSONArray favorites = catalog.viewing().favorites();
        int n = 0;
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject favorite = favorites.optJSONObject(i);
            if (favorite == null || !"live".equals(favorite.optString("kind"))) continue;
            JSONObject item = favorite.optJSONObject("item");
            if (item != null && !catalog.blocked(item, "live")) n++;
        }
        return n;
    }

    private boolean hasFavorites() { return favoriteCount() > 0; }

    /**
     * Rebuilds the list from scratch: three fixed entries first, then each catalog category with a
     * non-empty id. addCat skips entries that do not match the search text, so cats holds only
     * visible entries. A category missing from counts shows 0.
     */
    private void renderCategories() {
        String q = catSearch.getText().toString();
        catList.removeAllViews();
        cats.clear();
        addCat("Visto recientemente", RECENT, recents().size(), q);
        addCat("Todos", "", counts.containsKey("") ? counts.get("") : 0, q);
        addCat("★  Favoritos", FAVORITES, favoriteCount(), q);
        JSONArray categories = catalog.shownCategories("live");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.optJSONObject(i);
            if (c == null) continue;
            String id = c.optString("category_id", "");
            if (id.isEmpty()) continue;
            Integer count = counts.get(id);
            boolean lockedCategory = catalog.categoryLocked("live", id);
            // Locked categories keep their count and get a lock prefix. The prefix is part of the
            // label that addCat matches against the search text.
            addCat((lockedCategory ? "🔒  " : "") + c.optString("category_name", "Categoría"), id, count == null ? 0 : count, q);
        }
        styleCats();
    }

    /**
     * Adds one entry only when its label matches the search q, registers it in cats and attaches
     * the focus and click behaviour for its id.
     */
    private void addCat(final String label, final String id, int count, String q) {
        if (!LiveLogic.matches(label, q)) return;
        Cat cat = new Cat();
        cat.id = id; cat.label = label; cat.count = count;
        cat.view = new LinearLayout(activity);
        cat.view.setGravity(Gravity.CENTER_VERTICAL);
        cat.view.setPadding(TvUi.dp(activity, 14), TvUi.dp(activity, 9),
                TvUi.dp(activity, 14), TvUi.dp(activity, 9));
        TvUi.focusable(cat.view, 1.0f);
        cat.labelView = TvUi.marqueeLabel(TvUi.text(activity, label, 15, 0xFFFFFFFF, false));
        cat.view.addView(cat.labelView, new LinearLayout.LayoutParams(0, -2, 1));
        cat.countView = TvUi.text(activity, String.valueOf(count), 13, TvUi.MUTED, false);
        cat.view.addView(cat.countView, TvUi.lp(-2, -2, TvUi.dp(activity, 8), 0, 0, 0));
        catList.addView(cat.view, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 6)));
        cat.view.setId(View.generateViewId());
        cats.add(cat);

        // Every focus change cancels the pending job, so moving quickly through several entries
        // loads only the one where focus rests for 450 ms, and losing focus cancels too. Locked
        // categories, and the one already selected, are never scheduled.
        cat.view.setOnFocusChangeListener((view, has) -> {
            TvUi.setMarquee(view, has);
            // Seleccion "seguida del foco": enfocar una categoria no bloqueada la carga en ~450ms
            // sin obligar a apretar OK
            if (categoryJob != null) {
                ui.removeCallbacks(categoryJob);
                categoryJob = null;
            }
            if (has && !id.equals(category) && !catalog.categoryLocked("live", id)) {
                categoryJob = new Runnable() {
                    @Override public void run() { categoryJob = null; selectCategory(id, false); }
                };
                ui.postDelayed(categoryJob, 450);
            }
        });
        // A click cancels any scheduled selection. A locked category asks the host for a PIN; on
        // success "live:" plus the id is added to catalog.unlocked and the category is selected
        // with focus moved to its first channel.
        cat.view.setOnClickListener(v -> {
            if (categoryJob != null) {
                ui.removeCallbacks(categoryJob);
                categoryJob = null;
            }
            if (catalog.categoryLocked("live", id)) {
                host.askPin(() -> { catalog.unlocked.add("live:" + id); selectCategory(id, true); });
                return;
            }
            selectCategory(id, true);
        });
    }

    /**
     * Gives the selected entry its own background and a bold accent label. It has to run whenever
     * category changes, because nothing else repaints the entries.
     */
    private void styleCats() {
        for (Cat cat : cats) {
            boolean selected = cat.id.equals(category);
            cat.view.setBackground(TvUi.focusBackground(activity, selected ? 0xFF1F4350 : TvUi.CARD, 14));
            cat.labelView.setTextColor(selected ? TvUi.ACCENT : 0xFFFFFFFF);
            cat.labelView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private Cat catById(String id) {
        for (Cat cat : cats) if (cat.id.equals(id)) return cat;
        return null;
    }

    // ================= canales =================

    private ArrayList<JSONObject> collect(String catId) {
        ArrayList<JSONObject> out = new ArrayList<>();
        if (catId.equals(RECENT)) return recents();
        if (catId.equals(FAVORITES)) {
            JSONArray favorites = catalog.viewing().favorites();
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.optJSONObject(i);
                if (favorite == null || !"live".equals(favorite.optString("kind"))) continue;
                JSONObject item = favorite.optJSONObject("item");
                if (item != null && !catalog.blocked(item, "live")) out.add(item);
            }
            return out;
        }
        JSONArray all = catalog.channels;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            if (catId.isEmpty() || catId.equals(o.optString("category_id"))) {
                if (!catalog.blocked(o, "live")) out.add(o);
            }
        }
        return out;
    }

    /**
     * Order matters here: category and its styling are set first, the channels are gathered, then
     * the search field is cleared under settingText, and the filter runs exactly once with the
     * new, empty query.
     */
    private void selectCategory(String id, boolean focusChannels) {
        if (destroyed) return;
        category = id;
        styleCats();
        inCategory = collect(id);
        settingText = true;
        chanSearch.setText("");
        settingText = false;
        applyChannelFilter(focusChannels);
    }

    /**
     * Rebuilds the channel list from inCategory and the search text. The playing row is dropped
     * because its view is about to be discarded, while playingItem and playingId stay so that the
     * rebuilt row can be marked again. Paging, focus and scroll are reset.
     */
    private void applyChannelFilter(boolean focusFirst) {
        if (destroyed) return;
        if (playing != null) { playing.dot.setVisibility(View.GONE); playing = null; }
        String q = chanSearch.getText().toString();
        channels = LiveLogic.filterChannels(inCategory, q);
        chanList.removeAllViews();
        rows.clear();
        shown = 0;
        focused = null;
        kidsGrid = Profiles.kids(activity);
        kidsLine = null;
        chanScroll.scrollTo(0, 0);

        if (channels.isEmpty()) {
            // A blank query (spaces trim to nothing) gives a message per category; with text
            // typed, the no-match message is shown instead. The detail pane is reset through
            // showInfo(null).
            String message = q.trim().isEmpty()
                    ? (category.equals(FAVORITES)
                    ? "Aún no tienes canales favoritos. Mantén pulsado OK sobre un canal, o usa el corazón, para agregarlo."
                    : (category.equals(RECENT) ? "Todavía no has visto ningún canal.": "No hay canales en esta categoría."))
                    : "Ningún canal coincide con la búsqueda.";
            TextView empty = TvUi.text(activity, message, 15, TvUi.MUTED, false);
            chanList.addView(empty, TvUi.lp(-1, -2, TvUi.dp(activity, 6), TvUi.dp(activity, 6), TvUi.dp(activity, 6), 0));
            showInfo(null);
            link();
            return;
        }
        // The toast about removing recents appears only the first time Recientes has channels
        // during the life of this instance.
        if (category.equals(RECENT) && !recentHintShown) {
            recentHintShown = true;
            host.toast("Mantén pulsado OK sobre un canal para quitarlo de recientes");
        }
        appendRows();
        link();
        // With focusFirst, focusing the first row reaches setPreviewed through its focus listener.
        // Otherwise the first row's info is shown without moving focus.
        if (focusFirst && !rows.isEmpty()) rows.get(0).view.requestFocus();
        else if (!rows.isEmpty()) setPreviewed(rows.get(0)); // muestra la info del primero
    }

    /**
     * Builds rows for channels from shown up to shown plus PAGE, capped at the list size. With 150
     * channels, the calls cover 0–59, then 60–119, then 120–149.
     */
    private void appendRows() {
        int end = Math.min(channels.size(), shown + PAGE);
        for (int i = shown; i < end; i++) {
            Row row = new Row();
            row.item = channels.get(i);
            row.view = kidsGrid ? buildKidsCard(row) : buildRow(row);
            if (kidsGrid) {
                // rows.size() is read before the new row is added, so it is this row's index: even
                // indexes open a grid line. The left cell drops its left margin and the right cell
                // its right margin, leaving 8 dp between the two.
                if (rows.size() % GRID_COLS == 0) {   // cada 2 canales abrimos una fila de grilla
                    kidsLine = new LinearLayout(activity);
                    kidsLine.setClipChildren(false);
                    chanList.addView(kidsLine, TvUi.lp(-1, -2, 0,
                            TvUi.dp(activity, 4), 0, TvUi.dp(activity, 10)));
                }
                int gap = TvUi.dp(activity, 4);
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, -2, 1f);
                cellLp.setMargins(rows.size() % GRID_COLS == 0 ? 0 : gap, 0,
                        rows.size() % GRID_COLS == GRID_COLS - 1 ? 0 : gap, 0);
                kidsLine.addView(row.view, cellLp);
            }
            rows.add(row);
            if (!kidsGrid)
                chanList.addView(row.view, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 6)));
            row.view.setId(View.generateViewId());
            // Any focus listener already on the view is kept and called first, then the row is
            // previewed on focus.
            View.OnFocusChangeListener base = row.view.getOnFocusChangeListener();
            row.view.setOnFocusChangeListener((v, has) -> {
                if (base != null) base.onFocusChange(v, has);
                if (has) onRowFocused(row);
            });
            row.view.setOnClickListener(v -> activate(row));
            // In Recientes, a long press opens the LiveRecents dialog with callbacks that toggle
            // the favorite or refresh recents; elsewhere it toggles the favorite. Returning true
            // consumes the press so that no click follows.
            row.view.setOnLongClickListener(v -> {
                if (category.equals(RECENT)) {
                    LiveRecents.ask(activity, catalog.api.user(), row.item,
                            catalog.viewing().isFavorite(row.item, "live"),
                            () -> toggleFavorite(row),
                            this::recentsChanged);
                } else {
                    toggleFavorite(row);
                }
                return true;
            });
        }
        shown = end;
        // pide el EPG en tanda acotada para no saturar de entrada
        for (int i = 0; i < Math.min(rows.size(), 8); i++) requestEpg(rows.get(i));
    }

    // Tarjeta compacta del modo infantil: icono grande centrado + nombre de 2 lineas + punto
    // si es el canal que se esta reproduciendo.
    private LinearLayout buildKidsCard(Row row) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(TvUi.dp(activity, 8), TvUi.dp(activity, 6),
                TvUi.dp(activity, 8), TvUi.dp(activity, 10));
        card.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 16));
        TvUi.focusable(card, 1.05f); // la celda crece un poco al enfocarse

        // Marcadores en una banda de altura FIJA arriba: el punto rojo ocupa su sitio siempre
        // (invisible mientras no se reproduce).
        LinearLayout topRow = new LinearLayout(activity);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        row.dot = new View(activity);
        row.dot.setBackground(TvUi.shape(activity, 0xFFE53935, 6));
        row.dot.setVisibility(View.INVISIBLE);
        // A card rebuilt for the channel in the preview becomes the playing row again and shows
        // its dot.
        if (playingItem != null && row.item != null
                && row.item.optInt("stream_id") == playingId) {
            playing = row;
            row.dot.setVisibility(View.VISIBLE);
        }
        topRow.addView(row.dot, TvUi.lp(TvUi.dp(activity, 10), TvUi.dp(activity, 10),
                TvUi.dp(activity, 2), 0, 0, 0));
        topRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        row.star = TvUi.text(activity, "★", 14, TvUi.ACCENT, true);
        row.star.setVisibility(catalog.viewing().isFavorite(row.item, "live")
                ? View.VISIBLE : View.INVISIBLE);
        topRow.addView(row.star);
        card.addView(topRow, new LinearLayout.LayoutParams(-1, TvUi.dp(activity, 18)));

        card.addView(TvMatches.whiteShield(activity,
                row.item.optString("stream_icon", ""), 72));
        TextView name = TvUi.text(activity, row.item.optString("name", "Canal"),
                14, 0xFFFFFFFF, true);
        name.setGravity(Gravity.CENTER);
        name.setMinLines(2);
        name.setMaxLines(2);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        card.addView(name, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 6), 0, 0));
        // La linea de EPG se crea pero no se agrega a la tarjeta.
        row.now = TvUi.text(activity, "", 11, TvUi.MUTED, false);
        row.now.setVisibility(View.GONE);
        return card;
    }

    /**
     * Builds a list row: the channel number, the logo, the name with the EPG line under it, the
     * favorite star and the playing dot.
     */
    private LinearLayout buildRow(Row row) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 7),
                TvUi.dp(activity, 12), TvUi.dp(activity, 7));
        line.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 14));
        TvUi.focusable(line, 1.0f);

        // The number shows only when num is positive; otherwise the column stays empty but keeps
        // its width, so names stay aligned.
        int number = row.item.optInt("num", 0);
        TextView num = TvUi.text(activity, number > 0 ? String.valueOf(number) : "", 12,
                TvUi.MUTED, false);
        num.setGravity(Gravity.CENTER);
        line.addView(num, TvUi.lp(TvUi.dp(activity, 42), -2));

        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); // logos rectangulares no se recortan
        logo.setBackground(TvUi.shape(activity, 0xFF3A4152, 8));
        logo.setPadding(TvUi.dp(activity, 3), TvUi.dp(activity, 3),
                TvUi.dp(activity, 3), TvUi.dp(activity, 3));
        line.addView(logo, TvUi.lp(TvUi.dp(activity, 46), TvUi.dp(activity, 32),
                TvUi.dp(activity, 6), 0, TvUi.dp(activity, 10), 0));
        String url = row.item.optString("stream_icon", "");
        // The logo is loaded only when stream_icon is non-empty; otherwise the shaped background
        // stays empty.
        if (!url.isEmpty()) Artwork.load(activity, logo, url, 72);

        // Resto de la fila como columna VERTICAL: nombre arriba (marquee) y debajo la linea de
        // EPG, para que el nombre tome todo el ancho.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        line.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(TvUi.marqueeLabel(TvUi.text(activity, row.item.optString("name", "Canal"),
                14, 0xFFFFFFFF, true)));
        row.now = TvUi.marqueeLabel(TvUi.text(activity, "", 11, TvUi.MUTED, false));
        row.now.setVisibility(View.GONE); // se revela al recibir el EPG
        body.addView(row.now);

        row.star = TvUi.text(activity, "★", 14, TvUi.ACCENT, true);
        row.star.setVisibility(catalog.viewing().isFavorite(row.item, "live")
                ? View.VISIBLE : View.GONE);
        line.addView(row.star, TvUi.lp(-2, -2, TvUi.dp(activity, 6), 0, 0, 0));

        row.dot = new View(activity);
        row.dot.setBackground(TvUi.shape(activity, 0xFFE53935, 6));
        row.dot.setVisibility(View.GONE);
        // A row rebuilt for the channel in the preview becomes the playing row again and shows its
        // dot.
        if (playingItem != null && row.item != null
                && row.item.optInt("stream_id") == playingId) {
            playing = row;
            row.dot.setVisibility(View.VISIBLE);
        }
        line.addView(row.dot, TvUi.lp(TvUi.dp(activity, 10), TvUi.dp(activity, 10),
                TvUi.dp(activity, 8), 0, 0, 0));
        return line;
    }

    /**
     * Requests EPG for a window from two rows before to five after the focused one; at index 10
     * that is rows 8 to 15. When focus is within 8 of the last built row and channels remain, the
     * next page is appended: with shown at 60, focusing index 52 builds 60–119.
     */
    private void onRowFocused(Row row) {
        setPreviewed(row);
        int index = rows.indexOf(row);
        for (int i = Math.max(0, index - 2); i < Math.min(rows.size(), index + 6); i++)
            requestEpg(rows.get(i));
        if (index >= shown - 8 && shown < channels.size()) { appendRows(); link(); }
    }

    private void setPreviewed(Row row) {
        focused = row;
        showInfo(row);
        // Rows get an id in appendRows only after building. Pointing the detail
        // pane's left moves here brings D-pad left back to this row.
        if (row.view.getId() != View.NO_ID) {
            previewFrame.setNextFocusLeftId(row.view.getId());
            epgButton.setNextFocusLeftId(row.view.getId());
            heart.setNextFocusLeftId(row.view.getId());
        }
    }

    // ================= reproduccion =================

    private void activate(Row row) {
        if (playingItem != null && playingId == row.item.optInt("stream_id")) {
            openFullscreen(row.item); // mismo canal ya en aire -> al reproductor completo
        } else {
            playInPreview(row);
        }
    }

    /**
     * When no stream URL can be built, only a toast is shown and the current preview and marks
     * stay as they were.
     */
    private void playInPreview(Row row) {
        String url = streamUrl(row.item);
        if (url == null) { host.toast("Canal no disponible"); return; }
        if (playing != null) playing.dot.setVisibility(View.GONE);
        playing = row;
        row.dot.setVisibility(View.VISIBLE);
        playingItem = row.item;
        playingId = row.item.optInt("stream_id");
        preview.setCaption(row.item.optString("name", ""));
        preview.play(url, row.item.optString("stream_icon", ""),
                "l:" + row.item.optInt("stream_id"), row.item.optString("name", ""));
    }

    /**
     * Clears every trace of the playing channel and stops the preview player.
     */
    private void stopPreview() {
        if (playing != null) { playing.dot.setVisibility(View.GONE); playing = null; }
        playingItem = null;
        playingId = 0;
        preview.stop();
    }

    /**
     * Returns null when stream_id is missing or not positive, when catalog.base is null, or when
     * building the URL throws. The extension comes from LiveFormat.ext for this channel's "l:"
     * key.
     */
    private String streamUrl(JSONObject item) {
        int id = item.optInt("stream_id");
        if (id <= 0 || catalog.base == null) return null;
        try {
            return catalog.api.stream(catalog.base, "live", id, LiveFormat.ext(activity, "l:" + id));
        } catch (Exception e) { return null; }
    }

    // ================= acciones por fila =================

    private void recentsChanged() {
        if (destroyed) return;
        renderCategories();
        inCategory = collect(category);
        applyChannelFilter(true);
        if (rows.isEmpty()) {
            Cat cat = catById(RECENT);
            if (cat != null) cat.view.requestFocus();
        }
        host.toast("Recientes actualizados");
    }

    /**
     * Flips the favorite, then updates the star, the detail pane when this row is focused, and the
     * Favoritos count. Removing a channel while viewing Favoritos rebuilds the list and focuses
     * the same index, clamped: removing index 4 of five leaves four rows and focuses index 3. When
     * none remain, focus goes to the Favoritos entry.
     */
    private void toggleFavorite(Row row) {
        ViewingState viewing = catalog.viewing();
        viewing.toggle(row.item, "live");
        boolean now = viewing.isFavorite(row.item, "live");
        row.star.setVisibility(now ? View.VISIBLE : View.GONE);
        if (row == focused) showInfo(row);
        host.toast(now ? "Añadido a favoritos" : "Quitado de favoritos");
        Cat cat = catById(FAVORITES);
        if (cat != null) cat.countView.setText(String.valueOf(favoriteCount()));
        if (category.equals(FAVORITES) && !now) {
            int index = rows.indexOf(row);
            inCategory = collect(FAVORITES);
            applyChannelFilter(false);
            if (!rows.isEmpty()) rows.get(Math.min(Math.max(0, index), rows.size() - 1)).view.requestFocus();
            else if (cat != null) cat.view.requestFocus();
        }
    }

    /**
     * Ignored while a capture is in progress or the overlay is up. The channel is first added to
     * recents. In-place expansion needs the preference, the host's support, and a channel that
     * LiveEngine does not route to Exo; otherwise the host's full-screen player is launched.
     */
    private void openFullscreen(final JSONObject item) {
        if (opening || overlayUp) return;
        remember(item);
        // Ampliacion EN SITIO de la vista previa: si el mismo canal ya se ve, se captura antes
        // el frame actual para taparla mientras se amplia.
        if (inPlaceSupported() && host.canExpandPreview()
                && !LiveEngine.useExo(activity, "l:" + item.optInt("stream_id"))) {
            // A frame is captured only when this same channel is showing and can be expanded.
            // opening blocks repeats until the callback runs, and the callback does nothing once
            // destroyed is set.
            if (playingItem != null && playingId == item.optInt("stream_id")
                    && preview.showing() && preview.canExpand()) {
                opening = true;
                preview.capture(new TvPreview.Snapshot() {
                    @Override public void onDone(Bitmap bitmap) {
                        opening = false;
                        if (destroyed) return; // no abrir si el usuario salio mientras capturaba
                        expandInPlace(item, bitmap);
                    }
                });
            } else {
                expandInPlace(item, null);
            }
            return;
        }
        // Sin ampliacion en sitio: se ofrece el snapshot y luego se abre el reproductor.
        if (playingItem != null && playingId == item.optInt("stream_id") && preview.showing()) {
            opening = true;
            preview.capture(new TvPreview.Snapshot() {
                @Override public void onDone(Bitmap bitmap) {
                    opening = false;
                    if (destroyed) return;
                    if (bitmap != null) PlayerHandoff.offerSnapshot(bitmap);
                    launchFullscreen(item);
                }
            });
        } else {
            launchFullscreen(item);
        }
    }

    /**
     * Covers the preview with the snapshot when there is one, hands over the running player when
     * the same channel is showing, then expands the preview and opens the host's live overlay.
     */
    private void expandInPlace(JSONObject item, Bitmap snapshot) {
        if (destroyed || overlayUp) return;
        if (snapshot != null) host.showExpandCover(snapshot);
        // Preferir el player libvlc; si no hay, transferir el ExoPlayer. Sin traspaso posible,
        // cortar la preview.
        MediaPlayer handoff = null;
        ExoLive exoHandoff = null;
        if (playingItem != null && playingId == item.optInt("stream_id")
                && preview.showing() && preview.canExpand()) {
            handoff = preview.handoffKeepViews();
            if (handoff == null) exoHandoff = preview.handoffKeepViewsExo();
        }
        // The handed-over player is offered with the stream id and the preview's current URL. When
        // neither player could be handed over, the preview is stopped.
        if (handoff != null)
            PlayerHandoff.offer(handoff, item.optInt("stream_id"), preview.url());
        else if (exoHandoff != null)
            ExoHandoff.offer(exoHandoff, item.optInt("stream_id"), preview.url());
        else stopPreview();
        // overlayUp keeps openFullscreen and expandInPlace from running again until endOverlay
        // clears it.
        overlayUp = true;
        preview.setExpanded(true);
        host.setPreviewExpanded(true);
        host.openLiveOverlay(item, zapCategory(item));
    }

    /** The category to zap through: Todos stays Todos, any other view gives the channel's own. */
    private String zapCategory(JSONObject item) {
        return !category.isEmpty() && !category.equals(item.optString("category_id", ""))
                ? item.optString("category_id", "") : category;
    }

    /**
     * The libvlc player is handed over first. Failing that, when the same channel is showing, an
     * Exo snapshot and transfer are taken; the snapshot is offered only together with a successful
     * transfer. pause then stops whatever remains in the preview and clears the playing state
     * before the host opens the player.
     */
    private void launchFullscreen(JSONObject item) {
        // Si el mismo canal ya se reproduce, se ofrece el player (libvlc o Exo) antes de navegar
        MediaPlayer handoff = playingItem != null && playingId == item.optInt("stream_id")
                ? preview.handoff() : null;
        if (handoff != null) {
            PlayerHandoff.offer(handoff, item.optInt("stream_id"), preview.url());
        } else if (playingItem != null && playingId == item.optInt("stream_id") && preview.showing()) {
            Bitmap snapshot = preview.exoSnapshot();
            ExoLive exoTransfer = preview.handoffExo();
            if (exoTransfer != null) {
                if (snapshot != null) PlayerHandoff.offerSnapshot(snapshot);
                ExoHandoff.offer(exoTransfer, item.optInt("stream_id"), preview.url());
            }
        }
        pause(); // detiene la vista previa antes de abrir el reproductor
        host.playLive(item, zapCategory(item)); // categoria real del canal
    }

    // ================= EPG =================

    private void requestEpg(final Row row) {
        if (row.requested) return;
        if (!EpgData.hasGuide(row.item)) return; // ahorra la llamada
        row.requested = true;
        epg.get(catalog.base, row.item.optInt("stream_id"), new Epg.Listener() {
            @Override public void onGuide(EpgData.Guide guide) {
                if (destroyed) return;
                EpgData.Program now = guide.now(System.currentTimeMillis());
                // Only a current programme reveals the row's EPG line; a guide without a current
                // programme leaves it hidden.
                if (now != null) { row.now.setText(now.title); row.now.setVisibility(View.VISIBLE); }
                if (row == focused) showInfo(row);
            }
        });
    }

    /**
     * Fills the detail pane from the guide cache only and never starts a request. With a null row,
     * everything is reset and the EPG button is hidden.
     */
    private void showInfo(Row row) {
        if (row == null) {
            title.setText("Elige un canal");
            nowLine.setText("");
            timeLine.setText("");
            nextLine.setText("");
            bar.setVisibility(View.GONE);
            heart.setFavorite(false);
            favButton.setText("Agregar a los favoritos");
            epgButton.setVisibility(View.GONE);
            return;
        }
        title.setText(row.item.optString("name", "Canal"));
        boolean favorite = catalog.viewing().isFavorite(row.item, "live");
        heart.setFavorite(favorite);
        favButton.setText(favorite ? "Quitar de favoritos" : "Agregar a los favoritos");
        epgButton.setVisibility(EpgData.hasGuide(row.item) && !epg.unsupported()
                ? View.VISIBLE : View.GONE);
        EpgData.Guide guide = epg.cached(row.item.optInt("stream_id"));
        long nowMs = System.currentTimeMillis();
        EpgData.Program now = guide == null ? null : guide.now(nowMs);
        EpgData.Program next = guide == null ? null : guide.next(nowMs);
        // With no current programme, "Cargando guía…" appears only when nothing is cached yet, the
        // channel has a guide and the EPG is not unsupported; otherwise the line is blank.
        if (now == null) {
            nowLine.setText(guide == null && EpgData.hasGuide(row.item) && !epg.unsupported()
                    ? "Cargando guía…" : "");
            timeLine.setText("");
            bar.setVisibility(View.GONE);
        } else {
            nowLine.setText("AHORA  ·  " + now.title);
            timeLine.setText(EpgData.clock(now.start) + " – " + EpgData.clock(now.end));
            // The progress fraction is scaled to the bar's maximum of 1000 and rounded; 0.4567
            // becomes 457.
            bar.setProgress(Math.round(now.progress(nowMs) * 1000));
            bar.setVisibility(View.VISIBLE);
        }
        nextLine.setText(next != null
                ? "LUEGO  ·  " + EpgData.clock(next.start) + "  " + next.title : "");
    }

    /**
     * The row is captured when the button is pressed, so the dialog names that channel even if
     * focus moves before the guide arrives. Nothing happens when no row is focused.
     */
    private void showGuide() {
        final Row row = focused;
        if (row == null) return;
        epg.get(catalog.base, row.item.optInt("stream_id"), new Epg.Listener() {
            @Override public void onGuide(EpgData.Guide guide) {
                if (!destroyed) GuideDialog.show(activity,
                        row.item.optString("name", "Canal"), guide);
            }
        });
    }

    // ================= navegacion D-pad =================

    void link() {
        int topTab = host.selectedTabId();
        Cat selected = catById(category);
        int firstCat = cats.isEmpty() ? catSearch.getId() : cats.get(0).view.getId();
        int firstRow = rows.isEmpty() ? chanSearch.getId() : rows.get(0).view.getId();
        // Moving right into the channels lands on the focused row, else on the first row, else on
        // the channel search when the list is empty.
        int defaultChannel = focused != null ? focused.view.getId() : firstRow;

        catSearch.setNextFocusUpId(topTab);
        catSearch.setNextFocusDownId(firstCat);
        catSearch.setNextFocusLeftId(catSearch.getId());
        catSearch.setNextFocusRightId(chanSearch.getId());
        chanSearch.setNextFocusUpId(topTab);
        chanSearch.setNextFocusDownId(firstRow);
        chanSearch.setNextFocusLeftId(catSearch.getId());
        chanSearch.setNextFocusRightId(previewFrame.getId());

        for (int i = 0; i < cats.size(); i++) {
            View view = cats.get(i).view;
            view.setNextFocusUpId(i == 0 ? catSearch.getId() : cats.get(i - 1).view.getId());
            // Down from the last category and left from any category point at the view itself, so
            // focus stays put at those edges.
            view.setNextFocusDownId(i == cats.size() - 1 ? view.getId() : cats.get(i + 1).view.getId());
            view.setNextFocusLeftId(view.getId());
            view.setNextFocusRightId(defaultChannel);
        }

        int selectedCatId = selected != null ? selected.view.getId() : firstCat;
        for (int i = 0; i < rows.size(); i++) {
            View view = rows.get(i).view;
            if (kidsGrid) {
                int last = rows.size() - 1;
                int col = i % GRID_COLS;
                // With five cards (indexes 0–4, last 4): down from 1 goes to 3 and from 2 to 4.
                // From 3 there is no cell below; its line (1) is before the last line (2), so it
                // goes to 4. From 4 focus stays. Right from 4 goes to the preview, and left from
                // column 0 goes to the selected category.
                view.setNextFocusUpId(i < GRID_COLS ? chanSearch.getId()
                        : rows.get(i - GRID_COLS).view.getId());
                // La ULTIMA fila puede ser corta: bajar desde una fila anterior sin celda debajo
                // aterriza en la ultima celda; en la ultima fila el foco se queda.
                view.setNextFocusDownId(i + GRID_COLS < rows.size()
                        ? rows.get(i + GRID_COLS).view.getId()
                        : (i / GRID_COLS >= last / GRID_COLS ? view.getId()
                        : rows.get(last).view.getId()));
                view.setNextFocusLeftId(col == 0 ? selectedCatId
                        : rows.get(i - 1).view.getId());
                view.setNextFocusRightId(col == GRID_COLS - 1 || i == last
                        ? previewFrame.getId() : rows.get(i + 1).view.getId());
            } else {
                // In list mode, up from the first row reaches the channel search, down from the
                // last row stays put, and left always returns to the selected category.
                view.setNextFocusUpId(i == 0 ? chanSearch.getId() : rows.get(i - 1).view.getId());
                view.setNextFocusDownId(i == rows.size() - 1 ? view.getId() : rows.get(i + 1).view.getId());
                view.setNextFocusLeftId(selectedCatId);
                view.setNextFocusRightId(previewFrame.getId());
            }
        }

        // The detail pane is wired as a column: preview, heart, then favorite button, with the EPG
        // button left of the favorite button. Moving left from the favorite button skips the EPG
        // button when it is hidden.
        previewFrame.setNextFocusUpId(topTab);
        previewFrame.setNextFocusDownId(heart.getId());
        previewFrame.setNextFocusLeftId(defaultChannel);
        previewFrame.setNextFocusRightId(previewFrame.getId());
        heart.setNextFocusUpId(previewFrame.getId());
        heart.setNextFocusDownId(favButton.getId());
        heart.setNextFocusLeftId(defaultChannel);
        heart.setNextFocusRightId(heart.getId());
        epgButton.setNextFocusUpId(heart.getId());
        epgButton.setNextFocusDownId(epgButton.getId());
        epgButton.setNextFocusLeftId(defaultChannel);
        epgButton.setNextFocusRightId(favButton.getId());
        favButton.setNextFocusUpId(heart.getId());
        favButton.setNextFocusDownId(favButton.getId());
        favButton.setNextFocusLeftId(epgButton.getVisibility() == View.VISIBLE
                ? epgButton.getId() : defaultChannel);
        favButton.setNextFocusRightId(favButton.getId());
    }

    /**
     * Reduces TextWatcher to a single changed() callback that runs after each edit.
     */
    private static abstract class SimpleWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) { changed(); }
        abstract void changed();
    }

    /** Marco con proporcion fija 16:9 para el reproductor: el ancho manda y la altura se
     *  ajusta. */
    private static final class RatioFrame extends FrameLayout {
        RatioFrame(Context context) { super(context); }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * 9 / 16;
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
