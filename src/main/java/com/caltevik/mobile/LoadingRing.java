package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/** Aro de carga: un arco que da una vuelta por segundo mientras esta a la vista. */
final class LoadingRing extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    LoadingRing(Context context) {
        super(context);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x33FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(TvUi.ACCENT);
    }

    @Override protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        // El trazo es el 9% del lado, nunca menos de 3 px; el aro queda dentro de la vista.
        float stroke = Math.max(3f, side * 0.09f);
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        float half = stroke / 2f;
        float left = (getWidth() - side) / 2f, top = (getHeight() - side) / 2f;
        box.set(left + half, top + half, left + side - half, top + side - half);
        canvas.drawOval(box, track);
        float angle = SystemClock.uptimeMillis() % 1000 * 0.36f;
        canvas.drawArc(box, angle - 90f, 100f, false, arc);
        // Solo se vuelve a pintar mientras se ve: oculto no gasta cuadros.
        if (isShown()) postInvalidateOnAnimation();
    }
}
