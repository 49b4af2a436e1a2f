/*
 * Shows one month as a grid backed by a list of yyyy-MM-dd strings, with empty strings padding the
 * week before day 1. Each cell is marked when its string is found in callDates, and the count at
 * the same index of callCounts is printed beside it. showMonth rebuilds the list in place and
 * tells the adapter; the previous and next buttons step the one shared Calendar. Subclasses change
 * the marked lists and what a tap does through the three protected hooks.
 */
package com.at.calender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.at.soplite.R;
import com.at.triage.DispatchCalander;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A month of days; the days that have calls are marked with their count. Opened for a result with
 * a "date" extra (yyyy-MM-dd) it shows that month and returns the tapped day under the same extra.
 */
public class CalendarView extends Activity {

	/**
	 * One pattern both parses the incoming extra and builds each cell's key, and marking is by
	 * plain string equality, so the strings in callDates must use the same pattern.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Changed in place by showMonth, so each button press steps on from where the last one left
	 * off.
	 */
	private final Calendar month = Calendar.getInstance();
	private final ArrayList<String> days = new ArrayList<String>();
	private TextView title;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		String date = getIntent().getStringExtra("date");
		if (date != null) {
			try {
				// An unparsable date is ignored and the current month is shown.
				month.setTime(dayFormat.parse(date));
			} catch (ParseException e) {
			}
		}
		title = (TextView) findViewById(R.id.title);
		adapter = new BaseAdapter() {
			public int getCount() {
				return days.size();
			}

			public Object getItem(int position) {
				return days.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.calendar_item, parent, false);
				String day = days.get(position);
				// Looked up again on every draw rather than cached; -1 means the day has no calls.
				int marked = callDates().indexOf(day);
				TextView text = (TextView) view.findViewById(R.id.date);
				// substring(8) is the day part, parsed to drop a leading zero: a key ending in -05
				// with a count of 3 at the matching index shows as "5 (3)".
				text.setText(day.equals("") ? "" : Integer.parseInt(day.substring(8))
						+ (marked == -1 ? "" : " (" + callCounts().get(marked) + ")"));
				view.findViewById(R.id.date_icon).setVisibility(marked == -1 ? View.INVISIBLE : View.VISIBLE);
				return view;
			}
		};
		GridView grid = (GridView) findViewById(R.id.gridview);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!days.get(position).equals(""))
					onDayPicked(days.get(position));
			}
		});
		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMonth(-1);
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMonth(1);
			}
		});
		showMonth(0);
	}

	/**
	 * Moves by the given number of months and lists its days, blank cells before the first weekday.
	 */
	private void showMonth(int step) {
		// Calendar.add carries into the year, so stepping back from January shows December of the
		// year before.
		month.add(Calendar.MONTH, step);
		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
		Calendar day = (Calendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		days.clear();
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so a month that starts on a Wednesday
		// (4) gets three blank cells before day 1.
		for (int i = Calendar.SUNDAY; i < day.get(Calendar.DAY_OF_WEEK); i++)
			days.add("");
		for (int last = day.getActualMaximum(Calendar.DAY_OF_MONTH), i = 1; i <= last; i++) {
			day.set(Calendar.DAY_OF_MONTH, i);
			days.add(dayFormat.format(day.getTime()));
		}
		adapter.notifyDataSetChanged();
	}

	protected ArrayList<String> callDates() {
		return DispatchCalander.CallesDate;
	}

	protected ArrayList<Integer> callCounts() {
		return DispatchCalander.CallesDatecount;
	}

	protected void onDayPicked(String date) {
		setResult(RESULT_OK, new Intent().putExtra("date", date));
		finish();
	}
}
