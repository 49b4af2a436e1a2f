// Stand-in for the Google Maps v1 add-on API (com.google.android.maps, not on Maven Central),
// written from this app's calls only. Not the real library.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView. MapView calls the four-argument draw on every frame (which by
 * default calls the three-argument one) and offers taps through onTap.
 */
public abstract class Overlay {

	public Overlay() {
	}

	/** Draws this overlay. Does nothing by default. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Draws this overlay; when is the drawing time in milliseconds. Calls the three-argument
	 * draw by default. Returning true asks the map for another frame right away.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap at p. Returns true if this overlay used it. False by default. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Unlike the real Overlay, there are no touch, key or double-tap callbacks here.
		return false;
	}
}
