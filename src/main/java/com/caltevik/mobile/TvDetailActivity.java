/*
 * Shows the detail page for one movie or series passed in as JSON through intent extras, builds
 * its whole view tree in code, then fetches details and availability on one background thread and
 * posts the results back to the UI thread. For series, the fetched episode map fills the season
 * chips and episode rows. Playback of either kind goes through play(), which hands the player
 * activity a stream URL and, for episodes, a flattened list of every episode. Viewing history from
 * ViewingState picks resume positions, button labels and the season that opens first. onResume
 * re-reads that history so the labels reflect the last playback.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ficha de película o serie: sinopsis, reproducir, favoritos, reanudación y temporadas/episodios. */
public class TvDetailActivity extends Activity {
    /**
     * A single thread runs loadDetails and then loadAvailability in submission order. shutdownNow
     * in onDestroy stops pending work, but posted UI callbacks still check destroyed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Api api;
    private ViewingState state;
    /**
     * item comes from the "item" extra. episodes is the "episodes" object from seriesInfo: season
     * keys mapped to arrays of episode objects. It stays null until details load, and always for
     * movies.
     */
    private JSONObject item, episodes;
    /**
     * The episode matching the history's episode_id, set by updateSeriesButtons. onPlay resumes it
     * in preference to the first episode.
     */
    private JSONObject savedEpisode;
    /**
     * Key into episodes for the season whose rows are shown. showSeries chooses it, and season
     * chip clicks change it.
     */
    private String kind, base, activeSeason = "";
    /**
     * The sorted keys of episodes. It is non-empty only after showSeries found episodes, so
     * onResume treats its emptiness as "no episode list to refresh".
     */
    private final ArrayList<String> seasons = new ArrayList<>();

