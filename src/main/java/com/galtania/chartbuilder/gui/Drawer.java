/*
 * Draws a chart view made of a grid background bitmap from Background and a chart bitmap from
 * Chart, in either realtime (scrolling) or static mode. The constructor reads styled attributes,
 * and initChart or initStaticChart builds ChartParams and the min/max seeds. For realtime charts
 * they also start a worker thread that posts a redraw message to myHandler every frequencyUpdate
 * ms. The bitmaps are built only once both a view size (onSizeChanged) and a chart count are
 * known. createChart clears isLock, which gates both onDraw and setPoint. onDetachedFromWindow
 * recycles all bitmaps and locks the view again.
 */
package com.galtania.chartbuilder.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.galtania.chartbuilder.ElementHistory;
import com.galtania.chartbuilder.R;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.ArrayList;
import java.util.List;

public class Drawer extends GradientView {
	int level;
	boolean visibleBackground;

	int scaleColor;
	int fillAlpha;
	int lineSmoothLevel;
	/**
	 * One timestamp per chart, seeded with the current time in initChart and moved forward by
	 * changeSameScaleChartsLowerMax; checkOtherChartsIfNeeded compares it with timeVis.
	 */
	private double[] lastUpdateTimeForMax;
	private float scaledDensity = 1;

	public boolean isLock() {
		return this.isLock;
	}

