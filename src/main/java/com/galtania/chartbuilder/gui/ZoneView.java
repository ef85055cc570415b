/*
 * Draws a horizontal bar split into filled rectangles, one per positive value, each as wide as its
 * share of the values' sum and colored by its index in the inherited colors array. setValues
 * stores the values and their sum and requests a redraw; onSizeChanged records the width and
 * height that onDraw lays out against.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ZoneView extends GradientView {
    protected float[] zonesFloat;
    protected int width;
    protected int height;
    protected float zoneSum = 0;
    protected Paint paint = new Paint();
    private final float dp;

    public ZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        try {
            paint.setColor(colors[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dp = getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A positive sum is needed before dividing by it below; with no values or an all-zero sum
        // nothing is drawn.
        if(zonesFloat != null && zoneSum > 0) {
            float offset = 0;
            // every non-empty zone gets a 3dp gap on each side
            for(float zone: zonesFloat)
                if(zone > 0)
                    offset += 6*dp;
            // Pixels per value unit after reserving the gaps; e.g. width 300, dp 1, values
            // {1,0,2}: offset 12, div 96, rectangles 3 to 99 and 105 to 297.
            float div = (width - offset) / zoneSum;
            float left = 0;
            for(int i = 0; i < zonesFloat.length; i++) {
                float zone = zonesFloat[i];
                if (zone > 0) {
                    left += 3*dp;
                    paint.setColor(this.colors[i]);
                    canvas.drawRect(left, 0, (div * zone) + left, height, paint);
                    left += (div * zone) + 3*dp;
                }
            }
        }
    }

    public void setValues(float[] values) {
        zonesFloat = values;
        zoneSum = 0;
        for (float value : values) {
            zoneSum += value;
        }
        invalidate();
    }
}
