/*
 * Reuses the month grid, but marks the days from DispatchCalanderComplete's lists. A tap returns
 * the day when the screen was opened for a result, and otherwise opens DispatchCalanderComplete on
 * that day and closes the calendar.
 */
package com.at.calender;

import android.content.Intent;

import com.at.triage.DispatchCalanderComplete;

import java.util.ArrayList;

/**
 * The calendar over the days with completed calls. Opened plainly, a tapped day opens that day's
 * completed calls.
 */
public class CalendarViewComplete extends CalendarView {

	@Override
	protected ArrayList<String> callDates() {
		return DispatchCalanderComplete.CallesDate;
	}

	@Override
	protected ArrayList<Integer> callCounts() {
		return DispatchCalanderComplete.CallesDatecount;
	}

	@Override
	protected void onDayPicked(String date) {
		if (getCallingActivity() != null) {
			super.onDayPicked(date);
		} else {
			startActivity(new Intent(this, DispatchCalanderComplete.class).putExtra("date", date));
			finish();
		}
	}
}
