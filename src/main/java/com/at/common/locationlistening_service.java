/*
 * A started service that takes every network-provider location update and posts each fix to
 * addlocation.php on a new thread. The post carries the saved user, the company and the device id.
 * getAllValues runs first so those fields hold the saved sign in, and onDestroy stops the updates.
 */
package com.at.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

/**
 * Reports the phone's location: each fix is posted to addlocation.php for the map and the boards.
 */
public class locationlistening_service extends Service implements LocationListener {

	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		CommonStrings.getAllValues(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A minimum time and distance of 0 means every update the provider gives reaches
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it only works as a started service.
		return null;
	}

	public void onLocationChanged(final Location location) {
		// Read on the calling thread, before the network work starts.
		final String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		new Thread(new Runnable() {
			public void run() {
				RestClient client = new RestClient(CommonStrings.SIGNUPURL + "addlocation.php");
				client.AddParam("username", CommonStrings.USERNAME);
				client.AddParam("companyid", CommonStrings.Companyid);
				client.AddParam("imei", imei);
				client.AddParam("lati", "" + location.getLatitude());
				client.AddParam("longi", "" + location.getLongitude());
				client.AddParam("speed", "" + location.getSpeed());
				client.AddParam("altitude", "" + location.getAltitude());
				client.AddParam("heading", "" + location.getBearing());
				client.AddParam("accuracy", "" + location.getAccuracy());
				// A failed post is dropped and not retried; each fix is sent once at most.
				try {
					client.Execute(2);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
