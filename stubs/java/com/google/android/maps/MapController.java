// Stand-in for the Google Maps v1 add-on API (com.google.android.maps, not on Maven Central),
// written from this app's calls only. Not the real library.
package com.google.android.maps;

/**
 * Keeps a MapView's zoom level and centre. Every change redraws the view. There is no animation:
 * animateTo moves at once.
 */
public class MapController {

	private final MapView mapView;
	private int zoom = MapView.MIN_ZOOM;
	private GeoPoint center = new GeoPoint(0, 0);

	/** A span asked for before the view had a size; applied when it gets one. */
	private int pendingLatSpanE6 = -1;
	private int pendingLonSpanE6 = -1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Sets the zoom level, kept within MapView.MIN_ZOOM..MapView.MAX_ZOOM. Returns the level
	 * set.
	 */
	public int setZoom(int zoomLevel) {
		pendingLatSpanE6 = -1;
		pendingLonSpanE6 = -1;
		zoom = clampZoom(zoomLevel);
		mapView.invalidate();
		return zoom;
	}

	/** Centres the map on point at once. */
	public void animateTo(GeoPoint point) {
		if (point == null) {
			return;
		}
		center = point;
		mapView.invalidate();
	}

	/**
	 * Picks the largest zoom level at which a box of the given spans (microdegrees) fits inside
	 * the view. The centre does not change. If the view has no size yet, the request is kept
	 * and applied when it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		if (width <= 0 || height <= 0) {
			pendingLatSpanE6 = Math.abs(latSpanE6);
			pendingLonSpanE6 = Math.abs(lonSpanE6);
			return;
		}
		pendingLatSpanE6 = -1;
		pendingLonSpanE6 = -1;
		zoom = fittingZoom(Math.abs(latSpanE6), Math.abs(lonSpanE6), width, height);
		mapView.invalidate();
	}

	/** Called by MapView when it gets a size. */
	void onViewSized() {
		if (pendingLatSpanE6 >= 0 && pendingLonSpanE6 >= 0) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}

	int getZoom() {
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}

	static int fittingZoom(int latSpanE6, int lonSpanE6, int width, int height) {
		for (int z = MapView.MAX_ZOOM; z > MapView.MIN_ZOOM; z--) {
			// Latitude is tested linearly, like longitude. The real map uses the Mercator
			// projection, which stretches latitude away from the equator, so at high latitudes the
			// real library can pick a different level.
			double degreesPerPixel = MapView.degreesPerPixel(z);
			if (lonSpanE6 / 1E6 <= width * degreesPerPixel
					&& latSpanE6 / 1E6 <= height * degreesPerPixel) {
				return z;
			}
		}
		return MapView.MIN_ZOOM;
	}

	private static int clampZoom(int z) {
		if (z < MapView.MIN_ZOOM) {
			return MapView.MIN_ZOOM;
		}
		if (z > MapView.MAX_ZOOM) {
			return MapView.MAX_ZOOM;
		}
		return z;
	}
}
