// Stand-in for MPAndroidChart (not served here): colour parsing for chart data sets.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** An opaque colour from its hex digits ("RRGGBB", an optional "#" in front). */
    public static int rgb(String hex) {
        long value = Long.parseLong(hex.replace("#", ""), 16);
        return Color.BLACK | (int) (value & 0xFFFFFF);
    }
}
