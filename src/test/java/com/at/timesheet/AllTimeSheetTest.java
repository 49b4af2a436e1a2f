/*
 * Fills the backend with timesheet rows at chosen clock times, then opens the all-timesheet report
 * from the admin menu or directly. It picks a date range and checks the rows, durations, totals,
 * CSV export and map link, the Go button during a load, and a failed load. HostGeocoder replaces
 * every Geocoder so addresses are fixed, and two latches can pause a load midway. pick sets both
 * dates through their dialogs, and show adds the Go tap and waits for the progress bar to go. row,
 * cells and summary read the adapter's views and the summary text.
 */
package com.at.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.soplite.R;
import com.at.triage.MainScreenOption;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = AllTimeSheetTest.HostGeocoder.class)
public class AllTimeSheetTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	/**
	 * The phone's geocoder (the host's part): every Geocoder the app makes finds one address, both
	 * ways. Robolectric's ShadowGeocoder keeps a result per instance and has no synchronous
	 * getFromLocationName.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static so every Geocoder the app creates returns the same address; give must run before
		 * any lookup, as setUp does.
		 */
		private static Address found;
		/** While held is set, each lookup counts reached down and waits until held is released. */
		static CountDownLatch held, reached;

		public static void give(String street, double lat, double lon) {
			found = new Address(Locale.US);
			found.setAddressLine(0, street);
			found.setAddressLine(1, "Springfield");
			found.setAddressLine(2, "USA");
			found.setLatitude(lat);
			found.setLongitude(lon);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
			// Tests set reached before held, so a non-null held always has a reached to count
			// down; the await blocks the app's loading thread.
			if (held != null) {
				reached.countDown();
				held.await();
			}
			// Returns the same single address for any coordinates and any max.
			return Collections.singletonList(found);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return Collections.singletonList(found);
		}
	}


	@Before
	public void setUp() throws Exception {
		HostGeocoder.give("1 Main St", 40.7128, -74.006);
	}


	/** A timesheet row as the tech's phone sends it, at that time of the backend's clock. */
	private void sheet(String user, String at, String status, String... place) throws Exception {
		// Rows take their time from the backend's clock; the space is swapped for T so
		// LocalDateTime.parse accepts the text.
		host.server.setClock(LocalDateTime.parse(at.replace(' ', 'T')));
		TestHost.post("addtimesheet.php", "username", user, "status", status,
				"lati", place.length > 0 ? place[0] : "0", "longi", place.length > 0 ? place[1] : "0");
	}

	private AllTimeSheet open() throws Exception {
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, TestHost.signIn("admin", "admin1"))
				.setup().get();
		menu.findViewById(R.id.button0).performClick();
		return Robolectric.buildActivity(AllTimeSheet.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks both days through their dialogs. */
	private static void pick(AllTimeSheet report, int... days) {
		// i is 0 for the start date and 3 for the end, indexing the year, month, day triples in
		// days.
		for (int i = 0; i < 6; i += 3) {
			report.findViewById(i == 0 ? R.id.butstartDate : R.id.butendDate).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The picker's months are zero based, so month 3 is passed as 2.
			picker.updateDate(days[i], days[i + 1] - 1, days[i + 2]);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Drains the main looper so the date listener runs before the next dialog opens.
			idle();
		}
	}

	/** Picks both days, taps Go and waits for the answer. */
	private void show(AllTimeSheet report, int... days) throws Exception {
		pick(report, days);
		final View progress = report.findViewById(R.id.progressBar);
		report.findViewById(R.id.butgo).performClick();
		// The progress bar leaves once the load ends, whether it succeeded or failed.
		TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	private static View row(AllTimeSheet report, int position) {
		// Builds the row view fresh from the adapter, whatever the list has laid out.
		return report.getListAdapter().getView(position, null, report.getListView());
	}

	private static String cells(AllTimeSheet report, int position) {
		String text = "";
		for (int id : new int[] { R.id.txtdate, R.id.txtPart, R.id.txtQty, R.id.txtCost, R.id.txtFrom })
			text += ((TextView) row(report, position).findViewById(id)).getText() + "|";
		return text;
	}

	private static String summary(AllTimeSheet report) {
		// Collapses runs of whitespace so line breaks in the summary do not affect the checks.
		return ((TextView) report.findViewById(R.id.Summary)).getText().toString().replaceAll("\\s+", " ");
	}

	@Test
	public void adminReportsATechsTwoDaysSharesItAndOpensALocation() throws Exception {
		sheet("tom", "2024-03-04 09:00:00", "On the clock", "40.7128", "-74.006");
		sheet("ann", "2024-03-04 09:30:00", "On the clock", "40.1", "-74.1");
		sheet("tom", "2024-03-04 12:00:00", "Lunch");
		sheet("tom", "2024-03-04 12:30:00", "On the clock", "40.7128", "-74.006");
		sheet("tom", "2024-03-04 17:00:00", "Off the clock");
		sheet("tom", "2024-03-05 08:00:00", "On the clock");
		sheet("ann", "2024-03-05 09:00:00", "Lunch");
		sheet("tom", "2024-03-05 10:00:00", "Break");
		// Sets "now" for the still-running break: 10:00 to 10:15 shows as 00:00:15 in
		// days:hours:minutes.
		host.server.setClock(LocalDateTime.of(2024, 3, 5, 10, 15));

		AllTimeSheet report = open();
		assertEquals("tom", ((Spinner) report.findViewById(R.id.textfor)).getSelectedItem());
		show(report, 2024, 3, 4, 2024, 3, 5);
		// Only the chosen tech's six rows appear; the other tech's two are left out.
		assertEquals(6, report.getListAdapter().getCount());
		// Each row ends at the next row's time, so 09:00 to 12:00 is 00:03:00. Its place resolves
		// through HostGeocoder to the first address line, then the next two joined.
		assertEquals("On the clock|03-04-2024  09:00:00|03-04-2024  12:00:00|00:03:00|1 Main St\nSpringfield USA|",
				cells(report, 0));
		assertEquals("Break|03-05-2024  10:00:00|Running|00:00:15|n/a|", cells(report, 5));
		// On the clock is 3 h + 4 h 30 + 2 h = 09:30, lunch is 30 minutes, and the break counts
		// its running 15 minutes.
		assertTrue(summary(report), summary(report).endsWith("On the Clock : 00:09:30 Lunch : 00:00:30 Break : 00:00:15"));

		// The export writes under external storage, which must exist first.
		Environment.getExternalStorageDirectory().mkdirs(); // as on the phone
		shadowOf(report).clickMenuItem(0);
		Intent send = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file name is the tech's name followed by six numeric parts.
		assertTrue(csv.getName(), csv.getName().matches("tom(_\\d+){6}\\.csv"));
		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		// The CSV spells each total as days, hours and minutes, and puts a semicolon where the
		// address had a line break.
		assertTrue(text, text.contains("On the Clock ,00 day 09 hrs 30 min\r\nLunch   ,00 day 00 hrs 30 min\r\n"));
		assertTrue(text, text.contains("On the clock,03-04-2024  09:00:00,03-04-2024  12:00:00,00 day 03 hrs 00 min,"
				+ "1 Main St;Springfield USA\r\nLunch,"));

		row(report, 0).findViewById(R.id.txtFrom).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Show this location on Map", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent map = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Confirming the dialog opens a view intent whose query is the row's latitude and
		// longitude joined by '+'.
		assertEquals("http://maps.google.com/maps?q=40.7128+-74.006", map.getDataString());
	}

	@Test
	public void totalsFollowTheStatusCaseRulesOverTheWholeDaysPicked() throws Exception {
		sheet("ann", "2024-03-03 23:59:59", "Break");
		sheet("ann", "2024-03-04 00:00:00", "ON THE CLOCK");
		sheet("tom", "2024-03-04 00:30:00", "Lunch");
		sheet("ann", "2024-03-04 01:00:00", "lunch");
		sheet("ann", "2024-03-04 01:30:00", "BREAK");
		sheet("ann", "2024-03-04 02:00:00", "Lunch");
		sheet("ann", "2024-03-04 03:00:00", "Off the clock");
		sheet("ann", "2024-03-05 23:59:59", "On the clock");
		sheet("ann", "2024-03-06 00:00:00", "Break");

		AllTimeSheet report = open();
		((Spinner) report.findViewById(R.id.textfor)).setSelection(1);
		show(report, 2024, 3, 4, 2024, 3, 5);
		String statuses = "";
		for (int i = 0; i < report.getListAdapter().getCount(); i++)
			statuses += cells(report, i).split("\\|")[0] + ";";
		// Rows outside the picked days are dropped: the break just before the start and the one at
		// midnight after the end. The row at 23:59:59 on the last day stays, and statuses keep
		// their case.
		assertEquals("ON THE CLOCK;lunch;BREAK;Lunch;Off the clock;On the clock;", statuses);
		// Only the exactly cased Lunch, 02:00 to 03:00, adds to lunch; the lower-case lunch and
		// the upper-case BREAK add nothing, so Break stays zero.
		assertTrue(summary(report), summary(report).endsWith("On the Clock : 00:01:00 Lunch : 00:01:00 Break : 00:00:00"));

		show(report, 2024, 3, 10, 2024, 3, 11);
		// A range with no rows empties the list and resets every total to zero.
		assertEquals(0, report.getListAdapter().getCount());
		assertTrue(summary(report), summary(report).endsWith("On the Clock : 00:00:00 Lunch : 00:00:00 Break : 00:00:00"));
	}

	@Test
	public void whileALoadRunsGoWaitsAndTheListShowsNoHalfBuiltRows() throws Exception {
		sheet("tom", "2024-03-04 09:00:00", "On the clock");
		sheet("tom", "2024-03-05 09:00:00", "Lunch", "40.7128", "-74.006");
		sheet("tom", "2024-03-05 10:00:00", "Off the clock");
		AllTimeSheet report = open();
		show(report, 2024, 3, 4, 2024, 3, 4);
		assertEquals(1, report.getListAdapter().getCount());

		View go = report.findViewById(R.id.butgo);
		pick(report, 2024, 3, 4, 2024, 3, 5);
		// reached is set before held so a lookup never finds held without reached.
		HostGeocoder.reached = new CountDownLatch(1);
		HostGeocoder.held = new CountDownLatch(1);
		try {
			go.performClick();
			HostGeocoder.reached.await(); // the load parses its second row
			ListView list = report.getListView(); // the user scrolls and taps the locations shown
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			// Taps each visible location while the load is paused; these must go through while
			// rows are still arriving.
			for (int i = 0; i < list.getChildCount(); i++)
				list.getChildAt(i).findViewById(R.id.txtFrom).performClick();
			// Go stays disabled while a load runs, so no second load can start.
			assertFalse(go.isEnabled());
		} finally {
			// Released in finally so the loading thread is never left blocked; nulling held lets
			// later lookups pass straight through.
			HostGeocoder.held.countDown();
			HostGeocoder.held = null;
		}
		final View progress = report.findViewById(R.id.progressBar);
		TestHost.waitFor(() -> progress.getVisibility() != View.VISIBLE);
		assertEquals(3, report.getListAdapter().getCount());
		assertTrue(go.isEnabled());
		// On the clock from one day's 09:00 to the next day's is a full day, 01:00:00, and lunch
		// runs one hour until the off row.
		assertTrue(summary(report), summary(report).endsWith("On the Clock : 01:00:00 Lunch : 00:01:00 Break : 00:00:00"));
	}

	@Test
	public void aFailedLoadSaysSoAndKeepsTheSheetShown() throws Exception {
		sheet("tom", "2024-03-04 09:00:00", "On the clock");
		AllTimeSheet report = open();
		show(report, 2024, 3, 4, 2024, 3, 4);
		// Points the base address at a local port the test expects to refuse, so the next load
		// fails.
		CommonStrings.SIGNUPURL = "http://127.0.0.1:1/soplite/";
		show(report, 2024, 3, 10, 2024, 3, 11);
		assertEquals("Error in Network Connection", ShadowToast.getTextOfLatestToast());
		// The failed load leaves the earlier single row in place.
		assertEquals(1, report.getListAdapter().getCount());
	}

	@Test
	public void aUserSharesHisOwnSheetUnderHisName() throws Exception {
		sheet("ann", "2024-03-04 09:00:00", "Lunch");
		TestHost.signIn("ann", "ann1");
		AllTimeSheet report = Robolectric.buildActivity(AllTimeSheet.class,
				new Intent(host.app, AllTimeSheet.class).putExtra("tech", "Single")).setup().get();
		show(report, 2024, 3, 4, 2024, 3, 4);
		assertTrue(cells(report, 0), cells(report, 0).startsWith("Lunch|03-04-2024  09:00:00|"));

		Environment.getExternalStorageDirectory().mkdirs();
		shadowOf(report).clickMenuItem(0);
		Intent send = shadowOf(report).getNextStartedActivity();
		// Both the subject and the file name use the signed-in user's name.
		assertEquals("Please check the Time Sheet for ann", send.getStringExtra(Intent.EXTRA_SUBJECT));
		File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(csv.getName(), csv.getName().startsWith("ann_"));
		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(text, text.contains("\r\nName: ,ann\r\n"));
	}
}
