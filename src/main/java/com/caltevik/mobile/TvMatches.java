/*
 * Builds the TV "Partidos" screen: a scrolling column of matches taken from MatchesStore, filtered
 * by MatchesLogic.visibleFor against the catalog's channels, and shown in time order, in
 * collapsible leagues, or one day at a time. render() throws away and rebuilds the whole column.
 * It runs at construction, when the refreshIfOlder callback or the one-minute tick reloads the
 * agenda, and after every tab, day or league click. The fields view, day, openLeague and shown
 * carry state between render() and addRow(), and rows and chips let focus be restored by index.
 * destroy() must be called to stop the repeating tick. The static helpers build row and card
 * pieces and resolve and play a match's channels without using instance state.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * "Partidos de hoy" para TV: agenda completa + chequeo cada minuto para que
 * los partidos pasen de "Próximo" a "En vivo" sin recargar la pantalla.
 */
final class TvMatches {
    /**
     * Context for every view built here and for the MatchesStore calls.
     */
    private final Activity activity;
    private final TvMainActivity.Host host;
    private final ScrollView scroll;
    private final LinearLayout column;
    /**
     * Focusable rows in the order they were added: match rows, plus league headers in the Leagues
     * view. render() uses their index to give focus back after a rebuild.
     */
    private final ArrayList<View> rows = new ArrayList<View>();

    /**
     * Cap on match rows per render, enforced by addRow. Rows past it are dropped and replaced by a
     * single notice.
     */
    private static final int MAX_ROWS = 60;
    /**
     * Rows added in the current render. It is reset to 0 in render() and goes one past MAX_ROWS
     * once the notice is added, so the notice appears only once.
     */
    private int shown;

