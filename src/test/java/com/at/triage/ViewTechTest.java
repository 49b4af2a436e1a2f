package com.at.triage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.at.TestHost;
import com.at.soplite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ViewTechTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();




	/** Signs in as the admin and opens Manage Tech from the main menu's Setting. */
	private static ViewTech openManageTech() throws Exception {
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, TestHost.signIn("admin", "admin1"))
				.setup().get();
		menu.findViewById(R.id.button6).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		final ViewTech tech = Robolectric.buildActivity(ViewTech.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		waitForRows(tech, 4);
		return tech;
	}

	private static void waitForRows(final ViewTech tech, final int rows) throws Exception {
		TestHost.waitFor(() -> tech.getListAdapter() != null && tech.getListAdapter().getCount() == rows
				&& tech.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
	}

	private static View row(ViewTech tech, String name) {
		ListView list = tech.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txtDescription)).getText().toString().equals(name))
				return row;
		}
		return null;
	}

	/** Each listed user as name:role. */
	private static String users(ViewTech tech) {
		StringBuilder users = new StringBuilder();
		ListView list = tech.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			users.append(text(row, R.id.txtDescription)).append(':').append(text(row, R.id.txtRole)).append(' ');
		}
		return users.toString().trim();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Fills the open user dialog and taps its Add/Update button. */
	private static Dialog fill(String name, String manager, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (name != null)
			((EditText) dialog.findViewById(R.id.edtcost)).setText(name);
		((EditText) dialog.findViewById(R.id.edtManager)).setText(manager);
		((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
		dialog.findViewById(R.id.button1).performClick();
		return dialog;
	}

	@Test
	public void adminListsAddsUpdatesAndDeletesUsers() throws Exception {
		ViewTech tech = openManageTech();
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));
		String screen = TestHost.screenText(tech);
		assertTrue(screen, screen.contains("admin\nadmin\nManager:\nn/a\nPassword:\nadmin1\nUpdate\nDelete\n"));

		tech.findViewById(R.id.ButAddNewTool).performClick();
		fill("sam", "ann", "sam1");
		waitForRows(tech, 5);
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech sam:tech", users(tech));
		assertEquals("ann", text(row(tech, "sam"), R.id.txtManager));

		row(tech, "sam").findViewById(R.id.txtupdate).performClick();
		assertEquals("Update", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button1));
		fill(null, "tom", "sam2");
		TestHost.waitFor(() -> text(row(tech, "sam"), R.id.txtManager).equals("tom"));
		assertEquals("sam2", text(row(tech, "sam"), R.id.txtpassword));

		row(tech, "sam").findViewById(R.id.txtDelete).performClick();
		AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForRows(tech, 4);
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));
	}

	@Test
	public void emptyFieldOrTakenNameIsRefused() throws Exception {
		ViewTech tech = openManageTech();
		tech.findViewById(R.id.ButAddNewTool).performClick();
		Dialog dialog = fill("sam", "ann", " ");
		assertEquals("Please fill all the valid data", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		fill("Tom", "ann", "tom2");
		assertEquals("Tech already Exist", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("tom1", text(row(tech, "tom"), R.id.txtpassword));
	}
}
