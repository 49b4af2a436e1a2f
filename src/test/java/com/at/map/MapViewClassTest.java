package com.at.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.soplite.R;
import com.at.timesheet.AllTimeSheetTest;
import com.at.timesheet.TechTimesheetTest;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.LocalDateTime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AllTimeSheetTest.HostGeocoder.class)
public class MapViewClassTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	private static final int GREEN = 0xff28b428, RED = 0xffdc1e1e, GRAY = 0xff8c8c8c, CALL = 0xff1e5ae6;

	private ActivityController<MapViewClass> controller;
	private MapView map;
	private Bitmap shot;

	@Before
	public void setUp() throws Exception {
		CommonStrings.FullAddress = "";
	}

	/** A report from the user's phone, at that time of the backend's clock. */
	private void report(String at, String user, double lat, double lon, double speed) throws Exception {
		host.server.setClock(LocalDateTime.parse(at));
		TestHost.post("addlocation.php", "username", user, "imei", user + "-phone",
				"lati", "" + lat, "longi", "" + lon, "speed", "" + speed, "altitude", "0", "heading", "0", "accuracy", "9");
	}

	/** Opens the map as the given user and waits for its overlays; then draws the screen. */
	private MapViewClass open(String user, String password, final int overlays, String shotName) throws Exception {
		TestHost.signIn(user, password);
		controller = Robolectric.buildActivity(MapViewClass.class).setup();
		map = (MapView) controller.get().findViewById(R.id.mapView);
		TestHost.waitFor(() -> map.getOverlays().size() == overlays && map.getWidth() > 0);
		shot = BitmapFactory.decodeFile(TestHost.screenshot(controller.get(), shotName).getPath());
		return controller.get();
	}

	private Point at(double lat, double lon) {
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	private int colour(Point p, int dx, int dy) {
		int[] origin = new int[2];
		map.getLocationInWindow(origin);
		return shot.getPixel(origin[0] + p.x + dx, origin[1] + p.y + dy);
	}

	/** The marker icon is drawn at (x - 15, y - 36); its middle is 12 px further. */
	private int markerColour(Point p) {
		return colour(p, -3, -24);
	}

	/** The titles of the options menu the screen makes. */
	private static String menu(MapViewClass screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += (i > 0 ? "," : "") + menu.getItem(i).getTitle();
		return titles;
	}

	private boolean tap(Point p, int dx, int dy) {
		Dialog before = ShadowDialog.getLatestDialog();
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x + dx, p.y + dy, 0));
		return ShadowDialog.getLatestDialog() != before;
	}

	@Test
	public void adminSeesEachTechAndTheCallAndOpensADevice() throws Exception {
		report("2024-03-05T10:00:00", "tom", 40.70, -74.00, 12);
		report("2024-03-05T10:00:00", "ann", 40.80, -73.90, 0);
		AllTimeSheetTest.HostGeocoder.give("5 Elm St", 40.75, -73.95);
		CommonStrings.FullAddress = "5 Elm St, Springfield, NJ, 07081";
		MapViewClass screen = open("admin", "admin1", 5, "h5-map");

		Point tom = at(40.70, -74.00), ann = at(40.80, -73.90);
		assertEquals(GREEN, markerColour(tom));
		assertEquals(RED, markerColour(ann));
		assertEquals(CALL, markerColour(at(40.75, -73.95)));
		assertEquals(Color.rgb(0, 160, 0), colour(tom, -40, 22));
		assertEquals(Color.rgb(200, 0, 0), colour(ann, -40, 22));

		assertEquals("Satellite View,Traffic View,Normal View", menu(screen));
		shadowOf(screen).clickMenuItem(0);
		assertTrue(map.isSatellite());
		shadowOf(screen).clickMenuItem(1);
		assertTrue(map.isTraffic());
		shadowOf(screen).clickMenuItem(2);
		assertFalse(map.isSatellite() || map.isTraffic());

		assertTrue(tap(tom, 5, -30));
		Dialog device = ShadowDialog.getLatestDialog();
		assertEquals("1\ntom\nMoving (4001)\n2024-03-05 10:00:00",
				((TextView) device.findViewById(R.id.webtext2)).getText().toString());
		assertEquals("5 Elm St\nSpringfield USA", ((TextView) device.findViewById(R.id.webtext211)).getText().toString());
	}

	@Test
	public void staleDeviceIsGrayAllFitAroundTheBoxCentreAndOnlyTheIconBoxTaps() throws Exception {
		report("2024-03-05T10:00:00", "dave", 40.60, -74.20, 30);
		report("2024-03-05T10:05:00", "tom", 40.70, -74.00, 12);
		MapViewClass screen = open("tom", "tom1", 4, "h5-map-tech");
		assertEquals("", menu(screen));

		Point dave = at(40.60, -74.20), tom = at(40.70, -74.00);
		assertEquals(GRAY, markerColour(dave));
		assertEquals(GREEN, markerColour(tom));
		Point centre = at(40.65, -74.10);
		assertTrue(Math.abs(centre.x - map.getWidth() / 2) <= 1 && Math.abs(centre.y - map.getHeight() / 2) <= 1);
		assertTrue(dave.x > 0 && dave.y < map.getHeight() && tom.x < map.getWidth() && tom.y > 0);
		assertTrue(Math.max((tom.x - dave.x) * 2.4 / map.getWidth(), (dave.y - tom.y) * 2.4 / map.getHeight()) > 1);

		assertFalse(tap(tom, -1, -30));
		assertFalse(tap(tom, 5, -11));
		assertFalse(tap(tom, 0, 0));
		assertTrue(tap(tom, 0, -36));
		assertTrue(tap(tom, 24, -12));
	}
}
