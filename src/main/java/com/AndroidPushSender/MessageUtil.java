/*
 * Sends one GCM push as a form POST through RestClient and hands back the HTTP status of the
 * answer; the server key travels in the Authorization header, the other values as form fields.
 */
package com.AndroidPushSender;

import com.at.common.RestClient;

/**
 * Sends a push message to one device through Google Cloud Messaging.
 */
public class MessageUtil {

	// The project's GCM server key goes here; the system property "soplite.gcm" points the send URL
	// elsewhere.
	public static final String API_KEY = "YOUR_GCM_API_KEY";
	/**
	 * Not final: TestHost reassigns it to its local server, and every send reads it afresh.
	 */
	public static String SEND_URL = System.getProperty("soplite.gcm", "https://android.googleapis.com/gcm/send");

	/**
	 * Sends the message to the device with this registration id and returns the HTTP status.
	 */
	public static int sendMessage(String registrationId, String message) throws Exception {
		RestClient client = new RestClient(SEND_URL);
		client.AddHeader("Authorization", "key=" + API_KEY);
		client.AddParam("registration_id", registrationId);
		client.AddParam("data.msg", message);
		client.AddParam("data.title", "SOP Lite");
		client.Execute(2);
		return client.getResponseCode();
	}
}
