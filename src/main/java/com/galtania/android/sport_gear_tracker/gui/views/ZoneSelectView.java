/*
 * Draws a horizontal colour gradient and, while touch is enabled, lets the user drag its colour
 * stops sideways. Colours and stop positions come from GradientView through setZones. Positions
 * are fractions of the width, and drawing, hit testing and dragging scale them by the width saved
 * in onSizeChanged. ACTION_DOWN stores the nearest stop in zoneNumber, each move writes a new
 * fraction into colorsPositions and rebuilds the shader, and release or cancel applies the last
 * position and tells the listener.
 */
package com.galtania.android.sport_gear_tracker.gui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.galtania.chartbuilder.gui.GradientView;
import com.galtania.chartbuilder.gui.Zone;

import java.util.List;

public class ZoneSelectView extends GradientView {
	private static final String TAG = ZoneSelectView.class.getSimpleName();

	/**
	 * Index of the stop grabbed by the last ACTION_DOWN, or -1 when none was in reach; later move
	 * and up events reuse it.
	 */
	int zoneNumber = -1;

	private LinearGradient linearGradient;
	private int width, height;
	private RectF rectF;

    private boolean touchEnabled;

    private final float dp;
    private final float touchZoneWidth;
    private final Paint gradientPaint;
    private final Paint fillPaint;
    private final Paint valueLinePaint;

    private OnZoneChangeListener onZoneChangeListener;


    public ZoneSelectView(Context context, AttributeSet attr) {

        super(context, attr);

        gradientPaint = new Paint();
        fillPaint = new Paint();

        dp = getResources().getDisplayMetrics().density;
        // A stop within 30 dp of a touch can be grabbed; at density 2 that is 60 px on each side.
        touchZoneWidth = 30 * dp;

        valueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        valueLinePaint.setStyle(Paint.Style.STROKE);
        valueLinePaint.setStrokeWidth( 1 * dp);
        valueLinePaint.setColor(0xffffffff);

        // Width and height are still 0 here, so the rectangle stays empty until onSizeChanged
        // replaces it.
        rectF = new RectF(0, 0, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        rectF = new RectF(0, 0, width, height);
        // Zones set before layout, or a new width, get their gradient now.
        if (colors != null) updateLinearGradient();
    }

	@Override
	protected void onDraw(Canvas canvas) {

        if (colors != null) {
            gradientPaint.setShader(linearGradient);

            if(colors.length == 1) {
                fillPaint.setColor(colors[0]);
            } else if(colors.length==0) {
                fillPaint.setColor(Color.TRANSPARENT);
            }
            // Plain fill when there is no gradient
            canvas.drawRect(rectF, linearGradient == null ? fillPaint : gradientPaint);

            // touchEnabled sits in the loop condition, so without it no handle is drawn.
            for(int i = 0; touchEnabled && i < colorsPositions.length; i++) {
                final float position = colorsPositions[i] * width;
                int c = 0xffffffff;
                // Colours are signed ints, so among opaque colours this compares the RGB bits; for
                // 0xffaabbcc the line becomes 0xffffffff - 0xffaabbcc = 0x00554433, and its alpha
                // is then set to 0xC1.
                if (colors[i] > 0xff888888)
                {
                    c = 0xffffffff - colors[i];
                }
                valueLinePaint.setColor(c);
                valueLinePaint.setAlpha(0xC1);

                // Each handle is a vertical line broken around the centre, with three 10 dp bars 5
                // dp apart in the gap; height / 2 is integer division.
                canvas.drawLine(position, 0, position, height / 2 - 10 * dp, valueLinePaint);
                canvas.drawLine(position - 5 * dp, height / 2 - 5 * dp, position + 5 * dp, height / 2 - 5 * dp, valueLinePaint);
                canvas.drawLine(position - 5 * dp, height / 2, position + 5 * dp, height / 2, valueLinePaint);
                canvas.drawLine(position - 5 * dp, height / 2 + 5 * dp, position + 5 * dp, height / 2 + 5 * dp, valueLinePaint);
                canvas.drawLine(position, height / 2  + 10 * dp, position, height, valueLinePaint);
            }
        }
	}

    @Override
    public void setZones(List<Zone> zones) {
        super.setZones(zones);

        updateLinearGradient();
    }

    /**
	 * Update the linearGradient with the colors and colorsPositions
	 */
	private void updateLinearGradient() {
        // A gradient needs at least two stops; with one or none it is cleared and onDraw uses the
        // flat fill instead.
        if(colors.length > 1) {
            // Before layout the width is zero, so the old gradient stays until onSizeChanged
            // updates it.
            if (width > 0) {
                linearGradient = new LinearGradient(0, 0, width, 0, colors, colorsPositions,
                        Shader.TileMode.CLAMP);
            }
        } else {
            linearGradient = null;
        }

        invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!touchEnabled) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a hit on a stop returns true, and consuming ACTION_DOWN is what lets the view
			// receive the rest of the gesture.
			zoneNumber = getZone(event);
            Log.d(TAG, "ZoneNumber: "+zoneNumber);
            if(zoneNumber > -1) {
                result = true;
            }
		break;

		case MotionEvent.ACTION_MOVE:
			updatePosition(event);
            result = true;
		break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
            // The release point is applied as one last move before onTouchUp is reported.
            updatePosition(event);
            if(onZoneChangeListener != null) {
                onZoneChangeListener.onTouchUp();
            }
		break;

		default:
		break;
		}
		return result;
	}
	/**
	 * Find the Zone touched by this event
	 * @param event
	 */
	private int getZone(MotionEvent event) {
		float eventX = event.getX();
        int zoneNumber = -1;
        // The nearest stop within touchZoneWidth wins, and `<=` gives a tie to the later stop.
        // Example: width 1000, touchZoneWidth 60, stops 0.30 and 0.35, touch at x 320: distances
        // 20 and 30, so index 0.
        float dist, minDist = width;
        for(int i = 0; i < colorsPositions.length; i++) {
            // The event's x is relative to the view, as the stop positions are.
            dist = Math.abs(eventX - colorsPositions[i] * width);
            if(dist <= touchZoneWidth && dist <= minDist) {
                zoneNumber = i;
                minDist = dist;
            }
        }

        return zoneNumber;
	}
	
	/**
	 * Update the corresponding position
	 * @param event
	 */
	private void updatePosition(MotionEvent event) {
		float position = event.getX() / width;
		// A stop may only move strictly between its neighbours, which keeps positions increasing;
		// the first stop has no left bound and the last none on the right. Example: with stops
		// 0.2, 0.5 and 0.8, dragging index 1 to 0.85 is rejected.
		boolean isValid = ((zoneNumber == 0) || colorsPositions[zoneNumber - 1] < position) &&
				((zoneNumber == colorsPositions.length - 1) || colorsPositions[zoneNumber + 1] > position);

		if(isValid) {
			colorsPositions[zoneNumber] = position;
			updateLinearGradient();
            if(onZoneChangeListener != null) {
                onZoneChangeListener.onZoneChanged(zoneNumber, position);
            }
		}
	}

    public void setOnZoneChangeListener(OnZoneChangeListener onZoneChangeListener) {
        this.onZoneChangeListener = onZoneChangeListener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * onZoneChanged gets the stop index and its new fraction after each accepted move; onTouchUp
     * marks the end of a gesture by release or cancel.
     */
    public interface OnZoneChangeListener {
        public void onZoneChanged(int index, float position);
        public void onTouchUp();
    }
}
