/*
 * Shows the signed-in tech's open service calls and clock-in status, and lets the tech change a
 * call's status. onCreate builds one column per entry of Teches and starts the timesheet and call
 * fetches. Each fetch runs on a worker thread and hands its result to a Handler, which updates the
 * views on the UI thread. A call fetch fills parallel arrays, one slot per open call, and handler
 * rebuilds the call views from them. Two polling threads refetch once a minute, or when a
 * notification flag is set, but only while flagupdatedall is true: connectToServer clears that
 * flag and handler sets it again. Tapping a call copies its row into the str_ fields, which the
 * dialogs use to phone the customer, open a map, edit the call through DispatchUpdate, or post a
 * new status and push a message.
 */
package com.at.triage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so that parseJobs can run this activity's run() on a new thread for the full
 * call fetch and render.
 */
public class DispatchTech extends Activity implements Runnable{

	/**
	 * Parallel arrays with one slot per call that is not Completed. Index i means the same call in
	 * every array. ParseResponce reallocates all of them on each fetch that parses, and handler
	 * and the click listeners read them.
	 */
	String[] id=null;
	String[] name=null;
	String[] address=null;
	String[] city=null;
	String[] state=null;
	String[] zip=null;
	String[] phone=null;
	String[] priority=null;
	String[] tech=null;
	String[] status=null;
	String[] user=null;
	String[] DeviceName=null;
	String[] updatedon=null;
	String[] Lastupdate=null;
	String[] Lastupdate1=null;
	String[] ActionDate=null;
	String[] comment=null;
	String[] Amount=null;
	String[] payment=null;
	String[] pcomment=null;
	String[] Invoice=null;
	String[] HRS=null;
	String[] ETIME=null;
	
	/**
	 * Copy of the tapped call's row, set by the click listener before UpdatePos runs. The dialogs,
	 * the status posts and the push threads all read these fields rather than the arrays.
	 */
	String str_id="";
	String str_name="";
	String str_address="";
	String str_city="";
	String str_state="";
	String str_zip="";
	String str_phone="";
	String str_priority="";
	String str_tech="";
	String str_status="";
	String str_user="";
	String str_DeviceName="";
	String str_updatedon="";
	String str_Lastupdate="";
	String str_Lastupdate1="";
	String str_ActionDate="";
	String str_comment="";
	String str_Amount="";
	String str_payment="";
	String str_pcomment="";
	String str_Invoice="";
	String str_HRS="";
	String str_ETIME="";
	String str_Expetced="";
	
	/**
	 * Shared by every request thread. It is set false before each Execute and true when Execute
	 * throws, and the handlers show a toast while it is true. It reflects only the most recent
	 * request, whichever thread made it.
	 */
	boolean flag_internet=false;
	
	//for Call date picker
	String selectedStaus="";
	/**
	 * Seeded when "Extended" is chosen, changed by the time picker, and formatted into
	 * ExpectedTime by SetDate. Otherwise it keeps its last value, starting with the time the
	 * activity was created.
	 */
	Calendar dateTime = Calendar.getInstance();
	
	/**
	 * Header fields filled by ParseResponcetech for the current user. They are reset to "n/a"
	 * before each parse.
	 */
	private String strStatus="";
	private String strDuration="";
	private String strSince="";
	
	/**
	 * txtService[j] holds the call views of column j. handler reallocates it with countTech[j]
	 * slots on every render.
	 */
	TextView[][] txtService=null;
	TextView[] txttimeTech=null;
	TextView[] txtheadTech=null;
	LinearLayout[] LayCalles=null;
	LinearLayout mainLayout=null;
	RelativeLayout[] mainRelativeLay=null;
	ScrollView[] Scroll=null;
	/**
	 * Has one slot, so each per-tech array that AddView builds has length one. onCreate puts the
	 * username in slot 0 after AddView has run.
	 */
	private String[] Teches=new String[1];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the shared values before the heading reads Company.
		CommonStrings.getAllValues(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dispatchtechdynamic);
		// Must be assigned before AddView, because parseJobs makes the progress bar visible.
		progressBar=(ProgressBar) findViewById(R.id.progressBar);
		((TextView) findViewById(R.id.heading)).setText(CommonStrings.Company.trim());
		((TextView) findViewById(R.id.heading)).setTextColor(Color.WHITE);
		// Builds the column, then starts the first timesheet fetch and the first call fetch.
		AddView();
		
		Teches[0]=CommonStrings.USERNAME;
		
