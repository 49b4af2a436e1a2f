/*
 * Checks that signing in as a tech starts the location-listening service, that the service posts
 * each simulated fix to the backend, and that it stops reporting once destroyed.
 * serviceStartedAtSignIn builds the main menu after a fresh sign-in and reads the next service the
 * app started. fix pushes a network fix through the shadowed LocationManager, and last reads the
 * first row of a backend list answer. The test compares the backend's last-location rows before
 * and after the service is destroyed.
 */
package com.at.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.at.TestHost;
import com.at.timesheet.TechTimesheetTest;
import com.at.triage.MainScreenOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = host.app;
	}


	/** The service the main menu starts for the user. */
	private Intent serviceStartedAtSignIn(String user, String password) throws Exception {
		Robolectric.buildActivity(MainScreenOption.class, TechTimesheetTest.signInOnPhone(user, password, user)).setup();
		// Returns null when the menu started no service, as the admin sign-in below expects.
		return shadowOf(app).getNextStartedService();
	}

	private void fix(double lat, double lon, float speed) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setSpeed(speed);
		fix.setBearing(90);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static JSONObject last(String php) throws Exception {
		// Takes element 0 of the JSON array the backend returns, so it needs a non-empty answer.
		return new JSONArray(TestHost.post(php)).getJSONObject(0);
	}

	@Test
	public void techsPhoneReportsEachFixUntilTheServiceStops() throws Exception {
		// Only a tech's sign-in starts the service; the admin account's must start none.
		assertNull(serviceStartedAtSignIn("admin", "admin1"));
		Intent started = serviceStartedAtSignIn("tom", "tom1");
		assertEquals(locationlistening_service.class.getName(), started.getComponent().getClassName());
		ServiceController<locationlistening_service> service = Robolectric
				.buildService(locationlistening_service.class, started).create();
		fix(40.75, -73.99, 12.5f);
		// The service posts from its own work, so the test polls until the backend has a row for
		// the tech.
		TestHost.waitFor(() -> TestHost.post("lastloc.php").contains("tom"));
		JSONObject row = last("lastloc.php");
		// Speed and heading come through unchanged from the fix: 12.5 and the 90 that fix always
		// sets.
		assertEquals("356938035643809 40.75 -73.99 12.5 90.0", row.getString("DeviceImei") + " " + row.get("lati") + " "
				+ row.get("longi") + " " + row.get("speed") + " " + row.get("heading"));
		TestHost.post("addtimesheet.php", "username", "tom", "status", "On the clock");
		// Adding a timesheet row for the tech must leave the latitude that lastloc2.php reports at
		// the first fix's.
		assertEquals("40.75", last("lastloc2.php").getString("lati"));

		service.destroy();
		fix(41.0, -73.0, 0f);
		// The second fix is delivered after destroy, and the main looper is drained. The short
		// sleep gives any stray post time to land before the check that the latitude is still the
		// first fix's.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals("40.75", last("lastloc.php").getString("lati"));
	}
}
