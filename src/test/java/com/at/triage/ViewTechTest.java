/*
 * Robolectric tests of ViewTech, the admin's user list reached from the menu's Setting, where
 * users are listed, added, updated and deleted through a dialog. openManageTech signs in as admin
 * and waits for the seeded users. row, users and text read the list, and fill drives the add or
 * update dialog. password checks the backend's copy, and told waits for the error toast. Offline
 * and failed requests come from clearing the active network and from stopping the server.
 */
package com.at.triage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.at.TestHost;
import com.at.soplite.R;

import org.json.JSONArray;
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
		// Item 0 of the Setting dialog opens ViewTech.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		final ViewTech tech = Robolectric.buildActivity(ViewTech.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		// Four rows are the seeded users.
		waitForRows(tech, 4);
		return tech;
	}

	private static void waitForRows(final ViewTech tech, final int rows) throws Exception {
		// A row count alone is not enough: the progress bar must also be gone, so the load has
		// finished.
		TestHost.waitFor(() -> tech.getListAdapter() != null && tech.getListAdapter().getCount() == rows
				&& tech.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
	}

	private static View row(ViewTech tech, String name) {
		ListView list = tech.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh; clicks on it still reach the list because the adapter sets
			// its listeners in getView, as the tests that click these rows show.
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
		// trim drops the space after the last entry.
		return users.toString().trim();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Fills the open user dialog and taps its Add/Update button. */
	private static Dialog fill(String name, String manager, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A null name leaves the field as the dialog filled it, as when updating.
		if (name != null)
			((EditText) dialog.findViewById(R.id.edtcost)).setText(name);
		((EditText) dialog.findViewById(R.id.edtManager)).setText(manager);
		((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
		// button1 reads Add or Update depending on how the dialog was opened.
		dialog.findViewById(R.id.button1).performClick();
		return dialog;
	}

	@Test
	public void adminListsAddsUpdatesAndDeletesUsers() throws Exception {
		ViewTech tech = openManageTech();
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));
		String screen = TestHost.screenText(tech);
		// The admin row shows n/a for a missing manager, and no password appears on screen.
		assertTrue(screen, screen.contains("admin\nadmin\nManager:\nn/a\nUpdate\nDelete\n") && !screen.contains("admin1"));

		tech.findViewById(R.id.ButAddNewTool).performClick();
		fill("sam", "ann", "sam1");
		// The added user makes a fifth row.
		waitForRows(tech, 5);
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech sam:tech", users(tech));
		assertEquals("ann", text(row(tech, "sam"), R.id.txtManager));

		row(tech, "sam").findViewById(R.id.txtupdate).performClick();
		assertEquals("Update", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button1));
		// The update dialog starts with the stored password.
		assertEquals("sam1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.edtPassword));
		fill(null, "tom", "sam2");
		// Waits until the row's manager shows the new value.
		TestHost.waitFor(() -> text(row(tech, "sam"), R.id.txtManager).equals("tom"));
		assertEquals("sam2", password("sam"));

		row(tech, "sam").findViewById(R.id.txtDelete).performClick();
		AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm handler's work is posted; idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
		waitForRows(tech, 4);
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));
	}

	@Test
	public void emptyFieldOrTakenNameIsRefused() throws Exception {
		ViewTech tech = openManageTech();
		tech.findViewById(R.id.ButAddNewTool).performClick();
		// A blank password is refused on the device and the dialog stays.
		Dialog dialog = fill("sam", "ann", " ");
		assertEquals("Please fill all the valid data", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// A name that differs from a listed one only in case is still refused, and the stored
		// password is left as it was.
		fill("Tom", "ann", "tom2");
		assertEquals("Tech already Exist", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("tom1", password("tom"));
	}

	@Test
	public void aListWithoutTheUnassignedRowShowsEveryUser() throws Exception {
		ViewTech tech = openManageTech();
		// Called directly with two entries and no Unassigned entry; both become rows, null manager
		// included.
		tech.ParseReponce("[{\"techname\":\"admin\",\"manager\":null,\"managermail\":null,\"password\":\"a\",\"role\":\"admin\"},"
				+ "{\"techname\":\"tom\",\"manager\":\"ann\",\"managermail\":null,\"password\":\"t\",\"role\":\"tech\"}]");
		assertEquals("admin:admin tom:tech", users(tech));
	}

	@Test
	public void offlineOrAFailedRequestIsToldAndKeepsTheList() throws Exception {
		ViewTech tech = openManageTech();
		ConnectivityManager cm = (ConnectivityManager) tech.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network each action below must end in the network error toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		tech.findViewById(R.id.ButAddNewTool).performClick();
		fill("sam", "ann", "sam1");
		told(tech);
		row(tech, "tom").findViewById(R.id.txtDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		told(tech);
		// A new ViewTech on the same intent reports the same error on its first load.
		told(Robolectric.buildActivity(ViewTech.class, tech.getIntent()).setup().get());
		// The first activity keeps its four rows.
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));

		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is back but the server is stopped, so the request fails at connection.
		host.server.stop();
		row(tech, "tom").findViewById(R.id.txtupdate).performClick();
		fill(null, "ann", "tom2");
		told(tech);
		assertEquals("admin:admin dave:dispatcher tom:tech ann:tech", users(tech));
	}

	/** Waits for the error toast and the progress bar to go. */
	private static void told(final ViewTech tech) throws Exception {
		TestHost.waitFor(() -> "Error in Network Connection".equals(ShadowToast.getTextOfLatestToast())
				&& tech.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		// Clearing the toast lets the next call wait for a new one.
		ShadowToast.reset();
	}

	/** The user's password as the backend keeps it. */
	private static String password(String user) throws Exception {
		// alltechesnew.php returns every user with a password field; null is returned when the
		// name is absent.
		JSONArray users = new JSONArray(TestHost.post("alltechesnew.php"));
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("techname").equals(user))
				return users.getJSONObject(i).getString("password");
		return null;
	}
}
