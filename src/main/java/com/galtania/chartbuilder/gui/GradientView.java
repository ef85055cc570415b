package com.galtania.chartbuilder.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galtania.chartbuilder.R;
import com.galtania.chartbuilder.util.GradientConfig;

import java.util.List;

/**
 * Класс, содержащий общие элементы для использования в индикаторах,
 * использующих градиентную зону
 */
public class GradientView extends View{

    protected Typeface font2;
    protected Typeface font;

    protected float[] colorsPositions;                // позиции цветов в % от максимального значения
    protected int[] colors;                           // цвета градиента
    protected int gradientMinValue = 70;              // Нижний предел градиента
    protected int gradientMaxValue = 200;             // Верхниый предел градиента
    protected int fillSmoothLevel = 1;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.GradientView, 0, 0);
        try {
            initFonts(context);
            // A missing colorsPositions or colors attribute throws here, is caught below and
            // leaves both arrays null until setZones fills them.
            String[] positionsString = typedArray.getString(R.styleable.GradientView_colorsPositions).split(",");
            String[] colorsString = typedArray.getString(R.styleable.GradientView_colors).split(",");
            if (colorsString.length != positionsString.length)
                throw new Exception("Color and position strings must contain same number of elements");

            colorsPositions = new float[positionsString.length];
            for (int i = 0; i < positionsString.length; i++) {
                colorsPositions[i] = Float.parseFloat(positionsString[i]);
            }
            colors = new int[colorsString.length];
            for (int i = 0; i < colorsString.length; i++) {
                // Stops are parsed as hex text, so "FF0000" gives red; rebuilding with Color.rgb
                // drops any alpha byte and forces full opacity.
                int color = (int) Long.parseLong(colorsString[i], 16);
                colors[i] = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
            }
            fillSmoothLevel = typedArray.getInt(R.styleable.GradientView_fillSmoothLevel, 1);
            // Values below 1 are raised to 1, so the smoothing level is always at least 1.
            if (fillSmoothLevel < 1) {
                fillSmoothLevel = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    private void initFonts(Context context) {
        font2 = Typeface.createFromAsset(context.getAssets(), "fonts/gothic2.ttf");
        font = Typeface.createFromAsset(context.getAssets(), "fonts/gothic.ttf");
    }

    /**
     * Вычисление текущего цвета градиента
     * @param position текущее значение
     * @return цвет
     */
    public int getGradientColor(int position, int secondPosition) {
        return getGradientColor(position, colors, colorsPositions, secondPosition);
    }

    /**
     * With secondPosition nonzero the lookup uses the midpoint of the two values, e.g. 100 and 140 give
     * 120; zero means use position alone.
     */
    public static int getGradientColor(int position, int[] colors, float[] colorsPositions, int secondPosition) {
        int lookupPosition;
        if (secondPosition == 0)
            lookupPosition = position;
        else
            lookupPosition = (position + secondPosition) / 2;

        int i;
        // Finds the first stop strictly above the value; values below the first stop or at or
        // above the last one get that stop's color unchanged.
        for (i = 0; i < colors.length; i++) {
            if (lookupPosition < colorsPositions[i]) {
                break;
            }
        }
        if (i == 0) {   //Первая позиция - ниже граница
            return colors[0];//получим первый цвет
        } else {
            if (i == colors.length) { //Последняя позиция - выше граница
                return colors[i - 1]; //получить последний цвет
            } else { //между границами
                float currentPosition = colorsPositions[i - 1]; //позиция внизу
                float nextPosition = colorsPositions[i]; //позиция вверху
                // Weight of the lower stop: with stops 70 and 200 and value 135, percent is
                // (135-200)/(70-200)=0.5, an even mix.
                float percent = (lookupPosition - nextPosition) / (currentPosition - nextPosition);
                int lowR = Color.red(colors[i - 1]);
                int lowG = Color.green(colors[i - 1]);
                int lowB = Color.blue(colors[i - 1]);
                int highR = Color.red(colors[i]);
                int highG = Color.green(colors[i]);
                int highB = Color.blue(colors[i]);
                int currentR = Math.round(lowR * percent + highR * (1 - percent));
                int currentG = Math.round(lowG * percent + highG * (1 - percent));
                int currentB = Math.round(lowB * percent + highB * (1 - percent));
                return Color.rgb(currentR, currentG, currentB);
            }
        }
    }
    public void setGradientConfig(GradientConfig config) {
        setZones(config.zoneList);
        gradientMinValue = config.minValue;
        gradientMaxValue = config.maxValue;
    }

    public void setZones(List<Zone> zoneList) {
        int zoneListSize = zoneList.size();
        // Arrays are reallocated only when missing or when the stop count changes; otherwise
        // existing arrays are overwritten in place.
        if (colors == null || colors.length != zoneListSize){
            colors = new int[zoneListSize];
            colorsPositions = new float[zoneListSize];
        }
        for (int i = 0; i < zoneListSize; i++) {
            Zone zone = zoneList.get(i);
            colors[i]=zone.getColor();
            colorsPositions[i]=zone.getPercent();
        }
    }
}
