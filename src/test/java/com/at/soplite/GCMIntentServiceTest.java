/*
 * Drives the app's push-message service with intents as the messaging host would send them. It
 * checks the notifications, sounds, wake lock and static board flags the service sets, and that
 * registration ids reach the backend. deliver creates the service, starts it with start id 1 and
 * waits until it stops itself with that id; receive wraps a message in a receive intent. setUp
 * counts each media source played as a beep and clears the statics the service writes, because
 * they outlive a single test.
 */
package com.at.soplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.AndroidPushSender.MessageUtil;
import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.triage.LoginActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;


@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	private Application app;
	private final AtomicInteger beeps = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		app = host.app;
		// Every media source the app prepares counts one beep; the info returned gives a 200 ms
		// duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			beeps.incrementAndGet();
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		CommonStrings.FalgisMainBoard = false;
		CommonStrings.NotificationString = "";
		Utils.notiOwn = "";
	}


	/** The host's part: hands the app's GCMIntentService an intent; waits until its worker handled it. */
	private void deliver(Intent intent) throws Exception {
		final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create()
				.startCommand(0, 1).get();
		// stopSelf with id 1 marks the end of the worker, so checks after this see all its
		// effects.
		TestHost.waitFor(() -> shadowOf(service).getStopSelfId() == 1);
	}

	private void receive(String msg) throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg).putExtra("title", "SOP Lite"));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void sendReachesTheGcmStandIn() throws Exception {
		assertEquals(200, MessageUtil.sendMessage("APA91-tom", "tom change status to On Site"));
		List<Map<String, String>> sent = host.server.gcmSent();
		assertEquals(1, sent.size());
		assertEquals("APA91-tom", sent.get(0).get("registration_id"));
		assertEquals("tom change status to On Site", sent.get(0).get("data.msg"));
	}

	@Test
	public void messageWhileSignedInNotifiesBeepsAndFlagsTheBoards() throws Exception {
		TestHost.signIn("admin", "admin1");
		receive("tom change status to On Site");
		assertEquals("tom change status to On Site", Utils.notiMsg);
		assertEquals("tom change status to On Site", CommonStrings.NotificationString);
		assertEquals(1, notifications().size());
		assertEquals("tom change status to On Site", shadowOf(notifications().get(0)).getContentText());
		assertTrue(beeps.get() > 0);
		assertTrue(CommonStrings.FalgisMainBoard);
		// The wake lock taken for the message must be released once it is handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void signedOutMutedAndStatusRules() throws Exception {
		// When signed out, a message shows no notification and plays no sound.
		receive("tom change status to On Site");
		assertTrue(notifications().isEmpty());
		assertEquals(0, beeps.get());

		TestHost.signIn("dave", "dave1");
		// Turning this preference off mutes the beep, but the notification still appears.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("butnotification", false).commit();
		// The status text drives the board flag: Waiting For Parts leaves it clear, Assigned sets
		// it, and Completed clears it again.
		receive("Call 3 status Waiting For Parts");
		assertEquals(1, notifications().size());
		assertEquals(0, beeps.get());
		assertFalse(CommonStrings.FalgisMainBoard);
		receive("Call 3 status Assigned");
		assertTrue(CommonStrings.FalgisMainBoard);
		receive("Call 3 status Completed");
		assertFalse(CommonStrings.FalgisMainBoard);
	}

	@Test
	public void registrationIdIsKeptNotifiedAndSentAtSignIn() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The login screen asks for registration with a started service intent; its id is replayed
		// here as the registration answer.
		Intent registration = shadowOf(app).getNextStartedService();
		String id = registration.getStringExtra("registration_id");
		deliver(registration);
		TestHost.waitFor(() -> !notifications().isEmpty());
		assertEquals("Lite Successfully registered", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals(id, Utils.notiOwn);

		TestHost.signIn("tom", "tom1");
		// After sign-in the backend holds exactly one key row, pairing the user with that id.
		JSONArray keys = new JSONArray(TestHost.post("viewnotiid.php"));
		assertEquals(1, keys.length());
		assertEquals("tom", keys.getJSONObject(0).getString("username"));
		assertEquals(id, keys.getJSONObject(0).getString("key"));
	}
}
