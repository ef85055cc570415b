/*
 * Sets its text color from a value by looking it up in a gradient of color zones through
 * GradientView.getGradientColor. Colors and positions come from comma-separated styled attributes
 * or from a Zone list. setMaxValue scales the positions into value units.
 */
package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galtania.chartbuilder.R;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.List;

public class GradientTextView extends TextView {

    private int[] colors;
    private float[] colorsPositions;
    private float[] multipliedColorsPositions;
    private int value;

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GradientView, 0, 0);

        try {
            String strColorsPositions = a.getString(R.styleable.GradientView_colorsPositions);
            String strColors = a.getString(R.styleable.GradientView_colors);

            // A missing attribute gives null and split throws NullPointerException; like the count
            // mismatch below, this is caught and printed, leaving the arrays unset.
            String[] positionsString = strColorsPositions.split(",");
            String[] colorsString = strColors.split(",");

            if (colorsString.length != positionsString.length) {
                throw new Exception("Color and position strings must contain same number of elements");
            }

            colorsPositions = new float[positionsString.length];
            for (int i = 0; i < positionsString.length; i++) {
                colorsPositions[i] = Float.parseFloat(positionsString[i]);
            }
            // Until setMaxValue runs, this shares the raw positions, so values are compared
            // against unscaled fractions.
            multipliedColorsPositions = colorsPositions;

            colors = new int[colorsString.length];
            int hexFormatColor;
            for (int i = 0; i < colorsString.length; i++) {
                // Parsed as hex through long so 8-digit values do not overflow. Color.rgb drops
                // any alpha, so "80FF0000" gives opaque red.
                hexFormatColor = (int) Long.parseLong(colorsString[i], 16);
                colors[i] = Color.rgb(Color.red(hexFormatColor), Color.green(hexFormatColor), Color.blue(hexFormatColor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    /**
     * Example: a position of 0.5 with a maximum of 180 becomes 90 in value units.
     */
    public void setMaxValue(float maxHearRate) {
        multipliedColorsPositions = new float[colorsPositions.length];
        for (int i = 0; i < colorsPositions.length; i++) {
            multipliedColorsPositions[i] = colorsPositions[i] * maxHearRate;
        }
    }

    public void setColorValue(int value) {
        int color = GradientView.getGradientColor(value, colors, multipliedColorsPositions, 0);
        this.setTextColor(color);
    }

    public void setGradientConfig(GradientConfig gradientConfig) {
        setZones(gradientConfig.zoneList);
    }

    public void setZones(List<Zone> zoneList) {
        int zoneListSize = zoneList.size();
        // Arrays are replaced only when missing or on a size change. multipliedColorsPositions is
        // left as it was, so setMaxValue must be called again afterwards.
        if (colors == null || colors.length != zoneListSize) {
            colors = new int[zoneListSize];
            colorsPositions = new float[zoneListSize];
        }
        for (int i = 0; i < zoneListSize; i++) {
            Zone zone = zoneList.get(i);
            colors[i] = zone.getColor();
            colorsPositions[i] = zone.getPercent();
        }
    }
}
