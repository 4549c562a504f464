package com.caltevik.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Iconos de linea dibujados en el aparato (nada se baja), en una grilla de 24x24 que se ajusta
 * a los limites. Numeros: 0 inicio, 1 en vivo, 2 peliculas, 3 series, 4 buscar, 5 partidos,
 * 6 plataformas, 7 ajustes, 8 favoritos, 9 seguir viendo, 10 voz, 11 perfil,
 * 20 control parental, 21 borrar cache, 23 cerrar sesion; otro numero, un punto.
 */
final class IconDrawable extends Drawable {
    private final int icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    IconDrawable(int icon, int color) {
        this.icon = icon;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        c.save();
        c.translate(b.left, b.top);
        c.scale(b.width() / 24f, b.height() / 24f);
        Path p = new Path();
        switch (icon) {
            case 0: // inicio: casa
                p.moveTo(3, 11); p.lineTo(12, 3); p.lineTo(21, 11);
                p.moveTo(5, 9.5f); p.lineTo(5, 21); p.lineTo(19, 21); p.lineTo(19, 9.5f);
                break;
            case 1: // en vivo: pantalla con pie
                c.drawRoundRect(new RectF(2, 4, 22, 17), 2, 2, paint);
                p.moveTo(8, 21); p.lineTo(16, 21);
                break;
            case 2: // peliculas: cuadro con boton de reproducir
                c.drawRoundRect(new RectF(3, 4, 21, 20), 2, 2, paint);
                p.moveTo(10, 9); p.lineTo(15, 12); p.lineTo(10, 15); p.close();
                break;
            case 3: // series: cuadros apilados
                c.drawRoundRect(new RectF(2, 8, 17, 21), 2, 2, paint);
                p.moveTo(6, 4); p.lineTo(21, 4); p.lineTo(21, 17);
                break;
            case 4: // buscar: lupa
                c.drawCircle(10, 10, 6, paint);
                p.moveTo(14.5f, 14.5f); p.lineTo(21, 21);
                break;
            case 5: // partidos: pelota
                c.drawCircle(12, 12, 9, paint);
                c.drawCircle(12, 12, 3, paint);
                break;
            case 6: // plataformas: cuatro cuadros
                for (int i = 0; i < 4; i++) {
                    float x = 3 + (i % 2) * 10, y = 3 + (i / 2) * 10;
                    c.drawRoundRect(new RectF(x, y, x + 8, y + 8), 2, 2, paint);
                }
                break;
            case 7: // ajustes: rueda con dientes
                c.drawCircle(12, 12, 3, paint);
                c.drawCircle(12, 12, 7, paint);
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    p.moveTo((float) (12 + 7 * Math.cos(a)), (float) (12 + 7 * Math.sin(a)));
                    p.lineTo((float) (12 + 10 * Math.cos(a)), (float) (12 + 10 * Math.sin(a)));
                }
                break;
            case 8: // favoritos: estrella
                for (int k = 0; k < 10; k++) {
                    double a = Math.PI * k / 5 - Math.PI / 2;
                    float len = k % 2 == 0 ? 10f : 4.5f;
                    float x = (float) (12 + Math.cos(a) * len), y = (float) (13 + Math.sin(a) * len);
                    if (k == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                break;
            case 9: // seguir viendo: reloj
                c.drawCircle(12, 12, 9, paint);
                p.moveTo(12, 7); p.lineTo(12, 12); p.lineTo(16, 14);
                break;
            case 10: // voz: microfono
                c.drawRoundRect(new RectF(9, 3, 15, 14), 3, 3, paint);
                p.addArc(new RectF(5, 6, 19, 18), 0, 180);
                p.moveTo(12, 18); p.lineTo(12, 21);
                break;
            case 11: // perfil: cabeza y hombros
                c.drawCircle(12, 8, 4, paint);
                p.moveTo(4, 21); p.cubicTo(4, 13, 20, 13, 20, 21);
                break;
            case 20: // control parental: candado
                c.drawRoundRect(new RectF(5, 11, 19, 21), 2, 2, paint);
                p.moveTo(8, 11); p.lineTo(8, 8);
                p.arcTo(new RectF(8, 4, 16, 12), 180, 180);
                p.lineTo(16, 11);
                break;
            case 21: // borrar cache: papelera
                p.moveTo(4, 6); p.lineTo(20, 6);
                p.moveTo(9, 6); p.lineTo(9, 3); p.lineTo(15, 3); p.lineTo(15, 6);
                p.moveTo(6, 6); p.lineTo(7, 21); p.lineTo(17, 21); p.lineTo(18, 6);
                p.moveTo(10, 10); p.lineTo(10, 17); p.moveTo(14, 10); p.lineTo(14, 17);
                break;
            case 23: // cerrar sesion: puerta y flecha de salida
                p.moveTo(13, 3); p.lineTo(5, 3); p.lineTo(5, 21); p.lineTo(13, 21);
                p.moveTo(10, 12); p.lineTo(21, 12);
                p.moveTo(17, 8); p.lineTo(21, 12); p.lineTo(17, 16);
                break;
            default:
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 12, 4, paint);
                paint.setStyle(Paint.Style.STROKE);
        }
        c.drawPath(p, paint);
        c.restore();
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
