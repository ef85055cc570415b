package com.galtania.chartbuilder.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.galtania.android.sport_gear_tracker.sharedclasses.R;
import com.galtania.chartbuilder.util.GradientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        for (Class<?> committed : Arrays.asList(R.class, com.galtania.chartbuilder.R.class)) {
            for (Class<?> type : committed.getClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                Class<?> built = Class.forName("com.galtania.android.sport_gear_tracker.R$" + type.getSimpleName());
                for (Field field : type.getFields()) {
                    int id = field.getInt(null);
                    if (isUsed(field.getName(), type.getSimpleName())) {
                        assertEquals(type.getSimpleName() + "." + field.getName(), built.getField(field.getName()).getInt(null), id);
                        assertEquals(field.getName(), context.getResources().getResourceEntryName(id));
                    }
                }
            }
        }
    }

    private boolean isUsed(String name, String type) throws Exception {
        String pins = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/values/public.xml")));
        return pins.contains("type=\"" + type + "\" name=\"" + name + "\"");
    }

    @Test
    public void zoneViewReadsItsGradientFromTheSharedLayoutAndDrawsEachZone() {
        View root = LayoutInflater.from(context).inflate(R.layout.history_stats_fragment, null);
        ZoneView zoneView = (ZoneView) root.findViewById(R.id.zoneView);
        assertNotNull(zoneView);

        zoneView.setValues(new float[]{1, 0, 1});
        zoneView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        zoneView.layout(0, 0, 300, 40);
        Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        zoneView.draw(new Canvas(bitmap));

        // colors="4CAF50,FFEB3B,F44336": the empty middle zone is skipped, the others share the width
        assertEquals(Color.rgb(0x4C, 0xAF, 0x50), bitmap.getPixel(20, 20));
        assertEquals(Color.rgb(0xF4, 0x43, 0x36), bitmap.getPixel(280, 20));
        assertEquals(0, bitmap.getPixel(150, 20));
    }

    @Test
    public void gradientColourBlendsBetweenStopsAndClampsOutside() {
        int[] colors = {Color.rgb(0, 0, 0), Color.rgb(200, 100, 0)};
        float[] positions = {100, 200};
        assertEquals(colors[0], GradientView.getGradientColor(50, colors, positions, 0));
        assertEquals(colors[1], GradientView.getGradientColor(250, colors, positions, 0));
        assertEquals(Color.rgb(100, 50, 0), GradientView.getGradientColor(150, colors, positions, 0));
        // with a second value the midpoint is coloured: (100 + 200) / 2
        assertEquals(Color.rgb(100, 50, 0), GradientView.getGradientColor(100, colors, positions, 200));
    }

    @Test
    public void zoneNumberIsTheFirstZoneWhoseBoundHoldsTheValue() {
        GradientConfig config = new GradientConfig();
        config.maxValue = 200;
        config.zoneList = Arrays.asList(new Zone(0.6f, Color.BLUE), new Zone(0.8f, Color.GREEN), new Zone(1f, Color.RED));
        assertEquals(0, config.getZoneNumber(120));
        assertEquals(1, config.getZoneNumber(121));
        assertEquals(2, config.getZoneNumber(250));
    }
}
