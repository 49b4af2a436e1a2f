/*
 * Shows a map that polls a server for the latest position of each company device and draws one
 * marker per device, coloured by event code and age and shaped by device type. A background thread
 * started from onCreate fetches the JSON and parses it into parallel lists. It then posts to a
 * main-thread Handler that rebuilds every overlay and, after creation and after each resume or
 * restart, fits the view to all points. Polling repeats every 30 seconds while url contains
 * lastloc.php, and onDestroy empties url to end it. Tapping a device marker opens a detail dialog
 * with a reverse-geocoded address, and a second dialog method shows customer details.
 */
package com.at.map;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapViewClass extends MapActivity implements View.OnClickListener {

	/**
	 * When false, the polling loop keeps sleeping in 30-second steps but skips the fetch and the
	 * redraw.
	 */
	protected boolean RunningFlag = true;
	/**
	 * Loop condition of the polling thread, set only by updateCurrentFlag from url; once false,
	 * the thread exits after its current iteration.
	 */
	boolean RefreshLastLocation = false;
	/**
	 * True makes the next AddOverLays fit the view to all points. It is cleared after one fit so
	 * later polls keep the user's pan and zoom, and it is set again on resume and restart.
	 */
	boolean zoomcounter = true;
	private MapView myMapView = null;
	private MapController mc;

	private ZoomControls mZoom = null;
	int ImageId;
	private List<Overlay> list = null;

	private MyFloatingOverlay Overlay = null;
	/**
	 * Bounds in microdegrees of every point drawn since the last reset. They start at the opposite
	 * extremes so the first point sets both ends. The polling thread resets them before each
	 * repeated fetch, and AddOverLays only widens them.
	 */
	int minLat = Integer.MAX_VALUE;
	int maxLat = Integer.MIN_VALUE;
	int minLon = Integer.MAX_VALUE;
	int maxLon = Integer.MIN_VALUE;

	/**
	 * Parallel lists filled by ParseResponse, with one entry per device at the same index;
	 * AddOverLays reads them by that index.
	 */
	private ArrayList<String> deviceid = new ArrayList<String>();
	private ArrayList<String> timestamp = new ArrayList<String>();
	private ArrayList<String> eventcode = new ArrayList<String>();
	private ArrayList<Double> lati = new ArrayList<Double>();
	private ArrayList<Double> longi = new ArrayList<Double>();
	private ArrayList<Double> altitude = new ArrayList<Double>();
	private ArrayList<Double> speed = new ArrayList<Double>();
	private ArrayList<String> accelaration = new ArrayList<String>();
	private ArrayList<String> declaration = new ArrayList<String>();
	private ArrayList<String> heading = new ArrayList<String>();
	private ArrayList<String> miles_driven = new ArrayList<String>();
	private ArrayList<String> DeviceImei = new ArrayList<String>();
	private ArrayList<String> DeviceType = new ArrayList<String>();
	private ArrayList<String> color = new ArrayList<String>();
	private ArrayList<String> description = new ArrayList<String>();
	private ArrayList<Integer> timediff = new ArrayList<Integer>();
	private ArrayList<String> name = new ArrayList<String>();
	private ArrayList<String> gps_acuuracy = new ArrayList<String>();
	private ArrayList<String> satellitesfix = new ArrayList<String>();
	ArrayList<String> gps_status = new ArrayList<String>();
	/**
	 * Holds the point geocoded from CommonStrings.FullAddress. Only its first entry is drawn, with
	 * the call icon, and that point also counts toward the zoom bounds.
	 */
	private ArrayList<GeoPoint> Geopoint = new ArrayList<GeoPoint>();

	/**
	 * Used only by Annotate, to parse the device timestamp for a log line.
	 */
	SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set once when the activity object is created, so Annotate compares against creation time,
	 * not the time of the tap.
	 */
	Date currentdate = new Date();
	private ProgressBar progressBar;
	/**
	 * Its value decides polling: updateCurrentFlag keeps RefreshLastLocation true only while it
	 * contains lastloc.php, and onDestroy empties it to end the loop.
	 */
	private String url = CommonStrings.SIGNUPURL + "lastloc.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		myMapView = (MapView) (findViewById(R.id.mapView));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		mZoom = (ZoomControls) myMapView.getZoomControls();

		myMapView.setBuiltInZoomControls(true);

		// A live reference to the map's overlay list; AddOverLays clears and refills it on every
		// refresh.
		list = myMapView.getOverlays();

		progressBar.setVisibility(View.GONE);

		// Starts the background fetch before the address below is geocoded, so Geopoint may still
		// be empty when the first result is drawn; any later redraw includes the point.
		GetUpdatedList();
		System.gc();

		// Geocoding runs only when a full address is set. FindLatiLongi returns null on any
		// failure, and then no address marker is added.
		if (!(CommonStrings.FullAddress.equals(""))) {
			GeoPoint geopoint = FindLatiLongi(CommonStrings.FullAddress);
			System.out.println(CommonStrings.FullAddress);

			if (!(geopoint == null)) {
				Geopoint.add(geopoint);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only the admin and dispatcher roles get the three map-mode items; other roles get an
		// empty menu, though true is still returned. Item ids 0 to 2 match the cases in
		// onOptionsItemSelected.
		if (CommonStrings.ROLE.equals("admin")
				|| CommonStrings.ROLE.equals("dispatcher")) {

			menu.add(0, 0, 0, "Satellite View");
			menu.add(1, 1, 1, "Traffic View");
			menu.add(2, 2, 2, "Normal View");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Satellite and traffic are switched on independently, so picking both leaves both on;
		// only Normal View turns both off.
		switch (item.getItemId()) {
		case 0:

			myMapView.setSatellite(true);

			break;
		case 1:
			myMapView.setTraffic(true);
			break;
		case 2:
			myMapView.setSatellite(false);
			myMapView.setTraffic(false);
			break;

		}

		return false;
	}

	private void GetUpdatedList() {

		// Must run before the thread starts, since the loop tests RefreshLastLocation right after
		// the first fetch.
		updateCurrentFlag();

		progressBar.setVisibility(View.VISIBLE);
		// The network call runs off the UI thread; results reach the screen only through handler,
		// which runs AddOverLays on the main thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ConnectToServer();
				// Sent even when offline or after a failed request, so the map is redrawn from
				// whatever lists are current and the progress bar is hidden.
				handler.sendEmptyMessage(0);
				// Poll the last locations every 30 seconds while the refresh flag is set
				while (RefreshLastLocation) {
					try {
						// Sleep comes first, so after the initial fetch a new fetch starts about
						// every 30 seconds plus request time; an interruption only ends the wait
						// early.
						Thread.sleep(1000 * 30);
					} catch (Exception e) {

					}
					System.gc();
					if (RunningFlag) {
						// Bounds are reset before each repeated fetch so that old positions no
						// longer widen them; the first fetch relies on the fields' initial values.
						minLat = Integer.MAX_VALUE;
						maxLat = Integer.MIN_VALUE;
						minLon = Integer.MAX_VALUE;
						maxLon = Integer.MIN_VALUE;
						ConnectToServer();
						handler.sendEmptyMessage(0);
					}

				}

			}
		});
		t.start();

	}

	@Override
	protected void onResume() {
		zoomcounter = true;
		// Re-reads url so the flag matches it; this does not start a new polling thread if the old
		// one has ended.
		updateCurrentFlag();
		super.onResume();

	}

	@Override
	protected void onRestart() {
		zoomcounter = true;
		updateCurrentFlag();
		super.onRestart();

	}

	@Override
	protected void onDestroy() {
		// Emptying url makes updateCurrentFlag clear RefreshLastLocation, so the polling thread
		// leaves its loop once its current iteration finishes.
		url = "";
		updateCurrentFlag();
		super.onDestroy();
	}

	public void updateCurrentFlag() {

		// Example: a url ending in lastloc.php sets the flag to true, and the empty string set in
		// onDestroy sets it to false.
		if (url.contains("lastloc.php")) {
			RefreshLastLocation = true;
		} else {
			RefreshLastLocation = false;
		}

	}

	// ******************Check Internet Connectivity**************//
	private boolean isOnline() {
		// A network that is connected or still connecting counts as online; no active network
		// gives null and so false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Posts the company id to url, then parses the response. A failed request is only printed, and
	 * parsing still runs on whatever getResponse returns. When offline, the toast handler runs
	 * instead and the lists stay unchanged.
	 */
	protected void ConnectToServer() {
		if (isOnline()) {

			RestClient client = new RestClient(url);
			client.AddParam("companyid", CommonStrings.Companyid);
			try {
				client.Execute(2);
			} catch (Exception e) {
				System.out.println("2180" + e.toString());

			}
			try {
				ParseResponse(client.getResponse());
			} catch (Exception e) {
				System.out.println("125  " + e.toString());
			}
		} else {
			handler1.sendEmptyMessage(0);
		}
	}

	/**
	 * A null response leaves the previous lists untouched. Otherwise every list is replaced, and
	 * entry i of each list describes the same device. AddOverLays counts entries by DeviceImei and
	 * reads every other list at the same index, so DeviceImei grows last, once the whole element
	 * has been read. A missing key or wrong type ends parsing at that element.
	 */
	private void ParseResponse(String response) {
		if (response != null) {

			deviceid = new ArrayList<String>();
			timestamp = new ArrayList<String>();
			eventcode = new ArrayList<String>();
			lati = new ArrayList<Double>();
			longi = new ArrayList<Double>();
			altitude = new ArrayList<Double>();
			speed = new ArrayList<Double>();
			accelaration = new ArrayList<String>();
			declaration = new ArrayList<String>();
			heading = new ArrayList<String>();
			miles_driven = new ArrayList<String>();
			DeviceImei = new ArrayList<String>();
			DeviceType = new ArrayList<String>();
			color = new ArrayList<String>();
			description = new ArrayList<String>();
			timediff = new ArrayList<Integer>();
			name = new ArrayList<String>();
			gps_acuuracy = new ArrayList<String>();
			satellitesfix = new ArrayList<String>();
			gps_status = new ArrayList<String>();

			try {
				// The response must be a top-level JSON array of objects. Otherwise the
				// constructor throws and every list stays empty after the reset above, so the map
				// shows no devices.
				JSONArray resResponce = new JSONArray(response);
				for (int i = 0; i < resResponce.length(); i++) {
					JSONObject c = resResponce.getJSONObject(i);

					deviceid.add(c.getString("deviceid").trim());
					name.add(c.getString("username").trim());
					description.add(c.getString("description").trim());
					color.add(c.getString("color").trim());
					DeviceType.add(c.getString("DeviceType").trim());
					miles_driven.add(c.getString("miles_driven").trim());
					heading.add(c.getString("heading").trim());
					declaration.add(c.getString("declaration").trim());

					gps_status.add(c.getString("gps_status").trim());
					accelaration.add(c.getString("accelaration").trim());
					// getDouble and getInt throw when a value cannot be read as a number, which
					// ends parsing at this element.
					speed.add(c.getDouble("speed"));
					altitude.add(c.getDouble("altitude"));
					longi.add(c.getDouble("longi"));
					lati.add(c.getDouble("lati"));
					timediff.add(c.getInt("timediff"));
					eventcode.add(c.getString("eventcode").trim());
					satellitesfix.add(c.getString("satellitesfix").trim());
					timestamp.add(c.getString("timestamp").trim());
					gps_acuuracy.add(c.getString("gps_acuuracy").trim());
					DeviceImei.add(c.getString("DeviceImei").trim());

				}

			} catch (Exception e) {
				System.out.println("216  " + e.toString());
			}
		}
	}

	/**
	 * Created on the main thread as a field, so the toast shows on the UI thread even though
	 * ConnectToServer runs on the polling thread.
	 */
	private Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(),
					"Intenet connectivity issue ....", Toast.LENGTH_LONG)
					.show();
			;
		}
	};

	/**
	 * Runs AddOverLays on the main thread, where the overlays and views are changed, and hides the
	 * progress bar shown by GetUpdatedList.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			AddOverLays();
			progressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * Forward-geocodes the text and uses the first of up to five matches, in microdegrees. A null
	 * result gives null; an empty list or any geocoder failure is caught and also gives null.
	 * Example: latitude 12.5 becomes 12500000.
	 */
	public GeoPoint FindLatiLongi(String Address1) {
		GeoPoint point;
		Geocoder geocoder = new Geocoder(this);
		try {
			List<Address> address = geocoder.getFromLocationName(Address1, 5);
			if (address == null) {
				point = null;
			} else {
				Address location = address.get(0);
				point = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
			}

		} catch (Exception e) {
			System.out.println("244  " + e.toString());
			point = null;
		}
		return point;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View arg0) {

	}

	protected void AddOverLays() {
		// Every overlay, the address marker included, is dropped and rebuilt from the current
		// lists on each refresh.
		list.clear();
		if (Geopoint.size() != 0) {
			final GeoPoint geoPoint = Geopoint.get(0);

			mc = myMapView.getController();
			// The address marker uses the call icon and heading 0. Its tap only reports whether it
			// was hit and opens no dialog.
			Overlay = new MyFloatingOverlay(myMapView, MapViewClass.this,
					R.drawable.call, 0, 0, geoPoint, "0") {
				@Override
				public boolean onTap(GeoPoint p, MapView mapView) {
					return tapOnMe(p, mapView);
				}
			};

			list.add(Overlay);
			myMapView.postInvalidate();

			// The address point widens the bounds, so the first fit covers it as well.
			int lat = geoPoint.getLatitudeE6();
			int lon = geoPoint.getLongitudeE6();

			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		// The count comes from DeviceImei, which ParseResponse fills last for each element, so
		// every other list has at least this many entries.
		for (int i = 0; i < DeviceImei.size(); i++) {
			final String mDeviceImei = DeviceImei.get(i);
			final String mDeviceid = deviceid.get(i);
			final String mName = name.get(i);
			final String mColor = color.get(i);
			final String mDeviceType = DeviceType.get(i);
			final String mMiles_driven = miles_driven.get(i);
			final String mHeading = heading.get(i);
			final String mDeclaration = declaration.get(i);
			final String mAccelaration = accelaration.get(i);
			final int mTimediff = timediff.get(i);
			final String mEventcode = eventcode.get(i);
			final String mTimestamp = timestamp.get(i);
			final double mLati = lati.get(i);
			final double mLongi = longi.get(i);
			final double mAltitude = altitude.get(i);
			final double mSpeed = speed.get(i);
			final String mDescription = description.get(i);
			final String mGps_status = gps_status.get(i);
			final String mSatellitesfix = satellitesfix.get(i);
			final String mGps_acuuracy = gps_acuuracy.get(i);

			// Colour rule: a timediff of 1 or more gives gray. Otherwise event codes 4002 or 6012
			// give red, 4001 or 6011 give green, and any other code gives yellow. The device type
			// then picks the shape, and any unlisted type is drawn as a car. Example: timediff 0,
			// event 4001, type Boat gives deck_green.
			if (mTimediff < 1) {

				if (mEventcode.trim().equals("4002")
						|| mEventcode.trim().equals("6012")) {
					if (mDeviceType.equals("Van/SUV")) {
						ImageId = R.drawable.suv_red;
					} else if (mDeviceType.equals("Dump Truck")) {
						ImageId = R.drawable.truck_red;
					} else if (mDeviceType.equals("Boat")) {
						ImageId = R.drawable.deck_red;
					} else if (mDeviceType.equals("Pickup")) {
						ImageId = R.drawable.pickup_red;
					} else {
						ImageId = R.drawable.redcar;
					}

				} else if (mEventcode.trim().equals("4001")
						|| mEventcode.trim().equals("6011")) {
					if (mDeviceType.equals("Van/SUV")) {
						ImageId = R.drawable.suv_green;
					} else if (mDeviceType.equals("Dump Truck")) {
						ImageId = R.drawable.truck_green;
					} else if (mDeviceType.equals("Boat")) {
						ImageId = R.drawable.deck_green;
					} else if (mDeviceType.equals("Pickup")) {
						ImageId = R.drawable.pickup_green;
					} else {
						ImageId = R.drawable.greencar;
					}

				} else {
					if (mDeviceType.equals("Van/SUV")) {
						ImageId = R.drawable.suv_yellow;
					} else if (mDeviceType.equals("Dump Truck")) {
						ImageId = R.drawable.truck_yellow;
					} else if (mDeviceType.equals("Boat")) {
						ImageId = R.drawable.deck_yellow;
					} else if (mDeviceType.equals("Pickup")) {
						ImageId = R.drawable.pickup_yellow;
					} else {
						ImageId = R.drawable.yellowcar;
					}

				}
			} else {
				if (mDeviceType.equals("Van/SUV")) {
					ImageId = R.drawable.suv_gray;
				} else if (mDeviceType.equals("Dump Truck")) {
					ImageId = R.drawable.truck_gray;
				} else if (mDeviceType.equals("Boat")) {
					ImageId = R.drawable.deck_gray;
				} else if (mDeviceType.equals("Pickup")) {
					ImageId = R.drawable.pickup_gray;
				} else {
					ImageId = R.drawable.car_gray;
				}

			}
			// Degrees are scaled to microdegrees and truncated toward zero; for example 12.5
			// becomes 12500000 and -0.0000019 becomes -1.
			final GeoPoint geoPoint = new GeoPoint((int) (mLati * 1E6),
					(int) (mLongi * 1E6));
			mc = myMapView.getController();

			// Each marker captures its own final copies of the row, so a tap shows the data from
			// the fetch that drew it, even after the lists are replaced.
			Overlay = new MyFloatingOverlay(myMapView, MapViewClass.this,
					ImageId, 0, 0, geoPoint, mHeading) {
				@Override
				public boolean onTap(GeoPoint p, MapView mapView) {
					if (tapOnMe(p, mapView)) {
						Annotate(mDeviceImei, mDeviceid, mName, mColor,
								mDeviceType, mMiles_driven, mHeading,
								mDeclaration, mAccelaration, mTimediff,
								mEventcode, mTimestamp, mLati, mLongi, mSpeed,
								mDescription, mAltitude, mGps_status,
								mSatellitesfix, mGps_acuuracy);
						return true;
					} else {
						return false;
					}
				}
			};
			list.add(Overlay);
			myMapView.postInvalidate();
			int lat = geoPoint.getLatitudeE6();
			int lon = geoPoint.getLongitudeE6();

			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);

		}

		// A second pass adds the name labels after every marker, so the labels come later in the
		// overlay list than all the markers. ImageId here is the value the first loop left, the
		// last device's image, for every label.
		for (int i = 0; i < DeviceImei.size(); i++) {
			final String mDeviceImei = DeviceImei.get(i);
			final String mDeviceid = deviceid.get(i);
			final String mName = name.get(i);
			final String mColor = color.get(i);
			final String mDeviceType = DeviceType.get(i);
			final String mMiles_driven = miles_driven.get(i);
			final String mHeading = heading.get(i);
			final String mDeclaration = declaration.get(i);
			final String mAccelaration = accelaration.get(i);
			final int mTimediff = timediff.get(i);
			final String mEventcode = eventcode.get(i);
			final String mTimestamp = timestamp.get(i);
			final double mLati = lati.get(i);
			final double mLongi = longi.get(i);
			final double mAltitude = altitude.get(i);
			final double mSpeed = speed.get(i);
			final String mDescription = description.get(i);
			final String mGps_status = gps_status.get(i);
			final String mSatellitesfix = satellitesfix.get(i);
			final String mGps_acuuracy = gps_acuuracy.get(i);

			final GeoPoint geoPoint = new GeoPoint((int) (mLati * 1E6),
					(int) (mLongi * 1E6));
			mc = myMapView.getController();

			MyFloatingOverlayWithText Overlaytext = new MyFloatingOverlayWithText(
					myMapView, MapViewClass.this, ImageId, 0, 0, geoPoint, "0",
					mName, mColor) {
				@Override
				public boolean onTap(GeoPoint p, MapView mapView) {
					if (tapOnMe(p, mapView)) {
						Annotate(mDeviceImei, mDeviceid, mName, mColor,
								mDeviceType, mMiles_driven, mHeading,
								mDeclaration, mAccelaration, mTimediff,
								mEventcode, mTimestamp, mLati, mLongi, mSpeed,
								mDescription, mAltitude, mGps_status,
								mSatellitesfix, mGps_acuuracy);
						return true;
					} else {
						return false;
					}
				}
			};
			list.add(Overlaytext);

			// Fit all collected points into view once
			if (zoomcounter) {
				mc.setZoom(20);

				double fitFactor = 1.2;
				mc.zoomToSpan((int) (Math.abs(maxLat - minLat) * fitFactor),
						(int) (Math.abs(maxLon - minLon) * fitFactor));

				mc.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon
						+ minLon) / 2));

				zoomcounter = false;
			}

		}

	}

	/**
	 * Opens a detail dialog for one device. It uses the same colour rule as the map marker. It
	 * reverse-geocodes the device position for the address line.
	 */
	protected void Annotate(String mDeviceImei, final String mDeviceid,
			String mName, String mColor, String mDeviceType,
			String mMiles_driven, String mHeading, String mDeclaration,
			String mAccelaration, int mTimediff, String mEventcode,
			String mTimestamp, double mLati, double mLongi, double mSpeed,
			String mDescription, double mAltitude, String mGps_status,
			String mSatellitesfix, String mGps_acuuracy) {

		final Dialog m_dialog;

		m_dialog = new Dialog(this);
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		m_dialog.setContentView(R.layout.notation);
		// The dialog is shown before its views are filled; findViewById on it works once
		// setContentView has run.
		m_dialog.show();

		ImageView image = (ImageView) m_dialog.findViewById(R.id.image12);

		ImageView image_cross = (ImageView) m_dialog.findViewById(R.id.image);
		image_cross.setImageResource(R.drawable.button_cross_basic_red);
		TextView webtext = (TextView) m_dialog.findViewById(R.id.webtext);
		TextView webtext2 = (TextView) m_dialog.findViewById(R.id.webtext2);
		TextView webtext11 = (TextView) m_dialog.findViewById(R.id.webtext11);
		TextView webtext2_11 = (TextView) m_dialog
				.findViewById(R.id.webtext211);
		TextView webtext12 = (TextView) m_dialog.findViewById(R.id.webtext12);
		TextView webtext2_12 = (TextView) m_dialog.findViewById(R.id.webtext212);
		TextView webtextHeading = (TextView) m_dialog
				.findViewById(R.id.maintext);
		webtextHeading.setVisibility(View.VISIBLE);

		webtext.setTextSize(14);
		webtext2.setTextSize(14);
		webtext11.setTextSize(14);
		webtext12.setTextSize(14);
		webtext2_11.setTextSize(14);
		webtext2_12.setTextSize(14);

		try {
			// Only logs the parsed device time against currentdate, the activity creation time. A
			// timestamp not in the yyyy-MM-dd HH:mm:ss form just prints a stack trace.
			Log.i(""
					,
					DateFormat.parse(mTimestamp).getTime() + "   "
							+ currentdate.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Geocoder geocoder;
		// Stays null if reverse geocoding throws, and the block below handles that as an error.
		List<Address> addresses = null;

		geocoder = new Geocoder(this, Locale.getDefault());
		try {
			addresses = geocoder.getFromLocation(mLati, mLongi, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String AddressLast;
		// Builds the street line, then city and country, from the first three address lines. A
		// null or empty result throws here and falls back to a lone line break. Lines the geocoder
		// lacks come back null, and their text is removed by the replace.
		try {
			String address = addresses.get(0).getAddressLine(0);
			String city = addresses.get(0).getAddressLine(1);
			String country = addresses.get(0).getAddressLine(2);
			AddressLast = address + "\n" + city + " " + country;
			AddressLast = AddressLast.replace("null", "");

		} catch (Exception e) {
			AddressLast = "\n";
			e.printStackTrace();
		}

		// Same marker rule as AddOverLays, with the gray test first. It writes the shared ImageId
		// field, which AddOverLays sets again before each use.
		if (mTimediff >= 1) {
			if (mDeviceType.equals("Van/SUV")) {
				ImageId = R.drawable.suv_gray;
			} else if (mDeviceType.equals("Dump Truck")) {
				ImageId = R.drawable.truck_gray;
			} else if (mDeviceType.equals("Boat")) {
				ImageId = R.drawable.deck_gray;
			} else if (mDeviceType.equals("Pickup")) {
				ImageId = R.drawable.pickup_gray;
			} else {
				ImageId = R.drawable.car_gray;
			}
		} else {
			if (mEventcode.trim().equals("4002")
					|| mEventcode.trim().equals("6012")) {
				if (mDeviceType.equals("Van/SUV")) {
					ImageId = R.drawable.suv_red;
				} else if (mDeviceType.equals("Dump Truck")) {
					ImageId = R.drawable.truck_red;
				} else if (mDeviceType.equals("Boat")) {
					ImageId = R.drawable.deck_red;
				} else if (mDeviceType.equals("Pickup")) {
					ImageId = R.drawable.pickup_red;
				} else {
					ImageId = R.drawable.redcar;
				}
			} else if (mEventcode.trim().equals("4001")
					|| mEventcode.trim().equals("6011")) {
				if (mDeviceType.equals("Van/SUV")) {
					ImageId = R.drawable.suv_green;
				} else if (mDeviceType.equals("Dump Truck")) {
					ImageId = R.drawable.truck_green;
				} else if (mDeviceType.equals("Boat")) {
					ImageId = R.drawable.deck_green;
				} else if (mDeviceType.equals("Pickup")) {
					ImageId = R.drawable.pickup_green;
				} else {
					ImageId = R.drawable.greencar;
				}
			} else {
				if (mDeviceType.equals("Van/SUV")) {
					ImageId = R.drawable.suv_yellow;
				} else if (mDeviceType.equals("Dump Truck")) {
					ImageId = R.drawable.truck_yellow;
				} else if (mDeviceType.equals("Boat")) {
					ImageId = R.drawable.deck_yellow;
				} else if (mDeviceType.equals("Pickup")) {
					ImageId = R.drawable.pickup_yellow;
				} else {
					ImageId = R.drawable.yellowcar;
				}
			}
		}
		image.setImageResource(ImageId);

		if (!mGps_status.trim().equals("0")) {
		}

		if (mEventcode.trim().equals("6001")
				|| mEventcode.trim().equals("6002")
				|| mEventcode.trim().equals("4001")
				|| mEventcode.trim().equals("4002")) {
			// Labels and values sit in two views line by line, so these four label lines must stay
			// in step with the four value lines in webtext2.
			webtext.setText("Device ID:\nDriver Name:\nEvent:\nTimestamp:");
			webtext11.setText("Address:");
			webtext12.setText("\n\n");
			webtext2.setText(mDeviceid + "\n" + mName + "\n" + mDescription
					+ " (" + mEventcode + ")\n" + mTimestamp);
			webtext2_11.setText(AddressLast);
			webtext2_12.setText("\n\n");

		} else {
			webtext.setText("Device ID:\nDriver Name:\nEvent:\nTimestamp:");
			webtext11.setText("Address:");
			webtext12.setText("\n\n");
			webtext2.setText(mDeviceid + "\n" + mName + "\n" + mDescription
					+ " (" + mEventcode + ")\n" + mTimestamp);
			webtext2_11.setText(AddressLast);
			webtext2_12.setText("\n\n");
		}

		// Tapping the red cross dismisses the dialog through the captured final reference.
		image_cross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

	}

	/**
	 * Splits a count of minutes into days, hours within the day and minutes. Example: 1505 gives
	 * day 1, hour 25 % 24 = 1 and minute 5, so the result is 01day  01:05.
	 */
	private String SetValue(int total) {
		int day = (total / 24) / 60;
		int hr = (total / 60) % 24;
		int min = total % 60;

		return (Doubledigit(day) + "day  " + Doubledigit(hr) + ":" + Doubledigit(min));
	}

	// Pads a number to at least two digits
	private String Doubledigit(int data) {
		String data1 = data + "";
		// Only one-character text is padded, so a negative single digit such as -5 stays -5, and
		// 123 stays 123.
		if (data1.length() == 1) {
			data1 = "0" + data1;
		}
		return data1;
	}

	/**
	 * Fills the same layout with customer fields and the icon passed in. ImageId here is the
	 * parameter, which hides the field of the same name. The layout's address rows are hidden.
	 * cust_comment must not be null, since replaceAll is called on it.
	 */
	protected void AnnotateForCustomer(final String cust_id,
			String cust_name, String cust_address, String cust_city,
			String cust_state, String cust_zip, String cust_phone,
			String cust_tech, String cust_status, String cust_actiondate,
			String cust_comment, int ImageId) {

		final Dialog m_dialog;

		m_dialog = new Dialog(this);
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		m_dialog.setContentView(R.layout.notation);
		m_dialog.show();

		ImageView image = (ImageView) m_dialog.findViewById(R.id.image12);
		image.setImageResource(ImageId);

		ImageView image_cross = (ImageView) m_dialog.findViewById(R.id.image);
		image_cross.setImageResource(R.drawable.button_cross_basic_red);
		TextView webtext = (TextView) m_dialog.findViewById(R.id.webtext);
		TextView webtext2 = (TextView) m_dialog.findViewById(R.id.webtext2);
		TextView webtext11 = (TextView) m_dialog.findViewById(R.id.webtext11);
		TextView webtext2_11 = (TextView) m_dialog
				.findViewById(R.id.webtext211);
		TextView webtext12 = (TextView) m_dialog.findViewById(R.id.webtext12);
		TextView webtext2_12 = (TextView) m_dialog.findViewById(R.id.webtext212);
		TextView webtextHeading = (TextView) m_dialog
				.findViewById(R.id.maintext);
		webtextHeading.setVisibility(View.VISIBLE);

		webtext.setTextSize(14);
		webtext2.setTextSize(14);
		webtext11.setTextSize(14);
		webtext12.setTextSize(14);
		webtext2_11.setTextSize(14);
		webtext2_12.setTextSize(14);

		// The action date is shown as MM-dd-yyyy when it parses. Any parse failure leaves the
		// original text unchanged. Both formats use HH, the 24-hour field.
		try {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date MDate = format.parse(cust_actiondate);

			SimpleDateFormat format1 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			cust_actiondate = format1.format(MDate);
		} catch (Exception e) {
		}

		// Ten labels, one per line, matching the ten values set in webtext2 below, in the same
		// order.
		webtext.setText("Name:\nAddress:\nCity:\nState:\nZip:\nPhone:\nTech:\nStatus:\nAction date:\nComment:\n");

		// The customer view uses only the first label and value pair, so the address rows used by
		// Annotate are hidden.
		webtext11.setVisibility(View.GONE);
		webtext12.setVisibility(View.GONE);

		// Blanks the comment when it is the text "null", which the server sends when there is no
		// comment.
		webtext2.setText(cust_name + "\n" + cust_address + "\n" + cust_city
				+ "\n" + cust_state + "\n" + cust_zip + "\n" + cust_phone
				+ "\n" + cust_tech + "\n" + cust_status + "\n" + cust_actiondate
				+ "\n" + cust_comment.replaceAll("^null$", "") + "\n");

		webtext2_11.setVisibility(View.GONE);
		webtext2_12.setVisibility(View.GONE);

		image_cross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

	}

}
