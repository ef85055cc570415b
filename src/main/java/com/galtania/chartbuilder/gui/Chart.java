/*
 * Draws a scrolling line chart into an offscreen ARGB bitmap. Each (x, y) sample is clamped to
 * [min_y, max_y] and mapped to pixels through scale_x and scale_y. The pixel y is then smoothed by
 * a MovingAverage and drawn as a gradient-stroked segment with a translucent filled area beneath
 * it. The constructor leaves level at 1, so the first two setPoint or setstaticChartPoint calls
 * only reset the time origin and starting pixel; drawing starts on the third. setPoint wraps at
 * the bitmap width and erases ahead of itself, while setstaticChartPoint draws without wrapping.
 * The old_point_* fields carry the end of the last segment between calls, and the canvas c is
 * shared by all drawing methods.
 */
package com.galtania.chartbuilder.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.galtania.chartbuilder.MovingAverage;

public class Chart {
    private static final String TAG = Chart.class.getSimpleName();
    Paint linePaint = new Paint();
    Paint clearPaint = new Paint();
    int old_point_y, old_point_x, point_y, point_x, temp_correct, display_time;
    int level = 0;
    boolean isVisible = true;
    boolean isFirst = false;

    double max_y, min_y, scale_y, scale_x;
    double old_x;
    double start_time = 0;
    boolean isUp = true;
    int timeVis, height, width;
    Rect rect_chart, rect_canvas;
    Paint fillPaint = new Paint();
    int oldValue = 0;
    int fillAlpha;
    float[] heartRatePLimits;
    int[] heartRateColors;
    private MovingAverage lineMovingAverage;
    private Bitmap bitmapForDrawer;
    private Canvas c;

    /**
     * The stored limits are the given fractions multiplied by height, giving pixel rows for fill
     * colour lookup. The line shader is built from the unscaled fractions, which LinearGradient
     * treats as positions between 0 and height.
     */
    Chart(double max_y, double min_y, int timeVis, int width, int height, int rgb, int line_width, int fill_time, float[] heartRatePLimits, int[] heartRateColors, int fillAlpha, int lineAverageLoad, int fillAverageLoad, boolean needAverage) {
        linePaint = new Paint();
        this.max_y = max_y;
        this.min_y = min_y;
        this.heartRatePLimits = heartRatePLimits;
        this.heartRatePLimits = new float[heartRatePLimits.length];
        for (int i = 0; i < heartRatePLimits.length; i++) {
            this.heartRatePLimits[i] = heartRatePLimits[i] * height;
        }
        this.heartRateColors = heartRateColors;
        this.fillAlpha = fillAlpha;
        this.lineMovingAverage = new MovingAverage(lineAverageLoad, needAverage);

        linePaint = new Paint();
        linePaint.setColor(rgb);
        linePaint.setStrokeWidth(5);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setAntiAlias(true);
        Shader shader = new LinearGradient(0, 0, 0, height, heartRateColors, heartRatePLimits, Shader.TileMode.CLAMP);
        this.linePaint.setShader(shader);
        // Value units per pixel row, e.g. max 200, min 40, height 320 gives 0.5; scale_x is time
        // units per pixel column, e.g. timeVis 60000 over width 1200 gives 50.
        scale_y = (max_y - min_y) / height;
        scale_x = timeVis / (double) width;

        if (bitmapForDrawer != null) {
            bitmapForDrawer.recycle();
        }
        bitmapForDrawer = null;
        System.gc();
        bitmapForDrawer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.timeVis = timeVis;
        this.height = height;
        this.width = width;
        c = new Canvas(bitmapForDrawer);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        rect_chart = new Rect();
        rect_chart.top = 0;
        rect_chart.bottom = height;

        rect_canvas = new Rect();
        rect_canvas.top = 0;
        rect_canvas.bottom = height;
        // Level is now 1, so two more point calls are needed to reach 3.
        level++;
    }

