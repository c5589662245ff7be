// Stand-in for MPAndroidChart (not served here): the highlight type PieChart.highlightValues takes (callers pass null).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
