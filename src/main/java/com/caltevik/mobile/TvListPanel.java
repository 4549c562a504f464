/*
 * Shows a dimmed full-screen overlay inside a parent FrameLayout, with a left sheet holding a
 * title, optional filter chips and a scrollable list of thumbnail rows. open() builds the views
 * and asks the Provider for rows for the current chip. Clicking a chip rebuilds both chips and
 * rows, and clicking a row runs that row's callback. close() detaches the overlay and notifies the
 * owner.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

final class TvListPanel {
    /**
     * One list entry. imageUrl and subtitle may be null or empty, and onClick may be null.
     * Selected rows get a tinted background, an accented subtitle and first focus.
     */
    static final class Row {
        final String title, subtitle, imageUrl;
        final boolean selected;
        final Runnable onClick;
        Row(String title, String subtitle, String imageUrl, boolean selected, Runnable onClick) {
            this.title = title; this.subtitle = subtitle; this.imageUrl = imageUrl; this.selected = selected; this.onClick = onClick;
        }
    }

    /**
     * Called on every render with the current chip index, so it must return the list for that
     * filter each time.
     */
    interface Provider { ArrayList<Row> rows(int chip); }

    private final Activity activity;
    private final FrameLayout parent;
    private final Runnable onClosed;
    /**
     * Non-null only while the panel is built; close() clears it.
     */
    private FrameLayout root;
    private LinearLayout chips, list;
    private ScrollView scroll;
    private Provider provider;
    private String[] chipLabels;
    private int chip;
    private int thumbW, thumbH;

    TvListPanel(Activity activity, FrameLayout parent, Runnable onClosed) { this.activity = activity; this.parent = parent; this.onClosed = onClosed; }

    /**
     * Open means the overlay is built and still attached to a parent.
     */
    boolean isOpen() { return root != null && root.getParent() != null; }

    void open(String title, String[] chipLabels, int initialChip, int thumbW, int thumbH, Provider provider) {
        // A second open while the panel is showing is ignored, keeping the existing provider and
        // chip.
        if (isOpen()) return;
        this.provider = provider; this.chipLabels = chipLabels; this.chip = Math.max(0, initialChip); this.thumbW = thumbW; this.thumbH = thumbH;
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        // Sheet width is 55% of the screen, capped at 520 dp.
        int panelW = Math.min(TvUi.dp(activity, 520), (int) (screenW * 0.55f));
        root = new FrameLayout(activity); root.setBackgroundColor(0x66000000);
        LinearLayout sheet = new LinearLayout(activity); sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable(); sheetBg.setColor(0xF2121620);
        // Radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the right
        // edge is rounded.
        sheetBg.setCornerRadii(new float[]{0, 0, TvUi.dp(activity, 20), TvUi.dp(activity, 20), TvUi.dp(activity, 20), TvUi.dp(activity, 20), 0, 0});
        sheet.setBackground(sheetBg);
        sheet.setPadding(TvUi.dp(activity, 36), TvUi.dp(activity, 24), TvUi.dp(activity, 12), TvUi.dp(activity, 16));
        root.addView(sheet, new FrameLayout.LayoutParams(panelW, -1, Gravity.LEFT));

        TextView titleView = TvUi.text(activity, title, 22, Color.WHITE, true);
        sheet.addView(titleView, TvUi.lp(-2, -2, 0, 0, 0, TvUi.dp(activity, 10)));

        chips = new LinearLayout(activity);
        // The chip strip is added only with two or more labels. chips is still created so
        // renderChips can always clear it.
        if (chipLabels != null && chipLabels.length > 1) {
            HorizontalScrollView scrollChips = new HorizontalScrollView(activity); scrollChips.setHorizontalScrollBarEnabled(false);
            chips.setClipChildren(false); chips.setPadding(TvUi.dp(activity, 4), TvUi.dp(activity, 8), TvUi.dp(activity, 4), TvUi.dp(activity, 8));
            scrollChips.setClipToPadding(false); scrollChips.addView(chips);
            sheet.addView(scrollChips, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 10)));
        }

        scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Zero height with weight 1 lets the list take whatever height remains under the title and
        // chips.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        parent.addView(root, new FrameLayout.LayoutParams(-1, -1));
        renderChips();
        // The first render focuses the selected row if there is one.
        renderRows(true);
    }

    /**
     * Removing and nulling root makes isOpen false before onClosed runs, so the callback may open
     * the panel again.
     */
    void close() { if (isOpen()) { parent.removeView(root); root = null; if (onClosed != null) onClosed.run(); } }

    private void renderChips() {
        chips.removeAllViews();
        if (chipLabels == null || chipLabels.length < 2) return;
        for (int i = 0; i < chipLabels.length; i++) {
            final int index = i;
            TextView chipView = TvUi.chip(activity, chipLabels[i], index == chip);
            chips.addView(chipView, TvUi.lp(-2, -2, 0, 0, TvUi.dp(activity, 8), 0));
            // A chip click re-renders the chips to move the highlight, then reloads the rows and
            // focuses the first one instead of the selected one.
            chipView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chip = index; renderChips(); renderRows(false); } });
        }
    }

    private void renderRows(boolean scrollToSelected) {
        list.removeAllViews();
        // Rows are rebuilt from scratch each time; no views are reused between renders.
        final ArrayList<Row> rows = provider.rows(chip);
        View scrollTarget = null, firstRow = null;
        for (final Row row : rows) {
            View rowView = buildRow(row);
            list.addView(rowView, TvUi.lp(-1, -2, 0, 0, 0, TvUi.dp(activity, 6)));
            rowView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (row.onClick != null) row.onClick.run(); } });
            if (firstRow == null) firstRow = rowView;
            // If several rows are marked selected, the last one wins.
            if (row.selected) scrollTarget = rowView;
        }
        if (rows.isEmpty()) list.addView(TvUi.text(activity, "No hay nada para mostrar.", 16, TvUi.MUTED, false));
        // Focus the selected row on first render, otherwise the first row.
        if (!scrollToSelected || scrollTarget == null) scrollTarget = firstRow;
        if (scrollTarget != null) {
            final View focus = scrollTarget;
            // Posted so layout has run and getTop is valid. The row lands 80 dp below the top
            // edge, or the list stays at the top if the row is near the start.
            scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, Math.max(0, focus.getTop() - TvUi.dp(activity, 80))); } });
            // Focus is requested right away, before the posted scroll runs.
            focus.requestFocus();
        }
    }

    private View buildRow(Row row) {
        LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(TvUi.dp(activity, 10), TvUi.dp(activity, 7), TvUi.dp(activity, 14), TvUi.dp(activity, 7));
        line.setBackground(TvUi.focusBackground(activity, row.selected ? 0xFF1F3440 : TvUi.CARD, 14));
        TvUi.focusable(line, 1f);
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xFF323B49);
        FrameLayout frame = new FrameLayout(activity); frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TvUi.roundClip(frame, TvUi.dp(activity, 8));
        // thumbW and thumbH are given in dp and converted to pixels for the thumbnail frame.
        line.addView(frame, TvUi.lp(TvUi.dp(activity, thumbW), TvUi.dp(activity, thumbH)));
        if (row.imageUrl != null && !row.imageUrl.isEmpty()) Artwork.load(activity, image, row.imageUrl, thumbW);
        LinearLayout texts = new LinearLayout(activity); texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width plus weight 1 makes the text column fill the space to the right of the
        // thumbnail.
        line.addView(texts, TvUi.lp(0, -2, TvUi.dp(activity, 14), 0, 0, 0));
        ((LinearLayout.LayoutParams) texts.getLayoutParams()).weight = 1f;
        TextView text = TvUi.text(activity, row.title, 17, Color.WHITE, true); text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(text);
        // The subtitle line is omitted when empty; a selected row shows it in accent colour and
        // bold.
        if (row.subtitle != null && !row.subtitle.isEmpty())
            texts.addView(TvUi.text(activity, row.subtitle, 13, row.selected ? TvUi.ACCENT : TvUi.MUTED, row.selected), TvUi.lp(-2, -2, 0, TvUi.dp(activity, 3), 0, 0));
        return line;
    }
}
