/*
 * Runs the app's start once under Robolectric with no assertions. It builds LoginActivity, hands a
 * pending GCM registration to the app's service, and signs in when the properties ask for it. It
 * then builds each activity the previous one started until none remains, and prints and captures
 * the last.
 */
package com.at.triage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.at.TestHost;
import com.at.soplite.GCMIntentService;
import com.at.soplite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone does: LoginActivity, under Robolectric as the host. With
 * -Dsoplite.company, -Dsoplite.user and -Dsoplite.password it signs in. Prints the screen's text
 * and writes target/screens/start.png. The backend is -Dsoplite.url, else the stand-in in-process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The phone hands the app's GCM registration to its service, so the id goes with sign in.
		Intent registration = shadowOf(host.app).getNextStartedService();
		// Null when the login screen started no service.
		if (registration != null) {
			final GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, registration).create()
					.startCommand(0, 1).get();
			// The service stopping itself with start id 1 marks the registration as handled.
			TestHost.waitFor(() -> shadowOf(gcm).getStopSelfId() == 1);
		}
		String user = System.getProperty("soplite.user");
		if (user != null) {
			final Activity login = TestHost.typeSignIn(System.getProperty("soplite.company", ""), user,
					System.getProperty("soplite.password", ""));
			// Sign-in ends either with the login finishing or with its form shown again after a
			// refusal.
			TestHost.waitFor(() -> login.isFinishing() || login.findViewById(R.id.login_form).isShown());
			screen = login;
		}
		// Follows the screens that open one another, as the phone would.
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;)
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		// Lets the screen's background loads land before it is shown.
		for (int i = 0; i < 50; i++) {
			// Fifty passes of about 20 ms give the loads roughly a second, with the main looper
			// idled each pass so their results are applied.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + TestHost.screenText(screen));
		System.out.println("Screenshot: " + TestHost.screenshot(screen, "start").getAbsolutePath());
	}
}