	/**
	 * Starts as a one-element array and is replaced by a numberChart-sized array in initChart, so
	 * per-chart indexing is only valid after that call.
	 */
	private double[] maxValue = new double[] { defMaxValue };
	public final static int defMinValue = 0;// static primitive type
	public final static int defMaxValue = 1;
	private double[] minValue = new double[] { defMinValue };
	private double[] maxValueInLastTime;
	/**
	 * Volatile because setPoint may run off the UI thread; it stays true until createChart has
	 * built the chart, so neither onDraw nor setPoint touches a missing bitmap.
	 */
	private volatile boolean isLock = true;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		super.onSizeChanged(w, h, oldw, oldh);
		level++;
		// Heights under 125 px lock the view, so nothing is drawn or accepted. Larger sizes
		// rebuild the grid, and build the chart only if none exists yet.
		if (h < 125) {
			this.isLock = true;
			Log.e("", "h<125");
		} else {

			initBackground();
			createChart();

			// Only the vertical edges are set here. The source spans the plot height from row 0
			// and the target sits between the top and bottom margins; onDraw sets the horizontal
			// edges each frame.
			rect_from.top = 0;
			rect_from.bottom = height - margin_bottom - margin_top;
			rect_to.top = margin_top;
			rect_to.bottom = height - margin_bottom;
			Log.e("", "WARNING!enter in onSizeChanged");
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	int maxValueY = -1;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	Chart chart;

	@Override
	public void onDraw(Canvas canvas) {

		if (!this.isLock) {
			if (visibleBackground) {
				canvas.drawBitmap(bitmapBackground, 0, 0, paint);
			}

			if (isStaticGraph) {
				if (chart != null) {
					rect_to.bottom = height - margin_bottom;
					rect_to.top = margin_top;
					rect_to.left = margin_left;
					// The right edge leaves one margin_right per pair of charts, using integer
					// division: 3 charts give (3+1)/2 = 2 margins and 1 chart gives 1.
					rect_to.right = width - margin_right * ((numberChart + 1) / 2);
					rect_from.top = 0;
					rect_from.left = 0;
					rect_from.bottom = chart.getBitmap().getHeight();
					rect_from.right = chart.getBitmap().getWidth();
					canvas.drawBitmap(chart.getBitmap(), rect_from, rect_to, paint);
					// Setting isStop makes later UI-thread invalidate calls do nothing, so the
					// static image is drawn once until drawStaticChart clears the flag.
					isStop = true;
				}
			} else {
				if (chart.isVisible()) {
					// the chart bitmap is a ring buffer: draw its older part first, then the newest part
					int point_x = (int) ((System.currentTimeMillis() - chart.getStartTime() - timeDelay) / chart.getScaleX());
					rect_from.left = (int) (timeDelay / chart.getScaleX()) + point_x + 1;
					rect_from.right = width - margin_right * ((numberChart + 1) / 2) - margin_left;
					rect_to.left = margin_left + (int) (timeDelay / chart.getScaleX()) + 1;
					rect_to.right = width - point_x - margin_right * ((numberChart + 1) / 2);
					canvas.drawBitmap(chart.getBitmap(), rect_from, rect_to, paint);
					rect_from.left = 0;
					rect_from.right = point_x;
					rect_to.left = width - point_x - margin_right * ((numberChart + 1) / 2);
					rect_to.right = width - margin_right * ((numberChart + 1) / 2);
					canvas.drawBitmap(chart.getBitmap(), rect_from, rect_to, paint);
				}

			}

		}
	}

	private boolean initBackground() {

		if ((height > 0) && (numberChart > 0)) {

			int heightGraf = height - margin_bottom - margin_top;
			int widthGraf = width - margin_left - margin_right * ((numberChart + 1) / 2);

			// The grid starts at 50 px per cell scaled by density, then is stretched so a whole
			// number of cells fills the plot.
			stepGridX = (int) (50 * scaledDensity);
			stepGridY = (int) (50 * scaledDensity);

			int medy = heightGraf / stepGridY;
			int medx = widthGraf / stepGridY;

			// Drops cells until medx-1 is not divisible by 3, 7, 8, 11 or 13. A 600 px plot starts
			// at 12 cells, goes to 11, then stops at 10, and stepGridX becomes 60. A single cell
			// falls to 0, which the check below skips.
			while ((((medx - 1) % 3 == 0) || ((medx - 1) % 7 == 0) || ((medx - 1) % 8 == 0) || ((medx - 1) % 11 == 0) || ((medx - 1) % 13 == 0))) {
				medx--;
			}
			// Reset first so a failed or skipped build hides the old background instead of drawing
			// it.
			visibleBackground = false;

			if ((medy > 0) && (medx > 0)) {
				stepGridY = heightGraf / medy;
				stepGridX = widthGraf / medx;

				background = new Background(height, width, margin_right, margin_left, margin_bottom, margin_top, stepGridX, stepGridY, 0, 0,
						numberChart, colors, colorsPositions, scaleColor, chartsWithTheSameScale, font);
				background.setMaxValueX(timeVis);
				bitmapBackground = background.getBitmap();

				background.setscaledDensity(scaledDensity);
				if (bitmapBackground != null) {
					visibleBackground = true;
				}

				// Every chart gets the same axis range: gradientMinValue to maxValueY.
				int i;
				for (i = 0; i < numberChart; i++) {
					background.setMinValueY(gradientMinValue, i);
				}
				for (i = 0; i < numberChart; i++) {
					background.setMaxValueY(maxValueY, i);
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * @param numberChart
	 *            - Number of charts
	 * @param maxValueY
	 *            - The maximum value on the Y axis
	 */

	public void initStaticChart(int numberChart, String time, int maxValueY, boolean smoothing) {

		// A non-numeric time throws NumberFormatException. The mode is set before initChart so
		// that the worker thread is not started and the min/max seeds use the static values.
		this.timeVis = Integer.parseInt(time);
		isStaticGraph = true;
		initChart(numberChart, maxValueY, smoothing);

	}

	/**
	 * Each deprecated method only appends a text record of its call here; getCallToGag returns the
	 * live list.
	 */
	private List<String> callToGag = new ArrayList<String>();

	/**
	 * Stays -1 until initChart runs; initBackground and createChart do nothing while it is not
	 * positive.
	 */
	int numberChart = -1;
	private int height;
	private int width;
	private int margin_bottom;
	private int margin_left;
	private int margin_top;
	private int margin_right;
	private int stepGridX;
	private int stepGridY;
	/**
	 * Palette of 18 colors and 24 stroke widths. initChart copies the first numberChart of each,
	 * so more than 18 charts throws ArrayIndexOutOfBoundsException.
	 */
	private int[] color;
	int[] strokeWidth;

	private ChartParams cp;

	/**
	 * Indices of charts that share one Y maximum; null means no group.
	 */
	private int[] chartsWithTheSameScale;

	int timeVis;

	/**
	 * Milliseconds held back from the right edge of the realtime view; onDraw converts it to
	 * pixels with the chart scale.
	 */
	private int timeDelay;

	private int frequencyUpdate;

	private Thread redrawThread;

	// The worker's loop, kept so that each resume can run it on a new thread.
	private Runnable redrawLoop;

	public final static int msgReDraw = 1;

	public void setVisibilityBackground(boolean bool) {
		this.visibleBackground = bool;
	}

	public Bitmap getBitmapBackground() {
		return this.bitmapBackground;
	}

	public Background getMyBackground() {
		return this.background;
	}

	/**
	 * The Handler is bound to the looper of the thread that creates the view. Messages are dropped
	 * while the view is disabled.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Drawer.this.isEnabled()) {
				switch (msg.what) {

				case msgUpdateVisiblePart:
					invalidate();
					break;
				}
			}
		};
	};

	public final static int msgUpdateVisiblePart = 2;

	/**
	 * The realtime attribute defaults to true, so a view without it is realtime. Margins are
	 * computed with scaledDensity 1 here; setDisplayMetrics recomputes them.
	 */
	public Drawer(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);

		this.context = context;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Drawer, 0, 0);
		try {
			this.isStaticGraph = !a.getBoolean(R.styleable.Drawer_realtime, true);

			this.fillAlpha = a.getInt(R.styleable.Drawer_fillAlpha, 0xFF);

			this.lineSmoothLevel = a.getInt(R.styleable.Drawer_lineSmoothLevel, 1);
			// lineSmoothLevel is clamped to at least 1.
			if (this.lineSmoothLevel < 1) {
				this.lineSmoothLevel = 1;
			}
			this.scaleColor = a.getColor(R.styleable.Drawer_scaleColor, 0xFF000000);
		} finally {
			a.recycle();
		}

		timeVis = 1800000;
		margin_bottom = (int) (20 * scaledDensity);
		margin_left = (int) (10 * scaledDensity);
		margin_top = (int) (20 * scaledDensity);
		margin_right = (int) (50 * scaledDensity);
		stepGridX = (int) (50 * scaledDensity);
		stepGridY = (int) (50 * scaledDensity);

		color = new int[] { 0xff66cc66, 0xffff6600, 0xff3366cc, 0xffcccc33, 0xffcc3333, 0xff33cccc,

				0xff66cc66, 0xffff6600, 0xff3366cc, 0xffcccc33, 0xffcc3333, 0xff33cccc,

				0xff66cc66, 0xffff6600, 0xff3366cc, 0xffcccc33, 0xffcc3333, 0xff33cccc };

		strokeWidth = new int[] { 3, 3, 3, 3, 3, 3,

				3, 3, 3, 3, 3, 3,

				3, 3, 3, 3, 3, 3,

				3, 3, 3, 3, 3, 3 };

		timeDelay = 500;
		frequencyUpdate = 40;
	}

	/**
	 * Calls must run in this order: params, then per-chart min/max seeds, then a one-time gradient
	 * rescale, then the chart and background (both do nothing until a size is known), then the
	 * worker.
	 */
	public void initChart(int numberChart, int maxValueY, boolean smoothing) {
		this.smoothing = smoothing;
		this.numberChart = numberChart;
		this.maxValueY = maxValueY;

		int[] colorTemp = new int[numberChart];
		int[] strokeWidthTemp = new int[numberChart];

		int i;

		for (i = 0; i < numberChart; i++) {
			colorTemp[i] = color[i];
			strokeWidthTemp[i] = strokeWidth[i];
		}
		cp = new ChartParams(timeVis, colorTemp, strokeWidthTemp);
		level++;

		maxValue = new double[numberChart];
		minValue = new double[numberChart];

		for (i = 0; i < numberChart; i++) {
			// Static charts start at Integer.MIN_VALUE and MAX_VALUE so the first sample from
			// setPointForStaticChart replaces both; realtime charts start at 0.
			if (isStaticGraph) {
				this.maxValue[i] = Integer.MIN_VALUE;
				this.minValue[i] = Integer.MAX_VALUE;
			} else {
				this.maxValue[i] = 0;
				this.minValue[i] = 0;
			}
		}

		this.maxValueInLastTime = new double[numberChart];
		double[] lastUpdateTimeForMin = new double[numberChart];
		lastUpdateTimeForMax = new double[numberChart];

		double tempForLastTimeUpdate = System.currentTimeMillis();
		for (i = 0; i < numberChart; i++) {
			lastUpdateTimeForMin[i] = tempForLastTimeUpdate;
			lastUpdateTimeForMax[i] = tempForLastTimeUpdate;
		}

		// Positions are divided only once, by (max-min)/max. With maxValueY 200 and
		// gradientMinValue 50 the divisor is 0.75, so 0.3 becomes 0.4. The flag keeps later
		// initChart calls from scaling again.
		if (!colorsPositionsNormalized) {
			colorsPositionsNormalized = true;

			float coof = (maxValueY - gradientMinValue) / (float) maxValueY;
			for (i = 0; i < colorsPositions.length; i++) {
				colorsPositions[i] = colorsPositions[i] / coof;
			}
		}

		createChart();
		initBackground();

		this.isStop = false;
		// The loop posts one redraw message every frequencyUpdate ms until isStop is set. An
		// interrupt is printed and the loop goes on.
		this.redrawThread = new Thread() {
			public void run() {
				while (!isStop) {
					myHandler.obtainMessage(msgUpdateVisiblePart).sendToTarget();
					try {
						Thread.sleep(frequencyUpdate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		this.redrawLoop = this.redrawThread;
		if (!this.isStaticGraph) {
			this.redrawThread.start();
		}
	}

	boolean colorsPositionsNormalized = false;

	@SuppressWarnings("deprecation")
	private void createChart() {
		// Builds only while no chart exists and the plot width and height are positive, so
		// whichever of onSizeChanged and initChart comes second creates it. Only the first color
		// and stroke width are passed.
		if ((chart == null) && (height > 0) && (numberChart > 0) && (height - margin_bottom - margin_top > 0)
				&& (width - margin_left - margin_right * ((numberChart + 1) / 2) > 0) && (cp != null)) {
			chart = new Chart(maxValueY, gradientMinValue, cp.getTimeVis(), width - margin_left - margin_right * ((numberChart + 1) / 2), height
					- margin_bottom - margin_top, cp.getColor()[0], cp.getStrokeWidth()[0], 0, colorsPositions, colors, fillAlpha, lineSmoothLevel, fillSmoothLevel, smoothing);
			this.isLock = false;
			invalidate();
		}
	}

	Rect rect_from = new Rect();
	Rect rect_to = new Rect();
	Paint paint = new Paint();

	Bitmap bitmapBackground;
	Context context;
	Background background;

	private boolean isStop = false;
	double[] arrX;
	double[] arrY;

	@Deprecated
	public void setPoint(double x, double[] y) {
		callToGag.add("setPoint(double x, double[] y)" + x + " " + y);
	}

	/**
	 * Needs a background, which exists only after a size and a chart count are both set.
	 */
	public void setMaxMinValueTime(double min, double max) {
		this.background.setMaxMinValueTime(min, max);
	}

	private long lastTime = 0;

	public void setPoint(long x, double y) {
		// Samples arriving while the view is locked are dropped without notice.
		if (!isLock) {
			if ((x - this.chart.getStartTime()) > 2 * timeVis) {
				createChart();
			}
			// Recorded before the size check, so getLastTimePoin reports the last accepted
			// timestamp even if no point was plotted.
			lastTime = x;
			if ((height > 0) && (numberChart > 0)) {
				if (this.isStaticGraph) {
					chart.setstaticChartPoint(x, y);
				} else {
					chart.setPoint(x, y);
				}
				arrX = new double[numberChart];
				arrY = new double[numberChart];
			}
		}
	}

	public long getLastTimePoin() {
		return this.lastTime;
	}

	/**
	 * True only after the chart exists and the view has a size and a chart count.
	 */
	public boolean isreadyStaticChart() {
		if (this.isLock) {
			return false;
		} else {
			return (height > 0) && (numberChart > 0);
		}
	}

	public void addPoints(List<ElementHistory> history) {
		for (ElementHistory item : history) {
			this.setPoint(item.getTimeStamp(), item.getValue());
		}
		// One invalidate for the whole batch, not one per point.
		this.invalidate();
	}

	/**
	 * y must have numberChart entries. The maximum gets 10% of |y| as headroom (50 gives 55, -50
	 * gives -45); the minimum is kept as is.
	 */
	public void setPointForStaticChart(double x[], double y[]) {
		int i;
		for (i = 0; i < numberChart; i++) {
			if (y[i] > maxValue[i]) {
				maxValue[i] = (y[i] + 0.1 * Math.abs(y[i]));
			}
		}
		for (i = 0; i < numberChart; i++) {
			if (y[i] < minValue[i]) {
				minValue[i] = y[i];
			}
		}
	}

	/**
	 * Clearing isStop lets the next UI-thread invalidate reach the superclass again.
	 */
	public void drawStaticChart() {
		this.isStop = false;
		this.invalidate();
	}

	@Deprecated
	public void setDisplay_time(int time) {
		callToGag.add("setDisplay_time(int time)" + time);
	}

	@Deprecated
	public int getDisplay_time() {
		callToGag.add("getDisplay_time()");
		return 0;
	}

	public void changeStartStop() {
		this.isStop = !isStop;
		// The worker leaves its loop on a pause, so a resumed realtime chart runs it again.
		if (!isStop && !isStaticGraph && redrawThread != null && !redrawThread.isAlive()) {
			redrawThread = new Thread(redrawLoop);
			redrawThread.start();
		}
	}

	@Override
	public void invalidate() {
		// On the UI thread isStop suppresses the redraw. From any other thread the redraw is
		// posted without that check, which requires context to be an Activity, or the cast throws
		// ClassCastException.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (!this.isStop) {
				super.invalidate();
			}
		} else {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Drawer.super.invalidate();
				}
			});
		}
	}

	/**
	 * Requires the chart to exist.
	 */
	public void changeTimeVis(int dx) {
		chart.incTimeVise(dx);
	}

	@Deprecated
	public void addBottomLabel(String label) {

	}

	@Deprecated
	public void setColorBackground(int color) {
		callToGag.add("setColorBackground(int color)" + color);
	}

	@Deprecated
	public void setColorLineBackground(int color) {
		callToGag.add("setColorLineBackground(int color)" + color);
	}

	@Deprecated
	public void setWidthLineBackground(int widthLine) {
		callToGag.add("setWidthLineBackground(int widthLine)" + widthLine);
	}

	@Deprecated
	public void setStepLineXBackground(int delta) {
		callToGag.add("setStepLineXBackground(int delta)" + delta);
	}

	@Deprecated
	public void setStepLineYBackground(int delta) {
		callToGag.add("setStepLineYBackground(int delta)" + delta);
	}

	@Deprecated
	public void setStepLineBackground(int delta) {
		callToGag.add("setStepLineBackground(int delta)" + delta);
	}

	public List<String> getCallToGag() {
		return this.callToGag;
	}

	private boolean isStaticGraph = false;

	@Deprecated
	public void addTopLabel(String label) {

	}

	@Deprecated
	public void addCoordinateSystem() {

	}

	/**
	 * Unlike setStaticGraph(boolean), this also stops redraws.
	 */
	public void setStaticGraph() {
		this.isStaticGraph = true;
		this.isStop = true;
	}

	private void removeAllBitmap() {
		// The view is locked before anything is recycled so onDraw and setPoint stop using the
		// bitmaps first.
		this.isLock = true;
		this.isStop = true;

		if (this.bitmapBackground != null) {
			this.bitmapBackground.recycle();
			this.bitmapBackground = null;
		}

		if (this.chart != null) {
			this.chart.removeAllBitmap();
			this.chart = null;
		}

		if (this.background != null) {
			this.background.removeAllBitmap();
			this.background = null;
		}
		System.gc();
	}

	/**
	 * Both arrays hold chart indices. twoChartsDif may be null but, if given, must have exactly 2
	 * entries. With 3 charts, {0,2} passes, while {0,0} and {0,3} fail.
	 */
	private boolean isArgumentsValid(int numberOfCharts, int[] charts, int[] twoChartsDif) {
		boolean isValid = false;
		if (numberOfCharts > 0 && charts != null && charts.length != 0) {
			if (twoChartsDif == null) {
				isValid = isNumbersInArrayValid(numberOfCharts, charts);
			} else {
				if (twoChartsDif.length != 2)
					return false;
				isValid = isNumbersInArrayValid(numberOfCharts, charts)
						&& isNumbersInArrayValid(numberOfCharts, twoChartsDif);
			}
		}
		return isValid;
	}

	/**
	 * Arrays shorter than 2 fail. Each value is matched against 0..numberOfCharts-1, and a matched
	 * slot is overwritten with -1, so a repeated in-range index fails.
	 */
	private boolean isNumbersInArrayValid(int numberOfCharts, int[] array) {
		boolean isValid = false;
		if (array.length >= 2) {
			int[] allNumbers = new int[numberOfCharts];
			for (int i = 0; i < allNumbers.length; i++) {
				allNumbers[i] = i;
			}
			for (int number : array) {
				boolean isNumberOk = false;
				for (int j = 0; j < allNumbers.length; j++) {
					if (allNumbers[j] == number) {
						allNumbers[j] = -1;
						isNumberOk = true;
						break;
					}
				}
				if (isNumberOk == false)
					return isValid;
			}
			isValid = true;
		}
		return isValid;
	}

	private void setData(int[] chartsWithTheSameScale, int[] twoChartsDifference) {
		// Only the same-scale group is stored; the second argument is not kept.
		this.chartsWithTheSameScale = chartsWithTheSameScale;
	}

	/**
	 * Gives every member of the group, including the calling chart, the same maximum, and pushes
	 * it to the background axis.
	 */
	private void findSameScaleChartsAndChangeThem(int chartNumberMatrix, double maxValueofChart) {
		if ((this.chartsWithTheSameScale != null) && (isContainsInChartsWithTheSameScale(chartNumberMatrix))) {
			for (int number : this.chartsWithTheSameScale) {
				this.maxValue[number] = maxValueofChart;
				background.setMaxValueY(this.maxValue[number], number);
			}
		}
	}

	private boolean isContainsInChartsWithTheSameScale(int number) {
		boolean isContaines = false;
		for (int elementValue : this.chartsWithTheSameScale) {
			if (elementValue == number) {
				isContaines = true;
				break;
			}
		}
		return isContaines;

	}

	/**
	 * Returns false as soon as any group member is at or above max - 0.5*|max| (with max 100, a
	 * value of 60 stops it), or had its maximum updated less than timeVis ago. Otherwise it
	 * records each member's running peak and returns true. Charts outside the group always get
	 * true.
	 */
	private boolean checkOtherChartsIfNeeded(final int chartNumberMatrix, double[] arrX, double[] arrY) {
		if ((this.chartsWithTheSameScale != null) && (isContainsInChartsWithTheSameScale(chartNumberMatrix))) {

			for (int l : this.chartsWithTheSameScale) {
				if (arrY[l] >= (this.maxValue[l] - 0.5 * Math.abs(this.maxValue[l]))
						|| (this.lastUpdateTimeForMax[l] + this.timeVis >= arrX[l])) {
					return false;
				}
			}
			for (int number : this.chartsWithTheSameScale) {
				if (this.maxValueInLastTime[number] < arrY[number]) {
					this.maxValueInLastTime[number] = arrY[number];
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * The other members take this chart's maximum, have their peak reset to -50.0 and are stamped
	 * with their own x as the update time.
	 */
	private void changeSameScaleChartsLowerMax(final int chartNumberMatrix, double maxOfThisChart, double[] arrX) {
		if (this.chartsWithTheSameScale != null && isContainsInChartsWithTheSameScale(chartNumberMatrix)
				&& isContainsInChartsWithTheSameScale(chartNumberMatrix)) {
			for (int number : this.chartsWithTheSameScale) {
				if (number != chartNumberMatrix) {
					this.maxValue[number] = maxOfThisChart;
					this.maxValueInLastTime[number] = -50.0;
					this.lastUpdateTimeForMax[number] = arrX[number];
					background.setMaxValueY(this.maxValue[number], number);
				}
			}
		}
	}

	/**
	 * Must run before the view is sized. Existing chart and background bitmaps keep their old
	 * margins until initBackground runs again.
	 */
	public void setDisplayMetrics(float density) {
		scaledDensity = density;
		if (background != null) {
			background.setscaledDensity(scaledDensity);
		}

		margin_bottom = (int) (20 * scaledDensity);
		margin_left = (int) (10 * scaledDensity);
		margin_top = (int) (20 * scaledDensity);
		margin_right = (int) (50 * scaledDensity);
		stepGridX = (int) (50 * scaledDensity);
		stepGridY = (int) (50 * scaledDensity);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeAllBitmap();
	}

	private boolean smoothing = true;

	public void setStaticGraph(boolean b) {
		this.isStaticGraph = b;
	}

	/**
	 * After the superclass sets the gradient, both arrays are mirrored: colors are reversed and
	 * each position p becomes 1-p at the mirrored index, so {0, 0.3, 1} becomes {0, 0.7, 1}.
	 */
	@Override
	public void setGradientConfig(GradientConfig gradientConfig) {
		super.setGradientConfig(gradientConfig);

		int[] newColors = new int[colors.length];
		for (int i = 0; i < colors.length; i++) {
			newColors[colors.length - 1 - i] = colors[i];
		}
		colors = newColors;

		float[] newColorsPositions = new float[colorsPositions.length];
		for (int i = 0; i < colorsPositions.length; i++) {
			newColorsPositions[colorsPositions.length - 1 - i] = 1f - colorsPositions[i];
		}
		colorsPositions = newColorsPositions;
	}
}
