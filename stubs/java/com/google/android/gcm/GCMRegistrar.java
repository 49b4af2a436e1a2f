// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry),
// written from this app's calls only. Not the real library.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration with the push service. register plays the host's part: it makes up a new
 * registration id and hands it straight to the app's GCMIntentService, which stores it (see
 * GCMBaseIntentService) so that getRegistrationId returns it from then on.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";

	private GCMRegistrar() {
	}

	/** The saved registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Asks for a registration id. The new id arrives at the app's GCMIntentService (class
	 * &lt;package&gt;.GCMIntentService) as a REGISTRATION intent with extra "registration_id".
	 */
	public static void register(Context context, String... senderIds) {
		// senderIds are ignored and registration never fails here, whereas the real library sends
		// them to Google's servers and can report errors such as SERVICE_NOT_AVAILABLE to the
		// service's onError.
		String id = "APA91-" + UUID.randomUUID().toString().replace("-", "");
		Intent intent = new Intent(ACTION_REGISTRATION)
				.setClassName(context.getPackageName(),
						context.getPackageName() + ".GCMIntentService")
				.putExtra(EXTRA_REGISTRATION_ID, id);
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String id) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
	}
}