    private void initFillPaints(int line_width, int height) {
        Paint paint = new Paint();
        paint.setStrokeWidth(line_width);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Toggles isUp and logs whenever the new point's direction against old_point_y disagrees with
     * it, then draws without wrapping or clearing.
     */
    public synchronized void setstaticChartPoint(double x, double y) {
        if (y > max_y) y = max_y;
        if (y < min_y) y = min_y;
        point_x = (int) ((x - start_time) / scale_x);
        // Rows grow downward, so the value is flipped: y 120 with min 40 and scale 0.5 is 160 rows
        // up, giving 320 - 160 = 160.
        point_y = height - (int) ((y - min_y) / scale_y);
        if (level >= 3) {
            if ((isUp && old_point_y > point_y) || ((!isUp && old_point_y <= point_y))) {
                isUp = !isUp;
                Log.e(TAG, "change");
            }
            if (c != null) {
                drawStChartLine(old_point_x, old_point_y, point_x, point_y, x);
            }
        } else {
            // Until drawing starts, each call moves the time origin to x and anchors the previous
            // point at the left edge.
            start_time = x;
            old_point_x = 0;
            old_point_y = height - (int) ((y - min_y) / scale_y);
            // old_point_y and point_y come from the same y here, so they are equal and isUp
            // becomes false.
            isUp = old_point_y < point_y;
            level++;
        }
    }

    public synchronized void setPoint(double x, double y) {
        if (y > max_y) y = max_y;
        if (y < min_y) y = min_y;
        point_x = (int) ((x - start_time) / scale_x);
        point_y = height - (int) ((y - min_y) / scale_y);
        // With c null, the call takes the reset branch instead, restarting the origin and raising
        // level.
        if (level >= 3 && c != null) {
            drawChartLine(old_point_x, old_point_y, point_x, point_y, x);
        } else {
            start_time = x;
            old_point_x = 0;
            old_point_y = height - (int) ((y - min_y) / scale_y);
            level++;
        }
    }

    private void drawChartLine(int draw_old_point_x, int draw_old_point_y, int draw_point_x, int draw_point_y, double x) {
        // The smoothed value replaces the raw y as the segment's end and becomes the next
        // segment's start.
        int fillAverage = (int) lineMovingAverage.getMovingAverage(draw_point_y);
        // Erases the strip just right of the previous point through the new one, so each sweep
        // overwrites the previous trace from left to right.
        c.drawRect(draw_old_point_x + 1, 0, draw_point_x + 1, height, clearPaint);
        c.drawLine(draw_old_point_x, draw_old_point_y, draw_point_x, fillAverage, linePaint);
        fillArea(draw_old_point_x, draw_old_point_y, draw_point_x, fillAverage, fillAverage);
        // Past the right edge: redraw the segment wrapped to the left side and shift the time origin
        if (draw_point_x > width) {
            c.drawRect(draw_old_point_x - width, 0, draw_point_x - width + 1, height, clearPaint);
            c.drawLine(draw_old_point_x - width, draw_old_point_y, draw_point_x - width, fillAverage, linePaint);
            // E.g. width 1200 and draw_point_x 1230 give point_x 30, and start_time advances by
            // 1200 * scale_x so later samples map back into range.
            point_x = draw_point_x - width;
            start_time += width * scale_x;
        }
        old_point_x = point_x;
        old_point_y = fillAverage;
    }

    private void drawStChartLine(int draw_old_point_x, int draw_old_point_y, int draw_point_x, int draw_point_y, double x) {
        int fillAverage = (int) lineMovingAverage.getMovingAverage(draw_point_y);
        c.drawLine(draw_old_point_x, draw_old_point_y, draw_point_x, fillAverage, linePaint);
        fillArea(draw_old_point_x, draw_old_point_y, draw_point_x, fillAverage, fillAverage);
        // Out-of-range points are only logged; nothing clamps them.
        if (draw_point_x > width || fillAverage > height) {
            Log.e(TAG, "Point beside arcCanvas");
        }
        old_point_x = draw_point_x;
        old_point_y = fillAverage;
    }

    private synchronized void fillArea(int old_point_x, int old_point_y, int point_x, int point_y, int fillAverage) {
        // A zero oldValue counts as unset, so the first fill uses the current average as its
        // previous value.
        if (oldValue == 0) oldValue = fillAverage;
        int color = Drawer.getGradientColor(fillAverage, heartRateColors, heartRatePLimits, oldValue);
        oldValue = fillAverage;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        fillPaint.setColor(Color.argb(fillAlpha, r, g, b));
        // Closed trapezoid from the bottom edge up to both segment endpoints, filled with the
        // looked-up colour at fillAlpha.
        Path path = new Path();
        path.moveTo(old_point_x, height);
        path.lineTo(old_point_x, old_point_y);
        path.lineTo(point_x, point_y);
        path.lineTo(point_x, height);
        path.lineTo(old_point_x, height);
        if (c != null)
            c.drawPath(path, fillPaint);


    }

    public Bitmap getBitmap() {
        return bitmapForDrawer;
    }

    public int getPoint_x() {
        return point_x;
    }

    public int getPoint_y() {
        return point_y;
    }

    /**
     * Spans from the current x to the right edge, the part from the previous sweep; getRectRight
     * spans from 0 to the current x.
     */
    public Rect getRectLeft() {
        return new Rect(point_x, 0, width, height);
    }

    public Rect getRectRight() {
        return new Rect(0, 0, point_x, height);
    }

    public void setStartTime(double time) {
        this.start_time = time;
    }

    public double getStartTime() {
        return start_time;
    }

    public void changeVisible() {
        isVisible = !isVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getTimeVise() {
        return timeVis;
    }

    /**
     * Already-drawn pixels keep their positions; only later samples use the new scale.
     */
    public void incTimeVise(int time) {
        timeVis += time;
        scale_x = timeVis / (double) width;
    }

    /**
     * The previous bitmap is recycled and the canvas is retargeted at the given one.
     */
    public void setBitmap(Bitmap mBitmap) {
        if (bitmapForDrawer != null) {
            bitmapForDrawer.recycle();
        }
        bitmapForDrawer = null;
        System.gc();
        bitmapForDrawer = mBitmap;
        c = new Canvas(bitmapForDrawer);
    }

    /**
     * Sets both the previous and current pixel, so the next segment starts there and the getters
     * report it.
     */
    public void setLastXY(int old_point_x, int old_point_y) {
        this.old_point_x = old_point_x;
        this.point_x = old_point_x;
        this.old_point_y = old_point_y;
        this.point_y = old_point_y;
    }

    public double getScaleX() {
        return scale_x;
    }

    /**
     * Nulls c before recycling so later point calls skip drawing; it shares the instance lock with
     * setPoint and setstaticChartPoint.
     */
    public synchronized void removeAllBitmap() {
        c = null;
        if (bitmapForDrawer != null) {
            bitmapForDrawer.recycle();
        }
        bitmapForDrawer = null;
        System.gc();
    }
}
