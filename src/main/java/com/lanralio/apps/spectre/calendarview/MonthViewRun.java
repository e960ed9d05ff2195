package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the run month screen; its day markers come from that screen's layout. */
public class MonthViewRun extends CalendarView2 {

    public MonthViewRun(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
