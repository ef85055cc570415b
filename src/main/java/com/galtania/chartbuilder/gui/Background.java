/*
 * Draws a chart frame into an off-screen ARGB bitmap that callers fetch with getBitmap. The
 * constructor draws the grid and counts its lines in numStrokeX and numStrokeY. Later label calls
 * divide the axis ranges by those counts and draw into the same bitmap: x labels go in the bottom
 * margin, and y labels go in one right-hand column per chart. Each label pass first wipes its
 * strip with a CLEAR paint. After removeAllBitmap the canvas is gone, so no label call may follow
 * it.
 */
package com.galtania.chartbuilder.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.galtania.chartbuilder.ChartBuilder;

import java.util.Calendar;
import java.util.Locale;

public class Background {
	private int[] colors;
	private double maxY;
	private double minY;
	private int stepX;
	private int stepY;
	private int numStrokeX;
	private int numStrokeY;

	private int margin_left;
	private int margin_right;
	private int margin_top;
	private int margin_bottom;
	private Canvas c;
	private Bitmap bitmap;
	Typeface font;
	private Paint clearPaint = new Paint();
	private float[] heartRatePLimits;
	private int height;
	private int width;
	private int scaleColor;
	private int numberChart;
	private int[] chartsNumberToSkip;
	private float scalepoint = 1f;

