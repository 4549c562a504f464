/*
 * Builds the views and drawables for a TV screen driven by a D-pad: a shared color palette, dp
 * conversion, rounded shapes, and factories for labels, buttons, chips, list rows, channel rows
 * and poster cards. Focus is the state that drives everything here. Most factories install a
 * StateListDrawable keyed on state_focused and then call focusable, whose listener scales the view
 * and toggles the marquee on any descendant label tagged by marqueeLabel. Poster cards are wrapped
 * by ringCard in a RingFrame: the first child sets the frame's size, and a ring overlay mirrors
 * the frame's focus state so the outline appears only while the card is focused.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Helpers visuales compartidos por la superficie D-pad de Android TV. */
final class TvUi {
    /**
     * Palette colors in 0xAARRGGBB form, all fully opaque, used as defaults by the factories
     * below.
     */
    static final int BG = 0xFF191A23;
    static final int PANEL = 0xFF20232F;
    static final int CARD = 0xFF282C3B;
    static final int ACCENT = 0xFF19BFD2;
    static final int FOCUS_FILL = 0xFF33384B;
    static final int TEXT = 0xFFF7F8FC;
    static final int MUTED = 0xFF9DA7B8;
    static final int DANGER = 0xFFFF7A8A;

    /**
     * setMarquee acts only on views carrying this exact tag, and only marqueeLabel sets it. Any
     * later setTag on the same view replaces the tag and turns the marquee off for that view.
     */
    private static final String MARQUEE_TAG = "gx-marquee";

    private TvUi() {}

    /** Marco cuyo tamaño lo fija el primer hijo; los demás (el anillo) se
     *  miden para cubrirlo entero. */
    static final class RingFrame extends FrameLayout {
        RingFrame(Context context) { super(context); }

