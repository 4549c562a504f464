/*
 * Draws a profile avatar as a filled circle in the color AvatarArt gives for the id, with
 * AvatarArt's figure on top, both centred in the bounds and sized to their shorter side. Alpha is
 * kept in a field instead of on the paint, and draw applies it to the whole picture at once.
 */
package com.caltevik.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Circulo de color con la figura de un avatar (AvatarArt); se ajusta al tamano de la vista. */
final class ProfileAvatar extends Drawable {
    private final int id;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    private ProfileAvatar(int id) {
        this.id = id;
    }

    static Drawable of(int id) {
        return new ProfileAvatar(id);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f;
        // Below full alpha, the circle and figure go into one layer that is blended at that alpha,
        // so the circle doesn't show through the figure; -1 means there is no layer to restore.
        int layer = alpha < 255 ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha) : -1;
        // Style and color are set on every draw because the same paint is passed on to drawFigure.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AvatarArt.color(id));
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
        // The figure radius is 0.55 of the circle's: bounds of 100x60 give r = 30 and a figure
        // radius of 16.5.
        AvatarArt.drawFigure(canvas, id, b.exactCenterX(), b.exactCenterY(), r * 0.55f, paint);
        if (layer >= 0) canvas.restoreToCount(layer);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    /**
     * Translucent because the corners outside the circle are never painted.
     */
    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
