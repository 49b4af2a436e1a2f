/*
 * Holds process-wide static state that the screens read and write. getAllValues refills the user
 * fields from the default SharedPreferences, so it only gives current values after LoginActivity
 * has committed them; the location service calls it on start for the same reason. The three colour
 * lookups find a status's index in CUSTOMERSTATUS and read the entry at that index in parallel
 * arrays.
 */
package com.at.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.at.soplite.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Values shared by every screen: the backend address, the signed-in user's values (saved at sign in
 * and re-read by getAllValues), the call statuses and their colours, and flags set by pushes.
 */
public class CommonStrings {

	// The backend's base address; the system property "soplite.url" points runs and tests elsewhere.
	public static String SIGNUPURL = System.getProperty("soplite.url", "https://203.0.113.10/soplite/");

	/**
	 * Empty until getAllValues fills them from the saved sign in.
	 */
	public static String USERNAME = "";
	public static String ROLE = "";
	public static String Companyid = "";
	public static String Company = "";
	/**
	 * getAllValues splits the saved string on ':', so "Unassigned:a:b" gives three entries.
	 */
	public static String[] Teches = { "Unassigned" };
	// Expected call length in hours, from sign in; the board's setting changes it.
	public static String Calllength = "";

	// The call address that the map shows; empty for none.
	public static String FullAddress = "";
	// The last push message; the boards toast it when it tells of a status change.
	public static String NotificationString = "";
	// Set by a push: the open board or job list refreshes and clears it.
	public static boolean flagupdatebyNoti = false;
	public static boolean FalgisMainBoard = false;

	// DispatchUpdate's tech rule picks positions 0, 1, 2 and 5, so the order matters.
	public static final String[] CUSTOMERSTATUS = { "Unassigned", "Assigned", "Arrive", "En Route", "On Site",
			"Dispatched", "Waiting For Parts", "Extended", "Invoice", "Completed" };
	public static final String[] CUSTOMERSTATUSTECH = { "En Route", "On Site", "Waiting For Parts", "Extended",
			"Invoice", "Completed" };

	/**
	 * A shared, mutable list; DispatchMain takes its first entry as a new call's default state.
	 */
	public static ArrayList<String> StateList = new ArrayList<String>(Arrays.asList("AL", "AK", "AZ", "AR", "CA",
			"CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA",
			"MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA",
			"RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY"));

	/**
	 * BACKGROUND, BACKGROUNDSECOND and TEXTCOLOR run parallel to CUSTOMERSTATUS: entry i belongs
	 * to status i, so all four must keep the same length and order.
	 */
	private static final int[] BACKGROUND = { R.drawable.d_red, R.drawable.d_blue, R.drawable.d_skyblue,
			R.drawable.d_yello, R.drawable.d_green, R.drawable.d_purple, R.drawable.d_pink, R.drawable.d_disblue,
			R.drawable.d_greenyellow, R.drawable.d_gray };
	private static final int[] BACKGROUNDSECOND = { R.drawable.dd_red, R.drawable.dd_blue, R.drawable.dd_skyblue,
			R.drawable.dd_yello, R.drawable.dd_green, R.drawable.dd_purple, R.drawable.dd_pink,
			R.drawable.dd_disblue, R.drawable.dd_greenyellow, R.drawable.dd_gray };
	private static final int[] TEXTCOLOR = { Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE,
			Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE };

	/**
	 * Reloads the signed-in user's values that LoginActivity saved.
	 */
	public static void getAllValues(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		USERNAME = prefs.getString("sopuser", "");
		ROLE = prefs.getString("soprole", "");
		Companyid = prefs.getString("sopcompanyid", "");
		Company = prefs.getString("sopcompany", "");
		// A missing value gives the single entry "Unassigned". Calllength is not loaded here;
		// LoginActivity sets it directly.
		Teches = prefs.getString("sopteches", "Unassigned").split(":");
	}

	public static int GetbackgroundColor(String status) {
		// Exact, case-sensitive match; any other name, null included, gives -1 and the white
		// drawable. For example, "On Site" is index 4, which gives d_green.
		int i = Arrays.asList(CUSTOMERSTATUS).indexOf(status);
		return i == -1 ? R.drawable.d_white : BACKGROUND[i];
	}

	public static int GetbackgroundColorSecond(String status) {
		int i = Arrays.asList(CUSTOMERSTATUS).indexOf(status);
		return i == -1 ? R.drawable.dd_white : BACKGROUNDSECOND[i];
	}

	public static int GetbackgroundTextColor(String status) {
		int i = Arrays.asList(CUSTOMERSTATUS).indexOf(status);
		// "Invoice" is index 8, which gives TEXTCOLOR[8], black; unknown names also get black.
		return i == -1 ? Color.BLACK : TEXTCOLOR[i];
	}
}
