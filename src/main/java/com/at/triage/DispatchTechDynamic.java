/*
 * Shows open service calls as one column per technician, each with a header carrying the name and
 * open-call count, a status strip and a scrolling list of call cards. Worker threads fetch data
 * through RestClient: ParseTimeSheet loads the tech list and timesheet and then posts to
 * handlerchange, and run() loads calls, notification keys and call dates and then posts to
 * handler, which draws the cards on the UI thread. Call data lives in parallel String arrays that
 * share one index per call. Tapping a card opens a dialog to change status or edit, and after a
 * server update updateData reloads everything.
 */
package com.at.triage;

import static com.at.common.CommonStrings.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispatchTechDynamic extends Activity implements Runnable {

	static final int PICK_DATE_REQUEST = 1;
	/**
	 * ParseCallResponce replaces this list with a new one, so a reader still holding the old
	 * reference keeps the old dates.
	 */
	public static ArrayList<String> CallesDate = new ArrayList<String>();
	
	private ProgressBar progressBar;

	/**
	 * Parallel arrays: index i in every one of these describes the same open call, and
	 * ParseResponce always reallocates them together at one length.
	 */
	String[] id = null;
	String[] name = null;
	String[] address = null;
	String[] city = null;
	String[] state = null;
	String[] zip = null;
	String[] phone = null;
	String[] priority = null;
	String[] tech = null;
	String[] status = null;
	String[] user = null;
	String[] DeviceName = null;
	String[] updatedon = null;
	String[] Lastupdate = null;
	String[] ActionDate = null;
	String[] comment = null;
	String[] Amount = null;
	/**
	 * countTech[k] is the number of open calls whose tech matches Teches[k]; handler sizes
	 * txtService[k] from it and caps the cards in that column to it.
	 */
	int countTech[] = null;

	/**
	 * txtService[j] holds the card views of column j and is rebuilt on every redraw.
	 */
	TextView[][] txtService = null;
	TextView[] txttimeTech = null;
	TextView[] txtheadTech = null;
	LinearLayout[] LayCalles = null;

	LinearLayout mainLayout = null;
	RelativeLayout[] mainRelativeLay = null;
	ScrollView[] Scroll = null;

	private String URL = CommonStrings.SIGNUPURL + "viewCall.php";
	private String URLDelete = CommonStrings.SIGNUPURL + "deleteCall.php";
	private String URLTimeSheet = CommonStrings.SIGNUPURL + "viewtimesheet.php";

	String[] DispatchPriority = { "Low", "Medium", "High", "Urgent" };
	/**
	 * Index into the call arrays of the card last tapped; UpdatePos sets it, and the dialog
	 * listeners, Deletecall, connectToServerStatus and the notification thread read it.
	 */
	int Selectedid = 0;
	ArrayList<String> arrCustomerStatus = new ArrayList<String>(Arrays.asList(CUSTOMERSTATUS));
	String URLAddCall = CommonStrings.SIGNUPURL + "updateCallstatus.php";
	/**
	 * Set false by onDestroy and connectToServerStatus, and set back to true by updateData.
	 */
	protected boolean flagupdate = true;
	String URLNoti = CommonStrings.SIGNUPURL + "viewnotiid.php";
	String URLCallDates = CommonStrings.SIGNUPURL + "callDates.php";
	int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatchtechdynamic);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setVisibility(View.GONE);
		setTitle(CommonStrings.Company.trim());
		// This screen immediately hands over to the calendar view
		 startActivity(new Intent(DispatchTechDynamic.this,
		 DispatchCalander.class));
		 finish();
		// connectToServer skips all fetching while flagupdatedall is false; handler sets it back
		// to true when a redraw ends.
		flagupdatedall = false;
		new Thread(new Runnable() {
			public void run() {
				// For auto refresh
				while (true) {
					if (flagupdate
							&& ((CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")))) {
						try {
							Thread.sleep(60000);
							if (flagupdatedall && flagupdate) {
								ParseTimeSheet();
								connectToServer();
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
						}

					}
					if (!flagupdate)
						break;
				}
			}
		});

		new Thread(new Runnable() {
			public void run() {
				// For auto refresh
				while (true) {
					if (flagupdatedall) {
						try {
							Thread.sleep(5000);
							if (flagupdatebyNoti) {
								ParseTimeSheet();
								connectToServer();
								flagupdatebyNoti = false;
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
						}

					}
					if (!flagupdate)
						break;
				}
			}
		});

	}

	/**
	 * Builds one 300-pixel-wide column per entry in Teches: a header, a time strip placed below
	 * it, and a ScrollView below that holding a vertical list for cards. The ids i + 100 and i +
	 * 200 give the RelativeLayout BELOW rules something to point at. Once the views exist it
	 * starts both fetches again, and their handlers fill the new views.
	 */
	private void AddView() {
		mainLayout = (LinearLayout) findViewById(R.id.Mainlayout);
		mainRelativeLay = new RelativeLayout[Teches.length];
		countTech = new int[Teches.length];
		txtService = new TextView[Teches.length][];
		txttimeTech = new TextView[Teches.length];
		txtheadTech = new TextView[Teches.length];
		LayCalles = new LinearLayout[Teches.length];
		Scroll = new ScrollView[Teches.length];
		TimeTech = new String[Teches.length];
		// Each strip starts as "n/a", so handlerchange can trim and test every entry even before a
		// timesheet arrives.
		Arrays.fill(TimeTech, "n/a");
		for (int i = 0; i < Teches.length; i++) {
			mainRelativeLay[i] = new RelativeLayout(this);
			txttimeTech[i] = new TextView(this);
			txtheadTech[i] = new TextView(this);
			LayCalles[i] = new LinearLayout(this);
			Scroll[i] = new ScrollView(this);

			ViewGroup.LayoutParams lParamColumn = new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.FILL_PARENT);
			mainRelativeLay[i].setLayoutParams(lParamColumn);

			mainLayout.addView(mainRelativeLay[i]);

			RelativeLayout.LayoutParams Param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 40);
			txtheadTech[i].setLayoutParams(Param);
			txtheadTech[i].setId(i + 100);

			// countTech was just reallocated, so a header first reads like "Sam (0) " until
			// handler writes the real count.
			txtheadTech[i].setText(Teches[i] + " (" + countTech[i] + ") ");
			txtheadTech[i].setGravity(Gravity.CENTER);
			txtheadTech[i].setTextSize(16f);
			txtheadTech[i].setTextColor(Color.WHITE);
			mainRelativeLay[i].addView(txtheadTech[i]);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50);
			lp.addRule(RelativeLayout.BELOW, txtheadTech[i].getId());
			txttimeTech[i].setLayoutParams(lp);
			txttimeTech[i].setBackgroundColor(Color.GREEN);
			txttimeTech[i].setId(i + 200);
			txttimeTech[i].setGravity(Gravity.CENTER);
			txttimeTech[i].setTextSize(16.0f);
			mainRelativeLay[i].addView(txttimeTech[i]);

			RelativeLayout.LayoutParams Param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			Param1.addRule(RelativeLayout.BELOW, txttimeTech[i].getId());
			Param1.setMargins(0, 5, 0, 0);

			Scroll[i] = new ScrollView(this);

			Scroll[i].setLayoutParams(Param1);
			mainRelativeLay[i].addView(Scroll[i]);

			LayCalles[i] = new LinearLayout(this);
			LayCalles[i].setOrientation(LinearLayout.VERTICAL);

			ViewGroup.LayoutParams lParam1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			LayCalles[i].setLayoutParams(lParam1);
			Scroll[i].addView(LayCalles[i]);
		}
		ParseTimeSheet();

		parseJobs();
	}

	/**
	 * Runs on its own thread and makes two requests in order: the tech list, then the timesheet.
	 * Any Execute failure is swallowed, and whatever getResponse returns is parsed anyway.
	 */
	private void ParseTimeSheet() {
		Thread t = new Thread(new Runnable() {
			public void run() {

				RestClient client = new RestClient(CommonStrings.SIGNUPURL + "allteches.php");
				client.AddParam("companyid", Companyid);
				try {
					client.Execute(2);
				} catch (Exception e) {
				}
				// The tech list is a colon-separated response, and each name is trimmed. It
				// replaces the shared CommonStrings.Teches that the other loops index by; when its
				// length changes, the handlers rebuild the columns.
				CommonStrings.Teches = client.getResponse().split(":");
				for (int i = 0; i < CommonStrings.Teches.length; i++)
					CommonStrings.Teches[i] = CommonStrings.Teches[i].trim();

				RestClient client1 = new RestClient(URLTimeSheet);
				client1.AddParam("companyid", Companyid);
				try {
					client1.Execute(2);
				} catch (Exception e) {
				}
				String response = client1.getResponse();
				ParseResponceTime(response);
				// handlerchange compares the column count with the new Teches length and rebuilds
				// the columns if they differ.
				handlerchange.sendEmptyMessage(0);

			}
		});
		t.start();

	}

	/**
	 * One entry per tech column, either "status\nstart time" or "n/a".
	 */
	private String[] TimeTech = null;

	/**
	 * Resets every entry to "n/a" first, so a tech with no timesheet row shows "n/a". Each row's
	 * starttime is reparsed as "yyyy-MM-dd HH:mm:ss" and written out month first as "MM-dd-yyyy
	 * HH:mm:ss". An exception from bad JSON or a bad date ends the loop, and entries already
	 * written stay.
	 */
	private void ParseResponceTime(String response) {
		try {
			for (int j = 0; j < Teches.length; j++) {
				TimeTech[j] = "n/a";

			}
			JSONArray jsonarr = new JSONArray(response);

			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				String strStatus = obj.getString("status").trim();
				String strDuration = obj.getString("starttime").trim();

				SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date inDate = inFormatter.parse(strDuration);

				SimpleDateFormat outFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				strDuration = outFormatter.format(inDate);

				for (int j = 0; j < Teches.length; j++) {
					// Names are compared trimmed and ignoring case; when several rows match one
					// tech, the last one wins.
					if (obj.getString("username").trim().equalsIgnoreCase(Teches[j].trim()))
						TimeTech[j] = strStatus + "\n" + strDuration;

				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing flagupdate makes any loop that tests it exit on its next check.
		flagupdate = false;
		super.onDestroy();
	};

	/**
	 * Picks the drawable for a tech's strip from the status text, testing in order, and the first
	 * match wins. "Off the clock" is tested before the plain "clock" test, so it gives red rather
	 * than green. For example, "Clocked In\n..." contains "Clock" and gives green, while "n/a"
	 * matches nothing and keeps white.
	 */
	protected int SetBackground(String Status) {
		int i = R.drawable.d_white;
		if (Status != null) {
			if (Status.equalsIgnoreCase("Off the clock") || Status.contains("Unavailable")) {
				i = R.drawable.d_red;
			} else if (Status.contains("Lunch")) {
				i = R.drawable.d_disblue;
			} else if (Status.contains("Available") || Status.contains("clock") || Status.contains("Clock")) {
				i = R.drawable.d_green;
			} else if (Status.contains("Break")) {
				i = R.drawable.d_gray;
			} else if (Status.contains("Sick")) {
				i = R.drawable.d_pink;
			}
		}
		return i;
	}

	/**
	 * Raw body of the last call-list request; connectToServer sets it and run() tries to parse it.
	 */
	private String strResponse = "";

	/**
	 * Runs on the UI thread after ParseTimeSheet and writes each tech's status and time into its
	 * strip.
	 */
	private Handler handlerchange = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (txttimeTech.length != Teches.length) {
				mainLayout.removeAllViews();
				AddView();
				return;
			}
			for (int j = 0; j < Teches.length; j++) {
				// Column 0 gets no status text, and setBackgroundResource(0) clears the background
				// there.
				if (j != 0) {
					txttimeTech[j].setText(TimeTech[j]);
					txttimeTech[j].setTextColor(SetTextColor(TimeTech[j].trim()));
					txttimeTech[j].setBackgroundResource(SetBackground(TimeTech[j].trim()));
				} else {
					txttimeTech[j].setBackgroundColor(Color.BLACK);
					txttimeTech[j].setBackgroundResource(0);
				}
			}
		}
	};

	/**
	 * Returns white only when the text contains "Unavailable"; every other branch gives black, the
	 * same as the default.
	 */
	protected int SetTextColor(String Status) {
		int i = Color.rgb(0, 0, 0);
		if (Status != null) {
			if (Status.contains("Unavailable")) {
				i = Color.rgb(255, 255, 255);
			} else if (Status.contains("With Patient")) {
				i = Color.rgb(0, 0, 0);
			} else if (Status.contains("Lunch")) {
				i = Color.rgb(0, 0, 0);
			} else if (Status.contains("Available")) {
				i = Color.rgb(0, 0, 0);
			} else if (Status.contains("Vacation")) {
				i = Color.rgb(0, 0, 0);
			} else if (Status.contains("Sick")) {
				i = Color.rgb(0, 0, 0);
			}
		}
		return i;
	}

	/**
	 * Redraws every call card on the UI thread from the parallel arrays. Any exception while
	 * drawing ends the loop, but flagupdatedall is still set true at the end.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// NotificationString is shared through CommonStrings; it is shown once and then
			// cleared so the next redraw does not repeat it.
			if (NotificationString.contains("change status to")) {
				Toast.makeText(DispatchTechDynamic.this, NotificationString, Toast.LENGTH_LONG).show();
				NotificationString = "";
			}

			SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
			TextView datenow = (TextView) findViewById(R.id.txtdate);
			datenow.setText(sdf1.format(Calendar.getInstance().getTime()));
			// A tech added or removed on the server changes the number of columns. They are
			// rebuilt, which fetches and draws again.
			if (txtheadTech.length != Teches.length) {
				mainLayout.removeAllViews();
				AddView();
				return;
			}

			for (int i = 0; i < Teches.length; i++) {

				txtheadTech[i].setText(Teches[i] + " (" + countTech[i] + ") ");
				try {
					// The card array is resized to the new count, and the old cards are removed
					// before new ones are added.
					txtService[i] = new TextView[countTech[i]];
					LayCalles[i].removeAllViews();
				} catch (Exception e) {
				}

			}
			progressBar.setVisibility(View.INVISIBLE);
			try {
				// countS[j] counts the cards placed in column j so far; capping it at countTech[j]
				// keeps the index inside txtService[j].
				int[] countS = new int[Teches.length];

				for (int i = 0; i < id.length; i++) {
					final int pos = i;
					String lastupdate = Lastupdate(Lastupdate[i]);
					String Action;
					// An all-zero action date means no time was set, so the card shows "ASAP"
					// instead of calling getDate.
					if (ActionDate[i].equals("0000-00-00 00:00:00")) {
						Action = "ASAP";
					} else {
						Action = getDate(ActionDate[i]);
					}

					for (int j = 0; j < Teches.length; j++) {
						// A call whose tech matches no column name is not drawn.
						if (tech[i].equalsIgnoreCase(Teches[j])) {
							if (countS[j] < countTech[j]) {

								txtService[j][countS[j]] = new TextView(getApplicationContext());

								txtService[j][countS[j]].setText(Html.fromHtml("<b>" + name[i]
										+ "</b><br/><b>Action Date: </b>" + Action + "<br/>" + address[i] + "<br/>"
										+ city[i] + "<br/>" + status[i] + "<br/>" + updatedon[i] + "<br/>" + lastupdate));

								// The view id is the call id parsed as an int; a non-numeric id
								// throws, and no further cards are drawn.
								txtService[j][countS[j]].setId(Integer.parseInt(id[i]));

								txtService[j][countS[j]].setWidth(ViewGroup.LayoutParams.FILL_PARENT);
								txtService[j][countS[j]].setHeight(130);
								txtService[j][countS[j]].setTextSize(15.0f);
								txtService[j][countS[j]].setPadding(5, 5, 5, 5);
								txtService[j][countS[j]].setGravity(Gravity.CENTER_HORIZONTAL);

								txtService[j][countS[j]].setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// pos is a final copy of i, so each listener opens the
										// call it was built for.
										UpdatePos(pos);
									}
								});

								txtService[j][countS[j]].setTextColor(GetbackgroundTextColor(status[i]));
								txtService[j][countS[j]].setBackgroundResource(GetbackgroundColor(status[i]));

								LayCalles[j].addView(txtService[j][countS[j]]);

								// The height becomes eight line heights, one more than the seven
								// lines the card text breaks into, which replaces the fixed 130
								// set above.
								int height_in_pixels = txtService[j][countS[j]].getLineHeight() * 8;
								txtService[j][countS[j]].setHeight(height_in_pixels);

								countS[j]++;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			flagupdatedall = true;
		}

	};

	/**
	 * Parallel arrays from the notification-key request: NotiUsername[i] owns the push key
	 * NotiKey[i]. Both start empty, so the push loop sends nothing until the first successful
	 * parse.
	 */
	private String[] NotiKey = new String[0];
	private String[] NotiUsername = new String[0];
	public boolean flagupdatedall = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only admin and dispatcher roles get menu items.
		if (ROLE.equals("admin") || ROLE.equals("dispatcher")) {
			menu.add(0, 0, 0, "New Call");
			menu.add(1, 1, 1, "Day View");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(this, DispatchMain.class));
			break;
		case 1:
			// Fetches are switched off while the day view is on top; onRestart turns them on
			// again.
			flagupdatedall = false;
			startActivity(new Intent(this, DispatchCalander.class));
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		flagupdatedall = true;
		updateData();
	}

	/**
	 * Turns flagupdate back on and reloads the calls on a worker thread through run().
	 */
	public void updateData() {
		flagupdate = true;
		parseJobs();
	}

	private void parseJobs() {
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Deletes the call at Selectedid on the server; handlerdel then hides the progress bar and
	 * reloads.
	 */
	protected void Deletecall() {
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() {
			public void run() {
				RestClient client = new RestClient(URLDelete);
				client.AddParam("id", id[Selectedid]);
				client.AddParam("companyid", Companyid);

				try {
					client.Execute(2);
				} catch (Exception e) {
				}
				handlerdel.sendEmptyMessage(0);
			}
		});
		t.start();
	}

	private Handler handlerdel = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressBar.setVisibility(View.INVISIBLE);
			updateData();
		}
	};
	/**
	 * The call dialog's buttons map as STATUS to positive, EDIT to negative and CANCEL to neutral.
	 * A call still assigned to "Unassigned" cannot have its status changed.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if(tech[Selectedid].equals("Unassigned")){
					Toast.makeText(getApplicationContext(), "You must assign a tech", Toast.LENGTH_SHORT).show();
				}
				else{
					UpdateStatus();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// DispatchUpdate reads the call from these static fields, so all of them must be
				// set before startActivity.
				DispatchUpdate.id = id[Selectedid];
				DispatchUpdate.name = name[Selectedid];
				DispatchUpdate.address = address[Selectedid];
				DispatchUpdate.city = city[Selectedid];
				DispatchUpdate.state = state[Selectedid];
				DispatchUpdate.zip = zip[Selectedid];
				DispatchUpdate.phone = phone[Selectedid];
				DispatchUpdate.priority = priority[Selectedid];
				DispatchUpdate.tech = tech[Selectedid];
				DispatchUpdate.status = status[Selectedid];
				DispatchUpdate.Comment = comment[Selectedid];
				DispatchUpdate.ActionDate = ActionDate[Selectedid];
				DispatchUpdate.Amount = Amount[Selectedid];
				startActivity(new Intent(DispatchTechDynamic.this, DispatchUpdate.class));
				break;

			case DialogInterface.BUTTON_NEUTRAL:

				break;
			}
		}
	};

	/**
	 * Only the positive button deletes; the other buttons do nothing.
	 */
	DialogInterface.OnClickListener dialogClickListenerDelete = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Deletecall();
				break;
			case DialogInterface.BUTTON_NEGATIVE:

				break;
			case DialogInterface.BUTTON_NEUTRAL:

				break;
			}
		}
	};

	@Override
	public void run() {
		// Both paths post the redraw, so the progress bar is hidden even when the call list does
		// not parse as a JSON array.
		countTech = new int[Teches.length];
		connectToServer();
		try {
			new JSONArray(strResponse);
			handler.sendEmptyMessage(0);
		} catch (Exception ex) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Makes three blocking requests in order, for calls, notification keys and call dates, and
	 * parses each into its fields. It must run off the UI thread, and it does nothing at all while
	 * flagupdatedall is false.
	 */
	private void connectToServer() {
		if (flagupdatedall) {
			RestClient client = new RestClient(URL);
			client.AddParam("companyid", Companyid);
			try {
				client.Execute(2);
			} catch (Exception e) {
			}
			strResponse = client.getResponse();
			System.out.println(strResponse);
			ParseResponce(strResponse);

			RestClient client1 = new RestClient(URLNoti);
			client1.AddParam("companyid", Companyid);
			try {
				client1.Execute(2);
			} catch (Exception e) {
			}
			String response = client1.getResponse();
			ParsenotiResponce(response);

			// Add calldates

			RestClient client2 = new RestClient(URLCallDates);
			client2.AddParam("companyid", Companyid);
			try {
				client2.Execute(2);
			} catch (Exception e) {
			}
			response = client2.getResponse();
			ParseCallResponce(response);

		}
	}

	/**
	 * The JSON is parsed before the list is replaced, so an invalid body keeps the previous dates.
	 * A row without "dates" stops the loop, leaving a partly filled list.
	 */
	private void ParseCallResponce(String response) {
		try {
			JSONArray jsonarr = new JSONArray(response);
			CallesDate = new ArrayList<String>();
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				CallesDate.add(obj.getString("dates").trim());
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Both arrays are reallocated only after the body parses, and a row missing a field leaves its
	 * later entries null.
	 */
	private void ParsenotiResponce(String response) {
		try {
			JSONArray jsonarr = new JSONArray(response);
			NotiKey = new String[jsonarr.length()];
			NotiUsername = new String[jsonarr.length()];
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				NotiUsername[i] = obj.getString("username").trim();
				NotiKey[i] = obj.getString("key").trim();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Makes two passes with the same filter. The first counts the rows that are neither Completed
	 * nor Waiting For Parts, and the second fills arrays of exactly that size, so indexes stay
	 * packed. For example, statuses Open, Completed, Waiting For Parts and Assigned give a count
	 * of 2, and rows 0 and 3 go to indexes 0 and 1. Other roles count nothing and get empty
	 * arrays. Invalid JSON throws before allocation, so the old arrays remain.
	 */
	private void ParseResponce(String response) {
		try {

			int counter = 0;
			JSONArray jsonarr = new JSONArray(response);

			if (ROLE.equals("admin") || ROLE.equals("dispatcher")) {
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					if (!obj.getString("status").equals("Completed"))
					{
						if (!obj.getString("status").equals("Waiting For Parts"))
							counter++;
					}

				}
			}

			// All arrays share the count from the first pass.
			id = new String[counter];
			name = new String[counter];
			address = new String[counter];
			city = new String[counter];
			state = new String[counter];
			zip = new String[counter];
			phone = new String[counter];
			priority = new String[counter];
			tech = new String[counter];
			status = new String[counter];
			user = new String[counter];
			DeviceName = new String[counter];
			updatedon = new String[counter];
			Lastupdate = new String[counter];
			ActionDate = new String[counter];
			comment = new String[counter];
			Amount = new String[counter];
			if (ROLE.equals("admin") || ROLE.equals("dispatcher")) {
				countTech = new int[Teches.length];
				for (int i = 0; i < Teches.length; i++)
					countTech[i] = 0;
				int localcount = 0;
				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					if ((!obj.getString("status").equals("Completed")) && (!obj.getString("status").equals("Waiting For Parts"))) {

						id[localcount] = obj.getString("id").trim();
						name[localcount] = obj.getString("name").trim();
						address[localcount] = obj.getString("address").trim();
						city[localcount] = obj.getString("city").trim();
						state[localcount] = obj.getString("state").trim();
						zip[localcount] = obj.getString("zip").trim();
						phone[localcount] = obj.getString("phone").trim();
						priority[localcount] = obj.getString("priority").trim();
						tech[localcount] = obj.getString("tech").trim();
						status[localcount] = obj.getString("status").trim();
						user[localcount] = obj.getString("imei").trim();
						DeviceName[localcount] = obj.getString("User").trim();
						updatedon[localcount] = obj.getString("timedifffirst").trim();
						Lastupdate[localcount] = obj.getString("timediff").trim();
						ActionDate[localcount] = obj.getString("actiondate").trim();

						// The raw minute count is replaced by its formatted "Call Age" text.
						updatedon[localcount] = LastupdateAge(updatedon[localcount]);

						// A JSON null reads as the text "null"; only that whole value is blanked.
						comment[localcount] = obj.getString("comment").replaceAll("^null$", "");
						Amount[localcount] = obj.getString("Amount").replaceAll("^null$", "");

						// The break stops counting at the first matching column, so each call adds
						// to at most one tech's count.
						for (int k = 0; k < Teches.length; k++) {
							if (tech[localcount].trim().equalsIgnoreCase(Teches[k].trim())) {
								countTech[k]++;
								break;
							}
						}

						localcount++;
					}
				}

			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	/**
	 * Treats the value as minutes and formats it as days:hours:minutes. For example, 1505 gives
	 * 1505/24/60 = 1, (1505/60)%24 = 1 and 1505%60 = 5, so "Status Duration = 01:01:05".
	 * Non-numeric input stays "n/a".
	 */
	private String Lastupdate(String data) {
		String s = "Status Duration = n/a";
		try {
			int i = Integer.parseInt(data);
			s = "Status Duration = " + Doubledigit(i / 24 / 60) + ":" + Doubledigit((i / 60) % 24) + ":"
					+ Doubledigit(i % 60);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Same arithmetic as Lastupdate, labelled "Call Age".
	 */
	private String LastupdateAge(String data) {
		String s = "Call Age = n/a";
		try {
			int i = Integer.parseInt(data);
			s = "Call Age = " + Doubledigit(i / 24 / 60) + ":" + Doubledigit((i / 60) % 24) + ":"
					+ Doubledigit(i % 60);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Pads only one-character results, so 7 becomes "07" while 123 and -5 are left as they are.
	 */
	private String Doubledigit(int data) {
		String data1 = data + "";
		if (data1.length() == 1)
			data1 = "0" + data1;
		return data1;
	}

	/**
	 * Builds the HTML detail text for the call at pos and shows the STATUS, EDIT and CANCEL
	 * dialog. All three buttons share dialogClickListener.
	 */
	private void UpdatePos(int pos) {
		String Action;
		if (ActionDate[pos].equals("0000-00-00 00:00:00")) {
			Action = "ASAP";
		} else {
			Action = getDate(ActionDate[pos]);
		}
		String Data = "<b>Name :    </b>" + name[pos] + "<br/><b>Address:   </b>" + address[pos] + "<br/><b>City:   </b>"
				+ city[pos] + "<br/><b>State:   </b>" + state[pos] + "<br/><b>Zip:    </b>" + zip[pos]
				+ "<br/><b>Phone:    </b>" + phone[pos] + "<br/><b>Tech:    </b>" + tech[pos]
				+ "<br/><b>Status:   </b>" + status[pos] + "<br/><b>Action Date:   </b>" + Action + "<br/>"
				+ "<b>Amount :   </b>" + Amount[pos] + "<br/>" + "<b>Comment:   </b>" + comment[pos] + "<br/>";

		// Recorded before the dialog opens so that every button handler acts on the tapped call.
		Selectedid = pos;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(Data))
				.setPositiveButton("STATUS", dialogClickListener)
				.setNegativeButton("EDIT", dialogClickListener)
				.setNeutralButton("CANCEL", dialogClickListener).show();
	}

	/**
	 * Lists the CUSTOMERSTATUS choices. Picking one starts two threads: one posts the new status
	 * and then reloads through handlerupdate, and the other sends push messages.
	 */
	private void UpdateStatus() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update Status");
		builder.setItems(CUSTOMERSTATUS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				final String selectedStaus = CUSTOMERSTATUS[which];
				progressBar.setVisibility(View.VISIBLE);

				Thread t = new Thread(new Runnable() {
					public void run() {
						connectToServerStatus(selectedStaus);
						handlerupdate.sendEmptyMessage(0);
					}
				});
				t.start();

				// NOTI
				Thread t2 = new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < NotiKey.length; i++) {
							// Admin and scheduler roles push to the keys of the call's tech,
							// skipping a user named admin. Every other role, dispatcher included,
							// pushes only to admin keys.
							if (ROLE.equals("admin") || ROLE.equals("scheduler")) {
								if (NotiUsername[i].equalsIgnoreCase(tech[Selectedid]))
									if (!NotiUsername[i].equalsIgnoreCase("admin"))
										try {

											MessageUtil.sendMessage(NotiKey[i],
													"SOP call update form " + tech[Selectedid]);

										} catch (Exception e) {
											e.printStackTrace();
										}
							} else {
								if (NotiUsername[i].equalsIgnoreCase("admin"))
									try {

										MessageUtil.sendMessage(NotiKey[i],
												"SOP call update form " + tech[Selectedid]);

									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						}

					}
				});
				t2.start();

			}
		});

		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private Handler handlerupdate = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressBar.setVisibility(View.INVISIBLE);
			updateData();

		}
	};

	/**
	 * Turns flagupdate off while the status is posted; handlerupdate turns it on again through
	 * updateData. Request errors are swallowed.
	 */
	private void connectToServerStatus(String stauts) {
		flagupdate = false;
		RestClient client = new RestClient(URLAddCall);
		client.AddParam("id", id[Selectedid]);
		client.AddParam("status", stauts);
		client.AddParam("companyid", Companyid);

		try {
			client.Execute(2);
		} catch (Exception e) {
		}

	}

	public void callFinish(View v) {
		finish();

	}

	public void CallMore(View v) {

	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" and writes "MM-dd-yyyy HH:mm", dropping the seconds. Text that
	 * cannot be parsed returns "ASAP".
	 */
	protected String getDate(String string) {
		String s = "ASAP";
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(string);
			SimpleDateFormat formater = new SimpleDateFormat("MM-dd-yyyy HH:mm");
			s = formater.format(date);
		} catch (Exception e) {
		}
		return s;
	}
}
