package com.galtania.chartbuilder;

public final class R {

    public static final class attr {
        public static final int numberitem = 2130771975;
        public static final int percent = 2130771976;
        public static final int realtime = 2130771982;
        public static final int fillAlpha = 2130771983;
        public static final int lineSmoothLevel = 2130771984;
        public static final int scaleColor = 2130771985;
        public static final int colorsPositions = 2130771986;
        public static final int colors = 2130771987;
        public static final int fillSmoothLevel = 2130771988;
        public static final int offset = 2130772011;
        public static final int arcWidth = 2130772012;
    }

    public static final class drawable {
        public static final int pulse_icon = 2130837598;
        public static final int pulse_icon_small = 2130837599;
    }

    public static final class id {
        public static final int myDrawer = 2131689494;
    }

    public static final class layout {
        public static final int activity_main = 2130903043;
    }

    public static final class styleable {
        public static final int[] BarIndicator = {R.attr.numberitem, R.attr.percent};
        public static final int BarIndicator_numberitem = 0;
        public static final int BarIndicator_percent = 1;
        public static final int[] Drawer = {R.attr.realtime, R.attr.fillAlpha, R.attr.lineSmoothLevel, R.attr.scaleColor};
        public static final int Drawer_realtime = 0;
        public static final int Drawer_fillAlpha = 1;
        public static final int Drawer_lineSmoothLevel = 2;
        public static final int Drawer_scaleColor = 3;
        public static final int[] GradientView = {R.attr.colorsPositions, R.attr.colors, R.attr.fillSmoothLevel};
        public static final int GradientView_colorsPositions = 0;
        public static final int GradientView_colors = 1;
        public static final int GradientView_fillSmoothLevel = 2;
        public static final int[] RoundIndicator = {R.attr.offset, R.attr.arcWidth};
        public static final int RoundIndicator_offset = 0;
        public static final int RoundIndicator_arcWidth = 1;
    }
}
