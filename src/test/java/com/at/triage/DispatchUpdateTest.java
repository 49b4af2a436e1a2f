/*
 * Robolectric tests of DispatchUpdate, the form that edits a service call, run against the
 * in-process backend that the TestHost.Backend rule provides. Before each test DispatchTechTest
 * seeds calls, and most tests reach the form the way a tech does: through the job board and the
 * call's dialogs. The helper edit keeps the board's controller so a test can bring the board back
 * after a save. Fields are read and set through small view helpers. Saves are checked by reading
 * the stored call back from the backend and the push messages its server recorded. One test
 * instead fills DispatchUpdate's static fields and builds the form with no intent.
 */
package com.at.triage;

import static com.at.triage.DispatchTechTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import com.at.TestHost;
import com.at.soplite.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DispatchUpdateTest {

	/**
	 * Gives each test a backend; host.server records the GCM pushes the app sends, read back with
	 * gcmSent().
	 */
	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	/**
	 * Set by edit and reused after a save, so the same board instance can be restarted and its
	 * text checked again.
	 */
	private ActivityController<DispatchTech> board;

	@Before
	public void setUp() throws Exception {
		// Runs before every test; the assertions below rely on calls 1 and 2 holding the values it
		// seeds.
		DispatchTechTest.seedCalls();
	}

	/** tom opens his jobs, taps the call, MORE, EDIT; the form once its push keys are loaded. */
	private DispatchUpdate edit(int id) throws Exception {
		board = DispatchTechTest.openJobs();
		DispatchTech tech = board.get();
		DispatchTechTest.press(DispatchTechTest.tap(tech, id, AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_NEGATIVE);
		// Pausing and stopping the board, as Android does when another activity covers it, keeps
		// the lifecycle legal for the later restart().start().resume().
		board.pause().stop();
		// The form is built from the very intent the board started, so it receives whatever the
		// board's EDIT passed to it.
		return open(Robolectric.buildActivity(DispatchUpdate.class, shadowOf(tech).getNextStartedActivity()));
	}

	private static DispatchUpdate open(ActivityController<DispatchUpdate> controller) throws Exception {
		final DispatchUpdate form = controller.setup().get();
		// The progress bar shows while the form loads; asserting before it hides would read fields
		// not yet filled.
		TestHost.waitFor(() -> !form.findViewById(R.id.progressBar).isShown());
		return form;
	}

	private static String text(DispatchUpdate form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/**
	 * assertEquals compares a String expectation with equals, so these checks hold only while the
	 * spinner items are Strings.
	 */
	private static Object selected(DispatchUpdate form, int id) {
		return ((Spinner) form.findViewById(id)).getSelectedItem();
	}

	private static void type(DispatchUpdate form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static void select(DispatchUpdate form, int id, int position) {
		((Spinner) form.findViewById(id)).setSelection(position);
		// Spinner selection callbacks are posted to the main looper; idling runs them so the
		// form's listener, which may refuse the choice, has acted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editShowsTheCallAndSaveShowsOnTheBoard() throws Exception {
		final DispatchUpdate form = edit(1);
		assertEquals("Edit call", text(form, R.id.txthead));
		assertEquals(DispatchTechTest.DAY, text(form, R.id.Date));
		assertEquals("14:00", text(form, R.id.Time));
		assertEquals("Expected Finish : 16:00", text(form, R.id.Expected));
		assertEquals("Fix boiler", text(form, R.id.etCustomer));
		assertEquals("12.50", text(form, R.id.etamount));
		assertEquals("CA", selected(form, R.id.etState));
		assertEquals("Cash", selected(form, R.id.spinnerpayment));
		assertEquals("tom", selected(form, R.id.spinnerTech));
		assertEquals("En Route", selected(form, R.id.spinnerstatus));

		type(form, R.id.etAddress, "2 Oak Ave");
		type(form, R.id.etCallReason, "Burner out");
		select(form, R.id.spinnerstatus, 4);
		form.findViewById(R.id.butSave).performClick();
		// The save is asynchronous, so this waits for the form to finish and for exactly one push
		// to reach the server.
		TestHost.waitFor(() -> form.isFinishing() && host.server.gcmSent().size() == 1);
		assertEquals("Call sucessfully added.", ShadowToast.getTextOfLatestToast());
		assertEquals("SOP Service call for tom", host.server.gcmSent().get(0).get("data.msg"));
		assertEquals("admin-phone", host.server.gcmSent().get(0).get("registration_id"));
		JSONObject saved = call(1);
		assertEquals("Burner out", saved.getString("comment"));
		assertEquals("356938035643809", saved.getString("imei"));
		// The stored actiondate pairs DispatchTechTest.TODAY with the shown time plus seconds,
		// while the Date field showed DispatchTechTest.DAY.
		assertEquals(DispatchTechTest.TODAY + " 14:00:00", saved.getString("actiondate"));

		final DispatchTech tech = board.get();
		// The board comes back through restart, start and resume; its text must then show the
		// typed address and On Site, the status chosen at spinner position 4.
		board.restart().start().resume();
		TestHost.waitFor(() -> TestHost.screenText(tech).contains(
				"Fix boiler\nScheduled: ASAP\nExpected Finish: 16:00\n2 Oak Ave\nSpringfield\nOn Site\n"));
	}

	@Test
	public void aFailedSaveIsToldAndTheFormStays() throws Exception {
		final DispatchUpdate form = edit(1);
		// URLAddCall is a public field, so the test points the save at an address that cannot be
		// reached and the request fails.
		form.URLAddCall = "http://127.0.0.1:1/soplite/updateCallE.php";
		type(form, R.id.etCallReason, "Burner out");
		form.findViewById(R.id.butSave).performClick();
		TestHost.waitFor(() -> "Error in Network Connection".equals(ShadowToast.getTextOfLatestToast())
				&& !form.findViewById(R.id.progressBar).isShown());
		assertFalse(form.isFinishing());
		assertEquals("Burner out", text(form, R.id.etCallReason));
	}

	@Test
	public void anAmountKeepsItsPointUnderACommaLocale() throws Exception {
		Locale was = Locale.getDefault();
		// Under the German locale decimals format with a comma; the amount must still be shown and
		// saved with a point.
		Locale.setDefault(Locale.GERMANY);
		try {
			final DispatchUpdate form = edit(1);
			assertEquals("12.50", text(form, R.id.etamount));
			form.findViewById(R.id.butSave).performClick();
			TestHost.waitFor(() -> form.isFinishing());
			assertEquals("12.50", call(1).getString("Amount"));
		} finally {
			// The default locale is JVM-wide, so it is put back even when an assertion fails.
			Locale.setDefault(was);
		}
	}

	@Test
	public void anEmptyFieldIsRefused() throws Exception {
		DispatchUpdate form = edit(2);
		for (int id : new int[] { R.id.etPhone, R.id.etAddress, R.id.etCity, R.id.etzip, R.id.etCustomer }) {
			String was = text(form, id);
			// A single space must count as empty, so the form has to trim before checking.
			type(form, id, " ");
			ShadowToast.reset();
			form.findViewById(R.id.butSave).performClick();
			assertEquals("Please fill all valid value.", ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
			// Restoring the value leaves exactly one blank field in each pass.
			type(form, id, was);
		}
		// Call 2 still has its seeded status, so none of the refused saves reached the backend.
		assertEquals("On Site", call(2).getString("status"));
	}

	@Test
	public void aTechMayNotPickTheDispatchersStatuses() throws Exception {
		DispatchUpdate form = edit(1);
		// Each of these positions is one of the statuses the toast names; choosing it shows the
		// toast and returns the spinner to En Route.
		for (int position : new int[] { 0, 1, 2, 5 }) {
			ShadowToast.reset();
			select(form, R.id.spinnerstatus, position);
			assertEquals("Sorry \"Unassigned\", \"Assigned\", \"Arrive\" and  \"Dispatched\" status can't be selected by tech",
					ShadowToast.getTextOfLatestToast());
			assertEquals("En Route", selected(form, R.id.spinnerstatus));
		}
		select(form, R.id.spinnerstatus, 6);
		assertEquals("Waiting For Parts", selected(form, R.id.spinnerstatus));
	}

	@Test
	public void amountKeepsTwoDecimalsAndHoursTakeHhMm() throws Exception {
		DispatchUpdate form = edit(2);
		EditText amount = (EditText) form.findViewById(R.id.etamount);
		amount.setText("4.567");
		// The extra digit is cut, not rounded: 4.567 becomes 4.56.
		assertEquals("4.56", amount.getText().toString());
		amount.setText("7");
		amount.requestFocus();
		// The whole number 7 is padded to 7.00 after requestFocus, so the padding follows a focus
		// event rather than the text change.
		assertEquals("7.00", amount.getText().toString());

		EditText hours = (EditText) form.findViewById(R.id.ethrs);
		for (String key : new String[] { "0", "8", "3", "0", "9" })
			hours.append(key);
		// Typed one key at a time, 0 and 8 make the hours, 3 and 0 the minutes, the form adds the
		// colon and refuses the fifth key, 9, giving 08:30.
		assertEquals("08:30", hours.getText().toString());
		hours.setText("");
		ShadowToast.reset();
		for (String key : new String[] { "9", "9", "7", "5" })
			hours.append(key);
		// The keys 9, 9, 7, 5 make a pair above 59, which draws this toast.
		assertEquals("Hrs never be greater than 59", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unassignedIsSentAsAssignedWhenATechIsChosen() throws Exception {
		// Posted straight to the backend, this call starts with no tech and status Unassigned.
		TestHost.post("addCall.php", "name", "New one", "phone", "5550000", "address", "3 Elm St",
				"city", "Shelbyville", "state", "CA", "zip", "90001", "tech", "Unassigned", "status", "Unassigned",
				"payment", "Cash");
		// Signing in as admin loads the tech list, Unassigned:tom:ann in the login test, so
		// spinner position 2 below picks the third entry, the tech queried afterwards.
		TestHost.signIn("admin", "admin1");
		// What the board's EDIT hands to the form.
		DispatchUpdate.id = "5";
		DispatchUpdate.name = "New one";
		DispatchUpdate.phone = "5550000";
		DispatchUpdate.address = "3 Elm St";
		DispatchUpdate.city = "Shelbyville";
		DispatchUpdate.state = "CA";
		DispatchUpdate.zip = "90001";
		DispatchUpdate.tech = DispatchUpdate.status = "Unassigned";
		// The form shows this date as ASAP and the save stores it unchanged, as checked below.
		DispatchUpdate.ActionDate = "0000-00-00 00:00:00";
		DispatchUpdate.PaymentType = "Cash";
		DispatchUpdate.Amount = DispatchUpdate.Comment = DispatchUpdate.edate = "";
		// No intent is passed; the form reads the static fields set above.
		final DispatchUpdate form = open(Robolectric.buildActivity(DispatchUpdate.class));
		assertEquals("ASAP", text(form, R.id.Date));
		select(form, R.id.spinnerTech, 2);
		form.findViewById(R.id.butSave).performClick();
		TestHost.waitFor(() -> form.isFinishing());
		JSONObject saved = new JSONArray(TestHost.post("viewCallTech.php", "tech", "ann")).getJSONObject(1);
		// The form held Unassigned, yet the stored status is Assigned because a tech was picked.
		assertEquals("Assigned", saved.getString("status"));
		assertEquals("0000-00-00 00:00:00", saved.getString("actiondate"));
	}
}