        /**
         * Only the first child decides the size. Every later child is stretched to that size, so
         * an overlay can never make the card larger.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // With no children, the frame falls back to normal FrameLayout measuring.
            View content = getChildAt(0);
            if (content == null) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            // The content is measured against the incoming specs with no space already used. Its
            // layout params must be MarginLayoutParams, or the cast below fails.
            measureChildWithMargins(content, widthSpec, 0, heightSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            // Example: a content view measured 200px wide with 4px margins on each side gives
            // 208px, raised to the suggested minimum if that is larger. resolveSize then caps the
            // result under AT_MOST or replaces it under EXACTLY.
            int width = Math.max(content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin,
                    getSuggestedMinimumWidth());
            int height = Math.max(content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin,
                    getSuggestedMinimumHeight());
            setMeasuredDimension(
                    resolveSize(width, widthSpec),
                    resolveSize(height, heightSpec));
            // Los hijos de relleno se miden al tamaño final del contenedor.
            int fillW = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int fillH = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            // Children after the first get EXACTLY specs, so their own layout params and margins
            // are ignored.
            for (int i = 1; i < getChildCount(); i++) getChildAt(i).measure(fillW, fillH);
        }
    }

    /**
     * Rounds value times density to the nearest pixel. For example, 3dp is 6px at density 2.0, and
     * 4.5 rounds up to 5px at density 1.5.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int widthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts the screen width from pixels back to dp, so 1920px at density 2.0 gives 960.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    /**
     * Returns a new drawable on each call, so callers can add a stroke without affecting other
     * views.
     */
    static GradientDrawable shape(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The single-argument setTextSize reads the size as sp. Removing font padding makes the box
     * hug the glyphs. Non-bold text keeps the default typeface.
     */
    static TextView text(Context context, String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        return view;
    }

    static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Margins are raw pixels, so callers pass values already converted with dp.
     */
    static LinearLayout.LayoutParams lp(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * The focused state is added first because StateListDrawable picks the first matching state
     * set, and the empty set matches every state. The stroke width never drops below 2px.
     */
    static Drawable focusBackground(Context context, int idleColor, float radiusDp) {
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = shape(context, FOCUS_FILL, radiusDp);
        focused.setStroke(Math.max(2, dp(context, 3)), ACCENT);
        state.addState(new int[] {android.R.attr.state_focused}, focused);
        state.addState(new int[] {}, shape(context, idleColor, radiusDp));
        return state;
    }

    /** Tarjeta con AURA: anillo de bordes redondeados que sigue la forma del
     *  contenido y se muestra al ganar el foco. background: fondo en reposo. */
    static FrameLayout ringCard(Context context, View content, ViewGroup.LayoutParams contentParams,
                                Drawable background, int radiusDp, int ringColor) {
        // While focused, FOCUS_FILL fully replaces the given background. The background shows in
        // every other state.
        FrameLayout frame = new RingFrame(context);
        StateListDrawable fill = new StateListDrawable();
        fill.addState(new int[] {android.R.attr.state_focused},
                shape(context, FOCUS_FILL, radiusDp));
        fill.addState(new int[] {}, background);
        frame.setBackground(fill);
        frame.addView(content, contentParams);
        // The ring view is never focusable itself. Duplicating the parent's state makes its
        // selector follow the frame's focus.
        View ring = new View(context);
        ring.setDuplicateParentStateEnabled(true);
        StateListDrawable ringSelector = new StateListDrawable();
        GradientDrawable ringOn = new GradientDrawable();
        // The fill is transparent so the content shows through inside the stroke.
        ringOn.setColor(0x00000000);
        ringOn.setCornerRadius(dp(context, radiusDp));
        ringOn.setStroke(Math.max(3, dp(context, 4)), ringColor);
        ringSelector.addState(new int[] {android.R.attr.state_focused}, ringOn);
        // An empty GradientDrawable for every other state, so the ring draws nothing unless
        // focused.
        ringSelector.addState(new int[] {}, new GradientDrawable());
        ring.setBackground(ringSelector);
        // The ring is added after the content so it draws on top. As a later child, RingFrame
        // measures it to the frame's full size.
        frame.addView(ring, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    static FrameLayout ringCard(Context context, View content, ViewGroup.LayoutParams contentParams,
                                int idleColor, int radiusDp, int ringColor) {
        // Wraps the idle color in a shape with the same radius. posterCard passes 0, a fully
        // transparent color.
        return ringCard(context, content, contentParams, shape(context, idleColor, radiusDp), radiusDp, ringColor);
    }

    static TextView accentTitle(TextView view) {
        // A vertical gradient bar, 5 by 22dp, drawn to the left of the text. setSize is needed
        // because the intrinsic-bounds call uses the drawable's intrinsic size.
        GradientDrawable bar = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF35DCEE, 0xFF0E86A6});
        bar.setCornerRadius(dp(view.getContext(), 2));
        bar.setSize(dp(view.getContext(), 5), dp(view.getContext(), 22));
        view.setCompoundDrawablesWithIntrinsicBounds(bar, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 12));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    static void focusable(View view, final float scale) {
        // The scale is capped at 1.03, so callers asking for 1.04 or 1.05 both end at 1.03. A
        // scale of 1 or less skips the animation but still toggles the marquee.
        final float focusScale = Math.min(scale, 1.03f);
        view.setFocusable(true);
        view.setClickable(true);
        // This replaces any focus listener already set on the view.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View focused, boolean hasFocus) {
                // Sin animación en hardware débil.
                if (!TvPerf.lowEnd(focused.getContext()) && focusScale > 1f) {
                    // The view grows to focusScale over 110 ms on focus and returns to 1 when
                    // focus is lost. The animation is skipped whenever TvPerf.lowEnd returns true.
                    focused.animate().scaleX(hasFocus ? focusScale : 1f)
                            .scaleY(hasFocus ? focusScale : 1f)
                            .setDuration(110).start();
                }
                // The focused view itself is passed as the root, so tagged labels anywhere inside
                // a focused row or card start scrolling, then stop when focus leaves.
                TvUi.setMarquee(focused, hasFocus);
            }
        });
    }

