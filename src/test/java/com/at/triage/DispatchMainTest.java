/*
 * Tests the New Call form (DispatchMain), opened from the board's menu. filledNewCall fills every
 * field and sets tomorrow at 11:00 through the date picker and then the time picker. One test
 * saves the call and checks that it appears only on tomorrow's board; the other blanks one field
 * and checks that the save is refused and nothing reaches the backend. tearDown clears
 * DispatchCalanderTest's shared open list.
 */
package com.at.triage;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.at.triage.DispatchCalanderTest.TOMORROW;
import static com.at.triage.DispatchCalanderTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.at.TestHost;
import com.at.soplite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DispatchMainTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();



	@After
	public void tearDown() {
		DispatchCalanderTest.closeAll();
	}

	/** The board's "New Call" screen with every field filled: a call for ann tomorrow at 11:00. */
	static DispatchMain filledNewCall(DispatchCalander board) throws Exception {
		// Menu item 0 is New Call.
		shadowOf(board).clickMenuItem(0);
		DispatchMain form = DispatchCalanderTest.next(board, DispatchMain.class);
		int[] fields = { R.id.etCustomer, R.id.etPhone, R.id.etAddress, R.id.etCity, R.id.etzip };
		String[] values = { "Jack", "555-0199", "9 Elm Road", "Dayton", "45402" };
		// The ids and values arrays line up index by index.
		for (int i = 0; i < fields.length; i++)
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		((Spinner) form.findViewById(R.id.etState)).setSelection(41);
		((Spinner) form.findViewById(R.id.spinnerTech)).setSelection(2);
		// The date/time button shows the date picker, then a time picker once the date is
		// confirmed.
		form.findViewById(R.id.setDateTime).performClick();
		DispatchCalanderTest.pickDate(TOMORROW);
		TimePickerDialog time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
		time.updateTime(11, 0);
		DispatchCalanderTest.click(time, BUTTON_POSITIVE);
		return form;
	}

	@Test
	public void newCallIsSavedAndShowsInItsTechsColumnOnItsDay() throws Exception {
		DispatchCalanderTest.twoTechsTwoDays();
		DispatchCalander board = DispatchCalanderTest.board("dave", "dave1");
		final DispatchMain form = filledNewCall(board);
		form.findViewById(R.id.butSave).performClick();
		// The form finishes only after the save completes, so the toast is checked after that.
		TestHost.waitFor(() -> form.isFinishing());
		assertEquals("Call sucessfully added.", ShadowToast.getTextOfLatestToast());
		DispatchCalanderTest.reopen(board);
		// The board still shows today, so tomorrow's call must not appear yet.
		assertFalse(column(board, 2).contains("Jack"));
		DispatchCalanderTest.showDay(board, TOMORROW);
		String ann = column(board, 2);
		// The schedule shows yyyy-MM-dd as MM-dd-yyyy, built from the ISO string's month-day part,
		// a dash and the year; Expected Finish 13:00 is 11:00 plus the two-hour call length.
		assertTrue(ann, ann.startsWith("ann (1) \nJack\n" + TOMORROW.substring(5) + "-" + TOMORROW.substring(0, 4)
				+ " 11:00\nExpected Finish: 13:00\n9 Elm Road\nDayton\nAssigned\n"));
	}

	@Test
	public void anEmptyFieldIsRefused() throws Exception {
		DispatchCalanderTest.twoTechsTwoDays();
		DispatchCalander board = DispatchCalanderTest.board("dave", "dave1");
		DispatchMain form = filledNewCall(board);
		((EditText) form.findViewById(R.id.etzip)).setText(" ");
		form.findViewById(R.id.butSave).performClick();
		assertEquals("Please fill all valid value.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Queries the backend directly to confirm the call was never posted.
		assertFalse(TestHost.post("viewCallTech.php", "tech", "ann").contains("Jack"));
	}
}
