/*
 * Builds and shows a full-screen TV dialog for one match, with competition, teams, start time or
 * live state, venue and a button for each channel that carries it. Tapping a channel button closes
 * the dialog, records the match and hands the channel plus the ids of all listed channels to
 * TvMatches.play. When the match has an away team, a MatchDetail is fetched asynchronously. Its
 * callback can turn the center clock into a score, insert a venue line and fill the lineups,
 * standings and past-meetings block. The clock, count, venue and extra views are created before
 * the fetch starts, because the callback writes into them.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/** Pantalla de partido del control remoto: marcador al centro si está en juego,
 *  hora si no, info completa, y los canales donde verlo en primer plano.
 *  Un toque en un canal lo abre directo en el reproductor (sin elegir otra vez). */
final class TvMatchDetail {
    private TvMatchDetail() {
    }

    static void show(final Activity activity, final TvCatalog catalog, final TvMainActivity.Host host,
                     final MatchesLogic.Match match) {
        // The fullscreen no-title theme makes the dialog cover the whole TV screen. All content
        // sits inside one ScrollView so long detail sections can be scrolled with the remote.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(TvUi.BG);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(TvUi.dp(activity, 48), TvUi.dp(activity, 24), TvUi.dp(activity, 48), TvUi.dp(activity, 60));
        scroll.addView(content);
        dialog.setContentView(scroll);

        // Current time in seconds; isLive and countdown both take it in this unit.
        final long now = System.currentTimeMillis() / 1000L;
        TimeZone tz = TimeZone.getDefault();
        // Decides the center label: "EN VIVO" in 28sp danger color, or the kickoff time in 46sp
        // white.
        final boolean live = MatchesLogic.isLive(match, now);

        // Competición y jornada arriba del todo.
        TextView competition = TvUi.text(activity,
                match.competition + (match.round.isEmpty() ? "" : "  ·  " + match.round), 18, TvUi.MUTED, false);
        // -1 and -2 match Android's MATCH_PARENT and WRAP_CONTENT values, so the label spans the
        // width and centers its text.
        content.addView(competition, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 12)));
        competition.setGravity(Gravity.CENTER);

        // Encabezado: escudos a los lados y marcador o la hora en grande, al centro.
        final boolean vs = !match.away.isEmpty();
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // With no away team, vs is false and the home column shows only the name in large text,
        // without a crest.
        LinearLayout homeCol = teamColumn(activity, match.home, match.homeLogo, vs);
        // Width 0 with weight 1 lets the home and away columns split whatever space the center
        // block leaves.
        header.addView(homeCol, TvUi.lp(0, -2, 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) homeCol.getLayoutParams()).weight = 1f;

        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        final TextView clock = TvUi.text(activity, live ? "EN VIVO" : MatchesLogic.timeLabel(match.start, tz),
                live ? 28 : 46, live ? TvUi.DANGER : 0xFFFFFFFF, true);
        clock.setGravity(Gravity.CENTER);
        center.addView(clock);
        final TextView count = TvUi.text(activity, MatchesLogic.countdown(match, now), 18, TvUi.ACCENT, false);
        count.setGravity(Gravity.CENTER);
        center.addView(count, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 4), 0, 0));
        // The center block has a fixed 220dp width, so long team names cannot push the score or
        // time off center.
        header.addView(center, TvUi.lp(TvUi.dp(activity, 220), -2));
        if (vs) {
            LinearLayout awayCol = teamColumn(activity, match.away, match.awayLogo, true);
            LinearLayout.LayoutParams p = TvUi.lp(0, -2, 0, 0, 0, 0);
            p.weight = 1f;
            header.addView(awayCol, p);
        }
        content.addView(header);

        // Shows the full date and time even when the header says live, so the start time stays
        // visible.
        TextView info = TvUi.text(activity, MatchesLogic.fullDate(match.start, tz)
                + "  ·  " + MatchesLogic.timeLabel(match.start, tz), 22, 0xFFFFFFFF, false);
        info.setGravity(Gravity.CENTER);
        content.addView(info, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 16), 0, 0));

        final TextView venue = TvUi.text(activity, match.venue.isEmpty() ? ""
                : (match.venue + (match.city.isEmpty() ? "" : ", " + match.city)), 17, TvUi.MUTED, false);
        venue.setGravity(Gravity.CENTER);
        // The venue view is added only when the match already has a venue. Otherwise the detail
        // callback may insert it later at a fixed index.
        if (!match.venue.isEmpty()) {
            content.addView(venue, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 2), 0, 0));
        }

        // Canales donde verlo: el primero es el foco inicial.
        content.addView(section(activity, "Dónde verlo"));
        // A null channel list becomes an empty list. The message below then tells "still loading"
        // (null or zero length) apart from "no matching channel".
        final List<JSONObject> channels = catalog.channels == null
                ? new ArrayList<JSONObject>() : MatchesLogic.resolve(match, catalog.channels);
        // Collects each resolved channel's stream_id in order, with optInt giving 0 when missing.
        // The whole list goes along with the tapped channel to the player.
        final ArrayList<Integer> channelIds = new ArrayList<>();
        for (JSONObject channel : channels) {
            channelIds.add(channel.optInt("stream_id"));
        }
        if (channels.isEmpty()) {
            content.addView(TvUi.text(activity, catalog.channels == null || catalog.channels.length() == 0
                    ? "Todavía se están cargando los canales…"
                    : "Este partido se transmite por un canal que no está en tu lista.", 18, TvUi.MUTED, false));
        }
        // Remembers the first channel button so it can take the initial focus once the dialog is
        // shown.
        View firstChannel = null;
        for (final JSONObject channel : channels) {
            final TextView button = TvUi.text(activity, "▶   " + channel.optString("name", "Canal"),
                    24, TvUi.TEXT, true);
            button.setPadding(TvUi.dp(activity, 22), TvUi.dp(activity, 16), TvUi.dp(activity, 22), TvUi.dp(activity, 16));
            button.setBackground(TvUi.focusBackground(activity, TvUi.CARD, 14));
            TvUi.focusable(button, 1.03f);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed and the match remembered before playback starts, so
                    // returning from the player can bring this match back.
                    dialog.dismiss();
                    host.rememberMatchForReturn(match);
                    TvMatches.play(catalog, host, channel, match.title(), channelIds);
                }
            });
            content.addView(button, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 10)));
            if (firstChannel == null) {
                firstChannel = button;
            }
        }

        // Detalle completo: marcador, alineaciones, posiciones y cruces.
        final LinearLayout extra = new LinearLayout(activity);
        extra.setOrientation(LinearLayout.VERTICAL);
        content.addView(extra);
        // Matches without an away team skip the detail fetch. The dialog is shown, focus is set
        // and the method returns with the extra block left empty.
        if (!vs) {
            dialog.show();
            if (firstChannel != null) {
                firstChannel.requestFocus();
            } else {
                scroll.requestFocus();
            }
            return;
        }
        // Placeholder text; fill clears it with removeAllViews when the detail arrives.
        extra.addView(TvUi.text(activity, "Cargando información del partido…", 16, TvUi.MUTED, false));
        MatchesStore.detail(activity, match.id, new MatchDetail.Callback() {
            @Override
            public void done(MatchDetail detail) {
                // The fetch can finish after the user closed the dialog. In that case nothing is
                // touched.
                if (!dialog.isShowing()) {
                    return;
                }
                // Si hay marcador y el partido no terminó, se muestra en el centro como en vivo.
                if (detail.hasScore() && !MatchesLogic.isFinished(match, System.currentTimeMillis() / 1000L)) {
                    clock.setText(detail.scoreHome + " – " + detail.scoreAway);
                    clock.setTextColor(0xFFFFFFFF);
                    clock.setTextSize(46);
                    // Elapsed minutes are appended only when positive, e.g. 67 gives "En vivo  ·
                    // 67'".
                    count.setText("En vivo" + (detail.elapsed > 0 ? "  ·  " + detail.elapsed + "'" : ""));
                    count.setTextColor(TvUi.DANGER);
                }
                // The fetched venue is used only when the match had none, so the view was never
                // added earlier and adding it here cannot duplicate it.
                if (match.venue.isEmpty() && !detail.venue.isEmpty()) {
                    venue.setText(detail.venue + (detail.city.isEmpty() ? "" : ", " + detail.city));
                    // Justo debajo de la fecha, antes de "Dónde verlo".
                    content.addView(venue, 3, TvUi.lp(-1, -2, 0, TvUi.dp(activity, 2), 0, 0));
                }
                fill(activity, extra, detail);
            }
        });
        // Shown after the fetch is started. Focus is requested after show so the window exists to
        // take it.
        dialog.show();
        if (firstChannel != null) {
            firstChannel.requestFocus();
        } else {
            scroll.requestFocus();
        }
    }

    /**
     * Section heading in accent color with top and bottom padding that spaces the blocks apart.
     */
    private static TextView section(Activity activity, String title) {
        TextView view = TvUi.text(activity, title, 24, TvUi.ACCENT, true);
        view.setPadding(0, TvUi.dp(activity, 26), 0, TvUi.dp(activity, 8));
        return view;
    }

    /**
     * With logos false, returns just a 30sp name. Otherwise it returns a 120dp crest above a 24sp
     * name limited to two lines with an ellipsis.
     */
    private static LinearLayout teamColumn(Activity activity, String name, String logo, boolean logos) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        if (!logos) {
            TextView title = TvUi.text(activity, name, 30, 0xFFFFFFFF, true);
            title.setGravity(Gravity.CENTER);
            column.addView(title);
            return column;
        }
        ImageView crest = new ImageView(activity);
        crest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (logo != null && !logo.isEmpty()) {
            // The image is requested at twice the 120dp view size.
            Artwork.load(activity, crest, logo, TvUi.dp(activity, 120) * 2);
        }
        column.addView(crest, new LinearLayout.LayoutParams(TvUi.dp(activity, 120), TvUi.dp(activity, 120)));
        TextView nameView = TvUi.text(activity, name, 24, 0xFFFFFFFF, true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(nameView, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 10), 0, 0));
        return column;
    }

    /**
     * Rebuilds the detail block from scratch. Status notes come first, then lineups (always
     * headed), then standings and past meetings, each only when there is data.
     */
    private static void fill(Activity activity, LinearLayout extra, MatchDetail detail) {
        extra.removeAllViews();
        TimeZone tz = TimeZone.getDefault();

        if (detail.test) {
            extra.addView(TvUi.text(activity, "Partido de prueba: la información es de una temporada pasada.", 16, TvUi.MUTED, false));
        }
        if (detail.limited) {
            extra.addView(TvUi.text(activity, "Hoy no se pudo ampliar la información de este partido. Vuelve a mirar más tarde.", 16, TvUi.MUTED, false));
        }

        extra.addView(section(activity, "Alineaciones"));
        if (detail.lineupsAvailable) {
            LinearLayout row = new LinearLayout(activity);
            // Home and away become two equal-weight columns side by side in one row.
            for (MatchDetail.Side side : new MatchDetail.Side[]{detail.home, detail.away}) {
                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(0, 0, TvUi.dp(activity, 16), 0);
                col.addView(TvUi.text(activity, side.team + (side.formation.isEmpty() ? "" : "  ·  " + side.formation), 20, 0xFFFFFFFF, true));
                for (MatchDetail.Player player : side.startXI) {
                    // Shirt numbers appear only when positive, and positions only when non-empty,
                    // e.g. "10  Name  (F)".
                    col.addView(TvUi.text(activity, (player.number > 0 ? player.number + "  " : "") + player.name
                            + (player.pos.isEmpty() ? "" : "  (" + player.pos + ")"), 17, TvUi.TEXT, false),
                            TvUi.lp(-2, -2, 0, TvUi.dp(activity, 3), 0, 0));
                }
                if (!side.coach.isEmpty()) {
                    col.addView(TvUi.text(activity, "DT: " + side.coach, 16, TvUi.MUTED, false),
                            TvUi.lp(-2, -2, 0, TvUi.dp(activity, 8), 0, 0));
                }
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
            }
            extra.addView(row);
        } else {
            extra.addView(TvUi.text(activity, "Todavía no están publicadas: suelen salir una hora antes del partido.", 17, TvUi.MUTED, false));
        }

        // Unlike lineups, the whole standings section, heading included, is left out when
        // unavailable.
        if (detail.standingsAvailable) {
            extra.addView(section(activity, "Posiciones"));
            if (!detail.standingsTitle.isEmpty()) {
                extra.addView(TvUi.text(activity, detail.standingsTitle, 16, TvUi.MUTED, false));
            }
            // The header row goes through the same row builder with an empty logo, so its columns
            // line up with the data rows.
            extra.addView(row(activity, "#", "Equipo", "", "PJ", "DG", "Pts", false, TvUi.MUTED));
            // Rows come from MatchDetail.window with a limit of 12.
            for (MatchDetail.Row r : MatchDetail.window(detail.rows, 12)) {
                extra.addView(row(activity, String.valueOf(r.rank), r.team, r.logo,
                        String.valueOf(r.played), (r.goalDiff > 0 ? "+" : "") + r.goalDiff,
                        String.valueOf(r.points), r.home || r.away, TvUi.TEXT));
            }
        }

        if (!detail.meetings.isEmpty()) {
            extra.addView(section(activity, "Últimos enfrentamientos"));
            for (MatchDetail.Meeting meeting : detail.meetings) {
                // A negative home score marks a meeting without a result, shown as "vs".
                String score = meeting.homeScore >= 0 ? (meeting.homeScore + " - " + meeting.awayScore) : "vs";
                extra.addView(TvUi.text(activity, meeting.home + "   " + score + "   " + meeting.away,
                        19, TvUi.TEXT, false), TvUi.lp(-2, -2, 0, TvUi.dp(activity, 4), 0, 0));
                extra.addView(TvUi.text(activity, MatchesLogic.shortDate(meeting.ts, tz)
                        + (meeting.competition.isEmpty() ? "" : "  ·  " + meeting.competition), 15, TvUi.MUTED, false));
            }
        }
    }

    /**
     * One standings line: rank in 40dp, 26dp crest, team name taking the remaining width, then
     * played, difference and points in fixed 64dp cells.
     */
    private static LinearLayout row(Activity activity, String rank, String team, String logo,
                                    String played, String diff, String points, boolean mine, int color) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 7), TvUi.dp(activity, 10), TvUi.dp(activity, 7));
        // Highlighted rows get a rounded background, and the team name is bold through the mine
        // flag passed at 271.
        if (mine) {
            row.setBackground(TvUi.focusBackground(activity, 0xFF164651, 8));
        }
        row.addView(TvUi.text(activity, rank, 18, color, false), new LinearLayout.LayoutParams(TvUi.dp(activity, 40), -2));
        ImageView crest = new ImageView(activity);
        crest.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (logo != null && !logo.isEmpty()) {
            Artwork.load(activity, crest, logo, TvUi.dp(activity, 26) * 2);
        }
        row.addView(crest, new LinearLayout.LayoutParams(TvUi.dp(activity, 26), TvUi.dp(activity, 26)));
        TextView name = TvUi.text(activity, team, 18, color, mine);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, -2, 1f);
        np.leftMargin = TvUi.dp(activity, 10);
        row.addView(name, np);
        // The three numeric cells share one fixed width so they align with the header labels PJ,
        // DG and Pts.
        for (String value : new String[]{played, diff, points}) {
            TextView cell = TvUi.text(activity, value, 18, color, false);
            cell.setGravity(Gravity.CENTER);
            row.addView(cell, new LinearLayout.LayoutParams(TvUi.dp(activity, 64), -2));
        }
        return row;
    }
}