    TvMatches(final Activity activity, TvCatalog catalog,
              final TvMainActivity.Host host) {
        this.activity = activity;
        this.catalog = catalog;
        this.host = host;

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // Lets the column stretch to the full screen height when its content is shorter than the
        // screen.
        scroll.setFillViewport(true);

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 8),
                TvUi.dp(activity, 10), TvUi.dp(activity, 40));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The column fills the width and grows with
        // its content.
        scroll.addView(column, new FrameLayout.LayoutParams(
                -1, -2));

        // Draws at once from whatever agenda MatchesStore already holds. The refresh callback
        // below repaints if newer data arrives.
        render();

        // Si la agenda tiene más de 15 segundos, se vuelve a traer en silencio
        // y esta pantalla se repinta sola.
        MatchesStore.refreshIfOlder(activity, 15000L, new Runnable() {
            public void run() {
                // Skips the repaint if the screen was destroyed while the refresh was in flight.
                if (!destroyed) render();
            }
        });

        // Chequeo silencioso cada minuto: la agenda se vuelve a bajar sola y
        // esta pantalla se repinta para que apenas arranque un partido pase a
        // "EN VIVO" sin que el usuario tenga que cambiar de sección.
        handler.postDelayed(tick, 60000);
    }

    /**
     * The scroll view is the root that the host places on screen.
     */
    View view() { return scroll; }

    /**
     * Generated once, so the id stays the same across rebuilds. render() puts it on the "Horario"
     * tab, giving the host a stable view to focus. When the list is empty no tab is built and no
     * view carries the id.
     */
    private final int entryId = View.generateViewId();
    int entry() { return entryId; }

    /**
     * Removing the pending tick ends the one-minute chain. Callbacks already in flight still run,
     * but they check destroyed and skip render().
     */
    void destroy() {
        destroyed = true;
        handler.removeCallbacks(tick);
    }

    private final TvCatalog catalog;
    private int view = 0;                 // 0 Horario · 1 Ligas · 2 Días
    /**
     * Index into the list returned by groupByDay. It is reset to 0 when the view changes, and
     * render() clamps it when the list has fewer days.
     */
    private int day = 0;
    /**
     * Main-looper handler, so tick runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    /**
     * Tabs first, then the day pills in the Days view, in the order built. Focus restore relies on
     * this order.
     */
    private final ArrayList<View> chips = new ArrayList<View>();

    /**
     * Starts a background reload and schedules itself again 60 s later. The destroyed flag breaks
     * the chain even if a repost has already been queued.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (destroyed) return;
            MatchesStore.refresh(activity, false, new Runnable() {
                public void run() {
                    if (!destroyed) render();
                }
            });
            // The repost does not wait for the refresh result, so a failing reload does not stop
            // the next minute's check.
            handler.postDelayed(this, 60000);
        }
    };

    /** Un botón tipo píldora para elegir la vista (Horario / Ligas / Días) o el día. */
    private View chip(String label, boolean selected, View.OnClickListener click) {
        // A selected pill gets dark text on the accent colour; the others get TEXT on CARD, both
        // at 18 sp and bold.
        TextView pill = TvUi.text(activity, label, 18, selected ? 0xFF06171B : TvUi.TEXT, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(TvUi.dp(activity, 18), TvUi.dp(activity, 9), TvUi.dp(activity, 18), TvUi.dp(activity, 9));
        pill.setBackground(TvUi.focusBackground(activity, selected ? TvUi.ACCENT : TvUi.CARD, 18));
        TvUi.focusable(pill, 1.05f);
        pill.setOnClickListener(click);
        return pill;
    }

    /**
     * Label of the one expanded league, or "" when none is open. It is matched against group.label
     * and kept across rebuilds, so a silent refresh leaves the same league open.
     */
    private String openLeague = "";

    private void render() {
        // Recordar qué tenía el foco antes de rearmar, para devolvérselo: sin
        // esto, cada refresco silencioso manda el cursor arriba del todo.
        int focusedRow = -1;
        // At most one view holds focus, so at most one index is recorded.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).hasFocus()) focusedRow = i;
        int focusedChip = -1;
        for (int i = 0; i < chips.size(); i++)
            if (chips.get(i).hasFocus()) focusedChip = i;

        // Every view is rebuilt from scratch. The old rows and chips are dropped here after their
        // focused index was saved above.
        column.removeAllViews();
        rows.clear();
        chips.clear();
        // The row cap counts from zero again for each render.
        shown = 0;

        column.addView(TvUi.text(activity, "Partidos", 28, 0xFFFFFFFF, true),
                TvUi.lp(-2, -2, TvUi.dp(activity, 6), TvUi.dp(activity, 4), 0, 0));
        // Shows how old the stored agenda is, built from MatchesStore.ageSeconds().
        column.addView(TvUi.text(activity, MatchesLogic.ageLabel(MatchesStore.ageSeconds()),
                        14, TvUi.MUTED, false),
                TvUi.lp(-2, -2, TvUi.dp(activity, 6), 0, 0, TvUi.dp(activity, 6)));

        // Epoch seconds, taken once and passed to every row, so live and day labels agree within
        // one render.
        long now = System.currentTimeMillis() / 1000;
        TimeZone viewer = TimeZone.getDefault();
        List<MatchesLogic.Match> matches = MatchesLogic.visibleFor(
                MatchesStore.matches(activity), now, 0, catalog.channels);

        // With nothing to show, render returns before building tabs. chips and rows then stay
        // empty and no focus is restored.
        if (matches.isEmpty()) {
            column.addView(TvUi.text(activity,
                            "No hay partidos programados por ahora. Vuelve a mirar más tarde.",
                            18, TvUi.MUTED, false),
                    TvUi.lp(-2, -2, TvUi.dp(activity, 6), TvUi.dp(activity, 14), 0, 0));
            return;
        }

        // Barra de vista.
        LinearLayout toggles = new LinearLayout(activity);
        toggles.setPadding(0, 0, 0, TvUi.dp(activity, 6));
        String[] tabs = {"Horario", "Ligas", "Días"};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            // Clicking the tab already selected does nothing. Switching tabs resets day to 0
            // before rebuilding.
            View tab = chip(tabs[i], view == i, new View.OnClickListener() {
                public void onClick(View v) {
                    if (view == index) return;
                    view = index;
                    day = 0;
                    render();
                }
            });
            // Only the first tab, "Horario", carries the fixed entry id.
            if (i == 0) tab.setId(entryId);
            chips.add(tab);
            toggles.addView(tab, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 10), 0));
        }
        column.addView(toggles, TvUi.lp(-2, -2, TvUi.dp(activity, 6), 0, 0, 0));

        if (view == 1) {
            // Ligas: torneos colapsables.
            List<MatchesLogic.Day> groups = MatchesLogic.groupByCompetition(matches);
            for (MatchesLogic.Day group : groups) {
                final String name = group.label;
                // A group is expanded only when its label equals openLeague, so at most one league
                // is open at a time.
                final boolean open = name.equals(openLeague);
                LinearLayout head = new LinearLayout(activity);
                head.setGravity(Gravity.CENTER_VERTICAL);
                head.setPadding(TvUi.dp(activity, 16), TvUi.dp(activity, 10),
                        TvUi.dp(activity, 16), TvUi.dp(activity, 10));
                head.setBackground(TvUi.focusBackground(activity,
                        open ? 0xFF1D3A44 : TvUi.CARD, 14));
                TvUi.focusable(head, 1f);

                // El escudo sobre un fondo blanco a todo su alrededor.
                FrameLayout badge = new FrameLayout(activity);
                badge.setBackground(TvUi.focusBackground(activity, 0xFFFFFFFF, 12));
                // The logo is loaded for 44 dp but sits in a 56 dp white badge with 5 dp padding
                // on each side.
                ImageView logo = shield(group.logo, 44);
                logo.setPadding(TvUi.dp(activity, 5), TvUi.dp(activity, 5),
                        TvUi.dp(activity, 5), TvUi.dp(activity, 5));
                badge.addView(logo, new FrameLayout.LayoutParams(-1, -1));
                head.addView(badge, new LinearLayout.LayoutParams(
                        TvUi.dp(activity, 56), TvUi.dp(activity, 56)));

                LinearLayout headText = new LinearLayout(activity);
                headText.setOrientation(LinearLayout.VERTICAL);
                headText.addView(TvUi.marqueeLabel(TvUi.text(activity, name, 22, TvUi.TEXT, true)),
                        new LinearLayout.LayoutParams(-1, -2));
                // Count with singular or plural, e.g. 1 gives "1 partido" and 3 gives "3
                // partidos".
                headText.addView(TvUi.text(activity,
                                group.matches.size() + (group.matches.size() == 1 ? " partido" : " partidos"),
                                15, TvUi.MUTED, false),
                        TvUi.lp(-1, -2, 0, TvUi.dp(activity, 2), 0, 0));
                LinearLayout.LayoutParams meta = TvUi.lp(0, -2,
                        TvUi.dp(activity, 16), 0, TvUi.dp(activity, 10), 0);
                // Zero width with weight 1 gives the text all remaining width, which pushes the
                // arrow to the right edge.
                meta.weight = 1;
                head.addView(headText, meta);
                head.addView(TvUi.text(activity, open ? "▾" : "▸", 24, TvUi.ACCENT, true));
                // Headers count in rows, so a focused header index also counts the open league's
                // match rows that follow it.
                rows.add(head);

                column.addView(head, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 8), 0,
                        open ? TvUi.dp(activity, 14) : 0));
                head.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clicking the open league closes it. Clicking a closed one opens it,
                        // which also closes whichever league was open before.
                        openLeague = open ? "" : name;
                        render();
                    }
                });
                // Only the open league's matches are added, so the 60-row cap applies to that
                // league alone.
                if (open)
                    for (MatchesLogic.Match match : group.matches) addRow(match, now, true);
            }
        } else if (view == 2) {
            // Días: un día a la vez con barra de selección.
            List<MatchesLogic.Day> days = MatchesLogic.groupByDay(matches, now, viewer);
            // Keeps the selection valid when the agenda shrinks, e.g. day 2 with only two days
            // left falls back to day 0.
            if (day >= days.size()) day = 0;
            LinearLayout dayTabs = new LinearLayout(activity);
            dayTabs.setPadding(0, TvUi.dp(activity, 6), 0, TvUi.dp(activity, 6));
            // Horizontal scrolling lets a long list of day pills run past the screen width.
            HorizontalScrollView wrap = new HorizontalScrollView(activity);
            wrap.setHorizontalScrollBarEnabled(false);
            wrap.addView(dayTabs);
            for (int i = 0; i < days.size(); i++) {
                final int index = i;
                // Day label plus match count, e.g. "Hoy  ·  5".
                String label = days.get(i).label + "  ·  " + days.get(i).matches.size();
                View pill = chip(label, day == i, new View.OnClickListener() {
                    public void onClick(View v) { day = index; render(); }
                });
                chips.add(pill);
                dayTabs.addView(pill, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 10), 0));
            }
            column.addView(wrap, TvUi.lp(-1, -2, TvUi.dp(activity, 6), 0, 0, 0));
            // showDay is false because the selected pill already names the day.
            for (MatchesLogic.Match match : days.get(day).matches) addRow(match, now, false);
        } else {
            // Horario view: every visible match in list order, subject to the cap.
            for (MatchesLogic.Match match : matches) addRow(match, now, true);
        }

        // Volver a poner el foco donde estaba (el contenido cambió, pero la
        // pestaña o la tarjeta siguen ahí).
        if (focusedChip >= 0 && focusedChip < chips.size()) {
            // A focused chip wins over a focused row. Indexes survive the rebuild, so focus on the
            // "Ligas" tab (index 1) returns to "Ligas", and index 3 is the first day pill.
            chips.get(focusedChip).requestFocus();
        } else if (focusedRow >= 0 && focusedRow < rows.size()) {
            // If the list got shorter and the old index no longer exists, no focus is requested.
            rows.get(focusedRow).requestFocus();
        }
    }
    /** Agrega un partido con el tope de tarjetas. */
    private void addRow(MatchesLogic.Match match, long now, boolean showDay) {
        // Once 60 rows exist, the next call adds the notice and raises shown to 61, and later
        // calls return silently. For 75 matches this gives 60 rows, one notice, and 14 dropped.
        if (shown >= MAX_ROWS) {
            if (shown == MAX_ROWS) {
                shown++;
                column.addView(TvUi.text(activity,
                                "Se muestran los primeros " + MAX_ROWS
                                        + " partidos. Usa «Días» o «Ligas» para ver el resto.",
                                16, TvUi.MUTED, false),
                        TvUi.lp(-2, -2, TvUi.dp(activity, 6), TvUi.dp(activity, 8), 0, 0));
            }
            return;
        }
        shown++;
        View item = row(match, now, showDay);
        rows.add(item);
        column.addView(item, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 8)));
    }

    /**
     * Builds one focusable match card: time column, home shield, centred text, away shield.
     * Clicking the card opens the match detail.
     */
    private View row(final MatchesLogic.Match match, long now, boolean showDay) {
        TimeZone viewer = TimeZone.getDefault();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(TvUi.dp(activity, 16), TvUi.dp(activity, 12),
                TvUi.dp(activity, 16), TvUi.dp(activity, 12));
        row.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 14));
        TvUi.focusable(row, 1.0f);

        boolean live = MatchesLogic.isLive(match, now);
        // An empty away name means a single-title event. Both shields are then left out and the
        // text spans the row.
        boolean blankAway = match.away.isEmpty();

        // Izquierda: hora y día.
        LinearLayout time = new LinearLayout(activity);
        time.setOrientation(LinearLayout.VERTICAL);
        time.setGravity(Gravity.CENTER);
        String day = MatchesLogic.dayLabel(match.start, now, viewer);
        // The day is shown only when requested, for matches that are not live and not on "Hoy".
        if (showDay && !live && !day.equals("Hoy"))
            time.addView(TvUi.text(activity, day, 14, TvUi.MUTED, false));
        time.addView(TvUi.text(activity, MatchesLogic.timeLabel(match.start, viewer), 26,
                live ? TvUi.DANGER : 0xFFFFFFFF, true));
        if (live) {
            // With a score and a positive elapsed time it shows the minute, e.g. 67 becomes "67'".
            // Otherwise it shows "EN VIVO".
            String minute = match.hasScore() && match.elapsed > 0 ? match.elapsed + "'" : "EN VIVO";
            time.addView(TvUi.text(activity, minute, 13, TvUi.DANGER, true),
                    TvUi.lp(-2, -2, 0, TvUi.dp(activity, 3), 0, 0));
        }
        // A fixed 110 dp time column keeps the team text aligned from row to row.
        row.addView(time, TvUi.lp(TvUi.dp(activity, 110), -2));

        // Escudo de casa a la izquierda.
        if (!blankAway)
            row.addView(shield(match.homeLogo, 52),
                    new LinearLayout.LayoutParams(TvUi.dp(activity, 52), TvUi.dp(activity, 52)));

        // Centro: equipos, competición y canal.
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams infoLp = TvUi.lp(0, -2,
                TvUi.dp(activity, 14), 0, TvUi.dp(activity, 14), 0);
        // Zero width with weight 1 lets the centre text take whatever space the shields leave.
        infoLp.weight = 1;
        row.addView(info, infoLp);

        TextView title = TvUi.marqueeLabel(TvUi.text(activity,
                MatchesLogic.headline(match, now), 24, TvUi.TEXT, true));
        title.setGravity(Gravity.CENTER);
        info.addView(title, new LinearLayout.LayoutParams(-1, -2));
        // Competition plus " · round" when a round is set, or the competition alone.
        TextView sub = TvUi.text(activity, match.competition
                        + (match.round.isEmpty() ? "" : " · " + match.round),
                16, TvUi.MUTED, false);
        sub.setGravity(Gravity.CENTER);
        TvUi.marqueeLabel(sub);
        info.addView(sub, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 3), 0, 0));

        TextView chans = TvUi.marqueeLabel(TvUi.text(activity,
                "▶  " + channelsText(catalog, match), 16, TvUi.ACCENT, false));
        chans.setGravity(Gravity.CENTER);
        info.addView(chans, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 4), 0, 0));

        // Derecha: escudo del visitante.
        if (!blankAway)
            row.addView(shield(match.awayLogo, 52),
                    new LinearLayout.LayoutParams(TvUi.dp(activity, 52), TvUi.dp(activity, 52)));

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The card opens the detail screen; playing the channel goes through the static
                // open/play helpers.
                TvMatchDetail.show(activity, catalog, host, match);
            }
        });
        return row;
    }

    private ImageView shield(String url, int sizeDp) {
        // Instance shortcut to the static shield using this screen's activity.
        return shield(activity, url, sizeDp);
    }

    /** Escudo de un equipo; si no hay imagen queda vacío. */
    static ImageView shield(Activity activity, String url, int sizeDp) {
        // Returns an empty ImageView when the url is null or empty. Otherwise the image is loaded
        // at twice the pixel size of sizeDp, e.g. 52 dp requests dp(52)*2.
        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (url != null && !url.isEmpty())
            Artwork.load(activity, logo, url, TvUi.dp(activity, sizeDp) * 2);
        return logo;
    }

    /** Escudo + nombre de un equipo en una línea. */
    static LinearLayout teamLine(Activity activity, String name, String logo,
                                 int size, int nameSize) {
        // Logo square of size dp, then the name in the remaining width: single line, ellipsized at
        // the end, with a 10 dp gap.
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(activity);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (logo != null && !logo.isEmpty())
            Artwork.load(activity, mark, logo, TvUi.dp(activity, size) * 2);
        line.addView(mark, new LinearLayout.LayoutParams(
                TvUi.dp(activity, size), TvUi.dp(activity, size)));
        TextView label = TvUi.text(activity, name, nameSize, TvUi.TEXT, true);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = TvUi.dp(activity, 10);
        line.addView(label, lp);
        return line;
    }

    /** Texto del canal desde los streams ya cargados. Compartido por
     *  la lista de "Partidos" y la tarjeta del inicio. */
    static String channelsText(TvCatalog catalog, MatchesLogic.Match match) {
        // Null or empty channels are reported as still loading, before any resolve is tried.
        if (catalog.channels == null || catalog.channels.length() == 0)
            return "Cargando canales…";
        List<JSONObject> found = MatchesLogic.resolve(match, catalog.channels);
        if (found.isEmpty()) return "Sin canal en tu lista";
        StringBuilder names = new StringBuilder();
        // Names at most two channels and counts the rest, e.g. four hits give "A  ·  B  +2".
        for (int i = 0; i < found.size() && i < 2; i++) {
            if (i > 0) names.append("  ·  ");
            names.append(found.get(i).optString("name", ""));
        }
        if (found.size() > 2)
            names.append("  +").append(found.size() - 2);
        return names.toString();
    }

    /** Toca un partido: abre directamente el canal. Si lo transmite más de un
     *  canal (ej. ESPN y ESPN 2), deja elegir entre esas opciones. */
    static void open(Activity activity, TvCatalog catalog,
                     TvMainActivity.Host host, MatchesLogic.Match match) {
        // Null channels become an empty hit list, which falls into the toast branch below.
        List<JSONObject> hits = catalog.channels == null ? new ArrayList<JSONObject>()
                : MatchesLogic.resolve(match, catalog.channels);
        if (hits.isEmpty()) {
            // The toast tells apart channels still loading from a match whose channel is not in
            // the list.
            host.toast(catalog.channels == null || catalog.channels.length() == 0
                            ? "Todavía se están cargando los canales"
                            : "Este partido se transmite por un canal que no está en tu lista");
            return;
        }
        final String title = match.title();
        // Stream ids of every hit (0 when missing) go to play whichever channel is chosen.
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        for (JSONObject channel : hits) ids.add(channel.optInt("stream_id"));
        // A single hit plays directly, with no dialog.
        if (hits.size() == 1) {
            play(catalog, host, hits.get(0), title, ids);
            return;
        }
        // Varias transmisiones: dejá elegir (ESPN, ESPN 2, etc.).
        String[] names = new String[hits.size()];
        // Dialog items fall back to "Canal" when a channel has no name.
        for (int i = 0; i < names.length; i++) names[i] = hits.get(i).optString("name", "Canal");
        new AlertDialog.Builder(activity)
                .setTitle("¿Por qué canal lo ves?")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes hits in the same order as names.
                        play(catalog, host, hits.get(which), title, ids);
                    }
                })
                .show();
    }

    static void play(final TvCatalog catalog, final TvMainActivity.Host host,
                     final JSONObject channel, final String title,
                     final ArrayList<Integer> ids) {
        // A channel blocked for "live" plays only after the host's PIN prompt runs the callback.
        // Otherwise it plays at once.
        if (catalog.blocked(channel, "live")) {
            host.askPin(new Runnable() {
                public void run() { host.playLiveEvent(channel, title, ids); }
            });
            return;
        }
        host.playLiveEvent(channel, title, ids);
    }

    /** Escudo sobre fondo blanco redondeado. */
    static View whiteShield(Activity activity, String url, int sizeDp) {
        // Corner radius is max(8, sizeDp/4) and padding is max(3, sizeDp/12) dp. For example, 56
        // gives radius 14 and padding 4, and 24 gives radius 8 and padding 3.
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setBackground(TvUi.shape(activity, 0xFFFFFFFF, Math.max(8, sizeDp / 4)));
        ImageView logo = shield(activity, url, sizeDp);
        int pad = TvUi.dp(activity, Math.max(3, sizeDp / 12));
        logo.setPadding(pad, pad, pad, pad);
        wrap.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        // Sets its own sizeDp square params, so callers that add it without params, like
        // teamColumn, still get that size.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(
                TvUi.dp(activity, sizeDp), TvUi.dp(activity, sizeDp)));
        return wrap;
    }

    private static TextView oneLine(Activity activity, String text, int size,
                                    int color, boolean bold) {
        // Single line ellipsized at the end, so long text never wraps inside the fixed-height
        // card.
        TextView label = TvUi.text(activity, text, size, color, bold);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /** Una columna de equipo: escudo grande y nombre debajo, una sola línea. */
    private static View teamColumn(Activity activity, String logo, String name) {
        // Stacks a 56 dp white shield over the team name, centred horizontally.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(whiteShield(activity, logo, 56));
        TextView label = oneLine(activity, name, 16, TvUi.TEXT, true);
        label.setGravity(Gravity.CENTER);
        column.addView(label, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 6), 0, 0));
        return column;
    }

    /** Tarjeta de partido para el inicio: marqueta de competición, escudos
     *  con "vs." (o el marcador en vivo) y el canal para verlo. */
    static View homeCard(final Activity activity, final TvCatalog catalog,
                         final TvMainActivity.Host host,
                         final MatchesLogic.Match match, long now, int widthDp) {
        // Builds a fixed-size home card: competition line with a status badge, teams or a single
        // title in the middle, and a channel chip at the bottom.
        boolean live = MatchesLogic.isLive(match, now);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(TvUi.dp(activity, 14), TvUi.dp(activity, 12),
                TvUi.dp(activity, 14), TvUi.dp(activity, 12));
        // Degradado morado; en vivo, uno más rojizo. El ring queda encima
        // del fondo.
        int[] gradient = live ? new int[]{0xFF3D2335, 0xFF261B2C}
                : new int[]{0xFF2E3249, 0xFF1F2233};
        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, gradient);
        face.setCornerRadius(TvUi.dp(activity, 18));
        // Live cards get a 2 dp reddish stroke; the rest get a faint 1 dp one.
        face.setStroke(TvUi.dp(activity, live ? 2 : 1),
                live ? 0x99FF5A5F : 0x26FFFFFF);

        // Marqueta de la competición: escudo + nombre.
        LinearLayout label = new LinearLayout(activity);
        label.setGravity(Gravity.CENTER_VERTICAL);
        // The competition shield appears only when a logo url is present.
        if (!match.competitionLogo.isEmpty())
            label.addView(whiteShield(activity, match.competitionLogo, 24),
                    TvUi.lp(TvUi.dp(activity, 24), TvUi.dp(activity, 24), 0, 0,
                            TvUi.dp(activity, 8), 0));
        label.addView(oneLine(activity, match.competition, 14, TvUi.MUTED, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Live with a score and elapsed time gives e.g. "EN VIVO 67'", live without them gives "EN
        // VIVO", and otherwise it shows MatchesLogic.shortWhen.
        String when = live
                ? (match.hasScore() && match.elapsed > 0 ? "EN VIVO " + match.elapsed + "'" : "EN VIVO")
                : MatchesLogic.shortWhen(match, now, TimeZone.getDefault());
        TextView badge = oneLine(activity, when, 14,
                live ? 0xFFFFFFFF : TvUi.ACCENT, true);
        badge.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 3),
                TvUi.dp(activity, 10), TvUi.dp(activity, 3));
        badge.setBackground(TvUi.shape(activity, live ? 0xFFE5484D : 0x2619BFD2, 12));
        label.addView(badge);
        card.addView(label, new LinearLayout.LayoutParams(-1, -2));

        // Escudos con el "vs." o el marcador en el medio.
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER);
        // With two teams it shows shield columns around the versus text. A single-title event
        // shows the home text on up to three lines instead.
        if (!match.away.isEmpty()) {
            line.addView(teamColumn(activity, match.homeLogo, match.home),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // A live match with a score gets large white versus text; otherwise it is smaller and
            // muted.
            TextView vs = oneLine(activity, MatchesLogic.versus(match, now),
                    (live && match.hasScore()) ? 28 : 18,
                    (live && match.hasScore()) ? 0xFFFFFFFF : TvUi.MUTED, true);
            vs.setGravity(Gravity.CENTER);
            // The 22 dp bottom margin moves the centred versus text up, towards the shields and
            // away from the names.
            line.addView(vs, TvUi.lp(-2, -2,
                    TvUi.dp(activity, 4), 0, TvUi.dp(activity, 4),
                    TvUi.dp(activity, 22)));
            line.addView(teamColumn(activity, match.awayLogo, match.away),
                    new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            TextView whole = TvUi.text(activity, match.home, 20, TvUi.TEXT, true);
            whole.setGravity(Gravity.CENTER);
            whole.setMaxLines(3);
            whole.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(whole, new LinearLayout.LayoutParams(-1, -2));
        }
        // Zero height with weight 1 gives the middle line the space left between the label row and
        // the channel chip.
        card.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));

        // Píldora con el canal.
        TextView chip = oneLine(activity, "▶  " + channelsText(catalog, match),
                15, TvUi.ACCENT, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 6),
                TvUi.dp(activity, 10), TvUi.dp(activity, 6));
        chip.setBackground(TvUi.shape(activity, 0x1F19BFD2, 14));
        card.addView(chip, new LinearLayout.LayoutParams(-1, -2));

        // ringCard wraps the card with the gradient face; the card fills the frame.
        FrameLayout framed = TvUi.ringCard(activity, card,
                new FrameLayout.LayoutParams(-1, -1), face, 18, 0xFFFFFFFF);
        TvUi.focusable(framed, 1.03f);
        // Width comes from the caller, and the height is fixed at 196 dp.
        framed.setLayoutParams(new LinearLayout.LayoutParams(
                TvUi.dp(activity, widthDp), TvUi.dp(activity, 196)));
        framed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TvMatchDetail.show(activity, catalog, host, match);
            }
        });
        return framed;
    }
}
