package com.lanralio.apps.spectre.calendarview;

import android.content.Context;
import android.util.AttributeSet;

/** The month grid of the step month screen; its day markers come from that screen's layout. */
public class MonthView2 extends CalendarView2 {

    public MonthView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
