// Stand-in for the Google Maps v1 add-on API (com.google.android.maps, not on Maven Central),
// written from this app's calls only. Not the real library.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and the map view's pixels. Get one from MapView.getProjection();
 * toPixels and fromPixels are inverses (up to rounding).
 */
public interface Projection {

	/**
	 * Pixel position of in, relative to the view's top-left corner. Writes into out and returns
	 * it; a null out gets a new Point.
	 */
	Point toPixels(GeoPoint in, Point out);

	/** Map point under pixel (x, y) of the view. */
	GeoPoint fromPixels(int x, int y);
}
