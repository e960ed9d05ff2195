// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The area, in pixels, that the bars are drawn in. */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
