/*
 * Shows the completed calls for one date in side-by-side columns, one column per entry of
 * CommonStrings.Teches, and lets the user open a call's details. onCreate builds the columns
 * through AddView, takes the date from the launching intent, and calls parseJobs, which runs run()
 * on a worker thread. That thread fills a set of parallel String arrays, where one index describes
 * one call, plus the notification keys and per-date call counts. It then posts to handler, which
 * rebuilds the column rows on the UI thread. The flag flagupdatedall gates the network fetch, and
 * Selectedid names the call that the dialog actions act on. The Calendar View menu item returns a
 * new date through onActivityResult, which triggers a refetch.
 */
package com.at.triage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.calender.CalendarViewComplete;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.map.MapViewClass;
import com.at.soplite.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so that parseJobs can hand this instance to a Thread; run() is the fetch
 * step.
 */
public class DispatchCalanderComplete extends Activity implements Runnable {

	/**
	 * Shown by parseJobs and Deletecall, and hidden by the handlers once their work has posted
	 * back.
	 */
	private ProgressBar progressBar;
	/**
	 * Parallel arrays: index i of every array here describes the same completed call.
	 * ParseResponce gives them all the same length.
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

	/**
	 * updatedon holds the formatted "Call Age" text; Lastupdate holds the raw minute count that
	 * handler formats; ActionDate holds the server timestamp shown as "Completed on".
	 */
	String[] DeviceName = null;
	String[] updatedon = null;
	String[] Lastupdate = null;
	String[] ActionDate = null;
	String[] comment = null;
	String[] Amount = null;
	String[] payment = null;
	String[] pcomment = null;
	String[] Invoice = null;
	String[] HRS = null;

	/**
	 * countTech[k] is the number of loaded calls whose tech matches Teches[k]; txtService[k] is
	 * sized to that count and holds those rows.
	 */
	int[] countTech = null;
	TextView[][] txtService = null;
	TextView[] txttimeTech = null;
	TextView[] txtheadTech = null;
	LinearLayout[] LayCalles = null;
	LinearLayout mainLayout = null;
	RelativeLayout[] mainRelativeLay = null;
	ScrollView[] Scroll = null;
	private String URL = CommonStrings.SIGNUPURL + "viewCallCalendercomplete.php";
	private String URLDelete = CommonStrings.SIGNUPURL + "deleteCall.php";
	private String URLTimeSheet = CommonStrings.SIGNUPURL + "viewtimesheet.php";
	String[] DispatchPriority = { "Low", "Medium", "High", "Urgent" };
	/**
	 * Index into the parallel arrays of the call opened last by UpdatePos; the dialog listeners,
	 * Deletecall and the status update all read it.
	 */
	int Selectedid = 0;
	ArrayList<String> arrCustomerStatus = new ArrayList<String>(
			Arrays.asList(CommonStrings.CUSTOMERSTATUS));
	String URLAddCall = CommonStrings.SIGNUPURL + "updateCallstatus.php";
	protected boolean flagupdate = true;
	String URLNoti = CommonStrings.SIGNUPURL + "viewnotiid.php";

	int count = 0;
	private String[] NotiKey = null;
	private String[] NotiUsername = null;
	/**
	 * connectToServer fetches only while this is true. It clears the flag after fetching, and
	 * handler, onActivityResult and the menu set it again.
	 */
	public boolean flagupdatedall = true;
	private String strResponse="";
	/**
	 * Per-column status text "status\nMM-dd-yyyy HH:mm:ss" filled by ParseResponceTime; entries
	 * stay null until that runs.
	 */
	private String[] TimeTech = null;
	Button	butDate=null;
	/**
	 * Request code that onActivityResult matches for the calendar screen.
	 */
	static final int PICK_DATE_REQUEST = 1; 
	String[] CustomerTech=null;
	Calendar dateTime = Calendar.getInstance();
	/**
	 * CurrentDate is today in the button's MM-dd-yyyy form, compared with the button text to set
	 * the "today" flag; ServerDate is the selected date in the yyyy-MM-dd form sent as "date".
	 */
	String CurrentDate="";
	String ServerDate="";
	String URLCallDates = CommonStrings.SIGNUPURL+ "callDatesc.php";
	/**
	 * CallesDate and CallesDatecount pair up by index (date, number of calls). ParseCallResponce
	 * replaces both lists, and being static they outlive this activity instance.
	 */
	public static ArrayList<String> CallesDate=new ArrayList<String>();
	public static ArrayList<Integer> CallesDatecount=new ArrayList<Integer>();
	
