// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.components;

/** A horizontal line at a value, with its label above its right end. */
public class LimitLine extends ComponentBase {

    private final float limit;
    private final String label;
    private int lineColor = 0xFFED5B5B;
    private float lineWidth = 2f;
    private float[] dash;
    private float dashPhase;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** In dp. */
    public void setLineWidth(float widthDp) {
        lineWidth = widthDp;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** Dash and gap lengths in dp, and the phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength};
        dashPhase = phase;
    }

    /** Null for a solid line. */
    public float[] getDash() {
        return dash;
    }

    public float getDashPhase() {
        return dashPhase;
    }
}
