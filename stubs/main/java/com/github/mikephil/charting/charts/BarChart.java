// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A bar chart: one bar per x index on the left axis's range, the x labels under the bars, the left
 * axis's limit lines, the values above the bars and, if set, a description and the legend.
 */
public class BarChart extends View {

    /**
     * Draws the bars, x labels, limit lines, description and legend itself in onDraw. Unlike
     * MPAndroidChart's BarChart, which draws a right axis by default, this stub hands out
     * axisRight but never reads it. With null data it draws nothing, where the library shows its
     * no data text.
     */
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private BarData data;
    private String description = "Description";
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private float extraTopOffset;
    private float extraBottomOffset;
    private float phaseX = 1f;
    private float phaseY = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Drawn in the bottom right corner; empty for none. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** False: the chart takes no touches, so they go to the views behind it. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Kept only: this chart never zooms. */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** A light gray rectangle behind the bars. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** A full height column behind each bar, in the data set's shadow colour. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** In dp. */
    public void setExtraTopOffset(float offsetDp) {
        extraTopOffset = offsetDp;
    }

    /** In dp. */
    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    /** Bars appear from left to right over xMillis and grow over yMillis. */
    public void animateXY(final int xMillis, final int yMillis) {
        final int duration = Math.max(xMillis, yMillis);
        ValueAnimator animator = ValueAnimator.ofInt(0, duration);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int t = (Integer) animation.getAnimatedValue();
                phaseX = xMillis > 0 ? Math.min(1f, (float) t / xMillis) : 1f;
                phaseY = yMillis > 0 ? Math.min(1f, (float) t / yMillis) : 1f;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only takes or refuses the touch; with touch enabled, MPAndroidChart's chart also drags,
        // zooms and highlights bars, and none of that happens here.
        return touchEnabled;
    }

    private float px(float dp) {
        return dp * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        BarDataSet set = data.getDataSet();
        float labelSize = px(xAxis.getTextSize());
        RectF content = viewPortHandler.getContentRect();
        content.set(px(10), px(10 + extraTopOffset), getWidth() - px(10),
                getHeight() - px(extraBottomOffset) - (xAxis.isEnabled() ? labelSize + px(5) : 0));
        float dataMin = 0f;
        float dataMax = 0f;
        for (BarEntry e : set.getEntries()) {
            dataMin = Math.min(dataMin, e.getVal());
            dataMax = Math.max(dataMax, e.getVal());
        }
        float min = axisLeft.getAxisMinimum(dataMin);
        float max = axisLeft.getAxisMaximum(dataMax);
        float range = max > min ? max - min : 1f;
        int slots = Math.max(1, data.getXVals().size());
        float slot = content.width() / slots;
        float barHalf = Math.max(px(1), slot * (1f - set.getBarSpace())) / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(0xFF909090);
            paint.setStrokeWidth(px(1));
            for (int i = 0; i < slots; i++) {
                float x = content.left + slot * (i + 0.5f);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        ValueFormatter formatter = data.getValueFormatter();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(px(data.getValueTextSize()));
        for (int i = 0; i < set.getEntries().size(); i++) {
            BarEntry e = set.getEntries().get(i);
            if (e.getXIndex() >= slots * phaseX) {
                continue;
            }
            float x = content.left + slot * (e.getXIndex() + 0.5f);
            if (drawBarShadow) {
                paint.setColor(set.getBarShadowColor());
                canvas.drawRect(x - barHalf, content.top, x + barHalf, content.bottom, paint);
            }
            float base = Math.max(min, Math.min(max, 0f));
            float value = Math.max(min, Math.min(max, base + (e.getVal() - base) * phaseY));
            float top = content.bottom - (value - min) / range * content.height();
            float bottom = content.bottom - (base - min) / range * content.height();
            paint.setColor(set.getColor(i));
            canvas.drawRect(x - barHalf, Math.min(top, bottom), x + barHalf, Math.max(top, bottom), paint);
            String text = formatter != null ? formatter.getFormattedValue(e.getVal(), e, 0, viewPortHandler)
                    : String.valueOf(Math.round(e.getVal()));
            paint.setColor(0xFF000000);
            canvas.drawText(text, x, Math.min(top, bottom) - px(4), paint);
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(labelSize);
            for (int i = 0; i < slots; i++) {
                String label = data.getXVals().get(i);
                float half = paint.measureText(label) / 2f;
                float x = content.left + slot * (i + 0.5f);
                if (xAxis.isAvoidFirstLastClippingEnabled()) {
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(label, x, content.bottom + px(4) + labelSize, paint);
            }
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = content.bottom - (line.getLimit() - min) / range * content.height();
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(px(line.getLineWidth()));
            float[] dash = line.getDash();
            paint.setPathEffect(dash == null ? null
                    : new DashPathEffect(new float[]{px(dash[0]), px(dash[1])}, line.getDashPhase()));
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setPathEffect(null);
            paint.setColor(line.getTextColor());
            paint.setTextSize(px(line.getTextSize()));
            canvas.drawText(line.getLabel(), content.right - px(4), y - px(4), paint);
        }
        paint.setTextSize(px(8));
        paint.setColor(0xFF000000);
        if (description != null && !description.isEmpty()) {
            canvas.drawText(description, getWidth() - px(4), getHeight() - px(4), paint);
        }
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(set.getColor(0));
            canvas.drawRect(px(4), getHeight() - px(12), px(12), getHeight() - px(4), paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), px(16), getHeight() - px(4), paint);
        }
    }
}