	boolean falgbacktofinish=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatchtechcalender);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		butDate=(Button)findViewById(R.id.button1);
		SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		Date currentdate=new Date();
		// Defaults to today. AddView below overwrites the button text and ServerDate with the
		// intent's date when that date parses, while CurrentDate stays today.
		butDate.setText(DateFormat.format(currentdate));
		CurrentDate=DateFormat.format(currentdate);
		ServerDate=DateFormat2.format(currentdate);
		
		TextView txtHeading = (TextView) findViewById(R.id.heading);
		txtHeading.setText(CommonStrings.Company.trim()+ "("+"Completed Calls"+")");
		// Must run after butDate and progressBar are assigned, because AddView writes the button
		// and starts the first fetch.
		AddView();
		
		
		butDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	
	
	
	/**
	 * monthOfYear is zero-based, which matches Calendar.MONTH, so it is stored unchanged. The
	 * listener then updates the button and ServerDate, refetches, and refreshes the status strips.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener=new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateTime.set(Calendar.YEAR, year);
			dateTime.set(Calendar.MONTH, monthOfYear);
			dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);	
			SetDate();
			parseJobs();
			handlerchange.sendEmptyMessage(0);
		}
	};

	/**
	 * Writes the same dateTime in two forms: MM-dd-yyyy on the button for display and comparison,
	 * and yyyy-MM-dd into ServerDate for the server.
	 */
	protected void SetDate() {
		SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		butDate.setText(DateFormat.format(dateTime.getTime()));
		ServerDate=DateFormat2.format(dateTime.getTime());
	}

	/**
	 * Shows the per-column status strips only when the selected date is today and hides them
	 * otherwise. Column 0 gets no text and its background is cleared; the other columns show
	 * TimeTech colored by status.
	 */
	private Handler handlerchange = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
			Date currentdate=new Date();
			// A local that shadows the field; it is in yyyy-MM-dd form so it can be compared with
			// ServerDate.
			String CurrentDate=DateFormat2.format(currentdate);
			for(int j=0; j < CommonStrings.Teches.length;j++){
				if(CurrentDate.equals(ServerDate)){
					txttimeTech[j].setVisibility(View.VISIBLE);
					if(j!=0){
						txttimeTech[j].setText(TimeTech[j]);
						txttimeTech[j].setTextColor(SetTextColor(TimeTech[j]));
						// Only the first line of "status\ntime" chooses the background. The null
						// guard covers columns that ParseResponceTime has not filled.
						txttimeTech[j].setBackgroundResource(SetBackground(TimeTech[j] == null ? null : TimeTech[j].split("\n")[0]));
					}else{
						txttimeTech[j].setBackgroundColor(Color.BLACK);
						txttimeTech[j].setBackgroundResource(0);	
					}
				}else{
					txttimeTech[j].setVisibility(View.GONE);	
				}
				
			}
		};
	};

	/**
	 * "#.##" with US symbols rounds to at most two decimals and drops trailing zeros, so the code
	 * pads them back. For example "12.5" gives "$12.50", "7" gives "$7.00" and "3.456" gives
	 * "$3.46". There is no grouping, so 1234.5 gives "$1234.50". Text that does not parse as a
	 * double is appended after "$" unchanged.
	 */
	private String numberFormat(String totalval) {
		String s;
		try{
			double total = Double.parseDouble(totalval);
		NumberFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		String tot = formatter.format(total);
		if (tot.indexOf(".") == -1)
			tot = tot + ".00";
		else {
			if (tot.substring(tot.indexOf(".") + 1, tot.length()).length() == 1)
				tot = tot + "0";
		}
		 s = "$" + tot;
		}catch(Exception ex){
			 s = "$" +totalval;
		}
		return s;
	}


	/**
	 * Only a RESULT_OK reply to PICK_DATE_REQUEST changes the date, using the "date" extra in
	 * yyyy-MM-dd form. Any other result still refetches for the current date. A date that fails to
	 * parse leaves the previous date in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.
		switch (requestCode) {
		case PICK_DATE_REQUEST:
			if (resultCode == RESULT_OK) {
				
				falgbacktofinish = false;
				SimpleDateFormat dateFormat0=null;
				dateFormat0 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
				SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
				String dateArr =data.getStringExtra("date");
			
				Date date = null;
				try {
					date = dateFormat0.parse(dateArr);
					butDate.setText(DateFormat.format(date.getTime()));
					ServerDate=DateFormat2.format(date.getTime());
				} catch (ParseException e) {
				}				
			}
			break;
		}
		// The menu cleared this flag before it launched the calendar; it is set again so that
		// parseJobs really fetches.
		flagupdatedall=true;
		
		
		parseJobs();
		// Posted right after the fetch starts, so the strips follow the new ServerDate without
		// waiting for the fetch.
		handlerchange.sendEmptyMessage(0);
	}

	/**
	 * Back closes the screen directly and consumes the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds one column per Teches entry: a 300px-wide RelativeLayout with a header (id i+100), a
	 * status strip below it (id i+200), and below that a ScrollView wrapping the vertical
	 * LinearLayout LayCalles[i] that handler fills. The ids let the BELOW rules find their anchors
	 * inside each column.
	 */
	private void AddView() {
		int i = 0;
		mainLayout = (LinearLayout) findViewById(R.id.Mainlayout);
		// Every per-column array is sized here from the current Teches length, and later loops
		// index them with Teches.length, so that length must not change while this activity lives.
		mainRelativeLay = new RelativeLayout[CommonStrings.Teches.length];
		countTech = new int[CommonStrings.Teches.length];
		txtService = new TextView[CommonStrings.Teches.length][];
		txttimeTech = new TextView[CommonStrings.Teches.length];
		txtheadTech = new TextView[CommonStrings.Teches.length];
		LayCalles = new LinearLayout[CommonStrings.Teches.length];
		Scroll = new ScrollView[CommonStrings.Teches.length];
		TimeTech=new String[CommonStrings.Teches.length];
		for (i = 0; i < CommonStrings.Teches.length; i++) {
			mainRelativeLay[i] = new RelativeLayout(this);
			txttimeTech[i] = new TextView(this);
			txtheadTech[i] = new TextView(this);
			LayCalles[i] = new LinearLayout(this);
			Scroll[i] = new ScrollView(this);
			mainRelativeLay[i]
					.setLayoutParams(new ViewGroup.LayoutParams(300,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mainLayout.addView(mainRelativeLay[i]);

			txtheadTech[i]
					.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 40));
			txtheadTech[i].setId(i + 100);
			// countTech is all zeros at this point, so headers read "(0)" until handler rewrites
			// them.
			txtheadTech[i].setText(CommonStrings.Teches[i] + " ("
					+ countTech[i] + ") ");
			txtheadTech[i].setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			txtheadTech[i].setTextSize(16);
			txtheadTech[i].setTextColor(Color.WHITE);
			mainRelativeLay[i].addView(txtheadTech[i]);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 0);
			p.addRule(RelativeLayout.BELOW, txtheadTech[i].getId());
			txttimeTech[i].setLayoutParams(p);
			txttimeTech[i].setBackgroundColor(Color.GREEN);
			txttimeTech[i].setId(i + 200);
			txttimeTech[i].setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			txttimeTech[i].setTextSize(16);
			mainRelativeLay[i].addView(txttimeTech[i]);

			RelativeLayout.LayoutParams q = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			q.addRule(RelativeLayout.BELOW, txttimeTech[i].getId());
			q.setMargins(0, 5, 0, 0);
			Scroll[i] = new ScrollView(this);
			Scroll[i].setLayoutParams(q);
			mainRelativeLay[i].addView(Scroll[i]);

			LayCalles[i] = new LinearLayout(this);
			LayCalles[i].setOrientation(LinearLayout.VERTICAL);
			LayCalles[i].setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Scroll[i].addView(LayCalles[i]);

		}
		falgbacktofinish = false;
		SimpleDateFormat dateFormat0=null;
		dateFormat0 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		// The launching intent must carry extras, because getExtras() returns null otherwise. A
		// "date" that fails to parse leaves the values set in onCreate.
		String dateArr =getIntent().getExtras().getString("date");
	
		Date date = null;
		try {
			date = dateFormat0.parse(dateArr);
			butDate.setText(DateFormat.format(date.getTime()));
			ServerDate=DateFormat2.format(date.getTime());
		} catch (ParseException e) {
		}
		// The first fetch; handler fills the columns when it finishes.
		parseJobs();
	}

	/**
	 * On a worker thread, reloads Teches from allteches.php by splitting the response on ':' and
	 * trimming each part ("A: B" gives ["A","B"]). It then fetches the timesheet, fills TimeTech,
	 * and posts handlerchange. Request failures are swallowed and whatever getResponse returns is
	 * used.
	 */
	private void ParseTimeSheet() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				RestClient	postTeches = new RestClient(CommonStrings.SIGNUPURL + "allteches.php");
				postTeches.AddParam("companyid", CommonStrings.Companyid);
				try {
					postTeches.Execute(2);
				} catch (Exception e) {
				}
				CommonStrings.Teches = postTeches.getResponse().split(":");
				for (int i = 0; i < CommonStrings.Teches.length; i++) {
					CommonStrings.Teches[i] = CommonStrings.Teches[i].trim();
				}

				RestClient post = new RestClient(URLTimeSheet);
				post.AddParam("companyid", CommonStrings.Companyid);
				try {
					post.Execute(2);
				} catch (Exception e) {
				}
				String response = post.getResponse();
				ParseResponceTime(response);
				handlerchange.sendEmptyMessage(0);
			}
		});
		t.start();
	}
	

	/**
	 * Resets every column to "n/a" first, so users missing from the response show "n/a". Rows are
	 * matched to columns by username, ignoring case, and a later row for the same user overwrites
	 * an earlier one. starttime is rewritten from yyyy-MM-dd HH:mm:ss to MM-dd-yyyy HH:mm:ss. Any
	 * exception stops the loop and keeps the entries written so far.
	 */
	private void ParseResponceTime(String response) {
		try {
			int j;
			for(j=0;j<CommonStrings.Teches.length;j++){
				TimeTech[j]="n/a";
			}
			JSONArray jsonarr = new JSONArray(response);
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				String strStatus=obj.getString("status").trim();
				String strDuration=obj.getString("starttime").trim();
				SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date inDate=inFormatter.parse(strDuration);
				SimpleDateFormat outFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				strDuration=outFormatter.format(inDate);				
				for (j = 0; j < CommonStrings.Teches.length; j++) {
					if (obj.getString("username").trim().equalsIgnoreCase(CommonStrings.Teches[j].trim())) {
						TimeTech[j]=strStatus+"\n"+strDuration;
					}	
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		flagupdate = false;
		super.onDestroy();
	}
	

	/**
	 * Checks substrings in order and the first match wins. Null or unmatched text gives the white
	 * drawable.
	 */
	protected int SetBackground(String Status) {
		int rs = R.drawable.d_white;
		if (Status != null) {
			if (Status.contains("Off the clock")
					|| Status.contains("Unavailable")) {
				rs = R.drawable.d_red;
			} else if (Status.contains("Lunch")) {
				rs = R.drawable.d_disblue;
			} else if (Status.contains("Break")) {
				rs = R.drawable.d_gray;
			} else if (Status.contains("Sick")) {
				rs = R.drawable.d_pink;
			} else if (Status.trim().contains("On the clock")) {
				rs = R.drawable.d_green;
			}
		}

		return rs;
	}

	/**
	 * Only "Off the clock" or "Unavailable" gives white text; every other case, null included,
	 * leaves the default black.
	 */
	protected int SetTextColor(String Status) {
		int rs =  Color.rgb(0, 0, 0);
		
		if (Status != null) {
			if (Status.contains("Off the clock")
					|| Status.contains("Unavailable")) {
				rs =  Color.rgb(255, 255, 255);
			} else if (Status.contains("Lunch")) {
				rs =  Color.rgb(0, 0, 0);
			} else if (Status.contains("Break")) {
				rs =  Color.rgb(0, 0, 0);
			} else if (Status.contains("Vacation")) {
				rs =  Color.rgb(0, 0, 0);
			} else if (Status.trim().contains("On the clock")) {
				rs =  Color.rgb(0, 0, 0);
			}
		}

		return rs;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The only item has id 0, and only admin and dispatcher roles get it. Returning true shows
		// the menu even when it is empty.
		if (CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")) {
		menu.add(0, 0, 0, "Calendar View");
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// There is no break, so after launching, control falls into default and the method returns
		// false for every item.
		case 0:
			// While this is false, run() skips the network fetch and handler redraws from the
			// arrays already loaded.
			flagupdatedall=false;
			DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			Intent intent = new Intent(this, CalendarViewComplete.class);
			
				// Sends today in yyyy-MM-dd form; the picked date comes back under the same "date"
				// key.
				intent.putExtra("date", dateFormat.format(date));
			startActivityForResult(intent, PICK_DATE_REQUEST);

		default:
			return false;
		}
	}
	
	/**
	 * Refetches whenever the activity returns to the foreground after being stopped.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		updateData();
	}
	public void updateData() {
		flagupdate = true;
		parseJobs();

	}

	/**
	 * Shows the progress bar and runs run() on a new thread; handler hides the bar afterwards.
	 */
	private void parseJobs() {
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(this);
		t.start();

	}

	/**
	 * When a fetch is due, countTech is reset to zeros sized to the current Teches. Both outcomes
	 * of the JSON check post to handler, which redraws on the UI thread.
	 */
	public void run() {
		if (flagupdatedall)
			countTech = new int[CommonStrings.Teches.length];
		connectToServer();
		try {
			new JSONArray(strResponse);

			handler.sendEmptyMessage(0);

		} catch (Exception e) {

			handler.sendEmptyMessage(0);
		}

	}

	 
	/**
	 * Makes three requests in order: the calls for ServerDate for all techs, the notification
	 * keys, and the per-date call counts. flagupdatedall is cleared after the second, so only
	 * handler reopens the gate. Request failures are swallowed, and each parser catches bad JSON.
	 */
	private void connectToServer() {
		if(flagupdatedall){
			RestClient post = new RestClient(URL);
			post.AddParam("tech", "All");
			// Compares the MM-dd-yyyy button text with the CurrentDate captured in onCreate.
			if(butDate.getText().toString().equals(CurrentDate)){
				post.AddParam("today", "true");
			}else{
				post.AddParam("today", "false");	
			}
			post.AddParam("date", ServerDate);
			post.AddParam("companyid", CommonStrings.Companyid);
			try {
				post.Execute(2);
			} catch (Exception e) {

			}
			String response = post.getResponse();
			ParseResponce(response);
			RestClient postNoti = new RestClient(URLNoti);
			try {
				postNoti.Execute(2);
			} catch (Exception e) {

			}

			response = postNoti.getResponse();
			ParsenotiResponce(response);
			flagupdatedall=false;
			
			RestClient callDate	= new RestClient(URLCallDates);
			callDate.AddParam("companyid", CommonStrings.Companyid);
			try {
				callDate.Execute(2);
			} catch (Exception e) {
			}
			response = callDate.getResponse();
			ParseCallResponce(response);
		}
		
	}

	/**
	 * Each "dates" value is cut at its first space to keep the date part. A repeated date adds its
	 * count to the last entry, so rows for one date must arrive one after another; for example "D
	 * 08:00"×2 then "D 14:00"×3 gives D→5. A response that is not a JSON array throws before the
	 * reset and keeps the old lists.
	 */
	private void ParseCallResponce(String response) {
		try{
			
			JSONArray jsonarr			= new JSONArray(response);
			CallesDate=new ArrayList<String>();
			CallesDatecount=new ArrayList<Integer>();
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				String	Date=obj.getString("dates").trim().split(" ")[0];
				// The key is the column label exactly as the server names it.
				int count=obj.getInt("count(lastupdated)");
				if(!CallesDate.contains(Date)){
					CallesDate.add(Date);
					CallesDatecount.add(count);
				}else{
					CallesDatecount.set(CallesDatecount.size()-1, CallesDatecount.get(CallesDatecount.size()-1)+count);
				}
			}
			for(int i=0;i<CallesDate.size();i++){
				}
			}catch(Exception e){}
	}

	/**
	 * Fills NotiUsername and NotiKey in parallel. On any failure both become empty arrays, so
	 * UpdateStatus can loop over them without a null check after a fetch.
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
			NotiKey = new String[0];
			NotiUsername = new String[0];

		}
	}

	/**
	 * Makes two passes: the first counts rows whose status is exactly "Completed" (admin and
	 * dispatcher only), all arrays are sized to that count, and the second fills them. For other
	 * roles the count stays 0 and the arrays are empty. An exception such as a missing key stops
	 * filling, and later slots stay null.
	 */
	private void ParseResponce(String response) {
		try {
			int i = 0;
			JSONArray jsonarr = new JSONArray(response);
			int j = 0;
			
				if (CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")) {
					for (i = 0; i < jsonarr.length(); i++) {
						if (jsonarr.getJSONObject(i).getString("status")
								.equals("Completed")) {
							++j;
						}
					}

				} 
		
			id = new String[j];
			name = new String[j];
			address = new String[j];
			city = new String[j];
			state = new String[j];
			zip = new String[j];
			phone = new String[j];
			priority = new String[j];
			tech = new String[j];
			status = new String[j];
			user = new String[j];
			DeviceName = new String[j];
			updatedon = new String[j];
			Lastupdate = new String[j];
			ActionDate = new String[j];
			comment = new String[j];
			Amount = new String[j];
			payment = new String[j];
			pcomment=new String[j];
			Invoice=new String[j];
			HRS=new String[j];
			
				if (CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")) {
					countTech = new int[CommonStrings.Teches.length];
					for (int k = 0; k <CommonStrings.Teches.length; k++) {
						countTech[k] = 0;
					}

					j = 0;
					for (i = 0; i < jsonarr.length(); i++) {
						JSONObject obj = jsonarr.getJSONObject(i);
						if (obj.getString("status").equals("Completed")) {
							id[j] = obj.getString("id").trim();
							name[j] = obj.getString("name").trim();
							address[j] = obj.getString("address").trim();
							city[j] = obj.getString("city").trim();
							state[j] = obj.getString("state").trim();
							zip[j] = obj.getString("zip").trim();
							phone[j] = obj.getString("phone").trim();
							priority[j] = obj.getString("priority").trim();
							tech[j] = obj.getString("tech").trim();
							status[j] = obj.getString("status").trim();
							user[j] = obj.getString("imei").trim();
							DeviceName[j] = obj.getString("User").trim();
							// timedifffirst becomes "Call Age = dd:hh:mm" at once; timediff stays
							// raw and is formatted by Lastupdate in handler.
							updatedon[j] =obj.getString("timedifffirst").trim();
							Lastupdate[j]=obj.getString("timediff").trim();
							ActionDate[j] = obj.getString("lastupdated").trim();
							updatedon[j]=LastupdateAge(updatedon[j]);
							// getString turns a JSON null into the text "null". Only that whole
							// value is blanked, so the field becomes an empty string.
							comment[j] = obj.getString("comment").replaceAll("^null$", "");;
							Amount[j] = obj.getString("Amount").replaceAll("^null$", "");
							payment[j] = obj.getString("payment").replaceAll("^null$", "");
							pcomment[j] = obj.getString("pcomment").replaceAll("^null$", "");
							Invoice[j] = obj.getString("invoice").replaceAll("^null$", "");
							HRS[j] = obj.getString("hrs").replaceAll("^null$", "");
							// Tech names are trimmed and matched ignoring case, and only the first
							// matching column counts. A call whose tech matches no column is
							// stored but not counted or drawn.
							for (int k = 0; k < CommonStrings.Teches.length; k++) {
									if (tech[j].trim().equalsIgnoreCase(CommonStrings.Teches[k].trim())) {
										countTech[k] = countTech[k] + 1;
										break;
									}
								}
							++j;

						}

					}

				} 
		
			
		} catch (Exception e) {
		}

	}
	/**
	 * Treats the value as minutes and prints days:hours:minutes. For example 1500 gives
	 * 1500/24/60=1, 1500/60%24=1 and 1500%60=0, so "01:01:00". A value that is not an integer,
	 * such as "null", gives "n/a".
	 */
	private String Lastupdate(String data) {
		String ss="Status Duration = n/a";
		try{
			int s=Integer.parseInt(data);
			ss="Status Duration = "+Doubledigit(s/24/60)+":"+Doubledigit(s/60 % 24)+":"+Doubledigit(s %60);
			
		}catch(Exception e){
			
		}
		
		return ss;
	}
	/**
	 * The same minutes-to-dd:hh:mm formatting as Lastupdate, with the "Call Age" label; 59 gives
	 * "00:00:59".
	 */
	private String LastupdateAge(String data) {
		String ss="Call Age = n/a";
		try{
			int s=Integer.parseInt(data);
			ss="Call Age = "+Doubledigit(s/24/60)+":"+Doubledigit(s/60 % 24)+":"+Doubledigit(s %60);
			
			
		}catch(Exception e){
			
		}
		
		return ss;
	}
	
	/**
	 * Pads a single character with a leading zero: 5 gives "05", while 123 and -5 stay as they
	 * are.
	 */
	private String Doubledigit(int data) {
		String data1=data+"";
		if(data1.length()==1){
			data1="0"+data1;
		}
		
		return data1;
	}
	/**
	 * Builds the HTML details for call pos, stores pos in Selectedid, and shows them in a dialog
	 * whose only button is OK.
	 */
	private void UpdatePos(int pos){		
		String Action="";
		// The all-zero timestamp is shown as ASAP; other values go through getDate.
		if(ActionDate[pos].equals("0000-00-00 00:00:00")){
			Action="ASAP";
		}else{
			Action=getDate(ActionDate[pos]);	
		}
		String Data = "<b>Name :    </b>"
				+ name[pos] + "<br/>" + "<b>Address:   </b>"
				+ address[pos] + "<br/>" 
				+ "<b>City:   </b>"
				+ city[pos] + "<br/>" + "<b>State:   </b>" + state[pos]
				+ "<br/>" + "<b>Zip:    </b>" + zip[pos] + "<br/>"
				+ "<b>Phone:    </b>" + phone[pos] + "<br/>" + "<b>Tech:    </b>"
				+ tech[pos] + "<br/>" + "<b>Status:   </b>" + status[pos]
				+ "<br/>" + "<b>Completed on:   </b>" + Action + "<br/>" + "<b>Amount :   </b>" + numberFormat(Amount[pos]) +"<br/>" + 
						"<b>Invoice :   </b>" + Invoice[pos] + "<br/>" +"<b>Comment:   </b>" + comment[pos] + "<br/>" +
						"<b>Billable Hrs:   </b>" + HRS[pos] + "<br/>";
		Selectedid = pos;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(Data))
				.setPositiveButton("OK", dialogClickListener)
				.show();
	}
	/**
	 * Runs on the UI thread after each fetch. It shows and clears a pending status-change
	 * notification, stamps today's date, resets each column's header and rows, and then places
	 * every call into the column whose name matches its tech. countS[j] is the next free slot in
	 * column j, and the countS<countTech guard keeps it inside txtService[j].
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (CommonStrings.NotificationString.contains("change status to")) {
				Toast.makeText(DispatchCalanderComplete.this,
						CommonStrings.NotificationString, Toast.LENGTH_LONG).show();
				CommonStrings.NotificationString = "";
			}
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
			TextView txtDate = (TextView) findViewById(R.id.txtdate);
			txtDate.setText(sdf1.format(Calendar.getInstance().getTime()));

			for (int i = 0; i < CommonStrings.Teches.length; i++) {
				txtheadTech[i].setText(CommonStrings.Teches[i] + " ("
						+ countTech[i] + ") ");
				try {
					// Row arrays are sized from the counts ParseResponce just produced, and the
					// old rows are removed before the new ones are added.
					txtService[i] = new TextView[countTech[i]];
					LayCalles[i].removeAllViews();
				} catch (Exception e) {

				}
			}
			progressBar.setVisibility(View.INVISIBLE);

			try {
				int[] countS = new int[CommonStrings.Teches.length];
				// Before any fetch has filled the arrays id is null, and the catch below then
				// skips drawing rows.
				for (int i = 0; i < id.length; i++) {
					// A per-row final copy, so each row's click opens its own call.
					final int pos=i;
					String lastupdate=Lastupdate(Lastupdate[i]);
					String Action="";
					if(ActionDate[i].equals("0000-00-00 00:00:00")){
						Action="ASAP";
					}else{
						Action=getDate(ActionDate[i]);	
					}
					
					for (int j = 0; j < CommonStrings.Teches.length; j++) {
						if (tech[i].equalsIgnoreCase(CommonStrings.Teches[j])) {
							if (countS[j] < countTech[j]) {
								txtService[j][countS[j]] = new TextView(
										getApplicationContext());
								txtService[j][countS[j]]
										.setText(Html.fromHtml("<b>"
												+ name[i] + "</b><br/><b>Completed on: </b>" + Action + "<br/>"								
												+ address[i] + "<br/>"									
												+city[i] + "<br/>"
												+status[i] + "<br/>"
												+updatedon[i]  + "<br/>"											
												+ lastupdate));
								// The view id is the call's numeric id; a non-numeric id throws
								// and stops drawing the remaining rows.
								txtService[j][countS[j]].setId(Integer
										.parseInt(id[i]));
								txtService[j][countS[j]].setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
								txtService[j][countS[j]].setHeight(130);
								txtService[j][countS[j]].setTextSize(15);
								txtService[j][countS[j]].setPadding(5, 5, 5, 5);
								txtService[j][countS[j]].setGravity(Gravity.CENTER_HORIZONTAL);
								txtService[j][countS[j]].setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										UpdatePos(pos);
									}
								});
								txtService[j][countS[j]]
										.setTextColor(CommonStrings.GetbackgroundTextColor(status[i]));
								txtService[j][countS[j]]
										.setBackgroundResource(CommonStrings.GetbackgroundColor(status[i]));								
								LayCalles[j]
										.addView(txtService[j][countS[j]]);
								// Replaces the fixed 130 with nine line heights, measured after
								// the text and size are set.
								int height_in_pixels = txtService[j][countS[j]].getLineHeight() * 9;
								txtService[j][countS[j]].setHeight(height_in_pixels);		
								++countS[j];
							}
						}
					}
					
				}
				
			} catch (Exception ex) {
			}
			// Reopens the fetch gate so that the next parseJobs contacts the server.
			flagupdatedall = true;
		}
	};
	DialogInterface.OnClickListener dialogfinish = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				finish();
				break;
			}
		}
	};
	/**
	 * OK only closes the dialog. Neutral copies the address into CommonStrings.FullAddress and
	 * opens MapViewClass. Negative copies the selected call into DispatchUpdate's static fields
	 * and opens that screen. All of them read index Selectedid.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				break;

			case DialogInterface.BUTTON_NEUTRAL:				
				// Built as "address, city, state, zip" and set before startActivity, so the value
				// is in place when the map activity starts.
				CommonStrings.FullAddress = address[Selectedid] + ", "
						+ city[Selectedid] + ", " + state[Selectedid] + ", "
						+ zip[Selectedid];
				startActivity(new Intent(DispatchCalanderComplete.this,
						MapViewClass.class));
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// The static fields are filled before startActivity so that DispatchUpdate finds
				// them on creation.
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
				DispatchUpdate.ActionDate=ActionDate[Selectedid];
				DispatchUpdate.Amount= Amount[Selectedid];
				DispatchUpdate.PaymentType=payment[Selectedid];
				DispatchUpdate.PaymentComment=pcomment[Selectedid];
				DispatchUpdate.Invoice=Invoice[Selectedid];				
				DispatchUpdate.PaymentHrs=HRS[Selectedid];				
				startActivity(new Intent(DispatchCalanderComplete.this,
						DispatchUpdate.class));
				break;
			}
		}
	};

	/**
	 * POSTs the selected call's id and company id to deleteCall.php on a worker thread; handlerdel
	 * then hides the bar and refreshes. The server's reply is not checked.
	 */
	protected void Deletecall() {
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				RestClient post = new RestClient(URLDelete);
				post.AddParam("id", id[Selectedid]);
				post.AddParam("companyid", CommonStrings.Companyid);
				try {
					post.Execute(2);
				} catch (Exception e) {

				}
				handlerdel.sendEmptyMessage(0);
			}
		});
		t.start();

	}
	/**
	 * A positive answer deletes the call at Selectedid; a negative answer does nothing.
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
			}
		}
	};

	/**
	 * Lists CommonStrings.CUSTOMERSTATUS. A pick starts two threads: one posts the new status and
	 * then refreshes through handlerupdate, and one sends push messages. Admin and scheduler roles
	 * message the keys whose username matches the call's tech, skipping a user named admin; other
	 * roles message the admin keys.
	 */
	private void UpdateStatus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update Status");
		builder.setItems(CommonStrings.CUSTOMERSTATUS,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A final copy so the worker thread can read the chosen status.
						final String selectedStaus=CommonStrings.CUSTOMERSTATUS[which];
						progressBar.setVisibility(View.INVISIBLE);
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {								
								connectToServerStatus(selectedStaus);
								handlerupdate.sendEmptyMessage(0);
								}
						});
						t.start();
						Thread t2 = new Thread(new Runnable() {
							@Override
							public void run() {
								// NotiKey and NotiUsername share indexes and are set by
								// ParsenotiResponce, so this loop relies on a fetch having run.
								for (int i = 0; i < NotiKey.length; i++) {
									
									if (CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("scheduler")) {
										if (NotiUsername[i]
												.equalsIgnoreCase(tech[Selectedid])) {
									
											if (!NotiUsername[i]
													.equalsIgnoreCase("admin")) {
												try {
													MessageUtil
															.sendMessage(
																	NotiKey[i],
																	"SOP call update form "
																			+ tech[Selectedid]);
												} catch (Exception e) {

													e.printStackTrace();
												}

											}

										}
									} else {										
										if (NotiUsername[i]
												.equalsIgnoreCase("admin")) {
											try {
												MessageUtil.sendMessage(
														NotiKey[i],
														"SOP call update form "
																+ tech[Selectedid]);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								
							}
						});
						t2.start();

					}
				});
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	/**
	 * Runs on the UI thread after the delete request; updateData refetches if flagupdatedall
	 * allows it.
	 */
	private Handler handlerdel = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			updateData();
		}
	};
	/**
	 * The same refresh as handlerdel, after the status update thread finishes.
	 */
	private Handler handlerupdate = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			updateData();
		}
	};

	/**
	 * Sends the selected call's id and the new status to updateCallstatus.php; a failed request is
	 * swallowed.
	 */
	private void connectToServerStatus(String stauts) {
		flagupdate = false;
		RestClient post = new RestClient(URLAddCall);
		post.AddParam("id", id[Selectedid]);
		post.AddParam("status", stauts);
		post.AddParam("companyid", CommonStrings.Companyid);
		try {
			post.Execute(2);
		} catch (Exception e) {

		}
	}

	/**
	 * Its public (View) signature is the form Android requires for an onClick attribute in a
	 * layout.
	 */
	public void callFinish(View v) {
		finish();
	}

	public void CallMore(View v) {

	}
	/**
	 * Reformats yyyy-MM-dd HH:mm:ss as MM-dd-yyyy HH:mm, dropping the seconds. Text that fails to
	 * parse gives "ASAP"; callers check the all-zero timestamp before calling.
	 */
	protected String getDate(String string) {
		String dataformat="ASAP";
		try{
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date date=format.parse(string);
	        SimpleDateFormat formater=new SimpleDateFormat("MM-dd-yyyy HH:mm");
	        dataformat=formater.format(date);
		}catch(Exception ex){
			
		}
		return dataformat;
	}
}
