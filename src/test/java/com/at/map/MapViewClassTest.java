/*
 * Draws the map screen from device reports stored in the backend, screenshots it, and checks by
 * pixel colour which marker and label each device gets. It also checks the options menu, how the
 * view fits all devices, and which taps open a device dialog. report posts a location at a set
 * backend clock time. open signs in, builds the activity, waits for the expected overlay count and
 * a laid-out view, then decodes a screenshot into shot. at projects a coordinate to map pixels,
 * and colour reads the screenshot at that point shifted by the map's window origin. Call open
 * before at, colour or tap, since they use map and shot.
 */
package com.at.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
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

	/**
	 * Opaque ARGB colours expected at the middle of the moving, stopped, stale and call icons.
	 */
	private static final int GREEN = 0xff28b428, RED = 0xffdc1e1e, GRAY = 0xff8c8c8c, CALL = 0xff1e5ae6;

	private ActivityController<MapViewClass> controller;
	private MapView map;
	private Bitmap shot;

	@Before
	public void setUp() throws Exception {
		// Reset before each test; the first test sets this static to a call address and expects
		// the extra call marker it brings.
		CommonStrings.FullAddress = "";
	}

	/** A report from the user's phone, at that time of the backend's clock. */
	private void report(String at, String user, double lat, double lon, double speed) throws Exception {
		// Heading "0" keeps the icon in its near-north place, which markerColour assumes.
		report(at, user, lat, lon, speed, "0");
	}

	private void report(String at, String user, double lat, double lon, double speed, String heading) throws Exception {
		// The backend stamps each row with its clock, so setting the clock first fixes the
		// report's time, its staleness and the timestamp shown.
		host.server.setClock(LocalDateTime.parse(at));
		TestHost.post("addlocation.php", "username", user, "imei", user + "-phone",
				"lati", "" + lat, "longi", "" + lon, "speed", "" + speed, "altitude", "0", "heading", heading, "accuracy", "9");
	}

	/** Opens the map as the given user and waits for its overlays; then draws the screen. */
	private MapViewClass open(String user, String password, final int overlays, String shotName) throws Exception {
		TestHost.signIn(user, password);
		controller = Robolectric.buildActivity(MapViewClass.class).setup();
		map = (MapView) controller.get().findViewById(R.id.mapView);
		// Polls because overlays are added after the backend answers; the width check makes sure
		// layout is done before the projection is used.
		TestHost.waitFor(() -> map.getOverlays().size() == overlays && map.getWidth() > 0);
		shot = BitmapFactory.decodeFile(TestHost.screenshot(controller.get(), shotName).getPath());
		return controller.get();
	}

	private Point at(double lat, double lon) {
		// GeoPoint takes microdegrees, so 40.70 becomes 40700000; the cast truncates any
		// remainder.
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	private int colour(Point p, int dx, int dy) {
		int[] origin = new int[2];
		map.getLocationInWindow(origin);
		// Projection pixels are relative to the map view; adding the view's window origin maps
		// them into the activity screenshot.
		return shot.getPixel(origin[0] + p.x + dx, origin[1] + p.y + dy);
	}

	/** A marker heading near north is drawn at (x, y - 18); the icon's middle is 12 px further. */
	private int markerColour(Point p) {
		// With the box at (x, y - 18), the offset (12, -6) lands at (12, 12) inside it.
		return colour(p, 12, -6);
	}

	/** The titles of the options menu the screen makes. */
	private static String menu(MapViewClass screen) {
		RoboMenu menu = new RoboMenu(screen);
		// Calls onCreateOptionsMenu directly on a fake menu so the titles can be read; an empty
		// result means the screen added no items.
		screen.onCreateOptionsMenu(menu);
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += (i > 0 ? "," : "") + menu.getItem(i).getTitle();
		return titles;
	}

	private boolean tap(Point p, int dx, int dy) {
		// Returns true only when a new dialog became the latest, so a tap that opens nothing reads
		// as a miss.
		Dialog before = ShadowDialog.getLatestDialog();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time form one tap for the map's overlays.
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
		// Two devices each give an icon and a label overlay, and the call address adds one, hence
		// five; the tech test below waits for four.
		MapViewClass screen = open("admin", "admin1", 5, "h5-map");

		Point tom = at(40.70, -74.00), ann = at(40.80, -73.90);
		assertEquals(GREEN, markerColour(tom));
		assertEquals(RED, markerColour(ann));
		assertEquals(CALL, markerColour(at(40.75, -73.95)));
		// Each label is drawn in its device's report colour at (-40, +40) from its point.
		assertEquals(Color.rgb(0, 160, 0), colour(tom, -40, 40));
		assertEquals(Color.rgb(200, 0, 0), colour(ann, -40, 40));

		assertEquals("Satellite View,Traffic View,Normal View", menu(screen));
		// The items run in order satellite, traffic, normal; normal turns both modes off.
		shadowOf(screen).clickMenuItem(0);
		assertTrue(map.isSatellite());
		shadowOf(screen).clickMenuItem(1);
		assertTrue(map.isTraffic());
		shadowOf(screen).clickMenuItem(2);
		assertFalse(map.isSatellite() || map.isTraffic());

		// (5, -12) lands inside the heading-0 icon box that starts at (x, y - 18).
		assertTrue(tap(tom, 5, -12));
		Dialog device = ShadowDialog.getLatestDialog();
		// The dialog lists the backend row's device id, user, description with event code, and the
		// report's timestamp.
		assertEquals("1\ntom\nMoving (4001)\n2024-03-05 10:00:00",
				((TextView) device.findViewById(R.id.webtext2)).getText().toString());
		// HostGeocoder's first address line, then its second and third lines joined by a space.
		assertEquals("5 Elm St\nSpringfield USA", ((TextView) device.findViewById(R.id.webtext211)).getText().toString());
	}

	@Test
	public void staleDeviceIsGrayAllFitAroundTheBoxCentreAndOnlyTheIconBoxTaps() throws Exception {
		// This report is five minutes older than the backend's clock at the last post and is drawn
		// gray; a tech gets no menu.
		report("2024-03-05T10:00:00", "dave", 40.60, -74.20, 30);
		report("2024-03-05T10:05:00", "tom", 40.70, -74.00, 12);
		MapViewClass screen = open("tom", "tom1", 4, "h5-map-tech");
		assertEquals("", menu(screen));

		Point dave = at(40.60, -74.20), tom = at(40.70, -74.00);
		assertEquals(GRAY, markerColour(dave));
		assertEquals(GREEN, markerColour(tom));
		// The midpoint of the two reports must sit within a pixel of the view's centre, so the map
		// centres on the box around all devices.
		Point centre = at(40.65, -74.10);
		assertTrue(Math.abs(centre.x - map.getWidth() / 2) <= 1 && Math.abs(centre.y - map.getHeight() / 2) <= 1);
		assertTrue(dave.x > 0 && dave.y < map.getHeight() && tom.x < map.getWidth() && tom.y > 0);
		// Both points are on screen, and the larger span exceeds 1/2.4 of that side, which bounds
		// how loose the zoom may be.
		assertTrue(Math.max((tom.x - dave.x) * 2.4 / map.getWidth(), (dave.y - tom.y) * 2.4 / map.getHeight()) > 1);

		// The icon box spans x to x + 24 and y - 18 to y + 6. So (-1, -6) is left of it, (5, 7)
		// below it and (12, -19) above it, while the corners (0, -18) and (24, 6) hit.
		assertFalse(tap(tom, -1, -6));
		assertFalse(tap(tom, 5, 7));
		assertFalse(tap(tom, 12, -19));
		assertTrue(tap(tom, 0, -18));
		assertTrue(tap(tom, 24, 6));
	}

	@Test
	public void eachHeadingTapsWhereItsIconIsDrawn() throws Exception {
		report("2024-03-05T10:00:00", "tom", 40.70, -74.00, 12, "45");
		report("2024-03-05T10:00:00", "ann", 40.80, -73.90, 12, "90");
		open("admin", "admin1", 4, "h5-map-headings");
		Point tom = at(40.70, -74.00), ann = at(40.80, -73.90);
		// 45: the turned icon's box is drawn at (x - 15, y - 36); 90 at (x, y - 18).
		assertEquals(GREEN, colour(tom, 2, -19));
		assertEquals(GREEN, colour(ann, 12, -6));
		// (-12, -19) is 3 px inside the 45 degree box's left edge, so taps follow the drawn place
		// and not the north one.
		assertTrue(tap(tom, -12, -19));
		assertTrue(tap(ann, 12, -10));
	}

	@Test
	public void labelAndIconNearNorthUseTheirNorthPlace() throws Exception {
		MapView m = new MapView(host.app);
		// The checks rely on GeoPoint(0, 0) projecting to the centre (100, 100) of this 200 by 200
		// view.
		m.layout(0, 0, 200, 200);
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Heading "358" counts as near north, so the label keeps its north offset of (-40, +40).
		new MyFloatingOverlayWithText(m, host.app, 0, 0, 0, new GeoPoint(0, 0), "358", "tom", "0,160,0")
				.draw(new Canvas(b), m, false, 0);
		assertEquals(Color.rgb(0, 160, 0), b.getPixel(100 - 40, 100 + 40));
		b.eraseColor(0);
		new MyFloatingOverlayWithOutText(m, host.app, R.drawable.greencar, 0, 0, new GeoPoint(0, 0), "5", "tom")
				.draw(new Canvas(b), m, false, 0);
		// For heading "5" the icon box's corner is expected at (64, 82); the pixel checked is 12
		// px into it.
		assertEquals(GREEN, b.getPixel(100 - 36 + 12, 100 - 18 + 12));
	}

	@Test
	public void aDeviceWithoutASpeedLeavesTheWholeOnesShown() throws Exception {
		// A backend answer whose second device reports an empty speed.
		String tom = "{'deviceid':'1','username':'tom','description':'Moving','color':'0,160,0','DeviceType':'Pickup',"
				+ "'DeviceImei':'t','miles_driven':'0','heading':'0','declaration':'0','gps_status':'1','accelaration':'0',"
				+ "'speed':12,'altitude':0,'lati':40.7,'longi':-74,'timediff':0,'eventcode':'4001','satellitesfix':'0',"
				+ "'timestamp':'2024-03-05 10:00:00','gps_acuuracy':'9'}";
		// The second device copies the first with "12" replaced by an empty string, so its speed
		// is blank. Swapping the single quotes for double quotes makes the text valid JSON.
		final byte[] lastloc = ("[" + tom + "," + tom.replace("tom", "ann").replace("12", "''") + "]").replace('\'', '"').getBytes("UTF-8");
		TestHost.signIn("admin", "admin1");
		// Port 0 lets the system pick a free port; every path gets the same canned body.
		HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		canned.createContext("/", x -> {
			x.sendResponseHeaders(200, lastloc.length);
			x.getResponseBody().write(lastloc);
			x.close();
		});
		canned.start();
		try {
			// Points the app's base address at the canned server so the map's request reads this
			// body.
			CommonStrings.SIGNUPURL = "http://127.0.0.1:" + canned.getAddress().getPort() + "/";
			controller = Robolectric.buildActivity(MapViewClass.class).setup();
			map = (MapView) controller.get().findViewById(R.id.mapView);
			// Two overlays are the whole device's icon and label: the device without a speed adds
			// nothing and the other stays shown.
			TestHost.waitFor(() -> map.getOverlays().size() == 2);
		} finally {
			// Stopped in finally so a timeout does not leave the server bound.
			canned.stop(0);
		}
	}
}
