package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the sleep month screen; its day markers come from that screen's layout. */
public class MonthViewSleep extends CalendarView2 {

    public MonthViewSleep(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
