package com.lanralio.apps.spectre.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanralio.apps.spectre.R;

/**
 * The goal ring of the day screens: a gray track and, over it, an arc from the top, clockwise,
 * filled to the ratio given to start (1 or more is a full ring). The arc takes the colour set by
 * android:color in the layout.
 */
public class RingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator animator;
    private float shownRatio = 0f;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.color});
        arcPaint.setColor(a.getColor(0, getResources().getColor(R.color.mec_circle_orange)));
        a.recycle();
        trackPaint.setColor(getResources().getColor(R.color.mec_dark_gray));
        trackPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Moves the arc from what it shows now to ratio over the given number of seconds (0: at once).
     */
    public void start(int seconds, float ratio) {
        float target = Math.max(0f, Math.min(1f, ratio));
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(shownRatio, target);
        animator.setDuration(Math.max(0, seconds) * 1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownRatio = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, trackPaint);
        if (shownRatio > 0f) {
            canvas.drawArc(oval, -90f, 360f * shownRatio, false, arcPaint);
        }
    }
}
