/*
 * Test support. startServer launches a SopServer and points CommonStrings and MessageUtil at it,
 * unless system properties name other addresses. Backend is a JUnit rule that does this for each
 * test and records every activity created. Afterwards it drains the main looper and the app
 * threads, destroys the screens still alive, drains again and stops the server. The other helpers
 * grant device permissions, post forms, fill in and submit the sign-in screen, and read a screen's
 * text or pixels.
 */
package com.at;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.AndroidPushSender.MessageUtil;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;
import com.at.triage.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.SopServer;

/**
 * The device's and the backend's part for tests and the launcher: the backend stand-in, the
 * permissions a user grants at install, a device id, media info, and signing in as a user does.
 */
public final class TestHost {

	private TestHost() {
	}

	/** Starts a fresh backend stand-in and points the app at it. */
	public static SopServer startServer() throws Exception {
		SopServer server = SopServer.start(0);
		String base = System.getProperty("soplite.url");
		// A soplite.url property takes precedence, so the tests then talk to that address instead
		// of the local server; the URL otherwise uses the port the server reports.
		CommonStrings.SIGNUPURL = base != null ? base : "http://127.0.0.1:" + server.port() + "/soplite/";
		MessageUtil.SEND_URL = System.getProperty("soplite.gcm", "http://127.0.0.1:" + server.port() + "/gcm/send");
		return server;
	}

	/**
	 * Per test: a fresh backend stand-in and the phone's part. After the test the screens it opened
	 * are destroyed, their fetches come back and are handled, and then the stand-in stops.
	 */
	public static class Backend extends ExternalResource {
		public SopServer server;
		public Application app;
		/**
		 * Every activity created during the test, in order, so after can destroy those still
		 * alive.
		 */
		private final List<Activity> screens = new ArrayList<Activity>();

		@Override
		protected void before() throws Exception {
			server = startServer();
			app = device();
			// Only onActivityCreated records anything; the other callbacks are required by the
			// interface.
			app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
				public void onActivityCreated(Activity activity, Bundle state) {
					screens.add(activity);
				}

				public void onActivityStarted(Activity activity) {
				}

				public void onActivityResumed(Activity activity) {
				}

				public void onActivityPaused(Activity activity) {
				}

				public void onActivityStopped(Activity activity) {
				}

				public void onActivitySaveInstanceState(Activity activity, Bundle state) {
				}

				public void onActivityDestroyed(Activity activity) {
				}
			});
		}

		@Override
		protected void after() {
			try {
				// The first drain does not wake sleepers: pending fetches finish and post their
				// results while the screens can still handle them.
				settle(false);
				for (Activity screen : screens)
					if (!screen.isDestroyed())
						ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
				// The second drain wakes sleeping loops, so those of destroyed screens exit.
				settle(true);
			} catch (Exception e) {
				// Any failure while draining fails the test, and finally still stops the server.
				throw new AssertionError(e);
			} finally {
				server.stop();
			}
		}
	}

	/**
	 * Runs the main looper until, on two polls in a row, no message is due and the app's threads are
	 * done; a thread caught between two steps is caught on the next poll.
	 */
	private static void settle(boolean wake) throws Exception {
		int[] quiet = { 0 };
		// quiet counts calm polls in a row and resets to 0 on any busy one. The wait ends when it
		// reaches 2; for example, calm, busy, calm, calm ends on the fourth poll.
		waitFor(() -> (quiet[0] = appThreadsDone(wake) && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 2);
	}

	/**
	 * True when no thread runs the app's code and none of the app's is still to begin. Polling
	 * loops at rest do not count: those that sleep, and those that spin in their own loop (a loop
	 * that spins on a flag it never sees change runs forever but fetches nothing). With wake the
	 * sleeping ones count and are woken: loops of destroyed screens then see their flag cleared.
	 */
	private static boolean appThreadsDone(boolean wake) {
		boolean done = true;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			// A thread of this test's thread group with under two frames is taken as not yet
			// running its code, so the wait goes on.
			if (stack.length < 2 && thread.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup())
				done = false;
			// Skips the polling thread itself and every thread with no frame from com.at. or
			// com.AndroidPushSender.
			if (thread.getKey() == Thread.currentThread() || !runsApp(stack))
				continue;
			// Sleeping means the top frame is one of Thread's sleep methods.
			boolean sleeping = stack[0].getClassName().equals("java.lang.Thread")
					&& stack[0].getMethodName().startsWith("sleep");
			if (sleeping && wake)
				thread.getKey().interrupt();
			// With wake, a sleeper counts as busy because it was just interrupted; without wake it
			// counts as done. Any other app thread counts as done only when its stack is two
			// frames with run on top, spinning inside its own run.
			done &= sleeping ? !wake : stack.length == 2 && stack[0].getMethodName().equals("run");
		}
		return done;
	}

	private static boolean runsApp(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack)
			if (frame.getClassName().startsWith("com.at.") || frame.getClassName().startsWith("com.AndroidPushSender."))
				return true;
		return false;
	}

	/** A form POST to the backend as the app sends it, for the seed company; returns the answer. */
	public static String post(String php, String... nameValues) throws Exception {
		RestClient client = new RestClient(CommonStrings.SIGNUPURL + php);
		// Every post is for company id 1. nameValues alternate name and value, so an odd count
		// throws on the missing last value.
		client.AddParam("companyid", "1");
		for (int i = 0; i < nameValues.length; i += 2)
			client.AddParam(nameValues[i], nameValues[i + 1]);
		client.Execute(2);
		return client.getResponse();
	}

	/** What the phone gives the app: granted permissions, a device id and playable media. */
	public static Application device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE);
		// A fixed device id, so location posts carry a known imei.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Every media source is given media info, so screens that play sounds can prepare them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		return app;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20-second limit. Each round idles the main looper before checking, then sleeps 20 ms
		// so worker threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Types into the sign-in screen and taps Sign in; returns the login screen. */
	public static LoginActivity typeSignIn(String company, String user, String password) {
		// setup runs create, start and resume, so the saved-login sign in in onCreate can already
		// fire here.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.company)).setText(company);
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		return login;
	}

	/** Signs in as a user does and returns the intent of the screen it opens. */
	public static Intent signIn(String user, String password) throws Exception {
		final LoginActivity login = typeSignIn("Acme Service", user, password);
		// Only the handler's success path finishes the screen; a refused or failed sign in never
		// finishes, and waitFor times out.
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Every shown text of the screen, one per line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Views that are not visible are skipped along with all their children; empty texts add no
		// line.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	/** Draws the screen into target/screens/NAME.png (needs native graphics). */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max with 1 keeps createBitmap from getting a zero size when the view has not been
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on first use.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
