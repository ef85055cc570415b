/*
 * Custom view that draws a row of numberColums bars coloured by a horizontal gradient and filled
 * from the left up to a value, with the value printed centred in white over a black outline. Once
 * the view has a size and a gradient config, updateBitmap builds a faint track of all bars and
 * valueBitmap, the gradient cut to the bar shapes. onDraw paints the track, then only the part of
 * valueBitmap left of rectTo.right, which setValue moves. rectTo exists only after onSizeChanged.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.galtania.chartbuilder.R;
import com.galtania.chartbuilder.util.GradientConfig;

public class BarIndicator extends GradientView {

	private Rect rectTo;
	private int numberColums = -1;
	private int percent = -1;
	private Paint paintTextMain = new Paint();
	private Paint paintTextBorder = new Paint();
	private String text = "";
	private Bitmap valueBitmap;
	private Paint defaultPaint = new Paint();
	private Bitmap tempColorBitmap;
	private Bitmap bgrBitmap;

	private boolean gradientConfigIsSet;
	

	public BarIndicator(Context context, AttributeSet atr) throws Exception {
		super(context, atr);
		
		try {
			paintTextBorder.setTypeface(font2);
			paintTextMain.setTypeface(font2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		paintTextMain.setColor(Color.rgb(255, 255, 255));
		paintTextMain.setAntiAlias(true);
		paintTextBorder.setStrokeWidth(3);
		paintTextBorder.setColor(Color.rgb(000, 000, 000));
		paintTextBorder.setAntiAlias(true);
		paintTextMain.setStrokeWidth(1);

		paintTextBorder.setStyle(Paint.Style.STROKE);
		paintTextMain.setStyle(Paint.Style.FILL_AND_STROKE);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(atr,
				R.styleable.BarIndicator, 0, 0);
		try {
			numberColums = typedArray.getInteger(
					R.styleable.BarIndicator_numberitem, 25);
			percent = typedArray.getInteger(R.styleable.BarIndicator_percent,
					10);
			// Capped below 50 so the two insets leave each bar a positive width: width 500, 25
			// columns, percent 10 gives 20 px columns with pendWidth 2, so bars span 2 to 18
			// within each.
			if (percent > 49) {
				percent = 49;
			}
			// getWidth() is 0 before layout, so this returns early; onSizeChanged and
			// setGradientConfig run it again.
			updateBitmap();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			typedArray.recycle();
		}
	}

	public void setShadow() {
		paintTextMain.setShadowLayer(40, 0, 0, Color.BLACK);
	}

	private void updateBitmap() {
		if (!gradientConfigIsSet || (numberColums <= 0 || colors == null
				|| colorsPositions == null || getWidth() <= 0 || getHeight() <= 0))
			return;

		bgrBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);

		final Canvas c = new Canvas(bgrBitmap);
		final Paint p = new Paint();
		p.setColor(Color.WHITE);

		int pendWidth = percent * getWidth() / (numberColums * 100);
		int i = 0;
		for (i = 0; i < numberColums; i++) {
			c.drawRect(getWidth() * i / numberColums + pendWidth,
					pendWidth, -pendWidth + getWidth() * (i + 1)
							/ numberColums, getHeight(), p);
		}

		tempColorBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);

		p.reset();
		// Example: min 40, max 200, position 0.5 maps to (100 - 40) / 160 = 0.375.
		float[] barPositions = new float[colorsPositions.length];
		for (int j = 0; j < colorsPositions.length; j++) {
			// Maps positions to the min/max range, into a copy so each call starts from the
			// zones' own positions.
			barPositions[j] = (colorsPositions[j] * gradientMaxValue - gradientMinValue)
					/ (gradientMaxValue - gradientMinValue);
		}
		p.setShader(new LinearGradient(0, 0, getWidth(), 0, colors,
				barPositions, Shader.TileMode.CLAMP));

		final Canvas c1 = new Canvas(tempColorBitmap);
		try {
			c1.drawRect(0, 0, getWidth(), getHeight(), p);
		} catch (Exception e) {
		}

		valueBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas c2 = new Canvas(valueBitmap);
		// The offscreen layer limits DST_IN to these two bitmaps: the gradient is kept only where
		// the white bar mask is opaque, then restoreToCount writes the result into valueBitmap.
		int sc = c2.saveLayer(0, 0, getWidth(), getHeight(), null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		Paint paintSrc = new Paint();
		paintSrc.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		c2.drawBitmap(tempColorBitmap, 0, 0, new Paint());
		c2.drawBitmap(bgrBitmap, 0, 0, paintSrc);
		c2.restoreToCount(sc);

		// Replaces the mask with the unfilled track, the same bars in white at alpha 15, which
		// onDraw paints under the coloured part.
		bgrBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas c21 = new Canvas(bgrBitmap);
		final Paint p2 = new Paint();
		p2.setColor(Color.argb(15, 255, 255, 255));

		for (i = 0; i < numberColums; i++) {
			c21.drawRect(getWidth() * i / numberColums + pendWidth,
					pendWidth, -pendWidth + getWidth() * (i + 1)
							/ numberColums, getHeight(), p2);
		}
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {

		rectTo = new Rect();
		rectTo.left = 0;
		rectTo.top = 0;
		rectTo.bottom = yNew;
		// Starts the fill where setValue(100) would put it.
		rectTo.right = xNew * (100 - gradientMinValue)
				/ (gradientMaxValue - gradientMinValue);
		updateBitmap();
		// Text is 85% of the height, with its baseline at 85% in onDraw.
		paintTextBorder.setTextSize((int) (yNew * 0.85));
		paintTextMain.setTextSize((int) (yNew * 0.85));
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (bgrBitmap != null) {
			canvas.drawBitmap(bgrBitmap, 0, 0, defaultPaint);
			// The same rectangle is source and destination, so only the slice from 0 to
			// rectTo.right is copied.
			canvas.drawBitmap(valueBitmap, rectTo, rectTo, defaultPaint);
		}
		canvas.drawText(
				text,
				canvas.getWidth() / 2 - paintTextMain
						.measureText(text) / 2,
				(int) (getHeight() * 0.85), paintTextMain);
		// The 3 px black stroke is drawn after the white fill, outlining it.
		canvas.drawText(
				text,
				canvas.getWidth() / 2 - paintTextBorder
						.measureText(text) / 2,
				(int) (getHeight() * 0.85), paintTextBorder);
		super.onDraw(canvas);
	}

	/**
	 * Shows the raw value but clamps it for the bar: with min 0, max 200 and width 400, value 250
	 * prints 250 and fills to 400, while value 50 fills to 100. Needs rectTo from onSizeChanged,
	 * which isIniting reports.
	 */
	public void setValue(int inValue) {
		text = Integer.toString(inValue);
		if (inValue < gradientMinValue) {
			inValue = gradientMinValue;
		}
		if (inValue > gradientMaxValue) {
			inValue = gradientMaxValue;
		}
		rectTo.right = getWidth() * (inValue - gradientMinValue)
				/ (gradientMaxValue - gradientMinValue);
		invalidate();
	}

	/**
	 * onDraw skips the bitmaps while bgrBitmap is null, so after this only the text is drawn until
	 * updateBitmap runs again.
	 */
	public void removeAllBitmap() {
		if (valueBitmap != null) {
			valueBitmap.recycle();
			valueBitmap = null;
		}

		if (bgrBitmap != null) {
			bgrBitmap.recycle();
			bgrBitmap = null;
		}

		if (tempColorBitmap != null) {
			tempColorBitmap.recycle();
			tempColorBitmap = null;
		}
		System.gc();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeAllBitmap();

	}

	public boolean isIniting() {
		return rectTo == null;
	}

	@Override
	public void setGradientConfig(GradientConfig gradientConfig) {
		super.setGradientConfig(gradientConfig);
		// The flag is set before updateBitmap, which returns early without it.
		gradientConfigIsSet = true;
		updateBitmap();
	}



}