		// Wakes once a minute while flagupdate is set. It fetches only when the previous result
		// has been rendered (flagupdatedall is true). GetValues shows the progress bar, so it runs
		// on the UI thread.
		Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
				// do-while, so the body runs at least once. The loop ends only after onDestroy
				// clears flagupdate.
				do{
					if(flagupdate){
						try {
							// Sleeps first, so the first poll comes a minute after the activity
							// starts.
							Thread.sleep(60*1000);
							if(flagupdatedall && flagupdate){
								// GetValues starts its own thread for the header. connectToServer
								// runs on this polling thread, and handler then renders whatever
								// it left in the arrays.
								runOnUiThread(new Runnable() { public void run() { GetValues(); } });
								connectToServer();
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
							
						}
					}
				}while(flagupdate);
			}
		});
		t.start();

		// Every five seconds while flagupdatedall is true, checks CommonStrings.flagupdatebyNoti
		// and refreshes the header and the call list when it is set.
		Thread t2=new Thread(new Runnable() {
			@Override
			public void run() {
				do{
					if(flagupdatedall){
						try {
							Thread.sleep(5*1000);
							if(CommonStrings.flagupdatebyNoti){
								runOnUiThread(new Runnable() { public void run() { GetValues(); } });
								connectToServer();
								handler.sendEmptyMessage(0);
								// Cleared only after the render has been posted, so each time the
								// flag is set it causes one refresh.
								CommonStrings.flagupdatebyNoti=false;
								
							}
						} catch (Exception e) {
							
						}
					}
				}while(flagupdate);
			}
		});
		t2.start();
		
		// Header fetch. It runs alongside the timesheet and call fetches started in AddView.
		GetValues();
	}
	
	/**
	 * Must be called on the UI thread because it touches the progress bar. The request,
	 * ParseResponcetech and the post to handler1 all run on a new thread.
	 */
	private void GetValues() {
		progressBar.setVisibility(View.VISIBLE);
		CommonStrings.getAllValues(this);
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				RestClient client=new RestClient(CommonStrings.SIGNUPURL+"viewtimesheet.php");
				client.AddParam("companyid",CommonStrings.Companyid);
				try {
					
					flag_internet=false;
					client.Execute(2);
				} catch (Exception e) {
					// On failure the response is still read and parsed. The parse throws, so the
					// header shows the "n/a" defaults.
					flag_internet=true;
					handlerNonetwork.sendEmptyMessage(0);
					
				}
				String response=client.getResponse();
				
				ParseResponcetech(response);
				handler1.sendEmptyMessage(0);
				
			}
		});
		t.start();
		
	}

	/**
	 * Runs on the UI thread after GetValues and writes company, username, status and start time
	 * into the heading.
	 */
	private Handler handler1=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			try{
			// Tries to reformat strSince from year-first to month-first. When strSince does not
			// match this pattern, for example the "n/a" default, the parse throws and the text is
			// shown as it is.
			SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");   
			Date date=input.parse(strSince);
			SimpleDateFormat output = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
			strSince=output.format(date);
			
			}catch (Exception e) {
			}
			((TextView) findViewById(R.id.heading)).setText(Html.fromHtml("<big>"+CommonStrings.Company.trim()+"</big><br/>"+CommonStrings.USERNAME+"<br/>"+strStatus+"<br/>"+strSince));
			if(flag_internet){
				Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
							}
			progressBar.setVisibility(View.INVISIBLE);
		}
		
	};
	/**
	 * Resets the header fields to "n/a", then scans every timesheet entry. The last entry whose
	 * username equals CommonStrings.USERNAME exactly (case-sensitive) wins. A response that is not
	 * a JSON array leaves all the defaults.
	 */
	private void ParseResponcetech(String response) {
		try{
			
			strStatus="n/a";
			strDuration="n/a";
			strSince="n/a";
			
			JSONArray jsonarr=new JSONArray(response);
			for(int i=0;i<jsonarr.length();i++){
				JSONObject obj=jsonarr.getJSONObject(i);
				if(obj.getString("username").equals(CommonStrings.USERNAME)){
					strStatus=obj.getString("status");
					// timediff is a count of minutes. LastupdateAge turns it into "Call Age =
					// DD:HH:MM".
					strDuration=LastupdateAge(obj.getString("timediff"));
					// getDate gives "MM-dd-yyyy HH:mm", or "ASAP" when starttime does not parse.
					strSince=getDate(obj.getString("starttime"));
				}
			}
			
			
		}catch (Exception e) {
		}
		
	}

	/**
	 * Builds one RelativeLayout per tech, with a header TextView, a status TextView below it, and
	 * a ScrollView below that. The ScrollView wraps LayCalles[i], the vertical list that handler
	 * fills with call views.
	 */
	private void AddView(){
		
		mainLayout = (LinearLayout) findViewById(R.id.Mainlayout);
		
		mainRelativeLay= new RelativeLayout[Teches.length];
		
		// Starts as all zeros, so the header first reads "(0)". ParseResponce and run() replace it
		// later.
		countTech=new int[Teches.length];
		
		txtService = new TextView[Teches.length][];
		
		txttimeTech = new TextView[Teches.length];
		
		txtheadTech = new TextView[Teches.length];
		
		LayCalles=new LinearLayout[Teches.length];
		
		Scroll=new ScrollView[Teches.length];
		
		TimeTech=new String[Teches.length];
		
		int i;
		
		for( i=0;i<Teches.length;i++){  
			mainRelativeLay[i]=new RelativeLayout(DispatchTech.this);
			txttimeTech[i]=new TextView(DispatchTech.this);
			txtheadTech[i]=new TextView(DispatchTech.this);
			LayCalles[i]=new LinearLayout(DispatchTech.this);
			Scroll[i]=new ScrollView(DispatchTech.this);
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth(); 
			mainRelativeLay[i].setLayoutParams(new LayoutParams(width, LayoutParams.FILL_PARENT));
			mainLayout.addView(mainRelativeLay[i]);
			
			txtheadTech[i].setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
			// The ids i+100 and i+200 must differ from each other and from the other columns' ids
			// so the BELOW rules resolve. With one tech they are 100 and 200.
			txtheadTech[i].setId(i+100);
			txtheadTech[i].setText(Teches[i]+" ("+countTech[i]+") ");
			txtheadTech[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			txtheadTech[i].setTextSize(16);
			txtheadTech[i].setTextColor(Color.WHITE);
			mainRelativeLay[i].addView(txtheadTech[i]);
			
			RelativeLayout.LayoutParams p= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,0);
			// Places the status line under the header, using the header id set above.
			p.addRule(RelativeLayout.BELOW,txtheadTech[i].getId());
			txttimeTech[i].setLayoutParams(p);
			txttimeTech[i].setBackgroundColor(Color.GREEN);
			txttimeTech[i].setId(i+200);
			txttimeTech[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			txttimeTech[i].setTextSize(16);
			mainRelativeLay[i].addView(txttimeTech[i]);

			RelativeLayout.LayoutParams q= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			// The scroll area fills the rest of the column below the status line, with a 5 px top
			// margin.
			q.addRule(RelativeLayout.BELOW,txttimeTech[i].getId());
			q.setMargins(0, 5, 0, 0);
			Scroll[i]=new ScrollView(DispatchTech.this);
			Scroll[i].setLayoutParams(q);
			mainRelativeLay[i].addView(Scroll[i]);
			
			LayCalles[i]=new LinearLayout(DispatchTech.this);
			LayCalles[i].setOrientation(LinearLayout.VERTICAL);
			LayCalles[i].setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			Scroll[i].addView(LayCalles[i]);
			
		}
		// Both fetches run on their own threads. Their results reach the UI through handlerchange
		// and handler, in whatever order they finish.
		ParseTimeSheet();
		 parseJobs();	
	}
	/**
	 * Per-tech status text, "status" and "start time" on two lines. ParseResponceTime fills it and
	 * handlerchange shows it.
	 */
	private String[] TimeTech=null;
	
	/**
	 * These URLs are built when the activity object is constructed, from the SIGNUPURL value held
	 * at that moment, before onCreate calls getAllValues.
	 */
	private String URL=CommonStrings.SIGNUPURL+"viewCallTech.php";
	private String URLDelete=CommonStrings.SIGNUPURL+"deleteCall.php";
	private String URLTimeSheet=CommonStrings.SIGNUPURL+"viewtimesheet.php";
	String URLAddCall=CommonStrings.SIGNUPURL+"updateCallstatus.php";
	String URLAddCallwithtime=CommonStrings.SIGNUPURL+"updateCallstatusTime.php";
	String URLNoti=CommonStrings.SIGNUPURL+"viewnotiid.php";
	String[] DispatchPriority={"Low","Medium","High","Urgent"};
	int count=0;
	private ProgressBar progressBar;

	/**
	 * Fetches the whole company timesheet on a worker thread, fills TimeTech through
	 * ParseResponceTime, and then posts handlerchange.
	 */
	private void ParseTimeSheet() {
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				RestClient client=new RestClient(URLTimeSheet);
				client.AddParam("companyid", CommonStrings.Companyid);
				try {
					flag_internet=false;
					client.Execute(2);
					String response=client.getResponse();
					System.out.println(response);
				} catch (Exception e) {
					System.out.println(e.toString());
					flag_internet=true;
					handlerNonetwork.sendEmptyMessage(0);
					
				}
				// Read again after the try block, so the parse also runs after a failed request.
				// It then throws and TimeTech stays "n/a".
				String response=client.getResponse();
				ParseResponceTime(response);
				handlerchange.sendEmptyMessage(0);
			}
		});
		t.start();
		
	}

	/**
	 * Writes each TimeTech entry into its status line. The text and background colors are chosen
	 * from the status words by SetTextColor and SetBackground.
	 */
	private Handler handlerchange=new Handler(){
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			for(int j=0;j<Teches.length;j++){
				txttimeTech[j].setText(TimeTech[j]);
				txttimeTech[j].setTextColor(SetTextColor(TimeTech[j]));
				txttimeTech[j].setBackgroundResource(SetBackground(TimeTech[j]));}
			if(flag_internet){
				Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * Sets every column to "n/a", then walks the entries. Each start time is reformatted to
	 * "MM-dd-yyyy HH:mm:ss", and any entry whose username matches a tech (ignoring case)
	 * overwrites that column. An entry whose starttime fails to parse ends the walk, but columns
	 * already filled keep their text.
	 */
	private void ParseResponceTime(String response) {
		
		try {
			int j;
			for(j=0;j<Teches.length;j++)
				TimeTech[j]="n/a";
			JSONArray jsonarr=new JSONArray(response);
			for(int i=0;i<jsonarr.length();i++){
				JSONObject obj=jsonarr.getJSONObject(i);
				String strStatus=obj.getString("status");
				String strDuration=obj.getString("starttime");
				
				SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
				Date inDate = inFormatter.parse(strDuration);
				SimpleDateFormat outFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				strDuration = outFormatter.format(inDate);
				
				for(j=0;j<Teches.length;j++){
					if(obj.getString("username").equalsIgnoreCase(Teches[j]))
						TimeTech[j]=strStatus+"\n"+strDuration;}
				
			}
			
			
		}catch (Exception e) {
		}
	}
	/**
	 * Cleared in onDestroy. The polling loops exit once they see it false.
	 */
	protected volatile boolean flagupdate=true;
	@Override
	protected void onDestroy() {
		// Both polling loops exit when they next test the flag. The minute loop may still be
		// inside its 60 s sleep.
		flagupdate=false;
		super.onDestroy();
	}
	
	//////// background color 
	protected int SetBackground(String Status) {
		int id=R.drawable.dd_white;
		if(Status!=null){
		if(Status.contains("Off the clock")){id=R.drawable.dd_red;}
		else if(Status.contains("Break")){id=R.drawable.dd_yello;}
		else if(Status.contains("Lunch")){id=R.drawable.dd_disblue;}
		else if(Status.contains("On the clock")){id=R.drawable.dd_green;}
		else if(Status.contains("Vacation")){id=R.drawable.dd_gray;}
		else if(Status.contains("Sick")){id=R.drawable.dd_pink;}
		}
		return id;
	}
	
	///////// text color 
	protected int SetTextColor(String Status) {
		// White text only for "Off the clock", which SetBackground pairs with dd_red; every other
		// status gets black.
		int i=Color.rgb(0, 0, 0);
		if(Status!=null){
		if(Status.contains("Off the clock")){i=Color.rgb(255, 255, 255);}
		else if(Status.contains("Break")){i=Color.rgb(0, 0, 0);}
		else if(Status.contains("Lunch")){i=Color.rgb(0, 0, 0);}
		else if(Status.contains("On the clock")){i=Color.rgb(0, 0, 0);}
		else if(Status.contains("Vacation")){i=Color.rgb(0, 0, 0);}
		else if(Status.contains("Sick")){i=Color.rgb(0, 0, 0);}}
		return i;
	}
	/////// menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Adds no items whatever the role, so the menu stays empty.
		if(CommonStrings.ROLE.equals("admin")){
		}
		else if(CommonStrings.ROLE.equals("dispatcher")){
		}
		
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// false means no item is handled here.
		return false;
	}	
	
	@Override
	protected void onRestart() {
		// Reloads the shared values, refetches the header, and through updateData sets flagupdate
		// again and refetches the calls.
		super.onRestart();
		CommonStrings.getAllValues(this);
		GetValues();
		 updateData();
	}

	
	
	/**
	 * The main render, run after each call fetch. It resets every column, then places each call
	 * from the parallel arrays under the tech it belongs to, with its schedule and expected
	 * finish. Whether or not the render succeeds, it sets flagupdatedall back to true.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
			((TextView) findViewById(R.id.txtdate)).setText(sdf1.format(Calendar.getInstance().getTime()));
			
			for (int i = 0; i < Teches.length; i++) {
				txtheadTech[i].setText(Teches[i]+" ("+countTech[i]+") ");
				try{
				// Sized from countTech, which ParseResponce filled in the same fetch.
				// removeAllViews clears the views of the previous render.
				txtService[i]=new TextView[countTech[i]];
				LayCalles[i].removeAllViews();}
				catch (Exception e) {
				}
			}
			try{
			int[] countS=new int[Teches.length];
			// Before the first fetch that parses, id is null. The exception is caught, nothing is
			// drawn, and flagupdatedall is still set below.
			for (int i = 0; i < id.length; i++) {
				
				final int pos=i;
				// Lastupdate turns the minutes since the last status change into "Status Duration
				// = DD:HH:MM".
				String timediff=Lastupdate(Lastupdate[i]);
				String Action="ASAP";
				String ExpectedcAction="ASAP";
				
				// A saved expected time takes priority and leaves Scheduled as "ASAP", even when
				// an action date is set.
				if(!ETIME[i].equals("")){
					ExpectedcAction=ETIME[i];
				}
				else if(ActionDate[i].equalsIgnoreCase("0000-00-00 00:00:00") && !status[i].trim().equals("On Site")){
					Action="ASAP";
				}
				else if(status[i].trim().equals("On Site") && ActionDate[i].equalsIgnoreCase("0000-00-00 00:00:00")){
					Action="ASAP";
					ExpectedcAction=getExpectedDate(Lastupdate1[i], true);
				}
				else{
					Action=getDate(ActionDate[i]);
					ExpectedcAction=getExpectedDate(ActionDate[i],false);
					
				}
				// countS[j] is the next free slot in column j. The countS[j]<countTech[j] test
				// keeps it inside the array sized above.
				for (int j = 0; j < Teches.length; j++) {
					if(tech[i].equalsIgnoreCase(Teches[j]) &&countS[j]<countTech[j]){
						txtService[j][countS[j]] = new TextView(getApplicationContext());
						txtService[j][countS[j]].setText(Html.fromHtml("<b>"+name[i]+"</b><br/>"
								+"<b>Scheduled: </b>"+Action+"<br/>"+"<b>Expected Finish: </b>"+ExpectedcAction+"<br/>"
								+address[i]+"<br/>"+city[i]+"<br/>"+status[i]+"<br/>"+updatedon[i]+"<br/>"+timediff));
								
						// The view id is the call id as an int. A non-numeric id throws to the
						// outer catch, and the calls after it are not drawn.
						txtService[j][countS[j]].setId(Integer.parseInt(id[i]));
						txtService[j][countS[j]].setWidth(LayoutParams.FILL_PARENT);
						txtService[j][countS[j]].setHeight(130);
						txtService[j][countS[j]].setTextSize(15);
						txtService[j][countS[j]].setPadding(5, 5, 5, 5);
						txtService[j][countS[j]].setGravity(Gravity.CENTER_HORIZONTAL);
						// pos is captured per call. The listener reads the arrays as they are at
						// tap time, so the row copied is whatever is then at index pos.
						txtService[j][countS[j]].setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								str_id=id[pos];
								str_name=name[pos];
								str_address=address[pos];
								str_city=city[pos];
								str_state=state[pos];
								str_zip=zip[pos];
								str_phone=phone[pos];
								str_priority=priority[pos];
								str_tech=tech[pos];
								str_status=status[pos];
								str_user=user[pos];
								str_DeviceName=DeviceName[pos];
								str_updatedon=updatedon[pos];
								str_Lastupdate=Lastupdate[pos];
								str_Lastupdate1=Lastupdate1[pos];
								str_ActionDate=ActionDate[pos];
								str_comment=comment[pos];
								str_Amount=Amount[pos];
								str_payment=payment[pos];
								str_pcomment=pcomment[pos];
								str_Invoice=Invoice[pos];
								str_HRS=HRS[pos];
								str_ETIME=ETIME[pos];
								str_Expetced=ETIME[pos];
								
								UpdatePos(pos);
							}
						});
						txtService[j][countS[j]].setTextColor(CommonStrings.GetbackgroundTextColor(status[i]));
						txtService[j][countS[j]].setBackgroundResource(CommonStrings.GetbackgroundColorSecond(status[i]));
						LayCalles[j].addView(txtService[j][countS[j]]);
						
						// Replaces the 130 px height with nine text lines, enough for the nine
						// lines of HTML above. For example, a line height of 20 px gives 180 px.
						int TextviewHeight=txtService[j][countS[j]].getLineHeight() * 9;
						
						txtService[j][countS[j]].setHeight(TextviewHeight);
						countS[j]++;
					}
				}
			}}
			catch (Exception e) {
			}
			// Opens the polling gate again, so the next timer or notification poll can fetch.
			flagupdatedall=true;
			if(flag_internet){
				Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Parallel push-target arrays of equal length. They stay empty until a notification fetch
	 * parses, and until then the push loops send nothing.
	 */
	private String[] NotiKey=new String[0];
	private String[] NotiUsername=new String[0];
	
	 public void updateData(){
		    
		// Sets flagupdate again before the call fetch. It does not restart polling threads that
		// have already ended.
		flagupdate=true;
			  
		 parseJobs();
	}
	/**
	 * Must be called on the UI thread because of the progress bar. The fetch and the render post
	 * happen in run() on a new thread.
	 */
	private void parseJobs(){
		 progressBar.setVisibility(View.VISIBLE);
		Thread t=new Thread(this);
		t.start();
	}
	/**
	 * Gate shared by the polling threads and the render: true means the last fetch has been
	 * rendered or dropped. connectToServer fetches only while it is true and clears it once it has
	 * fetched.
	 */
	public volatile boolean flagupdatedall=true;
	@Override
	public void run() {
		// Zeroes the per-tech counts before the fetch. ParseResponce recounts them when the
		// response parses.
		countTech=new int[Teches.length];
		connectToServer();
		try {
				// The render is posted only when the response parses as a JSON array. Otherwise
				// the list stays as it is and later fetches may run again.
				new JSONArray(strResponse);
				handler.sendEmptyMessage(0);
			}catch (Exception e) {
				flagupdatedall=true;
		}
	}
	private String strResponse="";
	/**
	 * Does nothing while the gate is closed. Otherwise it fetches the open calls for the current
	 * tech, then the push keys for the company, and parses each response. Parse errors are
	 * swallowed, so a bad call response leaves the previous arrays untouched.
	 */
	private void connectToServer() {
		if(flagupdatedall){
		RestClient client=new RestClient(URL);
		client.AddParam("companyid", CommonStrings.Companyid);
		client.AddParam("tech", CommonStrings.USERNAME);
		try {
			flag_internet=false;
			client.Execute(2);
		} catch (Exception e) {
			flag_internet=true;
			handlerNonetwork.sendEmptyMessage(0);
			
		}
		// Read even after a failed request. ParseResponce throws before reallocating anything, so
		// the last good list survives.
		strResponse=client.getResponse();
		ParseResponce(strResponse);
		
		RestClient client1=new RestClient(URLNoti);
		client1.AddParam("companyid", CommonStrings.Companyid);
		try {
			flag_internet=false;
			client1.Execute(2);
		} catch (Exception e) {
			flag_internet=true;
			handlerNonetwork.sendEmptyMessage(0);
			
		}
		String   response=client1.getResponse();
		ParsenotiResponce(response);
		// Cleared even when a request failed. handler sets it back to true, or run() when it posts
		// no render.
		flagupdatedall=false;
	}
	}
	/**
	 * Replaces both push arrays only when the response is a JSON array, so a failed fetch keeps
	 * the previous targets.
	 */
	private void ParsenotiResponce(String response) {
		try {
			JSONArray jsonarr=new JSONArray(response);
			NotiKey=new String[jsonarr.length()];
			NotiUsername=new String[jsonarr.length()];
			for(int i=0;i<jsonarr.length();i++){
				JSONObject obj=jsonarr.getJSONObject(i);
				NotiUsername[i]=obj.getString("username");
				NotiKey[i]=obj.getString("key");
			}
			
		}catch (Exception e) {
			
		}
		
	}

	/**
	 * Number of open calls per tech column. It sizes the rows of txtService, so it must come from
	 * the same parse as the arrays handler reads.
	 */
	int[] countTech = null;
	/**
	 * Two passes over the response. The first counts the entries whose status is not exactly
	 * "Completed" and sizes every array. The second fills those slots in the same order. For
	 * example, five entries with two Completed give arrays of length three. Both passes use the
	 * same untrimmed test, so the count matches the slots filled.
	 */
	private void ParseResponce(String response) {
		try {
			int counter=0;
			
			JSONArray jsonarr=new JSONArray(response);
			
			for(int i=0;i<jsonarr.length();i++){
				if(!jsonarr.getJSONObject(i).getString("status").equals("Completed"))
					counter++;
			}
			
			id=new String[counter];
			name=new String[counter];
			address=new String[counter];
			city=new String[counter];
			state=new String[counter];
			zip=new String[counter];
			phone=new String[counter];
			priority=new String[counter];
			tech=new String[counter];
			status=new String[counter];
			user=new String[counter];
			DeviceName=new String[counter];
			updatedon=new String[counter];
			Lastupdate=new String[counter];
			Lastupdate1=new String[counter];
			ActionDate=new String[counter];
			comment=new String[counter];			
			Amount=new String[counter];
			payment=new String[counter];
			pcomment=new String[counter];
			Invoice=new String[counter];
			HRS=new String[counter];
			ETIME=new String[counter];
			countTech=new int[Teches.length];
			
			int localcount=0;
			for(int i=0;i<jsonarr.length();i++){
				
				JSONObject obj=jsonarr.getJSONObject(i);
				
				if(!obj.getString("status").equals("Completed")){
					
					id[localcount]=obj.getString("id");
					name[localcount]=obj.getString("name");
					address[localcount]=obj.getString("address");
					city[localcount]=obj.getString("city");
					state[localcount]=obj.getString("state");
					zip[localcount]=obj.getString("zip");
					phone[localcount]=obj.getString("phone");
					priority[localcount]=obj.getString("priority");
					tech[localcount]=obj.getString("tech");
					// Trimmed, and every "ARRIVE" becomes "Arrive" before display and coloring.
					status[localcount]=obj.getString("status").trim().replace("ARRIVE","Arrive");
					user[localcount]=obj.getString("imei");
					DeviceName[localcount]=obj.getString("User");
					updatedon[localcount]=obj.getString("timedifffirst");
					Lastupdate[localcount]=obj.getString("timediff");
					Lastupdate1[localcount]=obj.getString("lastupdated").trim();
					ActionDate[localcount]=obj.getString("actiondate");
					// Overwrites the raw minutes read three lines above with the "Call Age" text.
					updatedon[localcount]=LastupdateAge(updatedon[localcount]);
					// getString returns the text "null" for JSON null. Only that whole value is blanked
					// before display.
					comment[localcount]=obj.getString("comment").replaceAll("^null$", "");
					Amount[localcount]=obj.getString("Amount").replaceAll("^null$", "");
					payment[localcount]=obj.getString("payment").replaceAll("^null$", "");
					pcomment[localcount]=obj.getString("pcomment").replaceAll("^null$", "");
					Invoice[localcount]=obj.getString("invoice").replaceAll("^null$", "");
					HRS[localcount]=obj.getString("hrs").replaceAll("^null$", "");
					ETIME[localcount]=obj.getString("etime").replaceAll("^null$", "");
					System.out.println("-------------------------------->"+ETIME[localcount]);
					// Counts the call only in the first column whose tech name matches, ignoring
					// case.
					for(int j=0;j<Teches.length;j++){
						if(tech[localcount].equalsIgnoreCase(Teches[j])){
							countTech[j]=countTech[j]+1;
							break;
						}
					}
					
					localcount++;
				}
			}
			}catch (Exception e) {
				
			}
		}
		/**
		 * Splits a count of minutes into days, hours and minutes. For example, 1565 gives
		 * 1565/24/60 = 1, (1565/60)%24 = 2 and 1565%60 = 5, so "01:02:05". Text that is not an
		 * integer gives "n/a".
		 */
		private String Lastupdate(String data) {
			String s="Status Duration = n/a";
			try{
			int i=Integer.parseInt(data);
			s="Status Duration = "+Doubledigit(i/24/60)+":"+Doubledigit((i/60)%24)+":"+Doubledigit(i%60);
			}catch (Exception e) {
			}
			return s;
		}
		/**
		 * Turns "yyyy-MM-dd HH:mm:ss" into "MM-dd-yyyy HH:mm". Anything that does not parse,
		 * including null, gives "ASAP".
		 */
		protected String getDate(String string) {
			String s="ASAP";
			try{
	    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 Date date =format.parse(string);
			 SimpleDateFormat formater=new SimpleDateFormat("MM-dd-yyyy HH:mm");
			 s=formater.format(date);
		    	}catch (Exception e) {
				}
		    	return s;
		    }
		
		/**
		 * Adds CommonStrings.Calllength whole hours to the parsed time and returns only the time
		 * in "HH:mm", whatever b is, so the date is dropped. For example, 22:30 plus 3 hours gives
		 * "01:30". A bad date or a non-integer Calllength gives "ASAP".
		 */
		protected String getExpectedDate(String string,boolean b) {
			String s="ASAP";
			try{
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date =format.parse(string);
								
		    	Calendar cal = Calendar.getInstance();
		        cal.setTime(date);
		        cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));
		        date = cal.getTime();
				SimpleDateFormat formater;
				
				if(b)
					formater=new SimpleDateFormat("HH:mm");
				else
					formater=new SimpleDateFormat("HH:mm");
				s=formater.format(date);
		    	}catch (Exception e) {
					
				}
		    	return s;
		    }

		/**
		 * Same arithmetic as Lastupdate, with the "Call Age" label.
		 */
		private String LastupdateAge(String data) {
			String s="Call Age = n/a";
			try{
			int i=Integer.parseInt(data);
			s="Call Age = "+Doubledigit(i/24/60)+":"+Doubledigit((i/60)%24)+":"+Doubledigit(i%60);
			}catch (Exception e) {
				
			}
			return s;
		}

		/**
		 * Pads only one-character results. 7 becomes "07", while 123 and -5 stay as they are.
		 */
		private String Doubledigit(int data) {
			String data1=data+"";
			if(data1.length()==1)
				data1="0"+data1;
			return data1;
		}
	
		int Selectedid = 0;
		ArrayList<String> arrCustomerStatus = new ArrayList<String>(Arrays.asList(CommonStrings.CUSTOMERSTATUSTECH));

		/**
		 * Builds the detail dialog from the str_ fields copied by the click listener, not from the
		 * arrays. A zero action date shows as "ASAP". The buttons lead to dialogClickListener.
		 */
		private void UpdatePos(int pos) {
			
			try {
				String Action;
				if(str_ActionDate.equals("0000-00-00 00:00:00")){
					Action="ASAP";}
				else{
					Action=getDate(str_ActionDate);}
				String Data="<b>Name :    </b>"+str_name+"<br/>"+
						"<b>Address:   </b>"+str_address+"<br/>"+
						"<b>City:   </b>"+str_city+"<br/>"+
						"<b>State:   </b>"+str_state+"<br/>"+
						"<b>Zip:    </b>"+str_zip+"<br/>"+
						"<b>Phone:    </b>"+str_phone+"<br/>"+
						"<b>Tech:    </b>"+str_tech+"<br/>"+
						"<b>Status:   </b>"+str_status+"<br/>"+
						"<b>Scheduled:   </b>"+Action+"<br/>"+
						"<b>Amount :   </b>"+numberFormat(str_Amount)+"<br/>"+
						"<b>Invoice :   </b>"+str_Invoice+"<br/>"+
						"<b>Comment:   </b>"+str_comment+"<br/>"+
						"<b>Billable Hrs:   </b>"+str_HRS+"<br/>";
						Selectedid=pos;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Html.fromHtml(Data))
				       .setPositiveButton("MORE", dialogClickListener)
				       .setNegativeButton("MAP", dialogClickListener)
				       .setNeutralButton("STATUS",dialogClickListener)
				       .show();
				
			} catch (Exception e) {
			}
		
		}
		
		/**
		 * MORE opens a second dialog that offers CALL or EDIT through dialogpo. MAP opens a map
		 * search for the address, and STATUS opens the status list.
		 */
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            new AlertDialog.Builder(DispatchTech.this).setMessage("Please select...")
								  .setPositiveButton("CALL", dialogpo)
								  .setNegativeButton("EDIT", dialogpo)
								  .show();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
					    // Uri.encode leaves spaces and plus signs unescaped, so the address parts
					    // stay joined by the literal '+' characters.
					    String MapURL="http://maps.google.com/maps?q="+Uri.encode(str_address+"+"+str_city+"+"+str_state+"+"+str_zip, " +");
					    Intent i = new Intent(Intent.ACTION_VIEW);
					    i.setData(Uri.parse(MapURL));
					    startActivity(i);
		            break;
		        case DialogInterface.BUTTON_NEUTRAL:
		        	UpdateStatus();
		            break;
		        }
		    }
		};
		
		/**
		 * "#.##" keeps at most two decimals, and the missing zeros are added afterwards. "12.5"
		 * gives "$12.50", "7" gives "$7.00", and "3.456" gives "$3.46". Text that does not parse
		 * is shown after a "$" unchanged.
		 */
		private String numberFormat(String totalval) {
			
			String s;
			try{
				double total=Double.parseDouble(totalval);
				NumberFormat formatter = new DecimalFormat("#.##");
				String tot=formatter.format(total);
				if(tot.indexOf(".")==-1){
					tot+=".00";
				}
				else if(tot.substring(tot.indexOf(".")+1, tot.length()).length()==1)
					tot+="0";
				s="$"+tot;
			}catch (Exception e) {
				s="$"+totalval;
			}
			return s;
		}
		
		
		/**
		 * CALL is refused for an unassigned call. EDIT hands the whole call to DispatchUpdate
		 * through its static fields, which must be set before startActivity, and not through
		 * intent extras.
		 */
		DialogInterface.OnClickListener dialogpo = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	if(str_tech.equals("Unassigned")){
						Toast.makeText(getApplicationContext(), "You must assign a tech", Toast.LENGTH_SHORT).show();
					}
					else{
						CallPhone(str_phone);
					}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
					DispatchUpdate.id=str_id;
					DispatchUpdate.name=str_name;
					DispatchUpdate.address=str_address ;
					DispatchUpdate.city=str_city;
					DispatchUpdate.state=str_state;
					DispatchUpdate.zip=str_zip;
					DispatchUpdate.phone=str_phone;
					DispatchUpdate.priority=str_priority;
					DispatchUpdate.tech=str_tech;
					DispatchUpdate.status=str_status;
					DispatchUpdate.Comment=str_comment;
					DispatchUpdate.ActionDate=str_ActionDate;
					DispatchUpdate.Amount=str_Amount;
					DispatchUpdate.PaymentType=str_payment;
					DispatchUpdate.PaymentComment=str_pcomment;
					DispatchUpdate.PaymentHrs=str_HRS;
					DispatchUpdate.Invoice=str_Invoice;
					DispatchUpdate.edate=str_ETIME;
					Intent it=new Intent(DispatchTech.this, DispatchUpdate.class);
					startActivity(it);
		            break;
		        }
		    }
		};
		/**
		 * ACTION_CALL dials without further prompting and needs the CALL_PHONE permission. Devices
		 * without telephony get a toast instead.
		 */
		private void CallPhone(String textNumber){
			boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			if(hasTelephony){
				String number = "tel:" + textNumber; 
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);
			}
			else{
				Toast.makeText(getApplicationContext(), "Sorry call feature is not available in your device", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Offers the tech status list. "Extended" asks for a finish time and posts it through
		 * SetDate. "Completed" asks for confirmation first. Any other choice posts straight away,
		 * and every path also pushes a message to the users picked by role.
		 */
		private void UpdateStatus() {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Update Status");
			builder.setItems(CommonStrings.CUSTOMERSTATUSTECH, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        selectedStaus =CommonStrings.CUSTOMERSTATUSTECH[which];
			        
			        if(selectedStaus.equals("Extended")){
			        	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date =dateTime.getTime();
						if(!str_ActionDate.equalsIgnoreCase("0000-00-00 00:00:00") || str_status.trim().equals("On Site")){
							
							// Seed for the picker: for On Site with no action date, lastupdated
							// plus Calllength hours; for any other set action date, the action
							// date plus Calllength hours. In all other cases dateTime keeps its
							// previous value.
							if(str_status.trim().equals("On Site") && str_ActionDate.equalsIgnoreCase("0000-00-00 00:00:00")){
									try {
										date = format.parse(str_Lastupdate1);
										dateTime.setTime(date);
										dateTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));
									} catch (Exception e) {
										e.printStackTrace();
									}
							}else{
							try {
								date = format.parse(str_ActionDate);
								dateTime.setTime(date);
								dateTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				}
					progressBar.setVisibility(View.INVISIBLE);
					new TimePickerDialog(DispatchTech.this,
							  timeSetListener,
							  dateTime.get(Calendar.HOUR_OF_DAY),
							  dateTime.get(Calendar.MINUTE),
							  true).show();
				}
			        else if(selectedStaus.equals("Completed")){
						new AlertDialog.Builder(DispatchTech.this).setMessage("Do you really want to complete the call?")
								  .setPositiveButton("YES", dialoComplete)
								  .setNegativeButton("NO", dialoComplete)
								  .show();	
						
					}
					else{			
							
					// The status post and the push loop run on separate threads, with no order
					// between them.
					progressBar.setVisibility(View.VISIBLE);
			        	Thread t=new Thread(new Runnable() {
							@Override
							public void run() {
								connectToServerStatus(selectedStaus);
								handlerupdate.sendEmptyMessage(0);
							}
						});
			        	t.start();
			        	
			        	Thread t2=new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								// Admin and scheduler users notify the call's tech, unless that
								// tech is named admin. Everyone else notifies users named admin.
								// The keys come from the most recent notification fetch.
								for(int i=0;i<NotiKey.length;i++){
									
									if(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("scheduler")){
										
										if(NotiUsername[i].equalsIgnoreCase(str_tech)  && !NotiUsername[i].equalsIgnoreCase("admin")){
											try {
												MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
											} catch (Exception e) {
												
												e.printStackTrace();
												handlerNonetworktemp.sendEmptyMessage(0);
											}
											
										}
									}
									else{
									
										if(NotiUsername[i].equalsIgnoreCase("admin")){
											try {
												MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
											} catch (Exception e) {
												
												e.printStackTrace();
												handlerNonetworktemp.sendEmptyMessage(0);
											}
											
										}
										
									}
								}
							}
						});
						t2.start();
			        }
					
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

		DialogInterface.OnClickListener dialoComplete = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		     // which is the button index, so any other value falls through with no action.
		     switch(which){

		     // Only "YES" acts; "NO" does nothing.
		     case DialogInterface.BUTTON_POSITIVE :	UpdateComplete();
		         break;
		     } 
		    }
		};
		
		/**
		 * Same post and push as the plain path of UpdateStatus. Here selectedStaus is "Completed".
		 * A failed push is only printed, with no toast.
		 */
		protected void UpdateComplete() {
			progressBar.setVisibility(View.VISIBLE);
        	Thread t=new Thread(new Runnable() {
				@Override
				public void run() {
					connectToServerStatus(selectedStaus);
					handlerupdate.sendEmptyMessage(0);
				}
			});
        	t.start();
        	
        	Thread t2=new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					for(int i=0;i<NotiKey.length;i++){
						
						if(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("scheduler")){
							
							if(NotiUsername[i].equalsIgnoreCase(str_tech) && !NotiUsername[i].equalsIgnoreCase("admin")){
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
								} catch (Exception e) {
									
									e.printStackTrace();
								}
								
							}
						}
						else{
						
							if(NotiUsername[i].equalsIgnoreCase("admin")){
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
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

		/**
		 * Runs after a status post. A failed request shows a toast and skips the refresh.
		 * "Invoice" refreshes the list and opens DispatchUpdate for the call with its status
		 * forced to "Invoice". Any other status only refreshes. The refresh fetches only while
		 * flagupdatedall is true.
		 */
		private Handler handlerupdate=new Handler(){

			public void handleMessage(Message msg) {
				System.out.println("in Progress------------------------------------------>");
				progressBar.setVisibility(View.INVISIBLE);
				if(flag_internet){
					Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
								}
				else if(selectedStaus.equals("Invoice")){
					
					updateData();

					DispatchUpdate.id=str_id;
					DispatchUpdate.name=str_name;
					DispatchUpdate.address=str_address ;
					DispatchUpdate.city=str_city;
					DispatchUpdate.state=str_state;
					DispatchUpdate.zip=str_zip;
					DispatchUpdate.phone=str_phone;
					DispatchUpdate.priority=str_priority;
					DispatchUpdate.tech=str_tech;
					DispatchUpdate.status="Invoice";
					DispatchUpdate.Comment=str_comment;
					DispatchUpdate.ActionDate=str_ActionDate;
					DispatchUpdate.Amount=str_Amount;
					DispatchUpdate.PaymentType=str_payment;
					DispatchUpdate.PaymentComment=str_pcomment;
					DispatchUpdate.PaymentHrs=str_HRS;
					DispatchUpdate.Invoice=str_Invoice;
					DispatchUpdate.edate=str_ETIME;
					
					Intent it=new Intent(DispatchTech.this, DispatchUpdate.class);
					startActivity(it);
				}
				else{
					updateData();
				}
			}
			
		};

		/**
		 * Formats the picked time as "HH:mm" into ExpectedTime before starting the thread that
		 * sends it, then posts the status and pushes just as UpdateStatus does.
		 */
		protected void SetDate() {
			
			SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm");
			ExpectedTime = TimeFormat.format(dateTime.getTime());
			Thread t=new Thread(new Runnable() {
				@Override
				public void run() {
					connectToServerStatusWithCall(selectedStaus);
					handlerupdate.sendEmptyMessage(0);
				}
			});
        	t.start();
        	
        	Thread t2=new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					for(int i=0;i<NotiKey.length;i++){
						
						if(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("scheduler")){
							
							if(NotiUsername[i].equalsIgnoreCase(str_tech) && !NotiUsername[i].equalsIgnoreCase("admin")){
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
								} catch (Exception e) {
									
									e.printStackTrace();
									handlerNonetworktemp.sendEmptyMessage(0);
								}
								
							}
						}
						else{
						
							if(NotiUsername[i].equalsIgnoreCase("admin")){
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
								} catch (Exception e) {
									
									e.printStackTrace();
									handlerNonetworktemp.sendEmptyMessage(0);
								}
								
							}
							
						}
					}
				}
			});
			t2.start();
		}
		private String ExpectedTime;

		/**
		 * Posts the call id, the new status, the username and the company id. The response is not
		 * read, and only the failure flag and toast report the outcome.
		 */
		private void connectToServerStatus(String stauts) {
			
			RestClient client=new RestClient(URLAddCall);	
			client.AddParam("id", str_id);
			client.AddParam("status", stauts);
			client.AddParam("username",CommonStrings.USERNAME);
			client.AddParam("companyid", CommonStrings.Companyid);
			
			
			try {
				flag_internet=false;
				client.Execute(2);
			} catch (Exception e) {
				flag_internet=true;
				handlerNonetwork.sendEmptyMessage(0);
				
			}
		}
		
		/**
		 * Same as connectToServerStatus, with the "HH:mm" time from SetDate sent as etime.
		 */
		private void connectToServerStatusWithCall(String stauts) {
			
			RestClient client=new RestClient(URLAddCallwithtime);	
			client.AddParam("id", str_id);
			client.AddParam("status", stauts);
			client.AddParam("username",CommonStrings.USERNAME);
			client.AddParam("companyid", CommonStrings.Companyid);
			client.AddParam("etime", ExpectedTime);
			
			
			try {
				flag_internet=false;
				client.Execute(2);
			} catch (Exception e) {
				flag_internet=true;
				handlerNonetwork.sendEmptyMessage(0);
				
			}
		}
		
		/**
		 * Public with a single View parameter, the signature that a layout's android:onClick can
		 * bind to.
		 */
		public void callFinish(View v){
			finish();
		}

		public void CallMore(View v){
		}
		
		private Handler handlerNonetwork=new Handler(){


			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			}
			
		};
		
		
		private Handler handlerNonetworktemp=new Handler(){


			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			}
			
		};
		
		private Handler handlerdel=new Handler(){
			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.INVISIBLE);
				updateData();
				if(flag_internet){
					Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
								}
			}
		};
		/**
		 * True when either the mobile or the Wi-Fi network is connected. Otherwise it shows the
		 * network toast and returns false.
		 */
		public boolean CheckNet(){
			
			boolean flag_connectivity;
		    ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
            		|| connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
		    	flag_connectivity=true;
		    	
		    	
		    }else{
		    	flag_connectivity=false;
		    	Toast.makeText(DispatchTech.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
		    	
		    }
		    return flag_connectivity;
		}
		
		/**
		 * Changes only the hour and minute of dateTime and keeps its date, then posts through
		 * SetDate.
		 */
		TimePickerDialog.OnTimeSetListener timeSetListener =
		        new TimePickerDialog.OnTimeSetListener() {
		    @Override
		    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		        dateTime.set(Calendar.MINUTE, minute);
		        
		    	SetDate();
		    }
		};
		
}
