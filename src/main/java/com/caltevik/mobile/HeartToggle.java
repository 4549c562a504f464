/*
 * Focusable view that draws a heart from two mirrored cubic curves, outlined in white or filled
 * pink depending on favorite. setFavorite() updates the accessibility description and triggers a
 * redraw. All geometry scales from the smaller side.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Corazón dibujado a mano para favoritos.
 *  Vacío cuando no es favorito; relleno rosa cuando ya lo es. */
final class HeartToggle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private boolean favorite;

    HeartToggle(Context context) {
        super(context);
        TvUi.focusable(this, 1.1f);
        setBackground(TvUi.focusBackground(context, Color.TRANSPARENT, 20f));
        update();
    }

    boolean isFavorite() { return favorite; }

    void setFavorite(boolean value) {
        favorite = value;
        update();
        invalidate();
    }

    private void update() {
        setContentDescription(favorite ? "Quitar de favoritos" : "Agregar a favoritos");
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // For a 100×100 view this gives size 62, top 21.48, bottom 82.24 and lobeY 56.82.
        float size = Math.min(w, h) * 0.62f;            // tamaño base del corazón
        float cx = w / 2f, cy = h / 2f;
        float top = cy - size * 0.46f;
        float bottom = cy + size * 0.52f;
        // Puntos de control de los lóbulos: un poco por debajo del centro de la caja.
        float lobeY = size * 0.15f + (cy - size * 0.04f);
        heart.reset();
        heart.moveTo(cx, bottom);
        // The left half runs from the bottom tip through the lobe to the dip at top + 0.28 × size;
        // the next curve mirrors it about cx.
        heart.cubicTo(cx - size * 1.05f, lobeY, cx - size * 0.62f, top - size * 0.18f, cx, top + size * 0.28f);
        heart.cubicTo(cx + size * 0.62f, top - size * 0.18f, cx + size * 1.05f, lobeY, cx, bottom);
        heart.close();
        // FILL_AND_STROKE keeps the favorite shape the same outer size as the outline, since the
        // same stroke width is applied in both cases.
        paint.setStyle(favorite ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(3f, size * 0.12f));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(favorite ? 0xFFFF5470 : 0xFFFFFFFF);
        canvas.drawPath(heart, paint);
    }
}
