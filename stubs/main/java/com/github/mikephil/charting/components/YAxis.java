// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** A value axis: its range and its limit lines (drawn even when the axis itself is not). */
public class YAxis extends ComponentBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private Float axisMin;
    private Float axisMax;
    private boolean startAtZero = true;

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    /** Without a set minimum, true makes the axis start at 0 rather than at the data minimum. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public float getAxisMinimum(float dataMin) {
        return axisMin != null ? axisMin : startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return axisMax != null ? axisMax : dataMax;
    }
}
