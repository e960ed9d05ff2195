// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

/** The bars, their colours, the space around each bar and the shadow colour. */
public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int[] colors = {0xFF8CEAFF};
    private float barSpace = 0.15f;
    private int barShadowColor = 0xFFD7D7D7;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Takes colour resource ids; bar i gets colour i modulo their count. */
    public void setColors(int[] colorIds, Context context) {
        colors = new int[colorIds.length];
        for (int i = 0; i < colorIds.length; i++) {
            colors[i] = context.getResources().getColor(colorIds[i]);
        }
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    /** The share of each bar's slot left empty, in percent. */
    public void setBarSpacePercent(float percent) {
        barSpace = percent / 100f;
    }

    public float getBarSpace() {
        return barSpace;
    }

    public void setBarShadowColor(int color) {
        barShadowColor = color;
    }

    public int getBarShadowColor() {
        return barShadowColor;
    }
}
