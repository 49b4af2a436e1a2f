/*
 * Tests the technician's job list (DispatchTech) against the stub SopServer. setUp seeds four
 * calls and a timesheet, registers the admin's push key, signs tom in and opens Jobs, then waits
 * until his calls and clock status are drawn. Tests drive each call's details dialog through tap,
 * press and status, then read back the server's record with call(id) and the pushes that the
 * server recorded in gcmSent. Push refreshes are simulated by setting
 * CommonStrings.flagupdatebyNoti, and some tests stop the server and restart it on the same port
 * to check that refreshing survives failures.
 */
package com.at.triage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.soplite.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SopServer;


@RunWith(RobolectricTestRunner.class)
public class DispatchTechTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	/**
	 * Schedules are posted in this ISO form; DAY is the MM-dd-yyyy form the list displays.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	static final String DAY = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

	private ActivityController<DispatchTech> board;


	/** A call as the New Call screen sends it. */
	static void addCall(String name, String tech, String status, String actiondate) throws Exception {
		// Fields as the form sends them, including "priroty" as spelled; amount 12.5 is the value
		// the invoice flow carries.
		TestHost.post("addCall.php", "name", name, "phone", "5551234", "address", "1 Main St",
				"city", "Springfield", "state", "CA", "zip", "90210", "priroty", "1", "tech", tech, "status", status,
				"payment", "Cash", "amount", "12.5", "actiondate", actiondate, "user", "dave");
	}

	/** tom: a call scheduled today 14:00 (id 1), an ASAP one (2), a Completed one (3); ann: one (4). */
	static void seedCalls() throws Exception {
		addCall("Fix boiler", "tom", "En Route", TODAY + " 14:00:00");
		// With this actiondate the list shows the call as "Scheduled: ASAP".
		addCall("Leaky tap", "tom", "On Site", "0000-00-00 00:00:00");
		addCall("Old job", "tom", "Completed", "0000-00-00 00:00:00");
		addCall("Ann job", "ann", "Assigned", "0000-00-00 00:00:00");
		// The admin's phone is registered for pushes; tom is on the clock.
		TestHost.post("login.php", "company", "Acme Service", "username", "admin", "password", "admin1", "key", "admin-phone");
		TestHost.post("addtimesheet.php", "username", "tom", "status", "On the clock");
	}

	/** Signs tom in, taps Jobs and waits for his calls. */
	static ActivityController<DispatchTech> openJobs() throws Exception {
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, TestHost.signIn("tom", "tom1"))
				.setup().get();
		// button2 is Jobs.
		menu.findViewById(R.id.button2).performClick();
		ActivityController<DispatchTech> c = Robolectric.buildActivity(DispatchTech.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		final DispatchTech tech = c.get();
		// Call views use their call ids as view ids, so view 1 exists once the calls are drawn.
		TestHost.waitFor(() -> tech.findViewById(1) != null && TestHost.screenText(tech).contains("On the clock"));
		return c;
	}

	/** Presses a dialog's button; returns the dialog shown last. */
	static AlertDialog press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// The condition is already true, so this returns after waitFor's first pass.
		TestHost.waitFor(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a call and a button of its details (MORE, MAP, STATUS); returns the dialog shown last. */
	static AlertDialog tap(DispatchTech tech, int call, int button) throws Exception {
		tech.findViewById(call).performClick();
		return press(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	/** Taps a call's STATUS and picks a status. */
	static void status(DispatchTech tech, int call, String status) throws Exception {
		// The status list follows CommonStrings.CUSTOMERSTATUSTECH, so a status name's index is
		// its item position.
		shadowOf(tap(tech, call, AlertDialog.BUTTON_NEUTRAL))
				.clickOnItem(Arrays.asList(CommonStrings.CUSTOMERSTATUSTECH).indexOf(status));
	}

	static JSONObject call(int id) throws Exception {
		// Scans all of tom's calls for the id; it returns null once the call is no longer among
		// them.
		JSONArray all = new JSONArray(TestHost.post("viewCallTech.php", "tech", "tom"));
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id)
				return all.getJSONObject(i);
		return null;
	}

	@Before
	public void setUp() throws Exception {
		seedCalls();
		board = openJobs();
	}

	@Test
	public void showsOpenCallsAndAStatusChangeReachesTheAdmin() throws Exception {
		final DispatchTech tech = board.get();
		String text = TestHost.screenText(tech);
		assertTrue(text, text.startsWith("Acme Service\ntom\nOn the clock\n"));
		assertTrue(text, text.contains("Fix boiler\nScheduled: " + DAY + " 14:00\nExpected Finish: 16:00\n"
				+ "1 Main St\nSpringfield\nEn Route\nCall Age = 00:00:0"));
		assertTrue(text, text.contains("Leaky tap\nScheduled: ASAP\n"));
		assertTrue(text, text.contains("Status Duration = 00:00:0"));
		// Completed calls and other techs' calls stay off the list.
		assertFalse(text, text.contains("Old job") || text.contains("Ann job"));

		status(tech, 2, "Waiting For Parts");
		// The change must both redraw the list and send exactly one push, to the registered admin
		// phone.
		TestHost.waitFor(() -> TestHost.screenText(tech).contains("Waiting For Parts") && host.server.gcmSent().size() == 1);
		assertEquals("Waiting For Parts", call(2).getString("status"));
		assertEquals("admin-phone", host.server.gcmSent().get(0).get("registration_id"));
		assertEquals("SOP call update form tom", host.server.gcmSent().get(0).get("data.msg"));
	}

	@Test
	public void pushRefreshesTheList() throws Exception {
		final DispatchTech tech = board.get();
		// The change is made on the server only; the list learns of it only when the push flag is
		// set.
		TestHost.post("updateCallstatus.php", "id", "1", "status", "On Site", "username", "dave");
		// A push sets the flag; the list's push check refreshes it.
		CommonStrings.flagupdatebyNoti = true;
		TestHost.waitFor(() -> !TestHost.screenText(tech).contains("En Route"));
		CommonStrings.flagupdatebyNoti = false;
		// The count in the heading is of this fetch alone.
		assertTrue(TestHost.screenText(tech).contains("\ntom (2) \n"));

		// The main thread is busy a while before it draws a push's fetch; later pushes are still taken.
		addCall("Next job", "tom", "Assigned", "0000-00-00 00:00:00");
		CommonStrings.flagupdatebyNoti = true;
		// Waits up to 20 seconds for the list to clear the flag, then 3 seconds more, so the next
		// push lands while the earlier fetch may still be pending.
		for (long end = System.currentTimeMillis() + 20000; CommonStrings.flagupdatebyNoti && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		Thread.sleep(3000);
		pushShows(tech, "Last job");
		// Next job must also appear, through either the first push's fetch or the later one.
		assertTrue(TestHost.screenText(tech).contains("Next job"));
	}

	/** Adds a call of tom's and sets the push flag; the list must show it. */
	static void pushShows(DispatchTech tech, String job) throws Exception {
		addCall(job, "tom", "Assigned", "0000-00-00 00:00:00");
		CommonStrings.flagupdatebyNoti = true;
		TestHost.waitFor(() -> TestHost.screenText(tech).contains(job));
	}

	@Test
	public void refreshGoesOnAfterFailedRequests() throws Exception {
		final DispatchTech tech = board.get();
		// Kept so that the restarted server listens where the app already points.
		int port = host.server.port();
		// A status change that fails while the backend is down.
		host.server.stop();
		status(tech, 2, "Waiting For Parts");
		TestHost.waitFor(() -> "Error in Network Connection".equals(ShadowToast.getTextOfLatestToast()));
		host.server = SopServer.start(port);
		pushShows(tech, "Job one");
		pushShows(tech, "Job two");

		// A reload that fails when the screen comes back (timesheet, calls and keys each toast).
		host.server.stop();
		final int toasts = ShadowToast.shownToastCount();
		board.pause().stop().restart().start().resume();
		// The timesheet, calls and keys reloads each toast their failure, so at least three new
		// toasts are expected.
		TestHost.waitFor(() -> ShadowToast.shownToastCount() >= toasts + 3);
		host.server = SopServer.start(port);
		pushShows(tech, "Job three");
	}

	@Test
	public void aStatusChangeWithoutNotificationKeysDoesNotCrash() throws Exception {
		ActivityController<DispatchTech> c = Robolectric.buildActivity(DispatchTech.class);
		// URLNoti is set before setup to a port where nothing answers, so the status change runs
		// without notification keys.
		c.get().URLNoti = "http://127.0.0.1:1/soplite/viewnotiid.php";
		final DispatchTech tech = c.setup().get();
		TestHost.waitFor(() -> tech.findViewById(2) != null);
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from every thread, because a crash on a background thread would not
		// fail the test by itself.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			status(tech, 2, "Waiting For Parts");
			TestHost.waitFor(() -> TestHost.screenText(tech).contains("Waiting For Parts"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// An empty list prints as "[]".
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void callAndMapHandThePhoneAndAddressOn() throws Exception {
		DispatchTech tech = board.get();
		PackageManager pm = tech.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Positive opens MORE, whose positive is the phone call; with telephony this starts
		// ACTION_CALL to the call's phone.
		press(tap(tech, 1, AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_POSITIVE);
		Intent dial = shadowOf(tech).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		press(tap(tech, 1, AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sorry call feature is not available in your device", ShadowToast.getTextOfLatestToast());

		// Negative is MAP: a maps view whose query joins address, city, state and zip with "+".
		tap(tech, 1, AlertDialog.BUTTON_NEGATIVE);
		Intent map = shadowOf(tech).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=1 Main St+Springfield+CA+90210", map.getDataString());
	}

	@Test
	public void extendedSendsThePickedFinish() throws Exception {
		final DispatchTech tech = board.get();
		status(tech, 1, "Extended");
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(picker).getIs24HourView());
		// The 24-hour picker starts at 16, the 14:00 schedule plus the two-hour call length.
		assertEquals(16, shadowOf(picker).getHourOfDay());
		picker.updateTime(17, 30);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		TestHost.waitFor(() -> TestHost.screenText(tech).contains("Expected Finish: 17:30") && host.server.gcmSent().size() == 1);
		assertEquals("Extended", call(1).getString("status"));
		// etime carries the picked finish as HH:mm.
		assertEquals("17:30", call(1).getString("etime"));

		// An unscheduled call On Site starts the picker at its last update plus the call length.
		status(tech, 2, "Extended");
		Calendar start = Calendar.getInstance();
		start.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(call(2).getString("lastupdated")));
		// Two hours is the call length that sign-in sets, the same gap as 14:00 to 16:00 above.
		start.add(Calendar.HOUR_OF_DAY, 2);
		picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.get(Calendar.HOUR_OF_DAY), shadowOf(picker).getHourOfDay());

		// A screen brought back in a new process has no call length (only sign-in sets it): the
		// picker starts at the scheduled time.
		CommonStrings.Calllength = "";
		status(tech, 1, "Extended");
		picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Without Calllength the picker starts at 14, the call's scheduled hour.
		assertEquals(14, shadowOf(picker).getHourOfDay());
	}

	@Test
	public void completedAsksFirst() throws Exception {
		final DispatchTech tech = board.get();
		status(tech, 2, "Completed");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you really want to complete the call?", shadowOf(confirm).getMessage().toString());
		// Declining leaves the call as it is; only the confirmed second try completes it.
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		status(tech, 2, "Completed");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// A completed call leaves the list, so view id 2 disappears.
		TestHost.waitFor(() -> tech.findViewById(2) == null && host.server.gcmSent().size() == 1);
		assertEquals("Completed", call(2).getString("status"));
	}

	@Test
	public void invoiceOpensTheEditScreenForTheCall() throws Exception {
		final DispatchTech tech = board.get();
		// Sets an etime on the server directly; the lifecycle cycle makes the list reload and show
		// it.
		TestHost.post("updateCallstatusTime.php", "id", "1", "status", "En Route", "etime", "18:45");
		board.pause().stop().restart().start().resume();
		TestHost.waitFor(() -> TestHost.screenText(tech).contains("18:45"));
		status(tech, 1, "Invoice");
		// The edit screen may start after a delay, so its intent is awaited.
		TestHost.waitFor(() -> shadowOf(tech).peekNextStartedActivity() != null);
		final DispatchUpdate edit = Robolectric.buildActivity(DispatchUpdate.class,
				shadowOf(tech).getNextStartedActivity()).setup().get();
		assertEquals("Invoice", ((Spinner) edit.findViewById(R.id.spinnerstatus)).getSelectedItem());
		edit.findViewById(R.id.butSave).performClick();
		TestHost.waitFor(() -> edit.isFinishing());
		assertEquals("Invoice", call(1).getString("status"));
		// Saving the edit screen keeps the call's schedule and etime and changes only its status.
		assertEquals(TODAY + " 14:00:00", call(1).getString("actiondate"));
		assertEquals("18:45", call(1).getString("etime"));
	}
}
