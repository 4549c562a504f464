/*
 * Builds a rotating featured banner for a TV screen, all created in code inside one rounded frame:
 * two stacked backdrop images, a side poster, gradient scrims, title and plot text, page dots and
 * a focus border. start() takes a list of catalog refs and a selected index, shows that item, then
 * advances every eight seconds through a main-thread Handler. D-pad left and right step manually,
 * and a click plays the current ref through the host. Each show() bumps a shared token so late
 * details callbacks and image polls from an earlier item are dropped. pause(), resume() and stop()
 * control the timer, and stop() also invalidates all pending work.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

final class TvHero {
    /**
     * Delay between automatic advances. Each manual move restarts it through schedule(), so the
     * next automatic advance comes a full 8 s after the last key press.
     */
    private static final long ROTATE_MS = 8000L;

    private final Activity activity;
    private final TvCatalog catalog;
    private final TvMainActivity.Host host;
    private final ScrollView scroller;
    /**
     * All timers and image polls run on this main-looper handler, so stop() can drop them in one
     * removeCallbacksAndMessages call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final FrameLayout root;
    /**
     * imageA and imageB take turns as the visible backdrop. frontIsA says which one is on top by
     * alpha, and the other one receives the next image before the cross-fade.
     */
    private final ImageView imageA, imageB, posterSide;
    private final FrameLayout posterBox;
    private final TextView badge, title, meta, plot, dots, hint;
    private final View border;

    /**
     * Replaced wholesale by start(). Whenever the list is non-empty, index points into it.
     */
    private ArrayList<TvCatalog.Ref> refs = new ArrayList<TvCatalog.Ref>();
    private int index;
    /**
     * first stays true until some backdrop URL has been loaded, which suppresses the fade-out of
     * empty backdrops on early items. stopped is set only by stop() and cleared by start().
     */
    private boolean frontIsA = true, first = true, paused, stopped;
    /**
     * Incremented by every show() and by stop(). Async work captures the value it started with and
     * gives up once the two differ.
     */
    private int token;

    TvHero(Activity activity, TvCatalog catalog, TvMainActivity.Host host, ScrollView scroller) {
        this.activity = activity;
        this.catalog = catalog;
        this.host = host;
        this.scroller = scroller;

        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF10151F);
        // imageB starts transparent so imageA is the front image, matching frontIsA = true.
        imageA = backdropView(); imageB = backdropView(); imageB.setAlpha(0f);
        root.addView(imageA, new FrameLayout.LayoutParams(-1, -1));
        root.addView(imageB, new FrameLayout.LayoutParams(-1, -1));

        posterSide = new ImageView(activity); posterSide.setScaleType(ImageView.ScaleType.CENTER_CROP); posterSide.setBackgroundColor(0xFF333B4A);
        posterBox = new FrameLayout(activity); posterBox.addView(posterSide, new FrameLayout.LayoutParams(-1, -1));
        TvUi.roundClip(posterBox, TvUi.dp(activity, 14));
        posterSide.setVisibility(View.GONE); posterBox.setVisibility(View.GONE);
        // Poster height leaves 56 dp of the hero height free, and its width keeps a 2:3 ratio. For
        // a 540 px hero at density 2 that gives 428 x 285 px.
        int posterH = height() - TvUi.dp(activity, 56);
        FrameLayout.LayoutParams posterP = new FrameLayout.LayoutParams(posterH * 2 / 3, posterH, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        posterP.rightMargin = TvUi.dp(activity, 60);
        root.addView(posterBox, posterP);

        View left = new View(activity); left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF50B0F17, 0xE00B0F17, 0x700B0F17, 0x000B0F17})); root.addView(left, new FrameLayout.LayoutParams(-1, -1));
        View bottom = new View(activity); bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0x00000000, 0xAA000000})); root.addView(bottom, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(TvUi.dp(activity, 40), TvUi.dp(activity, 22), TvUi.dp(activity, 16), TvUi.dp(activity, 36));
        // Hero height is converted from pixels to dp before sizing the title and plot; for
        // example, 540 px at density 2 gives 270.
        int textAvail = TvMath.heroTextAvailable(Math.round(height() / activity.getResources().getDisplayMetrics().density));
        badge = TvUi.text(activity, "", 13, TvUi.ACCENT, true); content.addView(badge);
        title = TvUi.text(activity, "", TvMath.heroTitleSp(textAvail), Color.WHITE, true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 6), 0, TvUi.dp(activity, 6)));
        meta = TvUi.text(activity, "", 16, 0xFFD5DBE6, false); content.addView(meta);
        plot = TvUi.text(activity, "", 16, 0xFFC3CAD6, false); plot.setMaxLines(TvMath.heroPlotLines(textAvail)); plot.setEllipsize(TextUtils.TruncateAt.END); plot.setLineSpacing(TvUi.dp(activity, 3), 1.0f); content.addView(plot, TvUi.lp(-2, -2, 0, TvUi.dp(activity, 10), 0, 0));
        // The text column takes 52% of the screen width, so it stays clear of the right-hand
        // poster.
        int textW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.52f);
        root.addView(content, new FrameLayout.LayoutParams(textW, -1, Gravity.LEFT));

        LinearLayout foot = new LinearLayout(activity); foot.setGravity(Gravity.CENTER_VERTICAL);
        dots = TvUi.text(activity, "", 14, TvUi.MUTED, false); foot.addView(dots);
        hint = TvUi.text(activity, "Pulsa OK para reproducir", 14, 0xFFE9EEF7, true); foot.addView(hint, TvUi.lp(-2, -2, TvUi.dp(activity, 22), 0, 0, 0));
        FrameLayout.LayoutParams footP = new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.BOTTOM); footP.setMargins(TvUi.dp(activity, 42), 0, 0, TvUi.dp(activity, 14)); root.addView(foot, footP);

        border = new View(activity);
        StateListDrawable sd = new StateListDrawable();
        // Only the selected state draws the white rounded stroke. In every other state the empty
        // entry supplies an invisible drawable.
        GradientDrawable focus = new GradientDrawable(); focus.setColor(Color.TRANSPARENT); focus.setStroke(Math.max(3, TvUi.dp(activity, 4)), 0xFFFFFFFF); focus.setCornerRadius(TvUi.dp(activity, 20)); sd.addState(new int[]{android.R.attr.state_selected}, focus); sd.addState(new int[]{}, new GradientDrawable()); border.setBackground(sd);
        root.addView(border, new FrameLayout.LayoutParams(-1, -1));
        TvUi.roundClip(root, TvUi.dp(activity, 20));

        TvUi.focusable(root, 1f);
        // Keeps whichever focus listener was already installed on root and calls it first, so the
        // wrapper adds border and scroll behaviour without replacing it.
        final View.OnFocusChangeListener base = root.getOnFocusChangeListener();
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                if (base != null) base.onFocusChange(v, has);
                border.setSelected(has);
                // Gaining focus scrolls the page back to the top so the whole hero is in view.
                if (has && TvHero.this.scroller != null) TvHero.this.scroller.smoothScrollTo(0, 0);
            }
        });
        // OK does nothing until start() has supplied at least one ref.
        root.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (!refs.isEmpty()) TvHero.this.host.play(refs.get(index)); } });
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent e) {
                // With fewer than two refs, left and right are not consumed, so normal focus
                // navigation moves out of the hero.
                if (e.getAction() != KeyEvent.ACTION_DOWN || refs.size() < 2) return false;
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { move(1); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) { move(-1); return true; }
                return false;
            }
        });
    }

    private ImageView backdropView() { ImageView iv = new ImageView(activity); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); return iv; }
    View view() { return root; }
    int index() { return index; }
    /**
     * Half the screen height, clamped to 220–360 dp. On a 1080 px screen at density 2 the 540 px
     * result lies between 440 and 720 px and is kept.
     */
    int height() { int h = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f); return Math.max(TvUi.dp(activity, 220), Math.min(TvUi.dp(activity, 360), h)); }

    void start(ArrayList<TvCatalog.Ref> refs, int selected) {
        this.refs = refs;
        stopped = false;
        paused = false;
        // Clamps selected into range: 7 with five refs gives 4, and -1 gives 0.
        index = refs.isEmpty() ? 0 : Math.max(0, Math.min(selected, refs.size() - 1));
        // Details are requested for every ref with no listener before the first item is shown.
        for (TvCatalog.Ref ref : this.refs) catalog.details(ref, null);
        // The first item appears without the fade-out animation.
        show(false);
        schedule();
    }
    /**
     * Only the rotation timer is removed; pending image polls still run.
     */
    void pause() { paused = true; ui.removeCallbacks(rotate); }
    void resume() { if (stopped) return; paused = false; schedule(); }
    /**
     * Bumping the token makes any details callback that arrives later return early. Removing all
     * callbacks also stops the rotation timer and the image polls.
     */
    void stop() { stopped = true; ui.removeCallbacksAndMessages(null); token++; }

    /**
     * Removing before posting keeps at most one rotation pending, so repeated calls never stack
     * timers.
     */
    private void schedule() { ui.removeCallbacks(rotate); if (refs.size() > 1 && !paused && !stopped) ui.postDelayed(rotate, ROTATE_MS); }
    // While detached from the window, keep rescheduling instead of rotating.
    private final Runnable rotate = new Runnable() { @Override public void run() { if (stopped || paused) return; if (root.getWindowToken() == null) { schedule(); return; } move(1); } };

    /**
     * TvMath.wrap gets the current index, list size and direction. The new item is then shown with
     * animation and the timer restarts.
     */
    private void move(int direction) { index = TvMath.wrap(index, refs.size(), direction); show(true); schedule(); }

    private void show(boolean withAnimation) {
        if (refs.isEmpty()) return;
        // Captured so the details callback and image polling below can tell whether this item is
        // still the one on screen.
        final int mine = ++token;
        TvCatalog.Ref ref = refs.get(index);
        badge.setText("DESTACADO  ·  " + (ref.kind.equals("series") ? "SERIE" : "PELÍCULA"));
        title.setText(ref.item.optString("name", "Sin título"));
        String rating = ref.item.optString("rating", "");
        // Shows the list's rating until details arrive; an empty or "0" rating leaves the line
        // blank.
        meta.setText((rating.isEmpty() || rating.equals("0")) ? "" : ("★ " + rating));
        plot.setText("");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Builds page dots with the current item filled and accented; for example, three refs at
        // index 1 give ○  ●  ○.
        for (int i = 0; i < refs.size(); i++) {
            int start = sb.length(); sb.append(i == index ? "●" : "○");
            sb.setSpan(new ForegroundColorSpan(i == index ? TvUi.ACCENT : 0xFF7C8798), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (i < refs.size() - 1) sb.append("  ");
        }
        dots.setText(sb);

        final String fallback = TvUi.artwork(ref.item, ref.kind);
        // Starts with no backdrop URL, so the poster fallback shows immediately while details
        // load.
        showImage(mine, "", fallback, withAnimation);
        catalog.details(ref, new TvCatalog.DetailsListener() { @Override public void onDetails(TvCatalog.Details details) {
            // Drops the result if the user or the timer has moved on, or the hero was stopped.
            if (mine != token || stopped) return;
            StringBuilder sb = new StringBuilder();
            if (!details.year.isEmpty()) sb.append(details.year);
            if (!details.genre.isEmpty()) { if (sb.length() > 0) sb.append("   ·   "); sb.append(details.genre); }
            if (!details.rating.isEmpty()) { if (sb.length() > 0) sb.append("   ·   "); sb.append("★ ").append(details.rating); }
            // Meta text is replaced only when details supply a year, genre or rating; otherwise
            // the earlier rating line stays.
            if (sb.length() > 0) meta.setText(sb.toString());
            plot.setText(details.plot);
            // A backdrop from details replaces the poster without going through the fade-out path.
            if (!details.backdrop.isEmpty()) showImage(mine, details.backdrop, fallback, false);
        }});
    }

    private void showImage(final int mine, String url, String fallback, boolean withAnimation) {
        boolean hasBackdrop = url != null && !url.isEmpty();
        // The poster is shown only when there is no backdrop URL and a fallback artwork string
        // exists.
        boolean hasPoster = !hasBackdrop && !fallback.isEmpty();
        posterBox.setVisibility(hasPoster ? View.VISIBLE : View.GONE); posterSide.setVisibility(hasPoster ? View.VISIBLE : View.GONE);
        if (!hasBackdrop) {
            if (hasPoster) Artwork.load(activity, posterSide, fallback, 200);
            // Once a backdrop has been shown, an animated switch to an item without one fades both
            // backdrop layers out. This keeps the old image from lingering behind the poster.
            if (!first && withAnimation) {
                imageA.animate().cancel(); imageB.animate().cancel();
                imageA.animate().alpha(0).setDuration(500).start(); imageB.animate().alpha(0).setDuration(500).start();
            }
            return;
        }
        // The hidden layer receives the new image, so the visible one stays on screen until the
        // cross-fade.
        final ImageView oncoming = frontIsA ? imageB : imageA;
        final ImageView outgoing = frontIsA ? imageA : imageB;
        // Cleared first so the drawable check in swapWhenReady waits for the new image rather than
        // seeing a previous one.
        oncoming.setImageDrawable(null);
        Artwork.load(activity, oncoming, url, 1000);
        first = false;
        swapWhenReady(mine, oncoming, outgoing, 0);
    }

    // Polls until the incoming backdrop has a drawable (at most 20 tries), then cross-fades.
    private void swapWhenReady(final int mine, final ImageView oncoming, final ImageView outgoing, final int tries) {
        // Stops polling once another item is shown or the hero is stopped.
        if (mine != token || stopped) return;
        // Retries every 120 ms. After 20 tries, about 2.4 s, it fades in even if no drawable has
        // arrived.
        if (oncoming.getDrawable() == null && tries < 20) { ui.postDelayed(new Runnable() { @Override public void run() { swapWhenReady(mine, oncoming, outgoing, tries + 1); } }, 120); return; }
        // The view just faded in becomes the front layer for the next swap.
        fade(outgoing, oncoming, null); frontIsA = (oncoming == imageA);
    }

    private void fade(ImageView outgoing, ImageView oncoming, Runnable done) {
        // Cancelling running animations first lets the new fade start from the current alpha
        // instead of competing with a pending one.
        oncoming.animate().cancel(); outgoing.animate().cancel();
        oncoming.animate().alpha(1).setDuration(600).start(); outgoing.animate().alpha(0).setDuration(600).start();
    }
}
