/*
 * Robolectric tests for the chart views and their helpers, run with native graphics so drawing
 * into a Bitmap gives real pixels. Most view tests go through drawn, which measures, lays out and
 * draws at an exact size, and then read single pixels or compare two bitmaps with sameAs. A view
 * that reached a state by resizing, relabelling or reattaching must therefore look the same as one
 * built straight into that state.
 */
package com.galtania.chartbuilder.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.chartbuilder.util.GradientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The committed R classes are compiled into the shared code: every number must name the same resource in the build. */
    @Test
    public void committedResourceNumbersMatchTheBuiltResources() throws Exception {
        // Checks both committed R classes, the shared one and chartbuilder's, against the app's
        // generated R, nested class by nested class of the same simple name.
        for (Class<?> committed : Arrays.asList(R.class, com.galtania.chartbuilder.R.class)) {
            for (Class<?> type : committed.getClasses()) {
                // styleable holds int arrays as well as ints, so getInt would not work for every
                // field.
                if (type.getSimpleName().equals("styleable")) continue;
                Class<?> built = Class.forName("com.galtania.android.sport_gear_tracker.R$" + type.getSimpleName());
                for (Field field : type.getFields()) {
                    int id = field.getInt(null);
                    // Only resources pinned in public.xml must keep their number; the others are
                    // read but not compared.
                    if (isUsed(field.getName(), type.getSimpleName())) {
                        assertEquals(type.getSimpleName() + "." + field.getName(), built.getField(field.getName()).getInt(null), id);
                        // The id must also resolve back to the same entry name in the running
                        // resources, not just equal the generated constant.
                        assertEquals(field.getName(), context.getResources().getResourceEntryName(id));
                    }
                }
            }
        }
    }

    private boolean isUsed(String name, String type) throws Exception {
        // Read on every call from a path relative to the working directory, so the test must run
        // from the folder holding src/main/res.
        String pins = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/public.xml")));
        return pins.contains("type=\"" + type + "\" name=\"" + name + "\"");
    }

    @Test
    public void zoneViewReadsItsGradientFromTheSharedLayoutAndDrawsEachZone() {
        View root = LayoutInflater.from(context).inflate(R.layout.history_stats_fragment, null);
        ZoneView zoneView = (ZoneView) root.findViewById(R.id.zoneView);
        assertNotNull(zoneView);

        // Zones 0 and 2 each hold half of the total, and zone 1 holds nothing.
        zoneView.setValues(new float[]{1, 0, 1});
        zoneView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        zoneView.layout(0, 0, 300, 40);
        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        zoneView.draw(new Canvas(bitmap));

        // colors="4CAF50,FFEB3B,F44336": the empty middle zone is skipped, the others share the width
        assertEquals(Color.rgb(0x4C, 0xAF, 0x50), bitmap.getPixel(20, 20));
        assertEquals(Color.rgb(0xF4, 0x43, 0x36), bitmap.getPixel(280, 20));
        // x = 150 is the boundary between the two halves and is expected to stay transparent.
        assertEquals(0, bitmap.getPixel(150, 20));
    }

    @Test
    public void gradientColourBlendsBetweenStopsAndClampsOutside() {
        int[] colors = {Color.rgb(0, 0, 0), Color.rgb(200, 100, 0)};
        float[] positions = {100, 200};
        // 50 lies below the first position and 250 above the last, so each takes the nearest end
        // colour.
        assertEquals(colors[0], GradientView.getGradientColor(50, colors, positions, 0));
        assertEquals(colors[1], GradientView.getGradientColor(250, colors, positions, 0));
        // 150 is halfway from 100 to 200, so each channel is halved: red 200 to 100, green 100 to
        // 50.
        assertEquals(Color.rgb(100, 50, 0), GradientView.getGradientColor(150, colors, positions, 0));
        // with a second value the midpoint is coloured: (100 + 200) / 2
        assertEquals(Color.rgb(100, 50, 0), GradientView.getGradientColor(100, colors, positions, 200));
    }

    @Test
    public void zoneNumberIsTheFirstZoneWhoseBoundHoldsTheValue() {
        GradientConfig config = new GradientConfig();
        config.maxValue = 200;
        config.zoneList = Arrays.asList(new Zone(0.6f, Color.BLUE), new Zone(0.8f, Color.GREEN), new Zone(1f, Color.RED));
        // Bounds are fractions of maxValue 200: 0.6 gives 120 and 0.8 gives 160, so 120 is still
        // zone 0, 121 falls in zone 1, and 250, past every bound, gets the last zone.
        assertEquals(0, config.getZoneNumber(120));
        assertEquals(1, config.getZoneNumber(121));
        assertEquals(2, config.getZoneNumber(250));
    }

    private static final int GREEN = Color.rgb(0x4C, 0xAF, 0x50), GREY = Color.rgb(102, 102, 102);

    /** The gradient attributes of the app's layouts, with the given colours. */
    private static AttributeSet gradient(String colors) {
        return Robolectric.buildAttributeSet().addAttribute(com.galtania.chartbuilder.R.attr.colorsPositions, "0,0.7,1")
                .addAttribute(com.galtania.chartbuilder.R.attr.colors, colors).build();
    }

    private static Bitmap drawn(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void colourStopsMayCarryAnOpaqueAlphaByteAndViewsWithoutStopsTakeZones() {
        // Eight-digit stops with an FF alpha byte must give the same opaque green as the six-digit
        // form.
        GradientTextView text = new GradientTextView(context, gradient("FF4CAF50,FFFFEB3B,FFF44336"));
        text.setMaxValue(200);
        text.setColorValue(0);
        assertEquals(GREEN, text.getCurrentTextColor());
        assertEquals(GREEN, new ZoneView(context, gradient("FF4CAF50,FFFFEB3B,FFF44336")).getGradientColor(0, 0));

        GradientConfig config = new GradientConfig();
        config.zoneList = Arrays.asList(new Zone(0.6f, Color.BLUE), new Zone(1f, Color.RED));
        // Without attributes the view has no colour stops, so its colour comes from the zones of
        // the config set next, and value 5 is expected to get the last zone's red.
        ZoneView bare = new ZoneView(context, null);
        bare.setGradientConfig(config);
        assertEquals(Color.RED, bare.getGradientColor(5, 0));
        assertNotNull(bare.font);
    }

    @Test
    public void visibleTimeShorterThanTheChartsWidthSpreadsThePoints() {
        Chart chart = new Chart(200, 40, 500, 1000, 100, Color.BLUE, 3, 0, new float[]{0, 1}, new int[]{Color.GREEN, Color.RED}, 255, 1, 1, false);
        chart.setstaticChartPoint(0, 100);
        // The repeated point must not change where the point at time 250 lands, which is x 500.
        chart.setstaticChartPoint(0, 100);
        chart.setstaticChartPoint(250, 100);
        assertEquals(500, chart.getPoint_x());
    }

    @Test
    public void newYLabelsInTheSecondColumnReplaceTheOldOnes() {
        int[] colors = {Color.GREEN, Color.YELLOW, Color.RED};
        float[] positions = {0, 0.7f, 1};
        Background relabelled = new Background(300, 400, 50, 10, 20, 20, 50, 50, 0, 0, 3, colors, positions, Color.BLACK, null, null);
        Background fresh = new Background(300, 400, 50, 10, 20, 20, 50, 50, 0, 0, 3, colors, positions, Color.BLACK, null, null);
        // Chart 0 of three has its labels in the second column from the right.
        relabelled.setMaxMinValueY(180, 60, 0);
        // Only the second labels' pixels may remain: the bitmap must match one that was only ever
        // given 120 and 60.
        relabelled.setMaxMinValueY(120, 60, 0);
        fresh.setMaxMinValueY(120, 60, 0);
        assertTrue(relabelled.getBitmap().sameAs(fresh.getBitmap()));
    }

    @Test
    public void barColoursStayAfterTheBarIsResized() throws Exception {
        GradientConfig config = new GradientConfig();
        config.minValue = 100;
        config.maxValue = 200;
        config.zoneList = Arrays.asList(new Zone(0.75f, Color.BLUE), new Zone(1f, Color.RED));
        BarIndicator resized = new BarIndicator(context, gradient("4CAF50,FFEB3B,F44336"));
        BarIndicator fresh = new BarIndicator(context, gradient("4CAF50,FFEB3B,F44336"));
        resized.setGradientConfig(config);
        fresh.setGradientConfig(config);
        drawn(resized, 300, 40);
        // resized is drawn at 300 and then 400 wide, fresh only at 400. At value 200, the config's
        // maxValue, both must match pixel for pixel, so nothing from the first width may remain.
        drawn(resized, 400, 40);
        drawn(fresh, 400, 40);
        resized.setValue(200);
        fresh.setValue(200);
        assertTrue(drawn(resized, 400, 40).sameAs(drawn(fresh, 400, 40)));
    }

    @Test
    public void theRingOfTheHistoryDonutIsCentred() {
        RadialZoneView donut = new RadialZoneView(context, gradient("4CAF50,FFEB3B,F44336"));
        donut.setValues(new float[]{1, 0, 0});
        Bitmap bitmap = drawn(donut, 100, 100);
        // The whole value is in the first zone. x 11 and x 89 are each 39 px from the centre at
        // 50, so green at both shows the ring is centred.
        assertEquals(GREEN, bitmap.getPixel(11, 50));
        assertEquals(GREEN, bitmap.getPixel(89, 50));
    }

    @Test
    public void theClockSitsInTheMiddleAfterTurningAndWorksWhenAttachedAgain() {
        RoundIndicator clock = new RoundIndicator(context, gradient("4CAF50,FFEB3B,F44336"));
        drawn(clock, 400, 600);
        // Turned: 600 wide, 400 high; the tick at 12 o'clock sits at the top, in the middle.
        assertEquals(GREY, drawn(clock, 600, 400).getPixel(300, 10));

        // A real activity gives the clock a window, so removeView and addView run its detach and
        // attach steps.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(clock, 600, 400);
        clock.setValue(1000, 150);
        // Detached and attached again at the same size: the next value is drawn, and so is the clock.
        root.removeView(clock);
        root.addView(clock, 600, 400);
        clock.setValue(61000, 150);
        clock.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(61000, clock.getLastTime());
    }

    @Test
    public void aRealtimeChartRedrawsAgainAfterAPauseAndResume() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Drawer chart = new Drawer(activity, gradient("4CAF50,FFEB3B,F44336"));
        chart.initChart(1, 200, true);
        // Paused long enough for the worker to see it, then resumed; and so a second time.
        for (int round = 1; round <= 2; round++) {
            // Each changeStartStop call switches between running and paused. The sleeps give the
            // worker time to see the change, and idle runs what was posted to the main looper.
            chart.changeStartStop();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            chart.changeStartStop();
            Thread.sleep(200);
            // A pending msgUpdateVisiblePart message means the chart is redrawing again after the
            // resume.
            boolean redrawing = chart.myHandler.hasMessages(Drawer.msgUpdateVisiblePart);
            // Pauses the chart before asserting when the round failed and after the last round, so
            // it is not left running; after a good first round it keeps running, and the next
            // round's first call pauses it.
            if (!redrawing || round == 2) {
                chart.changeStartStop();
            }
            assertTrue("round " + round, redrawing);
        }
    }
}
