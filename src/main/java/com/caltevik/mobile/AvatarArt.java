package com.caltevik.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Los 24 avatares de los perfiles, dibujados en el aparato con formas simples (nada se baja):
 * cuatro colores de fondo (una fila de la grilla cada uno) por seis figuras blancas.
 */
final class AvatarArt {
    private AvatarArt() {}

    static final int COUNT = 24;
    private static final String[] SHAPES = {"Estrella", "Corazón", "Luna", "Rayo", "Rombo", "Sol"};
    private static final String[] COLOURS = {"azul", "verde", "naranja", "violeta"};
    private static final int[] FILLS = {0xFF2F6FDE, 0xFF23985A, 0xFFE0702A, 0xFF8E44D0};

    /** Cualquier numero guardado cae en uno de los 24. */
    static int index(int id) {
        return Math.floorMod(id, COUNT);
    }

    static String name(int id) {
        int i = index(id);
        return SHAPES[i % SHAPES.length] + " " + COLOURS[i / SHAPES.length];
    }

    /** Color del circulo de fondo. */
    static int color(int id) {
        return FILLS[index(id) / SHAPES.length];
    }

    /** Dibuja la figura blanca del avatar centrada en (cx, cy) con radio r. */
    static void drawFigure(Canvas canvas, int id, float cx, float cy, float r, Paint paint) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(r / 10f, r / 10f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        Path p = new Path();
        switch (index(id) % SHAPES.length) {
            case 0: // estrella de cinco puntas
                for (int k = 0; k < 10; k++) {
                    double a = Math.PI * k / 5 - Math.PI / 2;
                    float len = k % 2 == 0 ? 10f : 4.2f;
                    float x = (float) (Math.cos(a) * len), y = (float) (Math.sin(a) * len);
                    if (k == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                break;
            case 1: // corazon
                p.moveTo(0, 9);
                p.cubicTo(-13, 0, -8, -11, 0, -4);
                p.cubicTo(8, -11, 13, 0, 0, 9);
                break;
            case 2: // luna: circulo blanco tapado en parte por otro del color del fondo
                canvas.drawCircle(0, 0, 9, paint);
                paint.setColor(color(id));
                canvas.drawCircle(4.5f, -3.5f, 7.5f, paint);
                break;
            case 3: // rayo
                p.moveTo(2, -10);
                p.lineTo(-6, 2);
                p.lineTo(-0.5f, 2);
                p.lineTo(-2, 10);
                p.lineTo(6, -2);
                p.lineTo(0.5f, -2);
                break;
            case 4: // rombo
                p.moveTo(0, -10);
                p.lineTo(8, 0);
                p.lineTo(0, 10);
                p.lineTo(-8, 0);
                break;
            default: // sol: disco con ocho rayos redondos
                canvas.drawCircle(0, 0, 5, paint);
                for (int k = 0; k < 8; k++) {
                    double a = Math.PI * k / 4;
                    canvas.drawCircle((float) (Math.cos(a) * 8.5), (float) (Math.sin(a) * 8.5), 1.5f, paint);
                }
        }
        if (!p.isEmpty()) {
            p.close();
            canvas.drawPath(p, paint);
        }
        canvas.restore();
    }
}
