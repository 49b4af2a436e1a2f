// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry),
// written from this app's calls only. Not the real library.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCMIntentService. Each intent is handled on the IntentService worker thread
 * and dispatched by action:
 * REGISTRATION with "registration_id": the id is saved (GCMRegistrar.getRegistrationId returns
 * it) and onRegistered is called. Nothing here unregisters or fails, so onUnregistered and onError
 * are never called.
 * RECEIVE: onMessage gets the intent, whose extras are the message's fields.
 */
public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are ignored here; the GCM library's constructor keeps them for its own
	 * registration.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			GCMRegistrar.setRegistrationId(context, id);
			onRegistered(context, id);
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
