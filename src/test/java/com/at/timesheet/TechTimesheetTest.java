/*
 * Runs the tech's own timesheet screen against the backend: it shows the latest status, when it
 * began and how long it has lasted. Changing the status posts a row carrying the last location fix
 * and pushes a message to the admin's phone. signInOnPhone, which other tests also use, stores a
 * registration id and clears the saved credentials before signing in. The failure test points the
 * app at an unreachable address and checks that nothing changes and no push goes out.
 */
package com.at.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.soplite.R;
import com.at.triage.MainScreenOption;

import java.time.LocalDateTime;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TechTimesheetTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();




	/** Signs in on a phone whose GCM registration id is key, after the last user logged out. */
	public static Intent signInOnPhone(String user, String password, String key) throws Exception {
		Application app = TestHost.device();
		// The registration id stored here is the push target later found for that user, as the
		// admin-phone key below shows.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", key).commit();
		// Blank saved credentials make each call a fresh login after the previous user left.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sopuser", "").putString("soppassword", "").commit();
		return TestHost.signIn(user, password);
	}


	private static String text(TechTimesheet sheet, int id) {
		return ((TextView) sheet.findViewById(id)).getText().toString();
	}

	@Test
	public void techChangesHisStatusAndTheAdminIsTold() throws Exception {
		// Three phones register, and only the admin's key may receive the push.
		signInOnPhone("admin", "admin1", "admin-phone");
		signInOnPhone("dave", "dave1", "dave-phone");
		Intent next = signInOnPhone("tom", "tom1", "tom-phone");
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, next).setup().get();
		menu.findViewById(R.id.button0).performClick();
		final TechTimesheet sheet = Robolectric
				.buildActivity(TechTimesheet.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// "n/a" means the tech has no status row yet.
		TestHost.waitFor(() -> text(sheet, R.id.textcurstate).equals("n/a"));
		assertEquals("tom", text(sheet, R.id.textfor));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-74.25);
		// The fix is delivered before the change so the new row carries 40.5, -74.25.
		shadowOf((LocationManager) sheet.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		sheet.findViewById(R.id.butchangeState).performClick();
		// Item 0 of the status list leads to "On the clock".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestHost.waitFor(() -> text(sheet, R.id.textcurstate).equals("On the clock") && host.server.gcmSent().size() > 0);
		// A status just set has lasted zero.
		assertEquals("00:00:00", text(sheet, R.id.textduration));

		// Waits to catch any extra pushes: exactly one must go out, to the admin's key and not to
		// the other tech's.
		Thread.sleep(300);
		assertEquals(1, host.server.gcmSent().size());
		Map<String, String> push = host.server.gcmSent().get(0);
		assertEquals("admin-phone", push.get("registration_id"));
		assertEquals("tom change status to On the clock", push.get("data.msg"));
		JSONObject row = new JSONArray(TestHost.post("viewallTimesheet.php", "username", "tom")).getJSONObject(0);
		assertEquals("40.5,-74.25", row.getString("lati") + "," + row.getString("longi"));
	}

	@Test
	public void showsOnlyHisLatestRowWithSinceAndDuration() throws Exception {
		// Both of the tech's rows share one clock time, and the later-posted Lunch is the one
		// shown; the other user's newer row is ignored.
		host.server.setClock(LocalDateTime.of(2024, 3, 4, 8, 15));
		TestHost.post("addtimesheet.php", "username", "tom", "status", "On the clock");
		TestHost.post("addtimesheet.php", "username", "tom", "status", "Lunch");
		host.server.setClock(LocalDateTime.of(2024, 3, 5, 10, 20));
		TestHost.post("addtimesheet.php", "username", "ann", "status", "Break");
		TestHost.signIn("tom", "tom1");

		final TechTimesheet sheet = Robolectric.buildActivity(TechTimesheet.class).setup().get();
		TestHost.waitFor(() -> text(sheet, R.id.textcurstate).equals("Lunch"));
		assertEquals("03-04-2024 08:15", text(sheet, R.id.textsince));
		// Measured to the backend clock: 08:15 one day to 10:20 the next is one day, two hours and
		// five minutes, shown as 01:02:05.
		assertEquals("01:02:05", text(sheet, R.id.textduration));
	}

	@Test
	public void aStatusChangeThatFailsSaysSoKeepsTheStatusAndTellsNoOne() throws Exception {
		signInOnPhone("admin", "admin1", "admin-phone");
		TestHost.post("addtimesheet.php", "username", "tom", "status", "Lunch");
		signInOnPhone("tom", "tom1", "tom-phone");
		final TechTimesheet sheet = Robolectric.buildActivity(TechTimesheet.class).setup().get();
		TestHost.waitFor(() -> text(sheet, R.id.textcurstate).equals("Lunch"));

		// Every later request fails, including the status change.
		CommonStrings.SIGNUPURL = "http://127.0.0.1:1/soplite/";
		sheet.findViewById(R.id.butchangeState).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits for either outcome, so a status wrongly changed fails the checks instead of timing
		// out.
		TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !text(sheet, R.id.textcurstate).equals("Lunch"));
		assertEquals("Error in Network Connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Lunch", text(sheet, R.id.textcurstate));
		// The progress bar is hidden again after the failure.
		assertFalse(sheet.findViewById(R.id.progressBar).isShown());
		// A status change that failed sends no push to anyone.
		assertEquals(0, host.server.gcmSent().size());
	}
}
