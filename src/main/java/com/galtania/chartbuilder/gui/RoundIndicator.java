/*
 * Draws a round gauge: a clock face with hour, minute and second hands over a ring of tick dots,
 * plus an arc that grows clockwise from 12 o'clock as timed values arrive, each segment coloured
 * through getGradientColor from a moving average. onSizeChanged sizes everything from the shorter
 * side and builds the off-screen bitmaps; until it has run, isReady is false and setValue queues
 * values in dataCache, which are replayed through drawArcBitmap once the bitmaps exist. When the
 * arc completes a turn it is shrunk and faded into arcBitmapInner inside the ring, and the outer
 * arc starts empty again. onDraw layers the cached bitmaps, the hands and, for a live positive
 * value, a tinted pulse icon with the number; a main-thread Handler redraws once a second while
 * the view is attached.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.galtania.chartbuilder.ElementHistory;
import com.galtania.chartbuilder.MovingAverage;
import com.galtania.chartbuilder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RoundIndicator extends GradientView {

    private static final String TAG = RoundIndicator.class.getSimpleName();

    private static final boolean ANTI_ALIAS = true;
    private static final float TEXT_SIZE_COEFFICIENT = 0.15f;
    private static final float TEXT_STROKE_WIDTH = 1.5f;
    private static final int ACTIVE_ARC_ALPHA = 255;
    private static final int INACTIVE_ARC_ALPHA = 46;
    private static final int PULSE_PAINT_ALPHA = 136;
    /**
     * At 0.0001 degrees per millisecond the arc advances 0.36 degrees per second, so 3,600,000 ms
     * of timestamps make one full 360-degree turn.
     */
    private static final float MILLS_TO_ANGLE_COEFFICIENT = 0.0001f;
    /**
     * Arc stroke width as a fraction of the diameter, e.g. a 400 px diameter gives a 20 px arc.
     */
    private static final double arcRatioWidth = 0.05;

    /**
     * Canvas degrees start at 3 o'clock and run clockwise, so -90 is 12 o'clock; the arc grows
     * from here and wraps on reaching 270.
     */
    private float lastAngle = -90f;
    /**
     * Zero means no sample has been seen yet; the next drawArcBitmap call only records its time
     * and draws nothing.
     */
    private long lastTime;
    private int lastValue;

    private int horizontalOffset;
    private int verticalOffset;

    /**
     * The 320 px defaults give diameter and getNewBitmap a size before the first onSizeChanged,
     * e.g. when clearValues runs early.
     */
    private int width = 320;

    private int height = 320;

    private int diameter = Math.min(width, height);
    private int arcWidth = 10;
    private int paddingInnerBitmap = 25;

    private float bigCircleRadius = arcWidth / 2f;
    private float smallCircleRadius = arcWidth / 4f;

    /**
     * Remainder of lastAngle modulo 6 at the last dot redraw; setValue compares it with the
     * current remainder to decide whether to redraw the dots.
     */
    private float lastAngleInTickStep;

    private Canvas arcCanvas;
    private RectF arcRectangle;

    private float arrowInnerRadius;
    private float arrowOuterHourRadius;
    private float arrowOuterMinuteRadius;
    private Calendar calendar = Calendar.getInstance();
    
    private boolean isHistory;

    /**
     * Holds the current turn of the arc; arcBitmapInner holds the shrunken previous turn and stays
     * null until the first wrap.
     */
    private Bitmap arcBitmap;
    private Bitmap arcBitmapInner;
    private Bitmap circlesBitmap;
    private Bitmap pulseBitmap;
    private Bitmap wayBitmap;

    private MovingAverage averageValue;

    private Paint defaultPaint;
    private Paint outerArrowPaint;
    private Paint innerMinuteArrowPaint;
    private Paint innerHourArrowPaint;
    private Paint innerSecondsArrowPaint;
    private Paint fillPaint;
    private Paint valueTextPaint;
    private Paint statusTextPaint;
    private Paint arcPaint;
    private Paint pulsePaint;
    private Paint futureCirclesPaint;
    private Paint pastCirclesPaint;

    // constructor, main initialization is placed here
    public RoundIndicator(Context context, AttributeSet attrs) {
        // Only colours, styles and typefaces are set here; text sizes, stroke widths and shaders
        // depend on the diameter and are set in onSizeChanged.
        super(context, attrs);

        Log.e(TAG, "constructor");
        defaultPaint = new Paint();

        outerArrowPaint = new Paint();
        outerArrowPaint.setAntiAlias(ANTI_ALIAS);
        outerArrowPaint.setColor(0xFF999999);

        innerMinuteArrowPaint = new Paint(outerArrowPaint);
        innerMinuteArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        innerMinuteArrowPaint.setColor(0xFF666666);

        innerHourArrowPaint = new Paint(innerMinuteArrowPaint);
        innerSecondsArrowPaint = new Paint(innerMinuteArrowPaint);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(ANTI_ALIAS);
        fillPaint.setStyle(Paint.Style.STROKE);

        valueTextPaint = new Paint();
        valueTextPaint.setAntiAlias(ANTI_ALIAS);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueTextPaint.setColor(Color.WHITE);
        valueTextPaint.setShadowLayer(2f, 2, 2, Color.BLACK);
        valueTextPaint.setStrokeWidth(TEXT_STROKE_WIDTH);
        valueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valueTextPaint.setTextScaleX(1.2f);
        Typeface boldTf = Typeface.create(font, Typeface.BOLD);
        valueTextPaint.setTypeface(boldTf);

        statusTextPaint = new Paint(valueTextPaint);
        statusTextPaint.setTextScaleX(1);

        arcPaint = new Paint();

        pulsePaint = new Paint();

        futureCirclesPaint = new Paint();
        futureCirclesPaint.setAntiAlias(true);
        futureCirclesPaint.setColor(Color.rgb(102, 102, 102));

        pastCirclesPaint = new Paint();
        pastCirclesPaint.setAntiAlias(true);
        pastCirclesPaint.setColor(Color.rgb(102, 102, 102));

        averageValue = new MovingAverage(fillSmoothLevel);
        Log.d(TAG, "smooth level = " + fillSmoothLevel);
    }

    /**
     * Bound to the main looper, so the posted runnable calls invalidate on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Clearing isReady makes setValue queue new values instead of drawing into the bitmaps
     * recycled below, and removing the callbacks stops the once-a-second redraw.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isReady = false;
        handler.removeCallbacks(handlerRunnable);
        Bitmap[] allBitmaps = {arcBitmap, circlesBitmap, pulseBitmap};
        for (Bitmap bitmap : allBitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Created once and kept, so the object removed in onDetachedFromWindow is the same one that
     * was posted.
     */
    Runnable handlerRunnable;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handlerRunnable == null) {
            // Each run invalidates and then posts itself again 1000 ms later, so the hands move
            // once a second for as long as the runnable stays posted.
            handlerRunnable = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    handler.postDelayed(handlerRunnable, 1000);
                }
            };
        }
        handler.postDelayed(handlerRunnable, 1000);
        // Attached again at its old size, the view gets no onSizeChanged: the bitmaps recycled on
        // detach are made again here.
        if (!isReady && getWidth() != 0 && getHeight() != 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    /**
     * The previous turn is drawn first, then the current arc, then dots and hands on top, so later
     * layers cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        long t1 = System.currentTimeMillis();
        if (arcBitmapInner != null)
            canvas.drawBitmap(arcBitmapInner, paddingInnerBitmap + horizontalOffset, paddingInnerBitmap + verticalOffset, defaultPaint);
        canvas.drawBitmap(arcBitmap, horizontalOffset, verticalOffset, arcPaint);
        drawArrows(canvas);

            // The pulse icon and the number are hidden when no positive value has arrived or when
            // the view shows history.
            if (lastValue > 0 && !isHistory) {
                pulsePaint.setColor(getGradientColor(lastValue, lastValue));
                pulsePaint.setAlpha(PULSE_PAINT_ALPHA);
                // The icon is centred in the square gauge, and pulsePaint's colour tints its alpha
                // mask.
                canvas.drawBitmap(pulseBitmap, (diameter - pulseBitmap.getWidth()) / 2 + horizontalOffset, (diameter - pulseBitmap.getHeight()) / 2 + verticalOffset, pulsePaint);
                // Align.CENTER centres the text horizontally, while the y coordinate is the
                // baseline, so the digits sit just above the centre line.
                canvas.drawText(Integer.toString(lastValue), diameter / 2 + horizontalOffset, diameter / 2 + verticalOffset, valueTextPaint);
            }


        long t2 = System.currentTimeMillis();
        Log.v("drawtime", "" + (t2 - t1));
        super.onDraw(canvas);
    }

    private boolean isReady;

    /**
     * A zero width or height is only logged, leaving the bitmaps and isReady unchanged.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.w(TAG, "onSizeChanged");
        if (w != 0 && h != 0) {
          
            width = w;
            height = h;
            diameter = Math.min(width, height);
            // For example, a 400x600 view gives diameter 400, arcWidth 20 and paddingInnerBitmap
            // 30.
            arcWidth = (int) (diameter * arcRatioWidth);

            paddingInnerBitmap = (int) (arcWidth * 1.5f);

            // The gauge stays square and is centred on the longer side, e.g. 400x600 gives
            // verticalOffset 100; the shorter side's offset is 0.
            verticalOffset = (height - diameter) / 2;
            horizontalOffset = (width - diameter) / 2;
            
            valueTextPaint.setTextSize(diameter * TEXT_SIZE_COEFFICIENT);
            statusTextPaint.setTextSize(valueTextPaint.getTextSize() * 0.7f);

            bigCircleRadius = arcWidth / 2f;
            smallCircleRadius = arcWidth / 4f;

            fillPaint.setStrokeWidth(arcWidth);
            // The rectangle is inset by half the stroke width so the stroked arc stays inside the
            // diameter-sized bitmap.
            arcRectangle = new RectF(arcWidth / 2, arcWidth / 2, diameter - arcWidth / 2, diameter - arcWidth / 2);

            if (arcBitmap != null)
                arcBitmap.recycle();
            arcBitmap = getNewBitmap();
            arcCanvas = new Canvas(arcBitmap);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // The smaller drawable is used below 480 px; either is scaled to 30% of the diameter
            // with its aspect ratio kept.
            int resId = (diameter < 480) ? R.drawable.pulse_icon_small : R.drawable.pulse_icon;
            Bitmap pulseBitmapOriginal = BitmapFactory.decodeResource(getResources(), resId, options);
            float pulseBitmapWidth = diameter * 0.3f;
            float pulseBitmapScale = pulseBitmapWidth / pulseBitmapOriginal.getWidth();
            Bitmap tempBitmap = Bitmap.createScaledBitmap(pulseBitmapOriginal, (int) pulseBitmapWidth, (int) (pulseBitmapOriginal.getHeight() * pulseBitmapScale), true);
            // An ALPHA_8 copy keeps only the icon's alpha, so drawing it with pulsePaint in onDraw
            // paints its shape in that paint's colour.
            pulseBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), Bitmap.Config.ALPHA_8);
            Canvas tempCanvas = new Canvas(pulseBitmap);
            tempCanvas.drawBitmap(tempBitmap, 0f, 0f, pulsePaint);
            pulseBitmapOriginal.recycle();
            tempBitmap.recycle();

            // diameter / 8 is integer division, e.g. a diameter of 404 gives 50, not 50.5.
            arrowInnerRadius = diameter / 8;
            arrowOuterMinuteRadius = diameter / 2.8f;
            arrowOuterHourRadius = diameter / 3.5f;

            int[] hourMinuteColors = new int[]{0x00000000, 0x00666666, 0xFF666666};//gradient colors on radius
            float[] hourMinutePosition = new float[]{0f, 0.7f, 1f};
            int[] secondsColors = new int[]{0x00000000, 0x00999999, 0xFF999999};//gradient colors on radius
            float[] secondsPosition = new float[]{0f, 0.6f, 1f};

            // Both gradients are centred at (diameter/2, diameter/2) with radius diameter/4,
            // fading from transparent at the centre to opaque at the rim; CLAMP keeps points
            // beyond the radius fully opaque.
            RadialGradient gradientHourMinute = new RadialGradient(diameter / 2, diameter / 2, diameter / 4, hourMinuteColors, hourMinutePosition, Shader.TileMode.CLAMP);
            RadialGradient gradientSeconds = new RadialGradient(diameter / 2, diameter / 2, diameter / 4, secondsColors, secondsPosition, Shader.TileMode.CLAMP);
            innerMinuteArrowPaint.setShader(gradientHourMinute);
            innerHourArrowPaint.setShader(gradientHourMinute);
            innerSecondsArrowPaint.setShader(gradientHourMinute);
            outerArrowPaint.setShader(gradientSeconds);

            // The hour hand is drawn thicker than the minute hand, e.g. about 9 px against 6 px at
            // a 400 px diameter.
            innerHourArrowPaint.setStrokeWidth(0.023f * diameter);
            innerMinuteArrowPaint.setStrokeWidth(0.015f * diameter);

            if (circlesBitmap != null)
                circlesBitmap.recycle();

            circlesBitmap = getNewBitmap();
            drawCirclesBitmap();

            // Queued values can be replayed only after arcBitmap, arcCanvas and arcRectangle
            // exist; drawCache calls drawArcBitmap directly, so nothing is queued again while
            // isReady is still false.
            if (dataCache != null) {
                drawCache();
            }
            drawCirclesBitmap();
            isReady = true;
            updateWayBitmap();
        } else {
            Log.e(TAG, "w == 0 || h == 0");
        }
    }

    /**
     * Draws a full 360-degree white ring along the arc's path into a fresh diameter-sized bitmap,
     * recycling the previous one.
     */
    private void updateWayBitmap() {

        Paint wayPaint = new Paint();
        wayPaint.setColor(Color.WHITE);
        wayPaint.setStrokeWidth(arcWidth);
        wayPaint.setStyle(Paint.Style.STROKE);
        wayPaint.setAntiAlias(true);
        if (wayBitmap != null) {
            wayBitmap.recycle();
        }
        wayBitmap = null;

        wayBitmap = getNewBitmap();

        Canvas c = new Canvas(wayBitmap);
        c.drawArc(arcRectangle, 0, 360, false, wayPaint);
    }

    /**
     * Draws the value at once when the bitmaps are ready; otherwise it is appended to dataCache
     * for replay in onSizeChanged.
     */
    public void setValue(long time, int value) {
        if (isReady) {
            drawArcBitmap(time, value);

            // Redraws the dots whenever the angle's position within its 6-degree step has changed
            // since the last redraw.
            if (lastAngleInTickStep != (lastAngle % 6)) {
                drawCirclesBitmap();
            }
        } else {

            if (dataCache == null) {
                dataCache = new ArrayList<ElementHistory>();
            }
            dataCache.add(new ElementHistory(time, value));
        }
    }
    
    public void setValue(List<ElementHistory> historyList) {
        if (historyList != null) {
            // With a non-empty queue the history is appended; otherwise the caller's list object
            // itself becomes the queue, so later queued values are added to that list.
            if (dataCache != null && !dataCache.isEmpty()) {
                dataCache.addAll(historyList);
            } else
                dataCache = historyList;
            if (isReady) {
                drawCache();
                drawCirclesBitmap();
            }
            invalidate();
        }
    }

    // draw pulse bar fill and background on Canvas arcCanvas, which bound to Bitmap arcBitmap
    private float oneTimeIncrement;

    /**
     * Draws one segment from the previous sample's angle to the new one in a colour from
     * getGradientColor, called with the average's last value and getMovingAverage(value); the
     * first sample after a reset only sets lastTime and lastValue.
     */
    private void drawArcBitmap(long time, int value) {
        if (lastTime != 0) {
            long period = time - lastTime;

            // oneTimeIncrement carries the overshoot from the last wrap into the first segment of
            // the new turn.
            float angleIncrement = period * MILLS_TO_ANGLE_COEFFICIENT + oneTimeIncrement;

            int paintColor = getGradientColor((int) averageValue.getLastValue(), (int) averageValue.getMovingAverage(value));
            fillPaint.setColor(paintColor);
            // Starting 0.1 degrees earlier and sweeping 0.1 further makes each segment overlap the
            // previous one, so no gap shows between them.
            arcCanvas.drawArc(arcRectangle, lastAngle - 0.1f, angleIncrement + 0.1f, false, fillPaint);
            lastAngle += angleIncrement;

            oneTimeIncrement = 0f;

            // Example: lastAngle 268 plus 5 gives 273, so 3 degrees carry over and the new turn
            // restarts at -90.
            if (lastAngle >= 270f) {
                oneTimeIncrement = lastAngle - 270f;
                lastAngle = -90f;

                if (arcBitmapInner != null) {
                    arcBitmapInner.recycle();
                }

                // The previous turn is shrunk to fit inside the padding, e.g. 400 - 2 * 30 = 340
                // px square, and onDraw places it at the padding offset so it stays centred.
                arcBitmapInner = Bitmap.createBitmap(diameter - (paddingInnerBitmap * 2), diameter - (paddingInnerBitmap * 2), Bitmap.Config.ARGB_8888);
                Canvas arcCanvasInner = new Canvas(arcBitmapInner);

                Rect imageOrigin = new Rect();
                imageOrigin.top = 0;
                imageOrigin.left = 0;
                imageOrigin.bottom = diameter;
                imageOrigin.right = diameter;

                Rect needSize = new Rect();
                needSize.top = 0;
                needSize.left = 0;
                needSize.bottom = diameter - (paddingInnerBitmap * 2);
                needSize.right = diameter - (paddingInnerBitmap * 2);

                Paint p = new Paint();
                p.setAlpha(100);
                p.setAntiAlias(ANTI_ALIAS);

                // The whole arc bitmap is scaled into the smaller one at alpha 100, so the
                // previous turn shows faded.
                arcCanvasInner.drawBitmap(arcBitmap, imageOrigin, needSize, p);

                arcPaint.setAlpha(INACTIVE_ARC_ALPHA);

                arcPaint.setAlpha(ACTIVE_ARC_ALPHA);

                // A fresh arc bitmap and dot bitmap start the new turn empty, with every dot past
                // lastAngle again.
                arcBitmap.recycle();
                arcBitmap = getNewBitmap();
                arcCanvas = new Canvas(arcBitmap);

                circlesBitmap.recycle();
                circlesBitmap = getNewBitmap();
                drawOuterCirclesBitmap();

            }
        }
        lastTime = time;
        lastValue = value;
    }

    private List<ElementHistory> dataCache;

    /**
     * Replays the queued samples in list order as if they had arrived live, then drops the queue
     * so they are not drawn again.
     */
    private void drawCache() {
        for (ElementHistory elem : dataCache) {
            drawArcBitmap(elem.getTimeStamp(), elem.getValue());
        }
        dataCache = null;
    }

    // called from setValue()
    private void drawCirclesBitmap() {
        drawOuterCirclesBitmap();
        //only one level now - outer
    }

    /**
     * The big dots sit on the arc's centre line, e.g. a radius of 190 at diameter 400 with
     * arcWidth 20, and the small dots 0.2 arcWidth further in at 186.
     */
    private void drawOuterCirclesBitmap() {
        float bigCirclesDistance = (diameter - arcWidth) / 2f;
        float smallCirclesDistance = (diameter - arcWidth * 1.4f) / 2f;
        drawCirclesBitmap(bigCirclesDistance, smallCirclesDistance, circlesBitmap);
    }

    /**
     * Places the dots two arc widths further in than drawOuterCirclesBitmap does.
     */
    private void drawInnerCirclesBitmap() {
        float bigCirclesDistance = (diameter - 5 * arcWidth) / 2f;
        float smallCirclesDistance = (diameter - 5.4f * arcWidth) / 2f;
        drawCirclesBitmap(bigCirclesDistance, smallCirclesDistance, circlesBitmap);
    }

    // called from drawCirclesBitmap(), drawing frame of circles
    private void drawCirclesBitmap(float bigCirclesDistance, float smallCirclesDistance, Bitmap bitmap) {
        // The bitmap is cleared first so dots of a new colour are not drawn over old ones.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(bitmap);
        Paint paint;
        lastAngleInTickStep = (lastAngle % 6f);
        // Draws 60 dots, one every 6 degrees from 12 o'clock; dots up to lastAngle use the past
        // paint and later ones the future paint.
        for (double i = -90; i < 270; i += 6) {
            if (i > lastAngle) {
                paint = futureCirclesPaint;
            } else {
                paint = pastCirclesPaint;
            }
            // Every fifth position (multiples of 30, including -90) gets a big dot, giving twelve
            // hour marks.
            if (i % 30 == 0.0) {
                // The angle is in Canvas degrees, so cos gives x and sin gives y, matching
                // drawArc's angles.
                c.drawCircle(diameter / 2 + (float) Math.cos(Math.PI * i / 180.0) * bigCirclesDistance, diameter / 2 + (float) Math.sin(Math.PI * i / 180.0) * bigCirclesDistance, bigCircleRadius, paint);
            } else {
                c.drawCircle(diameter / 2 + (float) Math.cos(Math.PI * i / 180.0) * smallCirclesDistance, diameter / 2 + (float) Math.sin(Math.PI * i / 180.0) * smallCirclesDistance, smallCircleRadius, paint);
            }
        }
    }


    private Bitmap getNewBitmap() {
        return Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
    }

    // called from onDraw()
    private void drawArrows(Canvas canvas) {

        // Calendar.HOUR runs 0 to 11, so the hour hand makes one turn every twelve hours.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int iSeconds = calendar.get(Calendar.SECOND);
        int iMinutes = calendar.get(Calendar.MINUTE);
        int iHours = calendar.get(Calendar.HOUR);
        // For example, 3:30:15 gives a second angle of 90, a minute angle of (30 + 0.25) * 6 =
        // 181.5 and an hour angle of (3 + 0.5) * 30 = 105.
        float angleSecond = iSeconds * 6f;
        float angleMinute = (iMinutes + (iSeconds / 60f)) * 6f;
        float angleHour = (iHours + (iMinutes / 60f)) * 30f;

        // The dots are drawn before the hands so the hands cover them.
        canvas.drawBitmap(circlesBitmap, horizontalOffset, verticalOffset, defaultPaint);
        drawArrow(canvas, angleHour, arrowInnerRadius, arrowOuterHourRadius, innerHourArrowPaint, outerArrowPaint);
        drawArrow(canvas, angleMinute, arrowInnerRadius, arrowOuterMinuteRadius, innerMinuteArrowPaint, outerArrowPaint);
        drawArrowInner(canvas, angleSecond, arrowInnerRadius, arrowOuterMinuteRadius, innerSecondsArrowPaint);

    }

    // called from drawArrows()
    private void drawArrow(Canvas c, float angle, float innerRadius, float outerRadius, Paint innerPaint, Paint outerPaint) {
        // Draws the hand as a thick line, then outlines its two long edges and tip with
        // outerPaint.
        float X1, Y1;
        float X2, Y2;

        float p1X, p1Y;

        // Hand angles are clock angles measured clockwise from 12 o'clock, so sin gives x and
        // minus cos gives y.
        X1 = diameter / 2 + (innerRadius * (float) Math.sin(Math.PI * angle / 180.0)) + horizontalOffset;
        Y1 = diameter / 2 - (innerRadius * (float) Math.cos(Math.PI * angle / 180.0)) + verticalOffset;
        X2 = diameter / 2 + (outerRadius * (float) Math.sin(Math.PI * angle / 180.0)) + horizontalOffset;
        Y2 = diameter / 2 - (outerRadius * (float) Math.cos(Math.PI * angle / 180.0)) + verticalOffset;

        c.drawLine(X1, Y1, X2, Y2, innerPaint);

        float cos = (float) Math.cos(Math.PI * angle / 180.0);
        float sin = (float) Math.sin(Math.PI * angle / 180.0);
        float arrowHeadHalfWidth = innerPaint.getStrokeWidth() / 2;

        // (cos, sin) is perpendicular to the hand's direction (sin, -cos), so these offsets move
        // half a stroke width to either side of it.
        p1X = arrowHeadHalfWidth * cos;
        p1Y = arrowHeadHalfWidth * sin;

        float[] linePoints = arrowCoordinates;

        // The three segments are one long edge, the tip and the other long edge; the inner end is
        // left open.
        linePoints[0] = X1 - p1X;
        linePoints[1] = Y1 - p1Y;
        linePoints[2] = X2 - p1X;
        linePoints[3] = Y2 - p1Y;

        linePoints[4] = linePoints[2];
        linePoints[5] = linePoints[3];
        linePoints[6] = X2 + p1X;
        linePoints[7] = Y2 + p1Y;

        linePoints[8] = linePoints[6];
        linePoints[9] = linePoints[7];
        linePoints[10] = X1 + p1X;
        linePoints[11] = Y1 + p1Y;

        c.drawLines(linePoints, outerPaint);
    }

    /**
     * One array is reused on every call, so no array is allocated per frame.
     */
    private float[] arrowCoordinates = new float[12];

    // called from drawArrows()
    private void drawArrowInner(Canvas c, float angle, float innerRadius, float outerRadius, Paint innerPaint) {
        // Draws only a plain line with no outline, used for the second hand.
        float X1, Y1;
        float X2, Y2;

        X1 = diameter / 2 + (innerRadius * (float) Math.sin(Math.PI * angle / 180.0)) + horizontalOffset;
        Y1 = diameter / 2 - (innerRadius * (float) Math.cos(Math.PI * angle / 180.0)) + verticalOffset;
        X2 = diameter / 2 + (outerRadius * (float) Math.sin(Math.PI * angle / 180.0)) + horizontalOffset;
        Y2 = diameter / 2 - (outerRadius * (float) Math.cos(Math.PI * angle / 180.0)) + verticalOffset;

        c.drawLine(X1, Y1, X2, Y2, innerPaint);
    }

    private float[] originalColorsPositions;

    /**
     * The first call saves the inherited colorsPositions; each call then scales those saved
     * values, so calls do not compound, e.g. a saved 0.5 with 200 becomes 100.
     */
    public void setMaxHeartRate(float maxHearRate) {

        if (originalColorsPositions == null) {
            originalColorsPositions = colorsPositions;
        }

        colorsPositions = new float[originalColorsPositions.length];
        for (int i = 0; i < colorsPositions.length; i++) {
            colorsPositions[i] = originalColorsPositions[i] * maxHearRate;
        }
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * onDraw hides the pulse icon and the number while this is true.
     */
    public void setIsHistory(boolean isHistory) {
        this.isHistory = isHistory;
        invalidate();
    }

    /**
     * Resets to an empty gauge: the next value only sets the start time, the arc restarts at 12
     * o'clock, and any queued values are dropped.
     */
    public void clearValues() {
        lastValue = 0;
        lastTime = 0;

        if (arcBitmap != null)
            arcBitmap.recycle();
        arcBitmap = getNewBitmap();
        arcCanvas = new Canvas(arcBitmap);
        lastAngle = -90f;

        if (arcBitmapInner != null)
            arcBitmapInner.recycle();
        arcBitmapInner = null;

        if (circlesBitmap != null)
            circlesBitmap.recycle();
        circlesBitmap = getNewBitmap();
        drawCirclesBitmap();


        dataCache = null;
        invalidate();

    }

    /**
     * Forgets the saved positions so the next setMaxHeartRate scales the new zones' positions.
     */
    @Override
    public void setZones(List<Zone> zoneList) {
        super.setZones(zoneList);
        originalColorsPositions = null;
    }


}
