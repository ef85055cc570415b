/*
 * Draws a row of 16 px rounded squares, one per item, with black outlines and only the square at
 * the current position filled with that item's colour. initNumber sets the count without
 * redrawing, while setColors and setPosition trigger a redraw.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ScrollLine extends View {

    private int[] colors;
    private int number;
    private int width;
    private int height;
    private int position;


    public ScrollLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int [] colors) {
        this.colors=colors;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        width = w;
        height = h;
        Log.e("tag","ScrollLine");
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn with fewer than two items.
        if (number > 1) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            Paint paint2 = new Paint();
            // This switches the first paint to an outline, so it draws every square's border.
            paint.setStyle(Paint.Style.STROKE);
            paint2.setStyle(Paint.Style.FILL);

            paint.setColor(Color.BLACK);
            for (int i = 0; i < number; i++) {


                // Item 0 is rightmost and squares are 32 px apart, e.g. with three items the x
                // values are 96, 64 and 32.
                RectF rectF = new RectF(((number - 1) * 3 - i * 2) * 16, 0, ((number - 1) * 3 - i * 2) * 16 + 16, 16);

                if (i != position) {
                    canvas.drawRoundRect(rectF, 2, 2, paint);
                } else {
                    // colors must have an entry at position; the fill is drawn before the outline
                    // so the border stays visible.
                    paint2.setColor(colors[i]);
                    canvas.drawRoundRect(rectF, 2, 2, paint2);
                    canvas.drawRoundRect(rectF, 2, 2, paint);
                }
            }
        }
    }

    public void initNumber(int number) {
        this.number = number;
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }
}
