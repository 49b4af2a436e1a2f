/*
 * Draws a marker bitmap at a fixed map point, turned by a heading given as text, and treats taps
 * inside the drawn bitmap as hits. The constructor decodes and rotates the image once. Each draw
 * projects the point to screen pixels, picks an offset from the rotation band, and stores the
 * projected point in x and y. The tap test rebuilds the same rectangle from those stored values,
 * so it reflects the marker as of the last draw.
 */
package com.at.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class MyFloatingOverlay extends Overlay {	
	private Point offset = new Point(); 
	protected String Tag = "default"; 
	private int mapViewWidth = 0; 
	private int mapViewHeight = 0; 
	private int xCenterOffset = 0; 
	private int yCenterOffset = 0; 
	/**
	 * Screen position of geoPoint from the most recent draw. It stays 0 until draw runs, so an
	 * earlier tap is tested against a box at the top-left corner.
	 */
	int x;
	int y;
	double rotate = 0.0;
	private MapView cMap; 
	private Bitmap image; 
	private Context ctx; 
	public GeoPoint geoPoint = null; 


	public MyFloatingOverlay(MapView m, Context c, int resId, int offsetX, int offsetY, GeoPoint geoPoint, String rotate) { 
		super(); 
		cMap = m;
		offset.x = offsetX;
		offset.y = offsetY;
		try {
			this.rotate = Double.parseDouble(rotate);
		} catch (Exception e) {
			// Non-numeric or null text leaves rotate at 0.0, which draw places in the upright band
			// (355 to 15 degrees).
			this.rotate = 0.0;
		}
		image = BitmapFactory.decodeResource(c.getResources(), resId); 
		// The target size equals the current size, so both scale factors are 1 and only the
		// rotation changes the bitmap. A turned bitmap grows to hold its corners: a 20x20 image at
		// 45 degrees comes back roughly 28 pixels square.
		image = this.getResizedBitmap(image, image.getHeight(), image.getWidth(), (float)this.rotate);
		ctx = c;
		this.geoPoint = geoPoint;
		//calculate the center offset of the map
		mapViewHeight = m.getHeight(); 
		mapViewWidth = m.getWidth(); 
		xCenterOffset = mapViewWidth/2; 
		yCenterOffset = mapViewHeight/2; 
	} 

	@Override 
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) { 
		super.draw(canvas, mapView, shadow); 
		Paint paint = new Paint(); 
		paint.setAntiAlias(true);  
		Point myScreenCoords = new Point();   

		mapView.getProjection().toPixels(geoPoint, myScreenCoords); 
		paint.setStrokeWidth(1); 
		paint.setARGB(255, 255, 255, 255); 
		paint.setStyle(Paint.Style.STROKE); 
		// These bands and offsets must match tapOnMe. For example, rotate 45 fits neither band and
		// is drawn 15 pixels left of the point and 36 above it.
		if( (rotate >= 80 && rotate <= 100 ) || (rotate >= 260 && rotate <= 280)){
			canvas.drawBitmap(image, myScreenCoords.x, myScreenCoords.y-18, paint);
		}else if( (rotate >= 355 || rotate <= 15 ) || (rotate >= 170 && rotate <= 190)){
			canvas.drawBitmap(image, myScreenCoords.x, myScreenCoords.y-18, paint);
		}else{
			canvas.drawBitmap(image, myScreenCoords.x - 15, myScreenCoords.y-36, paint);
		}
		x=myScreenCoords.x;
		y=myScreenCoords.y;

		return false;
	} 


	protected boolean tapOnMe(GeoPoint p, MapView m) {
		Projection pr = m.getProjection();

		int minX=0, minY=0;

		if( (rotate >= 80 && rotate <= 100 ) || (rotate >= 260 && rotate <= 280)){
			minX=x;//actual X of GeoPoint
			minY=y-18;
		}else if( (rotate >= 355 || rotate <= 15 ) || (rotate >= 170 && rotate <= 190)){
			minX=x;//actual X of GeoPoint
			minY=y-18;
		} else{
			minX=x-15;
			minY=y-36;
		}

		// The box uses the rotated bitmap's size, and both edges count as hits.
		int maxX=minX+image.getWidth();
		int maxY=minY+image.getHeight();

		Point pt = pr.toPixels(p, null);

		if( pt.x >= minX && pt.y >= minY && pt.x  <= maxX && pt.y <= maxY)
		{ 
			return true;
		}
		else
		{
			return false;
		}
	}


	public boolean onTap(GeoPoint p, MapView m) {
		return tapOnMe(p, m);
	}

	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth, float rotation) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// RECREATE THE NEW BITMAP
		matrix.postRotate(rotation);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;		
	} 

}
