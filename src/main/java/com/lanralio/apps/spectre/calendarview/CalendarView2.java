package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.R;

import java.util.Calendar;

/**
 * A month as a grid of 6 weeks by 7 days, the first column being the first day of the week
 * (0 Sunday, 1 Monday, ...). Day numbers are drawn over the marker views that sit in their day's
 * cell; days with an event are written in white, the others in gray. The grid takes no touches, so
 * they reach the screen's swipe listener behind it.
 */
public abstract class CalendarView2 extends ViewGroup {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int firstDayOfTheWeek = 0;
    private int month = 1;
    private int year = 2017;
    private boolean[] eventDays = new boolean[32];

    public CalendarView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setFirstDayOfTheWeek(int firstDayOfTheWeek) {
        this.firstDayOfTheWeek = ((firstDayOfTheWeek % 7) + 7) % 7;
        requestLayout();
        invalidate();
    }

    /** Removes the marker views and forgets the event days. */
    public void removeAllContent() {
        removeAllViews();
        eventDays = new boolean[32];
        invalidate();
    }

    /** month counts from 1; eventDays[d] is true if day d has an event. */
    public void setDate(int month, int year, boolean[] eventDays) {
        this.month = month;
        this.year = year;
        this.eventDays = eventDays.clone();
        requestLayout();
        invalidate();
    }

    /** Puts the marker in the cell of the given day; days the month does not have are ignored. */
    public void addViewToDayInCurrentMonth(int day, View marker) {
        if (day < 1 || day > daysInMonth()) {
            return;
        }
        addView(marker, new DayLayoutParams(day));
    }

    private Calendar firstOfMonth() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c;
    }

    private int daysInMonth() {
        return firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The cell index, 0 to 41, of the given day. */
    private int cellOf(int day) {
        int weekday = firstOfMonth().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        return (weekday - firstDayOfTheWeek + 7) % 7 + day - 1;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width * 6 / 7;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                || (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                && MeasureSpec.getSize(heightMeasureSpec) < height)) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
        int cellW = (width - getPaddingLeft() - getPaddingRight()) / 7;
        int cellH = (height - getPaddingTop() - getPaddingBottom()) / 6;
        int side = MeasureSpec.makeMeasureSpec(Math.max(0, Math.min(cellW, cellH) * 4 / 5), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(side, side);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cell = cellOf(((DayLayoutParams) child.getLayoutParams()).day);
            int cx = (int) (getPaddingLeft() + cellWidth() * (cell % 7 + 0.5f));
            int cy = (int) (getPaddingTop() + cellHeight() * (cell / 7 + 0.5f));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
    }

    /** Numbers are drawn after the children, so a marker sits behind its day's number. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int day = 1; day <= daysInMonth(); day++) {
            int cell = cellOf(day);
            boolean event = day < eventDays.length && eventDays[day];
            textPaint.setColor(event ? Color.WHITE : getResources().getColor(R.color.mec_light_gray));
            textPaint.setTypeface(event ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(String.valueOf(day), getPaddingLeft() + cellWidth() * (cell % 7 + 0.5f),
                    getPaddingTop() + cellHeight() * (cell / 7 + 0.5f) - textOffset, textPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    private static class DayLayoutParams extends LayoutParams {

        final int day;

        DayLayoutParams(int day) {
            super(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.day = day;
        }
    }
}
