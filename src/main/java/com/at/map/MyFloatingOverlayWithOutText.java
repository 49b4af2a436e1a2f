/*
 * Works like the plain floating marker, but also keeps a trimmed device id. The id's length is
 * used only to stretch the tap box downward. Draw projects geoPoint, offsets the pre-rotated
 * bitmap by rotation band, and saves the projected point in x and y. The tap test reuses that
 * saved point, so a tap is matched against the last drawn position.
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

public class MyFloatingOverlayWithOutText extends Overlay{ 

	private Point offset = new Point(); 
	protected String Tag = "default"; 
	private int mapViewWidth = 0; 
	private int mapViewHeight = 0; 
	private int xCenterOffset = 0; 
	private int yCenterOffset = 0; 
	int x;
	int y;
	double rotate = 0.0;
	private MapView cMap; 
	private Bitmap image; 
	private Context ctx; 
	public GeoPoint geoPoint = null; 
	private String txtimage;


	public MyFloatingOverlayWithOutText(MapView m, Context c, int resId, int offsetX, int offsetY, GeoPoint geoPoint, String rotate, String DeviceId) { 
		super(); 
		cMap = m;
		offset.x = offsetX;
		offset.y = offsetY;
		try {
			this.rotate = Double.parseDouble(rotate);
		} catch (Exception e) {
			this.rotate = 0.0;
		}
		// A null id throws here. A blank one trims to empty, which adds nothing to the tap box.
		txtimage=DeviceId.trim();
		image = BitmapFactory.decodeResource(c.getResources(), resId); 
		// Both scale factors are 1, so only the parsed rotation reshapes the bitmap. Its rotated
		// bounds set the tap box size.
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
		paint.setTextAlign(Paint.Align.CENTER);
		if( (rotate >= 80 && rotate <= 100 ) || (rotate >= 260 && rotate <= 280)){
			canvas.drawBitmap(image, myScreenCoords.x, myScreenCoords.y-18, paint);
		}else if( (rotate >= 355 || rotate <= 15 ) || (rotate >= 170 && rotate <= 190)){
			// Compared with the marker without an id, the upright and diagonal bands shift 36
			// pixels left. For example, rotate 180 draws at x-36, y-18, and tapOnMe repeats each
			// of these offsets.
			canvas.drawBitmap(image, myScreenCoords.x-36, myScreenCoords.y-18, paint);
		}else{
			canvas.drawBitmap(image, myScreenCoords.x-36, myScreenCoords.y-36, paint);
		}


		x=myScreenCoords.x;
		y=myScreenCoords.y;

		return false;
	} 


	protected boolean tapOnMe(GeoPoint p, MapView m) {
		Projection pr = m.getProjection();

		int minX=0, minY=0;

		if( (rotate >= 80 && rotate <= 100 ) || (rotate >= 260 && rotate <= 280)){
			// The near-90 and near-270 bands keep the bitmap's left edge on the point, just as
			// draw does.
			minX=x;//actual X of GeoPoint
			minY=y-18;
		}else if( (rotate >= 355 || rotate <= 15 ) || (rotate >= 170 && rotate <= 190)){
			minX=x-36;
			minY=y-18;
		} else{
			minX=x-36;
			minY=y-36;
		}

		int maxX=minX+image.getWidth();
		// The bottom edge is extended by one pixel per character of the trimmed id. For example,
		// id "AB12" on a 24-pixel-tall bitmap gives maxY = minY + 28.
		int maxY=minY+image.getHeight()+txtimage.length();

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