	public Background(int height, int width, int margin_right,
			int margin_left, int margin_bottom, int margin_top, int stepGridX,
			int stepGridY, int cutX, int cutY, int numberChart,
			int[] colors, float[] colorsPositions, int scaleColor,
			int[] sameScale, Typeface font) {
		super();
		this.font = font;
		this.numberChart = numberChart;
		this.colors = colors;
		this.scaleColor = scaleColor;
		stepX = stepGridX;
		stepY = stepGridY;
		this.margin_right = margin_right;
		this.margin_left = margin_left;
		this.margin_bottom = margin_bottom;
		this.margin_top = margin_top;
		this.width = width;
		this.height = height;

		if (bitmap != null) {
			c = null;
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
		// Zone limits in pixels: each fractional position times the plot height, e.g. height 300,
		// margin_bottom 20, position 0.5 gives 140; reCalcValueY hands them to
		// Drawer.getGradientColor.
		heartRatePLimits = new float[colorsPositions.length];
		for (int i = 0; i < colorsPositions.length; i++) {
			heartRatePLimits[i] = colorsPositions[i]
					* (height - margin_bottom);
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		c = new Canvas(bitmap);

		c.drawColor(0x00000000);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		final Paint p = new Paint();
		p.setColor(Color.LTGRAY);
		p.setTextSize(16 * scalepoint);

		p.setShader(new RadialGradient(width - margin_right, height
				- margin_bottom, getLineLength(0, 0, width - margin_right,
				height - margin_bottom), 0xff000000, 0x2c000000,
				Shader.TileMode.MIRROR));

		// "Grid" for chart
		p.setColor(0xff000000);
		p.setStrokeWidth(2);
		// Lines run leftward from the plot's right edge, which reserves margin_right once per pair
		// of charts by integer division: width 500, margin_right 40, three charts start at 420.
		for (int i = width
				- (numberChart + 1) / 2
				* margin_right; i >= margin_left + stepX; i -= stepX) {
			numStrokeX++;
			c.drawLine(i, margin_top + cutY, i, height - margin_bottom, p);
		}
		// One more than the lines drawn, so numStrokeX - 1 is the interval count that
		// drawAbscissaValues divides its range by.
		++numStrokeX;

		for (int j = height - margin_bottom; j >= margin_top + stepY; j -= stepY) {
			numStrokeY++;
			c.drawLine(margin_left - cutX, j, width
					- (numberChart + 1) / 2
					* margin_right, j, p);
		}
		++numStrokeY;
		final Paint p1 = new Paint();
		p1.setColor(0x0000ff00);

		c.drawLine(margin_left, height - margin_bottom, width
				- (numberChart + 1) / 2
				* margin_right, height - margin_bottom, p1);
		c.drawLine(
				width - (numberChart + 1) / 2 * margin_right,
				margin_top,
				width - (numberChart + 1) / 2 * margin_right,
				height - margin_bottom, p1);

		// The lowest chart number in sameScale keeps its y labels and the rest go into
		// chartsNumberToSkip; the array needs at least one entry.
		if (sameScale != null) {
			int firstInSameScale = sameScale[0];
			for (int i = 1; i < sameScale.length; i++) {
				if (firstInSameScale > sameScale[i]) {
					firstInSameScale = sameScale[i];
				}
			}
			int[] firstInSameScaleArray = new int[sameScale.length - 1];
			int adder = 0;
			// Copies all but the first occurrence of the minimum: {2, 0, 1} has minimum 0, so the
			// result is {2, 1}.
			for (int i = 0; i < firstInSameScaleArray.length; i++) {
				if (sameScale[i + adder] == firstInSameScale) {
					adder++;
				}
				firstInSameScaleArray[i] = sameScale[i + adder];
			}
			chartsNumberToSkip = firstInSameScaleArray;
		}
		p.setTypeface(font);
		p1.setTypeface(font);
	}

	private float getLineLength(float coordStartX, float coordStartY,
			float coordStopX, float coordStopY) {
		return (float) Math.sqrt(Math.pow(coordStopX - coordStartX, 2)
				+ Math.pow(coordStopY - coordStartY, 2));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void addBottomLabel(String str) {

	}

	public void addTopLabel(String str) {

	}

	public void addCoordinateSystem() {

	}

	public void setColorBackground(int color) {

	}

	public void setColorLineBackground(int color) {

	}

	/**
	 * Width of the line grid
	 * 
	 * @param widthLine
	 */
	public void setWidthLineBackground(int widthLine) {

	}

	/**
	 * Distance between lines grid in px
	 * 
	 * @param delta
	 */
	public void setStepLineBackground(int delta) {

	}
	
	public void drawAbscissaValues(double minValueX, double maxValueX, int labelType) {
		final Paint hoursPaint = new Paint();
		final Paint minutesPaint = new Paint();
		hoursPaint.setTypeface(font);
		hoursPaint.setAntiAlias(true);
		minutesPaint.setTypeface(font);
		minutesPaint.setAntiAlias(true);
	
		int location = margin_left;
		int maxCoordinate = width - margin_right * ((numberChart + 1) / 2) - stepX;

		int vLocation = height - 1;
		double time;

		// Value change per label: a range of 0 to 600000 with numStrokeX 6 gives 120000.
		double stepTime = (maxValueX - minValueX) / (numStrokeX - 1);
		hoursPaint.setTextSize(margin_bottom - 2);
		minutesPaint.setTextSize(margin_bottom / 1.5f);
		hoursPaint.setColor(scaleColor);
		minutesPaint.setColor(scaleColor);
		int numberStroke = 0;
		c.drawRect(0, height - margin_bottom + 1, width - margin_right, height, clearPaint);
		Calendar calendar = Calendar.getInstance();
		String strHours;
		String minutes;
		String previousHour = null;
		
		while (location <= maxCoordinate) {
			if (labelType == ChartBuilder.TYPE_INTERVALS_VALUE) {
				time = minValueX + numberStroke * stepTime;
				
				calendar.setTimeInMillis((long) time);

				strHours = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
				minutes = String.format(Locale.US,"%02d", calendar.get(Calendar.MINUTE));

				float measuredLengthOfHours = hoursPaint.measureText(strHours);
				// Times are epoch milliseconds shown in the default time zone. An hour equal to
				// the previous label's is not drawn again, and the minutes then shift by half the
				// hour's width instead of its full width.
				if (previousHour!=null && previousHour.equals(strHours)) {
					measuredLengthOfHours*=0.5;
				} else {
					c.drawText(strHours, 0, strHours.length(), location
							- margin_bottom / 2, vLocation - 7, hoursPaint);
				}
				previousHour = strHours;
				c.drawText(minutes, 0, minutes.length(), location
						- margin_bottom / 2 + measuredLengthOfHours + 2, vLocation
						- 5 - (float) (margin_bottom * 0.25), minutesPaint);

			} else {
				// Counts down from maxValueX at the leftmost label and shows the value divided by
				// 60000, milliseconds as minutes.
				time = maxValueX - numberStroke * stepTime;
				double xShaw = time / 60000;
				String str;
				if (Math.abs(xShaw)<0.000001){
					str = " 0.0 ";
				}else{
					str = String.valueOf(xShaw) + "  ";
					if (str.indexOf(".") == 1) {
						str = str.replace(".", " ");
					}
				}
	
				// Only two characters are drawn: 12.5 shows as 12, 5.25 has its dot turned into a
				// space so it shows as 5, and zero shows as a space and 0.
				c.drawText(str, 0, 2, location, vLocation, hoursPaint);
			}

			location += stepX;
			numberStroke++;
		}
	}

	/**
	 * Begin point of X = 0
	 * 
	 * @param max
	 */
	public void setMaxValueX(double max) {
		drawAbscissaValues(0, max, ChartBuilder.TYPE_LAST_VALUE);

	}

	
	
	/**
	 * Begin point of X != 0
	 * 
	 * @param min
	 * @param max
	 */
	public void setMaxMinValueTime(double min, double max) {
	
		drawAbscissaValues( min,  max,  ChartBuilder.TYPE_INTERVALS_VALUE);
	}

	private void reCalcValueY(int number) {
		if (chartsNumberToSkip != null
				&& isNeedToSkip(number)) {
			return;
		}
		final Paint paint = new Paint();
		paint.setTypeface(font);
		int textSize = (int) (16 * scalepoint);
		paint.setTextSize(textSize);
		int vLocation = height - margin_bottom;
		// The bottom line shows minY and each line up adds one step: minY 0, maxY 200, numStrokeY
		// 5 gives 0, 50, 100, 150, 200.
		double tempValuePerStroke = (maxY - minY) / (numStrokeY - 1);
		int numberStroke = numStrokeY - 1;
		float valueStroke;
		// Clears this chart's label column before drawing the new values.
		c.drawRect(width - margin_right * ((numberChart - number - 1) / 2 + 1) + 3, 0,
				width - margin_right * ((numberChart - number - 1) / 2), height, clearPaint);
		String str;
		
		while (vLocation >= margin_top) {
			double valueY = maxY - numberStroke * tempValuePerStroke;
			if (Math.abs(valueY)<0.000001){
				str = " 0.0 ";
			}else{
				str = String.valueOf(valueY) + "    ";
				// Four characters are drawn, so a dot at index 3 becomes a space: 150.0 shows as
				// 150 while 50.0 stays 50.0.
				if (str.indexOf(".") == 3) {
					str = str.replace(".", " ");
				}
			}
			// Putting the baseline a third of the text size below the grid line roughly centres
			// the label on it; the colour lookup subtracts that offset to use the line's own row.
			valueStroke = vLocation + textSize / 3;
			paint.setColor(Drawer.getGradientColor((int) (valueStroke-textSize / 3),
					colors, heartRatePLimits, 0));
			paint.setAntiAlias(true);
			c.drawText(str, 0, 4, width
					- margin_right
					* ((numberChart - number - 1) / 2 + 1) + 10, valueStroke, paint);
			vLocation -= stepY;
			numberStroke--;
		}

	}

	private boolean isNeedToSkip(int numberChart) {
		for (int i=0; i<chartsNumberToSkip.length; i++){
			if (chartsNumberToSkip[i]==numberChart){
				return true;
			}
		}
		return false;
	}

	public void setMaxValueY(double maxY, int numberChart) {
		this.maxY = maxY;
		reCalcValueY(numberChart);
	}

	/**
	 * Each single setter redraws at once; setMaxMinValueY sets both bounds before one redraw.
	 */
	public void setMinValueY(double minY, int numberChart) {
		this.minY = minY;
		reCalcValueY(numberChart);
	}

	public void setMaxMinValueY(double maxY, double minY, int numberChart) {
		this.maxY = maxY;
		this.minY = minY;
		reCalcValueY(numberChart);

	}

	public void removeAllBitmap() {
		if (bitmap != null) {
			c = null;
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}

	/**
	 * Only reCalcValueY reads it after construction, so it affects y label size from the next
	 * setter call on.
	 */
	public void setscaledDensity(float d) {
		scalepoint = d;
		
	}

}
