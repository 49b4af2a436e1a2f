/*
 * Robolectric tests of LoginActivity against the TestHost backend: the form's fields, what a good
 * sign-in stores, how empty and wrong input are refused, where a dispatcher is sent, and the
 * automatic sign-in of a saved user. TestHost.signIn and typeSignIn fill and submit the form. A
 * good sign-in leaves the role, company and tech list in CommonStrings' static fields and the
 * password in the default shared preferences.
 */
package com.at.triage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.soplite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();




	@Test
	public void startsAndShowsItsFields() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int id : new int[] { R.id.company, R.id.email, R.id.password, R.id.sign_in_button })
			assertTrue(login.findViewById(id).isShown());
	}

	@Test
	public void signInSavesTheUserAndOpensTheMainMenu() throws Exception {
		Intent next = TestHost.signIn("admin", "admin1");
		assertEquals(MainScreenOption.class.getName(), next.getComponent().getClassName());
		assertEquals("admin", CommonStrings.ROLE);
		assertEquals("Acme Service", CommonStrings.Company);
		// The tech list puts Unassigned ahead of the techs.
		assertEquals("Unassigned:tom:ann", String.join(":", CommonStrings.Teches));
		// The password stays in the default shared preferences under soppassword after sign-in.
		assertEquals("admin1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("soppassword", ""));
	}

	@Test
	public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
		LoginActivity empty = TestHost.typeSignIn("Acme Service", "tom", "");
		EditText password = (EditText) empty.findViewById(R.id.password);
		assertEquals(empty.getString(R.string.error_field_required), password.getError().toString());
		// The empty password is refused on the device: the login_status progress never shows, so
		// no request goes out.
		assertFalse(empty.findViewById(R.id.login_status).isShown());

		// The company typed in lower case still gets as far as the password check, since the error
		// set is the incorrect-password one.
		final LoginActivity wrong = TestHost.typeSignIn("acme service", "tom", "nope");
		// The form is shown again once the failed request returns.
		TestHost.waitFor(() -> wrong.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
		assertEquals(wrong.getString(R.string.error_incorrect_password),
				((EditText) wrong.findViewById(R.id.password)).getError().toString());
		assertFalse(wrong.isFinishing());
		assertNull(shadowOf(wrong).getNextStartedActivity());
	}

	@Test
	public void dispatcherLandsOnTheBoard() throws Exception {
		Intent next = TestHost.signIn("dave", "dave1");
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, next).setup().get();
		// A dispatcher's menu starts the board at once and finishes itself.
		assertEquals(DispatchTechDynamic.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void savedUserIsSignedInAtOnce() throws Exception {
		TestHost.signIn("tom", "tom1");
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With the user saved by the sign-in above, the new LoginActivity signs in alone and
		// finishes, its email field filled from the saved name.
		TestHost.waitFor(() -> again.isFinishing());
		assertEquals("tom", ((EditText) again.findViewById(R.id.email)).getText().toString());
		assertEquals(MainScreenOption.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
