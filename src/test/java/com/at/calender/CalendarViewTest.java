/*
 * Drives CalendarView the way a user does from the dispatch board. The board's menu item 1 opens
 * it for a result; the test steps through months, checks which days are marked and with what
 * counts, taps a day and hands it back to the board. cell, mark and pick are public helpers.
 * DispatchCalanderTest supplies the seeded calls, the board and the column reading.
 */
package com.at.calender;

import static com.at.triage.DispatchCalanderTest.TODAY;
import static com.at.triage.DispatchCalanderTest.TOMORROW;
import static com.at.triage.DispatchCalanderTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.at.TestHost;
import com.at.soplite.R;
import com.at.triage.DispatchCalander;
import com.at.triage.DispatchCalanderTest;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	/**
	 * A fresh server for each test; after each test the rule drains the app's threads and destroys
	 * its screens.
	 */
	@Rule
	public final TestHost.Backend host = new TestHost.Backend();



	@After
	public void tearDown() {
		DispatchCalanderTest.closeAll();
	}

	/** The day's cell (yyyy-MM-dd), moving to the next month when the day is not in the one shown. */
	public static View cell(CalendarView calendar, String day) {
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		// Matches on the item string, so padding cells ("") never match a real day.
		for (int i = 0; i < grid.getCount(); i++)
			if (grid.getItemAtPosition(i).equals(day)) {
				View view = grid.getAdapter().getView(i, null, grid);
				// The position is kept as the tag, for pick's performItemClick.
				view.setTag(i);
				return view;
			}
		// Each miss moves one month forward and searches again, so only days in or after the shown
		// month can be found.
		calendar.findViewById(R.id.next).performClick();
		return cell(calendar, day);
	}

	/** The cell's text, "*" when marked. */
	public static String mark(View cell) {
		return ((TextView) cell.findViewById(R.id.date)).getText()
				+ (cell.findViewById(R.id.date_icon).getVisibility() == View.VISIBLE ? "*" : "");
	}

	/** Taps the day; returns the intent the calendar hands back. */
	public static Intent pick(CalendarView calendar, String day) {
		View cell = cell(calendar, day);
		((GridView) calendar.findViewById(R.id.gridview)).performItemClick(cell, (Integer) cell.getTag(), 0);
		assertTrue(calendar.isFinishing());
		return shadowOf(calendar).getResultIntent();
	}

	public static String day(String date) {
		// The day number without its leading zero, as a cell prints it: a date ending in "-07"
		// gives "7".
		return String.valueOf(Integer.parseInt(date.substring(8)));
	}

	@Test
	public void marksTheDaysWithCallsAndThePickedDayShowsOnTheBoard() throws Exception {
		DispatchCalanderTest.twoTechsTwoDays();
		DispatchCalander board = DispatchCalanderTest.board("dave", "dave1");
		shadowOf(board).clickMenuItem(1);
		Intent open = shadowOf(board).getNextStartedActivityForResult().intent;
		CalendarView calendar = Robolectric.buildActivity(CalendarView.class, open).setup().get();
		TextView title = (TextView) calendar.findViewById(R.id.title);
		String month = title.getText().toString();
		calendar.findViewById(R.id.next).performClick();
		assertFalse(month.equals(title.getText().toString()));
		calendar.findViewById(R.id.previous).performClick();
		assertEquals(month, title.getText().toString());
		LocalDate today = LocalDate.now();
		// A day of this month that is neither today nor tomorrow: the 1st, or the 5th when today
		// is the 1st or 2nd.
		String other = today.withDayOfMonth(today.getDayOfMonth() <= 2 ? 5 : 1).toString();
		// The seeded calls give TODAY three and TOMORROW one, shown as the count in brackets, with
		// "*" for the visible icon.
		assertEquals(day(TODAY) + " (3)*", mark(cell(calendar, TODAY)));
		assertEquals(day(other), mark(cell(calendar, other)));
		// TOMORROW can fall in the next month, where cell steps forward; checking it last keeps
		// the earlier lookups from missing days that are behind the shown month.
		assertEquals(day(TOMORROW) + " (1)*", mark(cell(calendar, TOMORROW)));

		Intent picked = pick(calendar, TOMORROW);
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		// Delivers the picked day to the board as the result of the request it made.
		shadowOf(board).receiveResult(open, Activity.RESULT_OK, picked);
		DispatchCalanderTest.drawn(board);
		// The board now shows the picked day: the first column has no calls and the second holds
		// that day's single call.
		assertEquals("Unassigned (0) \n", column(board, 0));
		assertTrue(column(board, 1).startsWith("tom (1) \nDora\n"));

		// Going back from a day's view returns the board to today's calls instead of closing it.
		DispatchCalanderTest.back(board);
		DispatchCalanderTest.drawn(board);
		assertFalse(board.isFinishing());
		assertTrue(column(board, 0).contains("Carl"));
	}
}
