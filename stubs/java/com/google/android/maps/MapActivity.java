// Stand-in for the Google Maps v1 add-on API (com.google.android.maps, not on Maven Central),
// written from this app's calls only. Not the real library.
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that hosts a MapView. The only member subclasses must supply is isRouteDisplayed.
 */
public abstract class MapActivity extends Activity {

	/** Whether the activity currently shows route information. */
	protected abstract boolean isRouteDisplayed();
}