    private TextView synopsis, meta, availability, playButton, restartButton, favoriteButton;
    private LinearLayout seasonBar, episodeList;
    private ScrollView scroll;
    /**
     * resumeRequested and autoplay come from the extras and are cleared once used, so each fires
     * at most once.
     */
    private boolean resumeRequested, autoplay, destroyed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        CrashReport.install(this);
        api = new Api(this);
        base = getIntent().getStringExtra("base");
        kind = getIntent().getStringExtra("kind");
        resumeRequested = getIntent().getBooleanExtra("resume", false);
        autoplay = getIntent().getBooleanExtra("autoplay", false);
        // Without a parseable item there is nothing to show, so the activity closes before
        // building any views.
        try { item = new JSONObject(getIntent().getStringExtra("item")); }
        catch (Exception e) { finish(); return; }
        if (kind == null || base == null) { finish(); return; }
        state = new ViewingState(this, base);
        build();
        loadDetails();
        loadAvailability();
        // A movie can start at once because its URL depends only on item. A resume request is
        // honoured only when history exists. Series wait for showSeries, which needs the loaded
        // episode map.
        if (kind.equals("movie") && (autoplay
                || (resumeRequested && state.findHistory(item, kind) != null))) {
            resumeRequested = false;
            playMovie(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player may have updated history while this screen was hidden, so the labels are
        // rebuilt.
        if (playButton != null) refreshButtons();
        // The episode list too, keeping the focused row: its last watched episode may have changed.
        if (!seasons.isEmpty()) {
            // getFocusedChild is null when focus is outside the list; indexOfChild then gives -1
            // and no row is refocused.
            int at = episodeList.indexOfChild(episodeList.getFocusedChild());
            renderEpisodes();
            if (at >= 0 && at < episodeList.getChildCount()) episodeList.getChildAt(at).requestFocus();
        }
    }

    @Override
    protected void onDestroy() { destroyed = true; io.shutdownNow(); super.onDestroy(); }

    private int dp(float value) { return TvUi.dp(this, value); }

    private void build() {
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(TvUi.BG);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(56), dp(30), dp(56), dp(40));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and in the layout params below.
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));

        // Cabecera: póster + información.
        LinearLayout header = new LinearLayout(this);
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xFF333B4A);
        FrameLayout posterFrame = new FrameLayout(this);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        TvUi.roundClip(posterFrame, dp(14));
        String art = TvUi.artwork(item, kind);
        // With no artwork URL the poster keeps its plain grey background.
        if (!art.isEmpty()) Artwork.load(this, poster, art, 300);
        header.addView(posterFrame, TvUi.lp(dp(200), dp(300), 0, 0, dp(32), 0));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        header.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = TvUi.text(this, item.optString("name", "Sin título"), 32, Color.WHITE, true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        meta = TvUi.text(this, "", 16, TvUi.MUTED, false);
        info.addView(meta, TvUi.lp(-2, -2, 0, dp(8), 0, 0));
        availability = TvUi.text(this, "", 15, TvUi.ACCENT, false);
        availability.setVisibility(View.GONE);
        info.addView(availability, TvUi.lp(-2, -2, 0, dp(6), 0, 0));
        synopsis = TvUi.text(this, "Cargando información…", 16, 0xFFD5DBE6, false);
        synopsis.setMaxLines(6);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        synopsis.setLineSpacing(dp(3), 1f);
        info.addView(synopsis, TvUi.lp(-1, -2, 0, dp(12), 0, dp(18)));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        info.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // The series button stays disabled with a loading label until showSeries enables it.
        playButton = TvUi.button(this, kind.equals("movie") ? "▶  Reproducir" : "Cargando episodios…", true);
        actions.addView(playButton, TvUi.lp(-2, -2, 0, 0, dp(12), 0));
        // Empezar desde el inicio, sin reanudar.
        restartButton = TvUi.button(this, "↺  Desde el inicio", false);
        restartButton.setVisibility(View.GONE);
        actions.addView(restartButton, TvUi.lp(-2, -2, 0, 0, dp(12), 0));
        favoriteButton = TvUi.button(this, "", false);
        actions.addView(favoriteButton);
        playButton.setOnClickListener(v -> onPlay());
        // The movie plays while ignoring its saved position; a series starts again from its first
        // episode, also from the beginning.
        restartButton.setOnClickListener(v -> {
            if (kind.equals("movie")) playMovie(true); else restartSeries();
        });
        favoriteButton.setOnClickListener(v -> { state.toggle(item, kind); refreshButtons(); });

        // seasonBar and episodeList exist only for series and stay null for movies, so the episode
        // methods must only run when kind is "series".
        if (kind.equals("series")) {
            playButton.setEnabled(false);
            page.addView(TvUi.text(this, "Episodios", 22, Color.WHITE, true),
                    TvUi.lp(-2, -2, 0, dp(26), 0, dp(8)));
            HorizontalScrollView seasonScroll = new HorizontalScrollView(this);
            seasonScroll.setHorizontalScrollBarEnabled(false);
            seasonBar = new LinearLayout(this);
            seasonBar.setPadding(dp(6), dp(12), dp(6), dp(12));
            seasonBar.setClipChildren(false);
            seasonScroll.setClipToPadding(false);
            seasonScroll.addView(seasonBar);
            page.addView(seasonScroll, new LinearLayout.LayoutParams(-1, -2));
            episodeList = new LinearLayout(this);
            episodeList.setOrientation(LinearLayout.VERTICAL);
            page.addView(episodeList, new LinearLayout.LayoutParams(-1, -2));
        }
        addSuggestions(page);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(TvUi.BG);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        TextClock clock = new TextClock(this);
        clock.setTextColor(Color.WHITE); clock.setTextSize(20); clock.setTypeface(Typeface.DEFAULT_BOLD);
        clock.setShadowLayer(6, 0, 2, 0xCC000000);
        FrameLayout.LayoutParams topClock = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        topClock.setMargins(0, dp(24), dp(56), 0);
        root.addView(clock, topClock);
        setContentView(root);
        // For a series this runs before episodes load; updateSeriesButtons then returns early and
        // the loading label stays.
        refreshButtons();
        playButton.requestFocus();
    }

    /** Carrusel "Más como esta": relacionadas del catálogo completo. */
    private void addSuggestions(LinearLayout page) {
        TvCatalog catalog = TvCatalog.get(this);
        String idField = TvCatalog.idField(kind);
        // Passes the full catalog of this kind, the current item's id and category, a limit of 15,
        // and a filter that keeps only entries with artwork that the catalog does not block.
        ArrayList<JSONObject> related = TvSuggest.pick(catalog.items(kind), idField,
                item.optInt(idField), item.optString("category_id", ""), 15,
                object -> !TvUi.artwork(object, kind).isEmpty() && !catalog.blocked(object, kind));
        if (related.isEmpty()) return;
        page.addView(TvUi.text(this, kind.equals("series")
                ? "Más series como esta" : "Más películas como esta", 22, Color.WHITE, true),
                TvUi.lp(-2, -2, dp(4), dp(30), 0, dp(6)));
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(6), dp(16), dp(6), dp(16));
        row.setClipChildren(false);
        scroller.setClipToPadding(false);
        for (JSONObject pick : related) {
            // Each card opens a new detail screen for the picked item, with the same kind and
            // base, on top of this one.
            View card = TvUi.posterCard(this, pick, kind, 132, 198, null, -1, v -> {
                Intent next = new Intent(this, TvDetailActivity.class);
                next.putExtra("item", pick.toString());
                next.putExtra("kind", kind);
                next.putExtra("base", base);
                startActivity(next);
            });
            row.addView(card, TvUi.lp(-2, -2, 0, 0, dp(8), 0));
        }
        scroller.addView(row);
        page.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
    }

    private void refreshButtons() {
        favoriteButton.setText(state.isFavorite(item, kind) ? "★  En favoritos" : "☆  Añadir a favoritos");
        JSONObject history = state.findHistory(item, kind);
        if (kind.equals("movie")) {
            // Positions under 15000 ms count as not started, and resumePoint returns 0 near the
            // end. For example, 754000 ms gives "Continuar · 12:34" and shows the restart button.
            long position = history == null ? 0 : resumePoint(history);
            playButton.setText(position >= 15000 ? "▶  Continuar · " + clock(position) : "▶  Reproducir");
            restartButton.setVisibility(position >= 15000 ? View.VISIBLE : View.GONE);
        } else updateSeriesButtons(history);
    }

    // ── Carga ────────────────────────────────────────────────────────────────

    private void loadDetails() {
        io.execute(() -> {
            try {
                // Movies are keyed by stream_id and series by series_id, matching the two API
                // calls.
                int id = item.optInt(kind.equals("movie") ? "stream_id" : "series_id");
                JSONObject response = kind.equals("movie") ? api.movieInfo(base, id) : api.seriesInfo(base, id);
                JSONObject info = response.optJSONObject("info");
                if (info == null) info = new JSONObject();
                // The plot is tried from info "plot", then info "description", then the item's own
                // "plot". A blank result is replaced by the fixed message; otherwise the same
                // chain is evaluated again for the text.
                final String plot = info.optString("plot", info.optString("description",
                        item.optString("plot", ""))).trim().isEmpty()
                        ? "No hay sinopsis disponible para este contenido."
                        : info.optString("plot", info.optString("description", item.optString("plot", "")));
                StringBuilder line = new StringBuilder();
                String genre = info.optString("genre", "");
                if (!genre.isEmpty()) line.append(genre);
                String year = info.optString("releaseDate", info.optString("releasedate", ""));
                // A separator is added only when something precedes it. For example, with no genre
                // and no year, rating "7.5" gives just "★ 7.5".
                if (!year.isEmpty()) line.append(line.length() == 0 ? "" : "   ·   ").append(year);
                String rating = info.optString("rating", item.optString("rating", ""));
                // A rating of "0" is treated as absent.
                if (!rating.isEmpty() && !rating.equals("0")) {
                    line.append(line.length() == 0 ? "" : "   ·   ").append("★ ").append(rating);
                }
                JSONObject episodeMap = response.optJSONObject("episodes");
                // Views are only touched on the UI thread, and only while the activity is alive.
                runOnUiThread(() -> {
                    if (destroyed) return;
                    synopsis.setText(plot);
                    meta.setText(line.toString());
                    // episodes is assigned on the UI thread right before showSeries, so all
                    // episode reads happen on that thread.
                    if (kind.equals("series")) { episodes = episodeMap; showSeries(); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    synopsis.setText("Sinopsis no disponible.");
                    // On failure a series keeps its play button disabled, now showing the error
                    // label.
                    if (kind.equals("series")) playButton.setText("No se pudieron cargar los episodios");
                });
            }
        });
    }

    private void loadAvailability() {
        // user and id are read on the UI thread before the task is queued.
        String user = api.user();
        int id = item.optInt(kind.equals("movie") ? "stream_id" : "series_id");
        io.execute(() -> {
            PlatformEntry entry = PlatformStore.peek(this, user, kind, id);
            // Nothing is shown without a stored entry or with an empty platform list. Originals,
            // when present, take precedence over the platform list.
            if (entry == null || entry.platforms.length == 0) return;
            String text = entry.originals.length > 0
                    ? "Original de " + join(entry.originals)
                    : "Disponible en " + join(entry.platforms);
            runOnUiThread(() -> {
                if (destroyed) return;
                availability.setText(text);
                availability.setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * Comma-joins the names, for example ["A", "B"] gives "A, B"; an empty array gives "".
     */
    private static String join(String[] values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) text.append(", ");
            text.append(values[i]);
        }
        return text.toString();
    }

    private void onPlay() {
        if (kind.equals("movie")) { playMovie(false); return; }
        // A series resumes its last watched episode when one is known, otherwise its first
        // playable episode.
        if (savedEpisode != null) playEpisode(savedEpisode, false);
        else {
            JSONObject first = firstEpisode();
            if (first != null) playEpisode(first, false);
        }
    }

    private void playMovie(boolean fromStart) {
        int id = item.optInt("stream_id");
        // optInt yields 0 when stream_id is missing, so a missing or non-positive id silently
        // plays nothing.
        if (id <= 0) return;
        try {
            String extension = item.optString("container_extension", "mp4");
            // The extension goes into the stream URL, so anything that is not 2 to 5 letters or
            // digits falls back to mp4.
            if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";
            play(api.stream(base, "movie", id, extension), item.optString("name"), null, -1, fromStart);
        } catch (Exception ignored) {}
    }

    /**
     * list and index are given only for episodes; movies pass null and -1, and no playlist extras
     * are sent.
     */
    private void play(String url, String title, JSONArray list, int index, boolean fromStart) {
        Intent intent = new Intent(this, TvPlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("kind", kind);
        intent.putExtra("item", item.toString());
        intent.putExtra("base", base);
        if (list != null) {
            intent.putExtra("episodes", list.toString());
            intent.putExtra("episodeIndex", index);
        }
        JSONObject history = state.findHistory(item, kind);
        // For a movie, any history entry counts. For a series, history resumes only when its
        // episode_id equals the id of the entry at index, which always exists because index came
        // from that list.
        boolean same = history != null && (kind.equals("movie")
                || (list != null && history.optInt("episode_id") == list.optJSONObject(index).optInt("id")));
        if (!fromStart && same) intent.putExtra("resumePosition", resumePoint(history));
        startActivity(intent);
        // Under autoplay this screen closes after launching the player, once, so going back skips
        // it.
        if (autoplay) { autoplay = false; finish(); }
    }

    private long resumePoint(JSONObject history) {
        long position = history.optLong("position", 0);
        long duration = history.optLong("duration", 0);
        // The last 30 seconds count as finished. For example, duration 3600000 and position
        // 3580000 reach the 3570000 limit and return 0. A zero duration leaves the position as is.
        if (duration > 0 && position >= duration - 30000) return 0;
        return position;
    }

    private String clock(long milliseconds) {
        // For example, 3725000 ms gives 3725 s, shown as "1:02:05", while 95000 ms gives "01:35".
        long total = Math.max(0, milliseconds / 1000);
        return total >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60)
                : String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    // ── Series ───────────────────────────────────────────────────────────────

    private void showSeries() {
        // Cleared first so a second call does not duplicate seasons.
        seasons.clear();
        if (episodes == null || episodes.length() == 0) {
            playButton.setText("Sin episodios disponibles");
            episodeList.addView(TvUi.text(this, "No hay episodios disponibles.", 16, TvUi.MUTED, false));
            return;
        }
        Iterator<String> keys = episodes.keys();
        while (keys.hasNext()) seasons.add(keys.next());
        // Season keys sort as numbers, so "10" comes after "2". If either key is not an integer,
        // that pair falls back to string order.
        Collections.sort(seasons, (left, right) -> {
            try { return Integer.compare(Integer.parseInt(left), Integer.parseInt(right)); }
            catch (Exception e) { return left.compareTo(right); }
        });
        JSONObject history = state.findHistory(item, kind);
        if (history != null) {
            // The last watched episode decides the opening season. If its "season" field is not a
            // key, seasonOf finds the array that holds it.
            JSONObject episode = findEpisode(history.optInt("episode_id"));
            if (episode != null) {
                activeSeason = episode.optString("season", "");
                if (!seasons.contains(activeSeason)) activeSeason = seasonOf(episode);
            }
        }
        // Falls back to the lowest sorted season when there is no history or no match.
        if (activeSeason.isEmpty() || !seasons.contains(activeSeason)) activeSeason = seasons.get(0);
        playButton.setEnabled(true);
        renderSeasons();
        updateSeriesButtons(history);
        // A resume request needs a matching saved episode. Autoplay plays the saved episode or the
        // first one.
        if (resumeRequested && history != null && savedEpisode != null) {
            resumeRequested = false; playEpisode(savedEpisode, false);
        } else if (autoplay) {
            JSONObject first = savedEpisode != null ? savedEpisode : firstEpisode();
            if (first != null) playEpisode(first, false);
        }
    }

    /**
     * Returns the key of the season array containing an episode with the target's id, or "" if
     * none does.
     */
    private String seasonOf(JSONObject target) {
        for (String season : seasons) {
            JSONArray list = episodes.optJSONArray(season);
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject episode = list.optJSONObject(i);
                if (episode != null && episode.optInt("id") == target.optInt("id")) return season;
            }
        }
        return "";
    }

    private void renderSeasons() {
        seasonBar.removeAllViews();
        for (String season : seasons) {
            TextView chip = TvUi.chip(this, "Temporada " + season, season.equals(activeSeason));
            seasonBar.addView(chip, TvUi.lp(-2, -2, 0, 0, dp(8), 0));
            // A click redraws all chips to move the highlight and redraws the episode rows; each
            // listener captures its own season string.
            chip.setOnClickListener(v -> { activeSeason = season; renderSeasons(); });
        }
        renderEpisodes();
    }

    private void renderEpisodes() {
        episodeList.removeAllViews();
        JSONObject history = state.findHistory(item, kind);
        // -1 when there is no history; rows with ids of 0 or less are skipped, so none can match.
        int activeId = history == null ? -1 : history.optInt("episode_id");
        JSONArray list = episodes.optJSONArray(activeSeason);
        if (list == null) return;
        int visible = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject episode = list.optJSONObject(i);
            // Entries without a positive id are skipped and not counted. visible numbers the
            // fallback titles, so the third valid entry becomes "Episodio 3".
            if (episode == null || episode.optInt("id") <= 0) continue;
            visible++;
            JSONObject info = episode.optJSONObject("info");
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(14), dp(8));
            // The last watched episode gets a distinct card colour.
            row.setBackground(TvUi.focusBackground(this, episode.optInt("id") == activeId
                    ? 0xFF1F3440 : TvUi.CARD, 14));
            TvUi.focusable(row, 1.0f);

            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(0xFF323B49);
            FrameLayout thumbFrame = new FrameLayout(this);
            thumbFrame.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            TvUi.roundClip(thumbFrame, dp(8));
            row.addView(thumbFrame, TvUi.lp(dp(130), dp(74)));
            if (info != null) {
                String image = info.optString("movie_image", "");
                if (!image.isEmpty()) Artwork.load(this, thumb, image, 140);
            }

            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            row.addView(labels, TvUi.lp(0, -2, dp(14), 0, 0, 0));
            ((LinearLayout.LayoutParams) labels.getLayoutParams()).weight = 1;
            TextView name = TvUi.text(this, episode.optString("title", "Episodio " + visible),
                    18, Color.WHITE, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name);
            String plot = info == null ? "" : info.optString("plot", "");
            if (!plot.isEmpty()) {
                TextView plotView = TvUi.text(this, plot, 14, TvUi.MUTED, false);
                plotView.setMaxLines(2);
                plotView.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(plotView, TvUi.lp(-2, -2, 0, dp(4), 0, 0));
            }
            if (episode.optInt("id") == activeId && history != null) {
                long position = resumePoint(history);
                // Shows the resume time when past 15 seconds, otherwise just marks the row as last
                // watched.
                labels.addView(TvUi.text(this, position >= 15000
                        ? "Continuar · " + clock(position) : "Último visto", 13, TvUi.ACCENT, true),
                        TvUi.lp(-2, -2, 0, dp(4), 0, 0));
            }
            row.addView(TvUi.text(this, "▶", 22, TvUi.ACCENT, true));
            episodeList.addView(row, TvUi.lp(-1, -2, 0, 0, 0, dp(8)));
            // The raw episode is passed on; playEpisode locates it in its playlist by id.
            row.setOnClickListener(v -> playEpisode(episode, false));
        }
        if (visible == 0) {
            episodeList.addView(TvUi.text(this, "No hay episodios en esta temporada.", 16, TvUi.MUTED, false));
        }
    }

    private void updateSeriesButtons(JSONObject history) {
        // Reset first so an episode that no longer matches the history is never resumed.
        savedEpisode = null;
        if (episodes == null || seasons.isEmpty()) return;
        if (history != null) {
            JSONObject episode = findEpisode(history.optInt("episode_id"));
            if (episode != null) {
                savedEpisode = episode;
                long position = resumePoint(history);
                // Builds a short code, for example season "2" and episode_num "5" give "T2 · E5".
                // A season without a number gives "T2", and no season gives "".
                String code = episode.optString("season", "").isEmpty() ? ""
                        : "T" + episode.optString("season", "")
                        + (episode.optString("episode_num", "").isEmpty()
                        ? "" : " · E" + episode.optString("episode_num", ""));
                playButton.setText("▶  Continuar"
                        + (code.isEmpty() ? "" : "  " + code)
                        + (position >= 15000 ? "  ·  " + clock(position) : ""));
                restartButton.setText("↺  Empezar la serie");
                restartButton.setVisibility(View.VISIBLE);
                return;
            }
        }
        playButton.setText("▶  Reproducir");
        restartButton.setVisibility(View.GONE);
    }

    /**
     * Walks seasons in sorted order and returns the first entry with a positive id, or null.
     */
    private JSONObject firstEpisode() {
        for (String season : seasons) {
            JSONArray list = episodes.optJSONArray(season);
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject episode = list.optJSONObject(i);
                if (episode != null && episode.optInt("id") > 0) return episode;
            }
        }
        return null;
    }

    private void restartSeries() {
        JSONObject first = firstEpisode();
        if (first != null) playEpisode(first, true);
    }

    /**
     * Searches every key of episodes, not only the sorted seasons, and returns null before the map
     * loads or when no id matches.
     */
    private JSONObject findEpisode(int id) {
        if (episodes == null) return null;
        Iterator<String> keys = episodes.keys();
        while (keys.hasNext()) {
            JSONArray list = episodes.optJSONArray(keys.next());
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject episode = list.optJSONObject(i);
                if (episode != null && episode.optInt("id") == id) return episode;
            }
        }
        return null;
    }

    /**
     * Builds one playlist across all seasons in sorted order so the player can move between
     * episodes. index is the target's position in that list.
     */
    private void playEpisode(JSONObject target, boolean fromStart) {
        JSONArray list = new JSONArray();
        int index = -1;
        for (String season : seasons) {
            JSONArray current = episodes.optJSONArray(season);
            if (current == null) continue;
            for (int i = 0; i < current.length(); i++) {
                JSONObject episode = current.optJSONObject(i);
                if (episode == null || episode.optInt("id") <= 0) continue;
                JSONObject info = episode.optJSONObject("info");
                String extension = info == null ? "mp4" : info.optString("container_extension", "mp4");
                if (!extension.matches("[A-Za-z0-9]{2,5}")) extension = "mp4";
                JSONObject playable = new JSONObject();
                try {
                    playable.put("id", episode.optInt("id"));
                    // The fallback title here uses the raw array position plus one, while
                    // renderEpisodes counts only valid entries.
                    playable.put("title", episode.optString("title", "Episodio " + (i + 1)));
                    playable.put("extension", extension);
                    playable.put("season", season);
                    playable.put("image", info == null ? "" : info.optString("movie_image", ""));
                } catch (Exception ignored) {}
                if (episode.optInt("id") == target.optInt("id")) index = list.length();
                list.put(playable);
            }
        }
        // A target whose id is not in the playlist plays nothing.
        if (index < 0) return;
        try {
            // The URL uses the already checked extension stored in the playlist entry.
            String url = api.stream(base, "series", target.optInt("id"),
                    list.optJSONObject(index).optString("extension"));
            play(url, target.optString("title", "Episodio"), list, index, fromStart);
        } catch (Exception ignored) {}
    }
}
