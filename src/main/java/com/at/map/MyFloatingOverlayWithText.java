/*
 * Draws a coloured label holding a device id just below a map point, with no bitmap, and never
 * takes a tap. The constructor only stores the id, the colour text and the parsed rotation. Each
 * draw projects the point and shortens the id. Then, by rotation band, it strokes a black outline
 * 66 pixels wide, fills a rectangle inset by 2 pixels, and writes the id in black text anchored at
 * the horizontal middle. x and y keep the last projected point.
 */
package com.at.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MyFloatingOverlayWithText extends Overlay {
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
	/**
	 * Comma-separated red, green and blue text such as "255,200,0". Each part goes straight to
	 * Integer.parseInt, so spaces, fewer than three parts or a non-numeric part throw during draw.
	 */
	private String color;

	public MyFloatingOverlayWithText(MapView m, Context c, int resId, int offsetX, int offsetY, GeoPoint geoPoint, String rotate, String DeviceId, String color) { 
		super(); 
		this.color=color;
		cMap = m;
		offset.x = offsetX;
		offset.y = offsetY;
		txtimage=DeviceId.trim();
		ctx = c;
		try {
			this.rotate = Double.parseDouble(rotate);
		} catch (Exception e) {
			// A failed parse leaves 0.0, which falls in the second band below.
			this.rotate = 0.0;
		}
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
		paint.setColor(Color.rgb(0, 0, 0));
		paint.setTextSize(15);
		// An id longer than 9 characters becomes its first 9 plus "..". The field itself is
		// replaced, and the 11-character result truncates to the same text on later draws, e.g.
		// "ABCDEFGHIJK" stays "ABCDEFGHI..".
		if(txtimage.length()>9){
			txtimage=txtimage.substring(0,9)+"..";
		}
		if((rotate >= 80 && rotate <= 100 ) || (rotate >= 260 && rotate <= 280)){
			canvas.drawRect(myScreenCoords.x-11, myScreenCoords.y+26, myScreenCoords.x+55, myScreenCoords.y+44, paint);
			// The fill colour is set only after the outline is stroked, so the outline stays
			// black.
			paint.setColor(Color.rgb(Integer.parseInt(color.split(",")[0]),Integer.parseInt(color.split(",")[1]),Integer.parseInt( color.split(",")[2])));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(myScreenCoords.x-9, myScreenCoords.y+28, myScreenCoords.x+53, myScreenCoords.y+42, paint);
			paint.setColor(Color.rgb(0, 0, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(" "+txtimage, myScreenCoords.x + 20, myScreenCoords.y + 39, paint);
		}else if( (rotate >= 355 || rotate <= 15 ) || (rotate >= 170 && rotate <= 190)){

			canvas.drawRect(myScreenCoords.x-45, myScreenCoords.y+33, myScreenCoords.x+21, myScreenCoords.y+51, paint);
			paint.setColor(Color.rgb(Integer.parseInt(color.split(",")[0]),Integer.parseInt(color.split(",")[1]),Integer.parseInt( color.split(",")[2])));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(myScreenCoords.x-43, myScreenCoords.y+35, myScreenCoords.x+19, myScreenCoords.y+49, paint);
			paint.setColor(Color.rgb(0, 0, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(" "+txtimage, myScreenCoords.x - 12, myScreenCoords.y + 46, paint);

		}else if( (rotate >= 190 && rotate <= 220 ) || (rotate >= 0 && rotate <= 30)){

			canvas.drawRect(myScreenCoords.x-45, myScreenCoords.y+18, myScreenCoords.x+21, myScreenCoords.y+38, paint);
			paint.setColor(Color.rgb(Integer.parseInt(color.split(",")[0]),Integer.parseInt(color.split(",")[1]),Integer.parseInt( color.split(",")[2])));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(myScreenCoords.x-43, myScreenCoords.y+20, myScreenCoords.x+19, myScreenCoords.y+36, paint);
			paint.setColor(Color.rgb(0, 0, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(" "+txtimage, myScreenCoords.x - 12, myScreenCoords.y + 34, paint);

		} else{
			canvas.drawRect(myScreenCoords.x-35, myScreenCoords.y+18, myScreenCoords.x+31, myScreenCoords.y+36, paint);
			paint.setColor(Color.rgb(255, 255, 255));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(myScreenCoords.x-33, myScreenCoords.y+20, myScreenCoords.x+29, myScreenCoords.y+34, paint);
			paint.setColor(Color.rgb(0, 0, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(" "+txtimage, myScreenCoords.x - 2, myScreenCoords.y + 31, paint);
		}

		x=myScreenCoords.x;
		y=myScreenCoords.y;
		return false;
	} 


	protected boolean tapOnMe(GeoPoint p, MapView m) {
		// Always false, so onTap never reports this label as tapped.
		return false;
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
