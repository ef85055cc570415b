/*
 * Draws each positive zone as an arc of a ring, starting at the top (-90°), with sweep
 * proportional to its value and a 6° gap split around it. onSizeChanged sets the arc rectangle and
 * stroke width, so it must run before drawing.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RadialZoneView extends ZoneView {

    private RectF rectF;

    public RadialZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zonesFloat == null || zoneSum <= 0)
            return;
        float angle = 0;
        float betweenAngle = 6f;
        //Cчитаем пустое место
        for (float zoneFloat : zonesFloat) {
            if (zoneFloat > 0)
                angle = angle + betweenAngle;
        }
        angle = 360 - angle;
        // k converts zone values to degrees, e.g. with two positive zones and zoneSum 100, k =
        // (360 - 12) / 100 = 3.48.
        float k = angle / zoneSum;
        angle = -90f;

        for (int i = 0; i < zonesFloat.length; i++) {
            float zoneFloat = zonesFloat[i];
            if (zoneFloat <= 0)
                continue;
            // Half a gap before and after each arc puts one full gap between neighbours.
            angle = angle + betweenAngle / 2;
            float currentAngle = k * zoneFloat;
            paint.setColor(colors[i]);

            canvas.drawArc(rectF, angle, currentAngle, false, paint);
            angle = angle + currentAngle + betweenAngle / 2;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        // Integer division: size 205 gives 20.
        float zoneWidth = size / 10;
        int dw = (w - size) / 2;
        int dh = (h - size) / 2;
        rectF = new RectF(dw + zoneWidth, dh + zoneWidth, dw + size - zoneWidth, dh + size - zoneWidth);
        paint.setStrokeWidth(zoneWidth);
    }
}
