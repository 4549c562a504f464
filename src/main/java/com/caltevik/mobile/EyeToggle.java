/*
 * Focusable view that draws an eye outline with a pupil in white strokes, and adds a diagonal
 * slash when revealed is true. setRevealed() stores the flag, updates the accessibility
 * description and requests a redraw. onDraw() scales everything from the view's smaller side.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Botón de visibilidad (ojo) para mostrar/ocultar la contraseña. Se dibuja con líneas
 *  (ojo abierto u ojo tachado). */
final class EyeToggle extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path almond = new Path();
    private boolean revealed;

    EyeToggle(Context context) {
        super(context);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(Color.WHITE);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.WHITE);
        TvUi.focusable(this, 1f);
        setBackground(TvUi.focusBackground(context, TvUi.CARD, 14f));
        update();
    }

    boolean isRevealed() { return revealed; }

    void setRevealed(boolean value) {
        revealed = value;
        update();
        invalidate();
    }

    private void update() {
        setContentDescription(revealed ? "Ocultar contraseña" : "Mostrar contraseña");
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // The radius is 30% of the smaller side and the stroke is 6.5% with a 3 px floor; a 100×60
        // view gives r = 18 and stroke 3.9.
        float r = Math.min(w, h) * 0.30f;
        line.setStrokeWidth(Math.max(3f, Math.min(w, h) * 0.065f));
        // Mandorla del ojo (los dos arcos).
        almond.reset();
        almond.moveTo(cx - r, cy);
        // A quadratic curve reaches half way to its control point, so each arc bulges 0.78r from
        // the centre line.
        almond.quadTo(cx, cy - r * 1.56f, cx + r, cy);
        almond.quadTo(cx, cy + r * 1.56f, cx - r, cy);
        canvas.drawPath(almond, line);
        // Pupila.
        canvas.drawCircle(cx, cy, r * 0.38f, fill);
        if (revealed) {
            // Tache diagonal sobre la mandorla (con un corte oscuro para que sobresalga).
            Paint cut = new Paint(line);
            cut.setColor(TvUi.CARD);
            cut.setStrokeWidth(line.getStrokeWidth() * 2.6f);
            float dx = r * 0.85f;
            canvas.drawLine(cx - dx, cy + r * 0.75f, cx + dx, cy - r * 0.75f, cut);
            canvas.drawLine(cx - dx, cy + r * 0.75f, cx + dx, cy - r * 0.75f, line);
        }
    }
}
