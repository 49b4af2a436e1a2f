// Stand-in for the Google Maps v1 add-on API (com.google.android.maps, not on Maven Central),
// written from this app's calls only. Not the real library: no tiles are fetched or drawn.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain View that draws its overlays over a blank map. Positions use a simple linear
 * projection: the controller's centre sits at the middle of the view, and at zoom level z one
 * pixel is 360 / (256 * 2^z) degrees, across and down alike (latitude is linear too, grows
 * upwards). A tap (touch down and up without moving) becomes a GeoPoint through that projection
 * and is offered to the overlays' onTap, last added first, until one returns true.
 */
public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new LinearProjection();

	private boolean satellite = false;
	private boolean traffic = false;
	private ZoomControls zoomControls = null;

	private float downX;
	private float downY;
	private boolean tapCandidate = false;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		setWillNotDraw(false);
	}

	/** The live overlay list: add to or remove from it directly, then redraw. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	/** This stand-in shows no zoom buttons of its own. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Zoom buttons for the caller to place; this stand-in wires them to nothing (the app uses none).
	 */
	public ZoomControls getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
		}
		return zoomControls;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			controller.onViewSized();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long when = getDrawingTime();
		boolean again = false;
		// A copy, so an overlay may change the list while it draws.
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = 0; i < copy.size(); i++) {
			// Each overlay is drawn once, with shadow false. The real MapView draws every overlay
			// twice per frame, first with shadow true and then with false.
			if (copy.get(i).draw(canvas, this, false, when)) {
				again = true;
			}
		}
		if (again) {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapCandidate = true;
			return true;
		// A move only cancels the tap. Unlike in the real MapView, dragging does not pan the map.
		case MotionEvent.ACTION_MOVE:
			if (tapCandidate && moved(event)) {
				tapCandidate = false;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (tapCandidate && !moved(event)) {
				tapCandidate = false;
				performClick();
				GeoPoint p = projection.fromPixels(Math.round(event.getX()),
						Math.round(event.getY()));
				dispatchTap(p);
			}
			tapCandidate = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			tapCandidate = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}


	private boolean moved(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(event.getX() - downX) > slop
				|| Math.abs(event.getY() - downY) > slop;
	}

	/** Offers p to the overlays, last added first; stops at the first that returns true. */
	private boolean dispatchTap(GeoPoint p) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTap(p, this)) {
				return true;
			}
		}
		return false;
	}

	/** Degrees per pixel at zoom level z, for a 256-px world at zoom 0. */
	static double degreesPerPixel(int zoom) {
		return 360.0 / (256.0 * Math.pow(2, zoom));
	}

	/** The linear projection described on the class, read live from the controller. */
	private class LinearProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint center = controller.getCenter();
			// Latitude maps to pixels linearly here, unlike the real map's Mercator projection, so
			// points far from the equator land on different pixels than they would on a real map.
			double pixelsPerMicrodegree = 1.0 / (degreesPerPixel(controller.getZoom()) * 1E6);
			double dx = ((double) in.getLongitudeE6() - center.getLongitudeE6())
					* pixelsPerMicrodegree;
			double dy = ((double) in.getLatitudeE6() - center.getLatitudeE6())
					* pixelsPerMicrodegree;
			out.x = (int) Math.round(getWidth() / 2.0 + dx);
			out.y = (int) Math.round(getHeight() / 2.0 - dy);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			GeoPoint center = controller.getCenter();
			double microdegreesPerPixel = degreesPerPixel(controller.getZoom()) * 1E6;
			double lon = center.getLongitudeE6() + (x - getWidth() / 2.0) * microdegreesPerPixel;
			double lat = center.getLatitudeE6() - (y - getHeight() / 2.0) * microdegreesPerPixel;
			return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
		}
	}
}
