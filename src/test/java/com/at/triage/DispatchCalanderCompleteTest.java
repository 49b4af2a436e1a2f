/*
 * Exercises the Completed Calls screen reached from the dispatch board. completedToday seeds the
 * shared two-tech data, signs in as dave, goes through the board's calendar and lands on today's
 * completed calls, then waits for the progress bar to hide. calendar and pick repeat the screen's
 * own calendar round trip: they build the calendar from the intent started for a result and feed
 * its picked day back as an activity result. Tests read columns through DispatchCalanderTest's
 * helpers, and tearDown clears that class's shared list of open screens.
 */
package com.at.triage;

import static com.at.triage.DispatchCalanderTest.TODAY;
import static com.at.triage.DispatchCalanderTest.TOMORROW;
import static com.at.triage.DispatchCalanderTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Locale;

import com.at.TestHost;
import com.at.calender.CalendarView;
import com.at.calender.CalendarViewComplete;
import com.at.calender.CalendarViewTest;
import com.at.soplite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class DispatchCalanderCompleteTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();



	@After
	public void tearDown() {
		DispatchCalanderTest.closeAll();
	}

	/** From the board's "Completed Calls", the calls completed today. */
	static DispatchCalanderComplete completedToday() throws Exception {
		DispatchCalanderTest.twoTechsTwoDays();
		DispatchCalander board = DispatchCalanderTest.board("dave", "dave1");
		// Menu item 3 is the board's Completed Calls entry, and it starts a calendar; a day must
		// be picked there before the completed list opens.
		shadowOf(board).clickMenuItem(3);
		CalendarViewComplete calendar = DispatchCalanderTest.next(board, CalendarViewComplete.class);
		CalendarViewTest.pick(calendar, TODAY);
		DispatchCalanderComplete done = DispatchCalanderTest.next(calendar, DispatchCalanderComplete.class);
		shown(done);
		return done;
	}

	static void shown(final Activity done) throws Exception {
		// The screen hides its progress bar once its fetch is drawn, so column text read before
		// that could be empty or stale.
		TestHost.waitFor(() -> !done.findViewById(R.id.progressBar).isShown());
	}

	/** Opens the screen's own Calendar View as the phone does (for a result). */
	static CalendarView calendar(DispatchCalanderComplete done) {
		shadowOf(done).clickMenuItem(0);
		CalendarView calendar = Robolectric.buildActivity(CalendarViewComplete.class,
				shadowOf(done).getNextStartedActivityForResult().intent).setup().get();
		// Marks the calendar as started for a result by the screen, matching how the phone opens
		// it.
		shadowOf(calendar).setCallingActivity(done.getComponentName());
		return calendar;
	}

	/** Picks the day in the calendar and hands it back to the screen. */
	static void pick(DispatchCalanderComplete done, CalendarView calendar, String day) throws Exception {
		// CalendarViewTest.pick returns the result intent, which is delivered with RESULT_OK as
		// the screen's activity result.
		shadowOf(done).receiveResult(calendar.getIntent(), Activity.RESULT_OK, CalendarViewTest.pick(calendar, day));
		shown(done);
	}

	@Test
	public void listsTheDaysCompletedCallsPerTechWithDetails() throws Exception {
		DispatchCalanderComplete done = completedToday();
		assertEquals("tom (0) \n", column(done, 1));
		assertTrue(column(done, 2).startsWith("ann (1) \nEve\nCompleted on: "));
		assertTrue(column(done, 2).contains("\nEve Street 1\nSpringfield\nCompleted\nCall Age = "));
		DispatchCalanderTest.callView(done, 2, 0).performClick();
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.startsWith("Name : Eve\n") && details.contains("Status: Completed\nCompleted on: "));
	}

	@Test
	public void itsCalendarViewPicksAnotherDayAndCountsFollowTheCompletions() throws Exception {
		DispatchCalanderComplete done = completedToday();
		// Call 1 is Alice, the first call twoTechsTwoDays adds, so completing it gives today two
		// completions.
		TestHost.post("updateCallstatus.php", "id", "1", "status", "Completed");
		pick(done, calendar(done), TOMORROW);
		assertEquals("ann (0) \n", column(done, 2));
		CalendarView calendar = calendar(done);
		// Today's cell counts both Eve and Alice, followed by the marker the calendar adds.
		assertEquals(CalendarViewTest.day(TODAY) + " (2)*",
				CalendarViewTest.mark(CalendarViewTest.cell(calendar, TODAY)));
		pick(done, calendar, TODAY);
		assertTrue(column(done, 1).startsWith("tom (1) \nAlice\n"));
	}

	@Test
	public void anAmountKeepsItsPointUnderACommaLocale() throws Exception {
		DispatchCalanderComplete done = completedToday();
		// Call 6 is Eve, the sixth call twoTechsTwoDays adds.
		TestHost.post("updateCallE.php", "id", "6", "amount", "12.5");
		Locale was = Locale.getDefault();
		// A German default locale writes decimals with a comma, yet the details must still read
		// "$12.50". The locale is restored in finally so that later tests keep the default.
		Locale.setDefault(Locale.GERMANY);
		try {
			pick(done, calendar(done), TODAY);
			DispatchCalanderTest.callView(done, 2, 0).performClick();
		} finally {
			Locale.setDefault(was);
		}
		String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(details, details.startsWith("Name : Eve\n") && details.contains("Amount : $12.50\n"));
	}
}