    /** Filas translúcidas sobre la página; al enfocar usan el fondo de foco. */
    static void translucentRow(LinearLayout row) {
        // The idle fill is CARD at 0x66 alpha, roughly 40%, while focus uses the opaque
        // FOCUS_FILL. Only direct TextView children get the shadow; nested ones are left as they
        // are.
        row.setBackground(focusBackground(row.getContext(), 0x66282C3B, 14));
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setShadowLayer(3f, 0, 1, 0xFF000000);
            }
        }
    }

    /** Un label a una línea que, al ganar el foco, hace MARQUESINA:
     *  desliza horizontalmente el texto que no cabe en su columna en vez de
     *  truncarlo con "…". Idle: elipsis. */
    static TextView marqueeLabel(TextView view) {
        // Idle text shows an end ellipsis. A repeat limit of -1 lets the marquee loop without end
        // once setMarquee switches it on.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMarqueeRepeatLimit(-1);
        view.setTag(MARQUEE_TAG);
        return view;
    }

    /** Enciende/apaga la marquesina de todo lo etiquetado bajo la raíz dada.
     *  MARQUEE requiere View.isSelected() == true para arrancar animación. */
    static void setMarquee(View root, boolean on) {
        // Walks the tree recursively. Tagged TextViews are switched, ViewGroups are descended, and
        // all other views are ignored.
        if (root instanceof TextView) {
            if (MARQUEE_TAG.equals(root.getTag())) {
                TextView tv = (TextView) root;
                tv.setEllipsize(on ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                // Selection both starts and stops the scroll, because a marquee runs only while
                // its view is selected.
                tv.setSelected(on);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) setMarquee(group.getChildAt(i), on);
        }
    }

    static TextView button(Context context, String value, boolean primary) {
        // Primary buttons use dark text on ACCENT, and focus brightens the fill and adds a white
        // ring. Secondary buttons use the card-colored focus background.
        TextView view = text(context, value, 17, primary ? 0xFF06171B : TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(context, 22), dp(context, 13), dp(context, 22), dp(context, 13));
        if (primary) {
            StateListDrawable background = new StateListDrawable();
            GradientDrawable focused = shape(context, 0xFF62E3F2, 28);
            focused.setStroke(Math.max(2, dp(context, 3)), 0xFFFFFFFF);
            background.addState(new int[] {android.R.attr.state_focused}, focused);
            background.addState(new int[] {}, shape(context, ACCENT, 28));
            view.setBackground(background);
        } else {
            view.setBackground(focusBackground(context, CARD, 28));
        }
        focusable(view, 1.04f);
        return view;
    }

    /**
     * The idle background is transparent, so a row shows a fill only when focused. Scale 1 means
     * no zoom, and since the label is not tagged, setMarquee leaves it unchanged.
     */
    static TextView listRow(Context context, String value, float sizeSp) {
        TextView view = text(context, value, sizeSp, TEXT, false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(context, 16), dp(context, 11), dp(context, 12), dp(context, 11));
        view.setBackground(focusBackground(context, 0x00000000, 12));
        focusable(view, 1f);
        return view;
    }

    /** Píldora REUTILIZABLE (categoría/filtro): redondeada, foco inequívoco con
     *  aro blanco + fill; el estado SELECCIONADO usa ACCENT y es distinguible en
     *  reposo del foco. */
    static void chipStyle(TextView view, boolean selected) {
        // Restyles an existing view in place, for example when a chip's selection toggles.
        // Padding, gravity and focusability are left untouched.
        Context context = view.getContext();
        view.setTextColor(selected ? 0xFF06171B : TEXT);
        StateListDrawable background = new StateListDrawable();
        // A focused selected chip turns lighter cyan, while a focused unselected chip uses
        // FOCUS_FILL. Both get a white stroke.
        GradientDrawable focused = shape(context, selected ? 0xFF62E3F2 : FOCUS_FILL, 22);
        focused.setStroke(Math.max(2, dp(context, 3)), 0xFFFFFFFF);
        background.addState(new int[] {android.R.attr.state_focused}, focused);
        background.addState(new int[] {}, shape(context, selected ? ACCENT : CARD, 22));
        view.setBackground(background);
    }

    /**
     * Produces the same look as chipStyle, plus padding, centering and focus behavior.
     */
    static TextView chip(Context context, String value, boolean selected) {
        TextView view = text(context, value, 15, selected ? 0xFF06171B : TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(dp(context, 18), dp(context, 9), dp(context, 18), dp(context, 9));
        StateListDrawable background = new StateListDrawable();
        GradientDrawable focused = shape(context, selected ? 0xFF62E3F2 : FOCUS_FILL, 22);
        focused.setStroke(Math.max(2, dp(context, 3)), 0xFFFFFFFF);
        background.addState(new int[] {android.R.attr.state_focused}, focused);
        background.addState(new int[] {}, shape(context, selected ? ACCENT : CARD, 22));
        view.setBackground(background);
        focusable(view, 1.04f);
        return view;
    }

    /** Canal LIVE estilo tarjeta: logo GRANDE a la izquierda + nombre a la
     *  derecha + estrella si es favorito. */
    static LinearLayout channelRow(Activity activity, JSONObject item, boolean favorite,
                                   View.OnClickListener click, View.OnLongClickListener longClick) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 10), dp(activity, 7), dp(activity, 14), dp(activity, 7));
        row.setBackground(focusBackground(activity, CARD, 14));
        focusable(row, 1f);

        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(shape(activity, 0xFF3A4152, 10));
        logo.setPadding(dp(activity, 5), dp(activity, 5), dp(activity, 5), dp(activity, 5));
        row.addView(logo, lp(dp(activity, 72), dp(activity, 48)));
        // The logo loads only for a non-empty icon URL. Otherwise it stays as the gray placeholder
        // box.
        String icon = item.optString("stream_icon", "");
        if (!icon.isEmpty()) Artwork.load(activity, logo, icon, 72);

        TextView name = marqueeLabel(text(activity, item.optString("name", "Canal"), 18, TEXT, false));
        // Zero width with weight 1 gives the name whatever space the logo and star leave, a fixed
        // column for the marquee to scroll in. Setting the weight after addView still applies,
        // because the row holds this same params object until layout.
        LinearLayout.LayoutParams nameLp = lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 14), 0, 0, 0);
        row.addView(name, nameLp);
        nameLp.weight = 1;
        // The favorite star is added last, so it sits at the right edge.
        if (favorite) row.addView(text(activity, "★", 20, ACCENT, true));

        row.setOnClickListener(click);
        // A null long-click handler simply leaves none attached.
        if (longClick != null) row.setOnLongClickListener(longClick);
        return row;
    }

    /** Recorta una vista a esquinas redondeadas. */
    static void roundClip(View view, final float radiusPx) {
        // The outline is rebuilt from the view's current size each time it is requested, so the
        // clip follows resizes.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
        view.setClipToOutline(true);
    }

    // ── Tarjetas de PÓSTER (películas / series / live en grilla) ──

    static String artwork(JSONObject item, String kind) {
        // Live items use stream_icon only and series use cover only. Every other kind tries
        // stream_icon and falls back to cover. Missing keys yield an empty string.
        if (kind.equals("live")) return item.optString("stream_icon", "");
        if (kind.equals("series")) return item.optString("cover", "");
        String icon = item.optString("stream_icon", "");
        return icon.isEmpty() ? item.optString("cover", "") : icon;
    }

    /** Tarjeta de póster: carátula del tamaño dado (ancho/alto en dp) dentro
     *  de la tarjeta, con relleno mínimo, badge y barra de progreso.
     *  subtitle (p.ej. "S01E02") en acento; progress 0..1 barra inferior, -1 ninguna. */
    static FrameLayout posterCard(Activity activity, JSONObject item, String kind,
                                  int imageWidthDp, int imageHeightDp,
                                  String subtitle, float progress,
                                  View.OnClickListener click) {
        int gap = dp(activity, 5); // relleno MÍNIMO entre el borde y la imagen

        LinearLayout poster = new LinearLayout(activity);
        poster.setOrientation(LinearLayout.VERTICAL);
        poster.setPadding(gap, gap, gap, gap);

        FrameLayout body = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        // Live logos are fitted whole with a 10dp inset on gray, while other artwork is cropped to
        // fill the box.
        image.setScaleType(kind.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(0xFF333B4A);
        if (kind.equals("live")) image.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        body.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        roundClip(body, dp(activity, 10));
        String art = artwork(item, kind);
        // Artwork is requested at the larger of the two dp dimensions.
        if (!art.isEmpty()) Artwork.load(activity, image, art, Math.max(imageWidthDp, imageHeightDp));

        if (!kind.equals("live")) {
            // Any kind other than live or series is badged as a film, with light text on
            // translucent dark. Series get dark text on ACCENT.
            TextView badge = text(activity, kind.equals("series") ? "SERIE" : "PELÍCULA", 11,
                    kind.equals("series") ? 0xFF06171B : TEXT, true);
            badge.setPadding(dp(activity, 8), dp(activity, 3), dp(activity, 8), dp(activity, 3));
            badge.setBackground(shape(activity, kind.equals("series") ? ACCENT : 0xB0191A23, 8));
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            badgeLp.setMargins(dp(activity, 8), dp(activity, 8), 0, 0);
            body.addView(badge, badgeLp);
        }
        if (progress >= 0) {
            LinearLayout track = new LinearLayout(activity);
            track.setBackgroundColor(0x99000000);
            View fill = new View(activity);
            fill.setBackgroundColor(ACCENT);
            // Progress is clamped to the range 0.02 to 1, so even 0 shows a sliver. With progress
            // 0.4, the weights are 400 and 600 and the fill covers 40% of the track. A negative
            // progress skips the bar entirely.
            float clamped = Math.max(0.02f, Math.min(1f, progress));
            track.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, clamped * 1000));
            track.addView(new View(activity), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (1 - clamped) * 1000));
            FrameLayout.LayoutParams trackLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 5), Gravity.BOTTOM);
            body.addView(track, trackLp);
        }
        // The image box gets a fixed size, converted from dp. The title and subtitle use the same
        // width, so text wraps at the poster's edge.
        poster.addView(body, new LinearLayout.LayoutParams(dp(activity, imageWidthDp), dp(activity, imageHeightDp)));

        // Título (hasta 2 líneas, al ancho de la carátula) y subtítulo.
        TextView title = text(activity, item.optString("name", "Sin título"), 14, TEXT, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(activity, 2), dp(activity, 7), dp(activity, 2), 0);
        poster.addView(title, new LinearLayout.LayoutParams(dp(activity, imageWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = text(activity, subtitle, 12, ACCENT, false);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setPadding(dp(activity, 2), dp(activity, 2), dp(activity, 2), 0);
            poster.addView(sub, new LinearLayout.LayoutParams(dp(activity, imageWidthDp), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Al enfocar, aura que sigue las esquinas redondeadas de la tarjeta.
        FrameLayout frame = ringCard(activity, poster,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                0, 14, ACCENT);
        // The idle color is transparent and the ring is ACCENT. The scale of 1.05 is capped to
        // 1.03 by focusable.
        focusable(frame, 1.05f);
        frame.setOnClickListener(click);
        return frame;
    }
}
