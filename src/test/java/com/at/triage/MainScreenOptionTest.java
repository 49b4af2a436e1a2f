/*
 * Robolectric tests of MainScreenOption, the menu reached after sign-in: which buttons each role
 * gets, the admin's Setting dialog with its mute toggle, the tech's status heading, and the exit
 * question asked by both Logout and the back key. The helper open signs in through TestHost and
 * builds the menu from the intent sign-in returns. dialog and answer work on the latest shown
 * alert.
 */
package com.at.triage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.at.TestHost;
import com.at.soplite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainScreenOptionTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();




	private static MainScreenOption open(String user, String password) throws Exception {
		return Robolectric.buildActivity(MainScreenOption.class, TestHost.signIn(user, password)).setup().get();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void answer(int button) {
		dialog().getButton(button).performClick();
		// The button's handler may post work; idling the main looper runs it before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void adminGetsTrackAndSettingWhoseMuteChoiceIsKept() throws Exception {
		MainScreenOption menu = open("admin", "admin1");
		// The admin's menu, as its visible text in layout order.
		assertEquals("SOP Lite\nTimeSheet\nDispatch\nTrack\nSetting\nLogout\n", TestHost.screenText(menu));

		// button6 is Setting; its item 1 is the mute toggle, labelled from the current setting.
		menu.findViewById(R.id.button6).performClick();
		assertEquals("Mute Notification", shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Notification Mute", ShadowToast.getTextOfLatestToast());
		// Muting stores false under butnotification; reading with true as the default proves the
		// key was written.
		assertFalse(prefs().getBoolean("butnotification", true));

		menu.findViewById(R.id.button6).performClick();
		// The label now reads Unmute, so it follows the stored setting.
		assertEquals("Unmute Notification", shadowOf(dialog()).getItems()[1]);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(ViewTech.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void techGetsJobsAndHisStatusHeading() throws Exception {
		// A timesheet entry posted first gives the tech a status for the heading to show.
		TestHost.post("addtimesheet.php", "username", "tom", "status", "On Site");
		final MainScreenOption menu = open("tom", "tom1");
		TestHost.waitFor(() -> TestHost.screenText(menu).startsWith("On Site\n"));
		// The heading is the status, then a date and time shaped dd-dd-dddd dd:dd, then the tech's
		// buttons.
		assertTrue(TestHost.screenText(menu).matches("On Site\n\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\nTimeSheet\nJobs\nLogout\n"));
	}

	@Test
	public void logoutAndBackAskFirstAndOnlyLogoutForgetsTheUser() throws Exception {
		MainScreenOption menu = open("tom", "tom1");
		// button5 is Logout.
		menu.findViewById(R.id.button5).performClick();
		assertEquals("Do you want to exit?", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		// After Logout the login form is empty and does not sign in by itself.
		assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertFalse(login.isFinishing());

		menu = open("ann", "ann1");
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Do you want to exit?", shadowOf(dialog()).getMessage());
		// Answering no keeps the menu open.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		// Leaving with back keeps the saved password, unlike Logout.
		assertEquals("ann1", prefs().getString("soppassword", ""));
	}
}
