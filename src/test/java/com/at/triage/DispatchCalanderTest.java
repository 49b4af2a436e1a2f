/*
 * Drives the dispatch board (DispatchCalander) against the test host's stub backend and provides
 * helpers that the other triage tests reuse. Seed helpers post calls and timesheets. board signs
 * in and follows MainScreenOption, DispatchTechDynamic and then DispatchCalander through next,
 * which checks the class of each started screen and records its controller in the shared open list
 * so that reopen can cycle its lifecycle. drawn waits on the progress bar and the first tech
 * column, and text flattens a column into newline-joined visible text that the tests match
 * exactly.
 */
package com.at.triage;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.TestHost;
import com.at.common.CommonStrings;
import com.at.map.MapViewClass;
import com.at.soplite.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DispatchCalanderTest {

	@Rule
	public final TestHost.Backend host = new TestHost.Backend();

	/**
	 * ISO yyyy-MM-dd strings, used as actiondate prefixes and parsed by pickDate.
	 */
	public static final String TODAY = LocalDate.now().toString(), TOMORROW = LocalDate.now().plusDays(1).toString();
	/**
	 * Controllers of screens opened through next or built by tests; the list is static so that
	 * helpers in other test classes share it, and closeAll empties it.
	 */
	static final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();


	@After
	public void tearDown() {
		closeAll();
	}

	/** Forgets the screens; the test host destroys them once their fetches are handled. */
	public static void closeAll() {
		// Only drops the references; no lifecycle calls are made here.
		open.clear();
	}


	/** Adds a call (actiondate "" = ASAP) and sets its status when given; returns its id. */
	public static String call(String name, String tech, String actiondate, String status, String... more) throws Exception {
		// Address comes from the name, so "Carl" gives "Carl Street 1, Springfield, IL, 62701",
		// the full address the map test expects.
		String[] fields = { "name", name, "address", name + " Street 1", "city", "Springfield", "state", "IL",
				"zip", "62701", "phone", "555-0100", "tech", tech, "actiondate", actiondate };
		// Extra key/value pairs go after the standard ones, for example lati and longi for the ETA
		// test.
		fields = Stream.concat(Stream.of(fields), Stream.of(more)).toArray(String[]::new);
		// addCall.php answers with a JSON array whose first object carries the new id.
		String id = new JSONArray(TestHost.post("addCall.php", fields)).getJSONObject(0).getString("id");
		// The status needs a second request; with null the call keeps the server's default, which
		// the board shows as Assigned.
		if (status != null)
			TestHost.post("updateCallstatus.php", "id", id, "status", status);
		return id;
	}

	/** Two techs over two days (one call completed), an unassigned ASAP call; tom on the clock, ann at lunch. */
	public static void twoTechsTwoDays() throws Exception {
		// tom has Alice and Fay today and Dora tomorrow, so the board must filter by day. Bob is
		// en route with a position, Carl is unassigned ASAP, and Eve is completed, so she stays
		// off the open board.
		call("Alice", "tom", TODAY + " 10:00:00", null);
		call("Bob", "ann", TODAY + " 14:00:00", "En Route", "lati", "40.1", "longi", "-75.0");
		call("Carl", "", "", null);
		call("Fay", "tom", TODAY + " 15:00:00", "Dispatched");
		call("Dora", "tom", TOMORROW + " 09:00:00", null);
		call("Eve", "ann", TODAY + " 08:00:00", "Completed");
		// The timesheet statuses pick the tech icons: greenman1 for tom on the clock and blueman1
		// for ann at lunch.
		TestHost.post("addtimesheet.php", "username", "tom", "status", "On the clock");
		TestHost.post("addtimesheet.php", "username", "ann", "status", "Lunch");
	}

	static String started(Activity from) {
		// Peeks without consuming, so next can still take the same intent.
		return shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
	}

	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Fails before building anything when the started screen is not the expected one.
		assertEquals(screen.getName(), started(from));
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		open.add(c);
		return c.get();
	}

	/** Signs in and opens the board as the user does (a dispatcher lands there). */
	public static DispatchCalander board(String user, String password) throws Exception {
		Intent intent = TestHost.signIn(user, password);
		MainScreenOption menu = Robolectric.buildActivity(MainScreenOption.class, intent).setup().get();
		// When the menu has already finished and forwarded on its own, its started intent is used
		// as is; otherwise button3 starts the dispatch flow.
		if (!menu.isFinishing())
			menu.findViewById(R.id.button3).performClick();
		// DispatchTechDynamic is an intermediate hop that starts the board, so the two intents are
		// taken in order.
		DispatchCalander board = next(next(menu, DispatchTechDynamic.class), DispatchCalander.class);
		drawn(board);
		return board;
	}

	/** Sets the date picker shown to the day and taps OK. */
	public static void pickDate(String day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
		LocalDate d = LocalDate.parse(day);
		// DatePickerDialog months are zero-based, so month 4 is passed as 3.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		click(picker, BUTTON_POSITIVE);
	}

	/** Picks the day with the board's date button. */
	public static void showDay(Activity board, String day) throws Exception {
		board.findViewById(R.id.button1).performClick();
		pickDate(day);
		drawn(board);
	}

	/** The user comes back to the board from another screen. */
	public static void reopen(Activity board) throws Exception {
		// Only screens in open can be cycled; a board built without next must be added by hand.
		for (ActivityController<?> c : open)
			if (c.get() == board)
				c.pause().stop().restart().start().resume();
		drawn(board);
	}

	/** Waits until the board's calls and its techs' time rows are drawn. */
	public static void drawn(final Activity board) throws Exception {
		// Done when the progress bar is hidden and tom's third child (the time row, under the
		// header and icon) is either gone or filled in; until then the timesheet fetch may still
		// be pending.
		TestHost.waitFor(() -> !board.findViewById(R.id.progressBar).isShown()
				&& (col(board, 1).getChildAt(2).getVisibility() == View.GONE
						|| text(col(board, 1).getChildAt(2)).length() > 0));
	}

	static ViewGroup col(Activity board, int i) {
		// Columns are Mainlayout's children in order: 0 is Unassigned, then one per tech (1 tom
		// and 2 ann in the seeded data).
		return (ViewGroup) ((LinearLayout) board.findViewById(R.id.Mainlayout)).getChildAt(i);
	}

	public static String column(Activity board, int i) {
		return text(col(board, i));
	}

	/** Column i's call k (the calls come last in a column). */
	public static View callView(Activity board, int i, int k) {
		ViewGroup column = col(board, i);
		// A column's last child wraps a group whose children are the call views, so k counts calls
		// from the top.
		return ((ViewGroup) ((ViewGroup) column.getChildAt(column.getChildCount() - 1)).getChildAt(0)).getChildAt(k);
	}

	static int icon(Activity board, int i) {
		return shadowOf(((ImageView) col(board, i).getChildAt(1)).getDrawable()).getCreatedFromResId();
	}

	static String text(View view) {
		if (view instanceof TextView)
			return view.isShown() && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
		StringBuilder s = new StringBuilder();
		// Depth-first over groups; a view that is neither a TextView nor a ViewGroup yields "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s.append(text(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}

	@Test
	public void boardShowsEachTechsOpenCallsOfTheDay() throws Exception {
		twoTechsTwoDays();
		DispatchCalander board = board("dave", "dave1");
		assertTrue(column(board, 0).startsWith("Unassigned (1) \nCarl\nASAP\nExpected Finish: ASAP\nCarl Street 1\n"));
		String tom = column(board, 1), ann = column(board, 2);
		// Expected Finish 12:00 is the 10:00 schedule plus the two-hour call length that the
		// settings test reads back as "2".
		assertTrue(tom, tom.startsWith("tom (2) \n00:00:00\nAlice\n")
				&& tom.contains(" 10:00\nExpected Finish: 12:00\nAlice Street 1\nSpringfield\nAssigned"));
		// Dora is tomorrow's call and Eve is completed, so today's open board leaves both out.
		assertTrue(tom.contains("Fay") && !tom.contains("Dora"));
		assertTrue(ann, ann.startsWith("ann (1) \n00:00:00\nBob\n") && !ann.contains("Eve"));
		assertEquals(R.drawable.d_blue, shadowOf(callView(board, 1, 0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.greenman1, icon(board, 1));
		assertEquals(R.drawable.blueman1, icon(board, 2));
	}

	@Test
	public void etaOnlyForEnRouteCallsWhenBothPositionsAreKnown() throws Exception {
		twoTechsTwoDays();
		// Gus has a position but isn't En Route, Hal is En Route with no position, and Ivy's tech
		// tom reports no location; only Bob qualifies, which gives exactly one ETA.
		call("Gus", "ann", TODAY + " 16:00:00", null, "lati", "40.1", "longi", "-75.0");
		call("Hal", "ann", TODAY + " 17:00:00", "En Route");
		call("Ivy", "tom", TODAY + " 18:00:00", "En Route", "lati", "40.1", "longi", "-75.0");
		TestHost.post("addlocation.php", "username", "ann", "lati", "40.0", "longi", "-75.0");
		DispatchCalander board = board("dave", "dave1");
		// The reload after the location is posted computes the ETA, which can arrive after drawn
		// returns, hence the extra wait.
		reopen(board);
		TestHost.waitFor(() -> column(board, 2).contains("ETA"));
		assertTrue(column(board, 2).contains("En Route\nETA : 22 min\nGus"));
		// Splitting on "ETA" gives one more piece than there are matches, so this asserts exactly
		// one.
		assertEquals(1, column(board, 2).split("ETA").length - 1);
		assertFalse(column(board, 1).contains("ETA"));
	}

	/** Taps a dialog's button; returns the dialog shown next. */
	public static AlertDialog click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper lets the button's handler and any dialog it shows finish before
		// the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog tap(Activity board, int col, int k, int button) {
		callView(board, col, k).performClick();
		return click(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	@Test
	public void tappedCallsStatusEditAndMap() throws Exception {
		twoTechsTwoDays();
		final DispatchCalander board = board("dave", "dave1");
		// Status item 7 leads to Extended; its time picker opens at 12, Alice's expected finish
		// hour.
		shadowOf(tap(board, 1, 0, BUTTON_POSITIVE)).clickOnItem(7);
		TimePickerDialog time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
		assertEquals(12, ((ShadowTimePickerDialog) shadowOf(time)).getHourOfDay());
		time.updateTime(15, 30);
		click(time, BUTTON_POSITIVE);
		TestHost.waitFor(() -> column(board, 1).contains("Expected Finish: 15:30\nAlice Street 1\nSpringfield\nExtended"));

		// Status item 9 takes Bob off the open board, so ann is left with no calls.
		shadowOf(tap(board, 2, 0, BUTTON_POSITIVE)).clickOnItem(9);
		TestHost.waitFor(() -> column(board, 2).equals("ann (0) \n00:00:00\n"));

		// The unassigned call's status button is refused with a toast.
		tap(board, 0, 0, BUTTON_POSITIVE);
		assertEquals("You must assign a tech", ShadowToast.getTextOfLatestToast());
		// Neutral is the map: the joined address is stored in CommonStrings before MapViewClass
		// starts.
		tap(board, 0, 0, BUTTON_NEUTRAL);
		assertEquals("Carl Street 1, Springfield, IL, 62701", CommonStrings.FullAddress);
		assertEquals(MapViewClass.class.getName(), started(board));
		// Negative opens DispatchUpdate with the call's name and status in static fields.
		tap(board, 1, 1, BUTTON_NEGATIVE);
		assertEquals("Fay Dispatched", DispatchUpdate.name + " " + DispatchUpdate.status);
		assertEquals(DispatchUpdate.class.getName(), started(board));

		CommonStrings.Calllength = ""; // as after the app's process restarts: sign-in sets it
		shadowOf(tap(board, 1, 1, BUTTON_POSITIVE)).clickOnItem(7);
		time = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
		// Without a call length, Fay's picker starts at her 15:00 schedule.
		assertEquals(15, ((ShadowTimePickerDialog) shadowOf(time)).getHourOfDay());
	}

	@Test
	public void aTechAddedOnTheServerGetsAColumnAndABoardWithoutBackendOpens() throws Exception {
		twoTechsTwoDays();
		final DispatchCalander board = board("dave", "dave1");
		TestHost.post("addtech.php", "tech", "kim", "password", "kim1", "role", "tech", "id", "-1");
		call("Gil", "kim", TODAY + " 11:00:00", null);
		// Setting 0 is techs per screen; applying it redraws the board, which then gives the new
		// tech kim column 3.
		setting(board, 0, "4");
		TestHost.waitFor(() -> col(board, 3) != null && column(board, 3).startsWith("kim (1) \nGil\n"));
		assertTrue(column(board, 1).contains("Alice"));

		// Nothing answers on port 1, so the board built next cannot reach a backend.
		CommonStrings.SIGNUPURL = "http://127.0.0.1:1/soplite/";
		ActivityController<DispatchCalander> c = Robolectric.buildActivity(DispatchCalander.class).setup();
		open.add(c);
		final DispatchCalander off = c.get();
		// The test treats tom's time row turning white as the failed fetch having been handled;
		// tom still gets a column with no calls.
		TestHost.waitFor(() -> !off.findViewById(R.id.progressBar).isShown()
				&& ((TextView) col(off, 1).getChildAt(2)).getCurrentTextColor() == Color.WHITE);
		assertEquals("tom (0) \n", column(off, 1));
	}

	static void setting(Activity board, int which, String value) throws Exception {
		// Menu item 5 opens the settings list, and which picks an entry (0 for techs per screen, 1
		// for call length) whose dialog view is an EditText.
		shadowOf(board).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(value);
		click(ask, BUTTON_POSITIVE);
		drawn(board);
	}

	@Test
	public void settingsKeepTechsPerScreenAndCallLengthMovesExpectedFinish() throws Exception {
		twoTechsTwoDays();
		DispatchCalander board = board("dave", "dave1");
		// A call length of 0 is refused, and the stored length stays "2".
		setting(board, 1, "0");
		assertEquals("2", CommonStrings.Calllength);
		setting(board, 1, "3");
		// A length of 3 moves Alice's finish from 12:00 to 13:00.
		assertTrue(column(board, 1).contains("10:00\nExpected Finish: 13:00\n"));

		int width = board.getWindowManager().getDefaultDisplay().getWidth();
		// Two techs per screen gives each column half the display width; the following 0 is
		// refused and 2 stays.
		setting(board, 0, "2");
		setting(board, 0, "0");
		assertEquals(width / 2, col(board, 2).getLayoutParams().width);
		assertTrue(column(board, 1).contains("Alice"));
		// A fresh board reads the stored setting, so its first column is width / 2 as well.
		ActivityController<DispatchCalander> again = Robolectric.buildActivity(DispatchCalander.class).setup();
		open.add(again);
		assertEquals(width / 2, col(again.get(), 0).getLayoutParams().width);
	}

	static RoboMenu menu(Activity screen) {
		RoboMenu menu = new RoboMenu();
		// Builds the options menu directly so that item titles can be checked without opening it.
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	public static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksADispatcherEachTimeAndLogoutSignsOut() throws Exception {
		twoTechsTwoDays();
		DispatchCalander board = board("dave", "dave1");
		assertEquals("Logout", menu(board).findItem(4).getTitle());
		// Run twice to show that declining once does not stop the question from coming back.
		for (int i = 0; i < 2; i++) {
			back(board);
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(exit.isShowing());
			assertEquals("Do you want to exit?", shadowOf(exit).getMessage());
			click(exit, BUTTON_NEGATIVE);
			assertFalse(board.isFinishing());
		}
		shadowOf(board).clickMenuItem(4);
		click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
		assertTrue(board.isFinishing());
		// Logout stores "" as the password; the "x" default would show up only if the key were
		// missing.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(board).getString("soppassword", "x"));

		DispatchCalander admin = board("admin", "admin1");
		// admin's board has no Logout item, and back finishes it without asking.
		assertEquals(null, menu(admin).findItem(4));
		back(admin);
		assertTrue(admin.isFinishing());
	}
}
