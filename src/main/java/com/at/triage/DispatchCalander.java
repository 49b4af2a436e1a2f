/*
 * Shows a dispatch board for one day: a column per tech named in CommonStrings.Teches, each with a
 * header holding the open-call count, a status image, the time since the tech's time-sheet status
 * began, and a scrolling list of call cards. AddView builds the columns and starts ParseTimeSheet,
 * which fetches the tech list and time sheet on a thread and posts to handlerchange, and
 * parseJobs, whose thread runs run and connectToServer to fill parallel call arrays before handler
 * draws the cards on the main thread. The flag flagupdatedall lets one call fetch run before its
 * result is drawn, and flagupdate ends two polling threads started in onCreate. Tapping a card
 * copies that call into the str_ fields and opens a dialog to send a status, edit the call or open
 * the map; status sends run on threads, push a message to matching users and then refetch.
 */
package com.at.triage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.calender.CalendarView;
import com.at.calender.CalendarViewComplete;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.map.MapViewClass;
import com.at.soplite.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so parseJobs can run this activity's run method on a new Thread as the call
 * fetch.
 */
public class DispatchCalander extends Activity implements Runnable {

    /**
     * Request code for the CalendarView screen; onActivityResult checks it before reading the
     * returned date.
     */
    static final int PICK_DATE_REQUEST = 1; 
    /**
     * Parallel arrays, one slot per call that is not Completed in the last fetch; index i in every
     * array is the same call. ParseResponce allocates them all with the same length, and handler
     * and the card listeners read them by that index.
     */
    String[]			id=null,name=null,address=null,city=null,state=null,zip=null,phone=null,Latilongi=null,
    tech=null,status=null,user=null,DeviceName=null,updatedon=null,Lastupdate=null,Lastupdate1=null,ActionDate=null,
    comment=null,Amount=null,payment=null,pcomment=null,Invoice=null,HRS=null,ETIME=null;
    /**
     * Copy of the last tapped call, taken from the arrays at its index, so the dialog buttons,
     * DispatchUpdate and the status threads read fixed values even after later fetches replace the
     * arrays. str_ETA holds the ETA text shown on that card.
     */
    String				str_id="",str_name="",str_address="",str_city="",str_state="",str_zip="",str_phone="",str_priority="",str_tech="",str_status="",str_user="",
    str_DeviceName="",str_updatedon="",str_Lastupdate="",str_Lastupdate1="",
    str_ActionDate="",str_comment="",str_Amount="",str_payment="",str_pcomment="",str_Invoice="",str_HRS="",
    str_Expetced="",str_ETIME="",str_ETA="";
			/**
			 * Open calls per tech column, index matching CommonStrings.Teches; handler sizes
			 * txtService[j] from it and shows it in the header.
			 */
			int[] countTech=null;
						/**
						 * Card views per column; handler reallocates row j to countTech[j] entries
						 * on each draw.
						 */
						TextView[][]		txtService=null;
						TextView[]		txttimeTech=null;
						TextView 		txtheadTech[]=null;
						/**
						 * Per-column views built by AddView, all with CommonStrings.Teches.length
						 * entries; the handlers compare those lengths with the tech list to detect
						 * that it changed.
						 */
						LinearLayout[]	LayCalles=null;
						LinearLayout    mainLayout=null;
						RelativeLayout[]    mainRelativeLay=null;
						ScrollView[]	Scroll=null;
						private String 			URL=CommonStrings.SIGNUPURL.concat("viewCallCalender.php");
						private String 			URLDelete=CommonStrings.SIGNUPURL.concat("deleteCall.php");
						private String 			URLTimeSheet=CommonStrings.SIGNUPURL.concat("lastloc2.php");
						private String 			URLCallLength=CommonStrings.SIGNUPURL.concat("CallLength.php");
						String[] DispatchPriority={"Low","Medium","High","Urgent"};
						ArrayList<String> arrCustomerStatus=new ArrayList<String>(Arrays.asList(CommonStrings.CUSTOMERSTATUS));
						private ProgressBar 	progressBar;
						private String 			strResponse="";
						/**
						 * Per column: the tech's time-sheet status and start time joined by a
						 * newline, or "n/a" when no row matched; handlerchange and handler search
						 * it for status words.
						 */
						private String[] TimeTech=null;
						/**
						 * Per column: time since the status began as dd:hh:mm from TimeDiff, shown
						 * only when today is displayed; null until a row matches.
						 */
						private String[] TimeTechSince=null;
						/**
						 * Per column: the tech's last latitude as sent by the server, with
						 * TechLongi below; "0" in either means no position, and handler then shows
						 * no ETA.
						 */
						private String[] TechLati=null;
						private String[]  TechLongi=null;
						ImageView[] imgTech=null;
						Button butDate=null;
						String[] CustomerTech=null;
						/**
						 * Shared Calendar: the date picker writes the shown day into it, and the
						 * Extended status flow overwrites it with a call's time plus the call
						 * length before the time picker edits its hour and minute.
						 */
						Calendar dateTime = Calendar.getInstance();
						/**
						 * Today as MM-dd-yyyy, set in onCreate and onKeyDown; connectToServer
						 * compares it with the button text to send today=true or false.
						 */
						String CurrentDate="";
						/**
						 * The shown day as yyyy-MM-dd, sent as the date parameter and compared
						 * with today by handlerchange.
						 */
						String ServerDate="";
						String URLCallDates=CommonStrings.SIGNUPURL.concat("callDates.php");
						/**
						 * Days that have calls and their call counts, as two parallel lists
						 * rebuilt by ParseCallResponce; public static so they are reachable
						 * without this instance.
						 */
						public static ArrayList<String> CallesDate=new ArrayList<String>();
						public static ArrayList<Integer>CallesDatecount=new ArrayList<Integer>();
						boolean falgbacktofinish=true;
						/**
						 * Display width in pixels, read in onCreate and divided by numberoftech
						 * for each column's width.
						 */
						private int width;
						/**
						 * Columns that fit one screen width; onCreate replaces this default with
						 * the saved value or 4.
						 */
						public int numberoftech=6;
	/**
	 * Sets both date strings and the button to today, builds the columns, which starts the first
	 * fetches, and starts the two refresh threads. width and numberoftech are read before AddView
	 * because it divides one by the other.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatchtechcalender);
		CommonStrings.getAllValues(this);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		butDate=(Button)findViewById(R.id.button1);
		Display display = getWindowManager().getDefaultDisplay(); 
		width = display.getWidth();
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		 // Saved by ShowNumberDialog under the same key; 4 when nothing has been saved.
		 numberoftech = appSharedPrefs.getInt("numberoftech", 4);	
		SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		Date currentdate=new Date();
		butDate.setText(DateFormat.format(currentdate));
		// The same day in two forms: MM-dd-yyyy for the button and the today check, yyyy-MM-dd for
		// the server.
		CurrentDate=DateFormat.format(currentdate);
		ServerDate=DateFormat2.format(currentdate);
		TextView txtMapPos=(TextView)findViewById(R.id.heading);
		txtMapPos.setVisibility(View.GONE);
		setTitle("SOP Lite : "+CommonStrings.Company.trim());
		AddView();
		
		butDate.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				  // Opens at the day held in dateTime; dateSetListener stores the pick and
				  // refetches.
				  new DatePickerDialog(DispatchCalander.this, dateSetListener, dateTime.get(Calendar.YEAR),dateTime.get(Calendar.MONTH),dateTime.get(Calendar.DAY_OF_MONTH)).show();
				
			}
		});
		
		/************* Update data every 60 sec*/
		
		final Thread t=new Thread(new Runnable() {
			
			// For admin or dispatcher roles, refreshes the time sheet and the calls and posts to
			// handler to redraw; connectToServer runs on this thread, while ParseTimeSheet starts
			// one of its own.
			@Override
			public void run() {
				 // Polls every 60 s and ends once flagupdate is false, after onDestroy.
				 while(true && flagupdate) 
				    {
				      // This if covers only the try block; the flagupdate check after it runs for
				      // every role.
				      if(CommonStrings.ROLE.equalsIgnoreCase("admin")||CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
				      try{
				    	  Thread.sleep(60000);
					      // Checked after the sleep, as onDestroy or another fetch may change the
					      // flags during it; a fetch still waiting to be drawn leaves
					      // flagupdatedall false and skips this round.
					      if(flagupdatedall&&flagupdate)
					      {
					    	  ParseTimeSheet();
				    	  	  connectToServer();
			                  // handler was created on the main thread, so its drawing runs there
			                  // and not on this thread.
			                  handler.sendEmptyMessage(0);
				          }
				      }catch(Exception e){}
				      if(flagupdate==false)
				    	  break;
				      
				    }
			}
		});
		t.start();
		
		/******** Check for change to the status******/
		final Thread t2=new Thread(new Runnable() {
			
			// Every 10 s, while no fetch waits to be drawn, checks CommonStrings.flagupdatebyNoti,
			// which is set outside this class; when set, refreshes once, clears it and posts to
			// handler.
			@Override
			public void run() {
				while(true) 
			    {
					if(flagupdatedall)
					{
			      try{
			    	  Thread.sleep(10000);
			    	  if(CommonStrings.flagupdatebyNoti)
			    	  {
			    		  ParseTimeSheet();
				    	  connectToServer();
			    		  CommonStrings.flagupdatebyNoti=false;
			    		  handler.sendEmptyMessage(0);
			    	  }
			      }catch(Exception e){}
					}
					if(flagupdate==false)
				    	  break;
			     
			    }
			}
		});
		t2.start();
		
		
		
	}
	/**
	 * Copies the picked day from dateTime to the button and ServerDate; CurrentDate stays today,
	 * so connectToServer sends today=true only when the picked day is today.
	 */
	protected void SetDate() 
	{
		SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		butDate.setText(DateFormat.format(dateTime.getTime()));
		ServerDate=DateFormat2.format(dateTime.getTime());
	}
	/**
	 * Formats the amount as dollars with two decimals
	 * @param totalval
	 * @return
	 */
	private String numberFormat(String totalval)
	{
		String tot="$";
		try
		{
			double total=Double.parseDouble(totalval);
			NumberFormat formatter=new DecimalFormat("#.##");
			tot=tot+""+formatter.format(total);
			// Pads to two decimals: "12.5" formats as "$12.5" and gains a "0" to give "$12.50";
			// "7" gives "$7" with no point and becomes "$7.00"; "3.456" rounds to "$3.46".
			if(tot.indexOf(".")==-1)
				tot=tot+".00";
			else if(tot.substring(tot.indexOf(".")+1, tot.length()).length()==1)
				tot=tot+"0";
		}catch (Exception e) 
		{
			// Input that is not a number, including an empty string, is appended as it is, so ""
			// returns "$".
			tot=tot+""+totalval;
		}
		return tot;
	}
	/**
	 * Handles the date picked in the calendar view and reloads the calls
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_DATE_REQUEST) 
	      {
	         if (resultCode == RESULT_OK) 
	         {
	        	 	falgbacktofinish=false;
	        	   SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyy-MM-dd");
	             SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
	             SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
	        	   // CalendarView sends the picked day as yyyy-MM-dd in the "date" extra; a value
	        	   // that fails to parse leaves the shown day unchanged.
	        	   String dateArr=data.getStringExtra("date");
		              try {
						Date date=dateFormat0.parse(dateArr);
						 butDate.setText(DateFormat.format(date.getTime()));
			             ServerDate=DateFormat2.format(date.getTime());
				} catch (ParseException e) {
					
				}
	         }
	      }
	    	  // Runs for every result, including a cancelled pick, so refreshing resumes after the
	    	  // Calendar View menu item cleared flagupdatedall.
	    	  flagupdatedall = true;
	            parseJobs();
	            handlerchange.sendEmptyMessage(0);
	}
	
	/*********************
	 * Handle back press: exit, or go back to today's calls after another date was shown
	 */
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // Back is consumed here; every other key goes to the default handling.
	      boolean result = true;
	      if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	  // falgbacktofinish is cleared only after a date comes from the calendar. Back then
	    	  // returns to today, and the line below restores the exit behaviour.
	    	  if(falgbacktofinish)
	    	  {
	    		  
	    	  	// Only dispatchers get the exit prompt; other roles close at once.
	    	  	if(CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
	    	  	{
	    		  
		  	  	new AlertDialog.Builder(DispatchCalander.this)
				.setMessage("Do you want to exit?")
				.setPositiveButton("Yes",dialogfinish)
				.setNegativeButton("No",dialogfinish)
				.show();
		  	  	}	
	    	  	else
	    	  	{
	    	  		finish();
	    	  	}
	    	  }
	    	  else
	    	  {
	    		  // Resets the button, CurrentDate and ServerDate to today, then reopens the fetch
	    		  // gate and refetches both the calls and the time lines.
	    		  SimpleDateFormat DateFormat = new SimpleDateFormat("MM-dd-yyyy");
	    			SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
	    			Date currentdate=new Date();
	    			butDate.setText(DateFormat.format(currentdate));
	    			CurrentDate=DateFormat.format(currentdate);
	    			ServerDate=DateFormat2.format(currentdate);
	    			flagupdatedall = true;
	    	        parseJobs();
	    	        handlerchange.sendEmptyMessage(0);
	    	  }
	    	  falgbacktofinish=true;
	      }
	      else {
	          result = super.onKeyDown(keyCode, event);
	      }
	      return result;
	}
	
	/**
	 * Discards any old columns and builds one per entry of CommonStrings.Teches, each a
	 * RelativeLayout of header, image, time line and a scroll view holding the card list, then
	 * starts both fetches. Every per-column array is reallocated to the current tech count here.
	 */
	@SuppressWarnings("deprecation")
	private void AddView() 
	{
		try
		{
			// On the first call mainLayout is still null and the exception is ignored; on later
			// calls the old columns are removed.
			mainLayout.removeAllViews();
		}catch(Exception e){}
		mainLayout=(LinearLayout)findViewById(R.id.Mainlayout);
		mainRelativeLay=new RelativeLayout[CommonStrings.Teches.length];
		countTech=new int[CommonStrings.Teches.length];
		txtService=new TextView[CommonStrings.Teches.length][];
		txttimeTech=new TextView[CommonStrings.Teches.length];
		txtheadTech=new TextView[CommonStrings.Teches.length];
		LayCalles=new LinearLayout[CommonStrings.Teches.length];
		Scroll=new ScrollView[CommonStrings.Teches.length];
		TimeTech=new String[CommonStrings.Teches.length];
		// Filled with "n/a" so the contains checks in the handlers work before the time sheet
		// arrives; TimeTechSince, TechLati and TechLongi stay null until a row matches.
		Arrays.fill(TimeTech, "n/a");
		imgTech=new ImageView[CommonStrings.Teches.length];
		
		TimeTechSince=new String[CommonStrings.Teches.length];
		TechLati=new String[CommonStrings.Teches.length];
		TechLongi=new String[CommonStrings.Teches.length];
		
		for(int i=0;i<CommonStrings.Teches.length;i++)
		{
			mainRelativeLay[i]=new RelativeLayout(this);	
			txttimeTech[i]=new TextView(this);
			txtheadTech[i]=new TextView(this);
			LayCalles[i]=new LinearLayout(this);
			Scroll[i]=new ScrollView(this);
			imgTech[i]=new ImageView(this);
			
			// Each column gets an equal share: a 1080-pixel display with numberoftech 4 gives 270
			// pixels per column, so six techs need 1620 pixels.
			int columnWidth=width/numberoftech;
			mainRelativeLay[i].setLayoutParams(new ViewGroup.LayoutParams(columnWidth, ViewGroup.LayoutParams.FILL_PARENT));
			mainLayout.addView(mainRelativeLay[i]);
			
			txtheadTech[i].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The ids i+100, i+500 and i+200 let the BELOW rules stack header, image, time line
			// and scroll view in that order inside the column.
			txtheadTech[i].setId(i+100);
			// Names containing "<b>" get no header text here; handler sets every header with the
			// real count later, as countTech is all zeros at this point.
			if(!CommonStrings.Teches[i].contains("<b>"))
			{	
				txtheadTech[i].setText(CommonStrings.Teches[i]+" ("+countTech[i]+") ");
			}
			txtheadTech[i].setGravity(Gravity.CENTER);
			txtheadTech[i].setTextSize(16);
			txtheadTech[i].setTextColor(Color.WHITE);
			mainRelativeLay[i].addView(txtheadTech[i]);
			
			// The image row is fixed at 60 pixels high.
			RelativeLayout.LayoutParams s=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 60);
			s.addRule(RelativeLayout.BELOW, txtheadTech[i].getId());
			imgTech[i].setLayoutParams(s);
			imgTech[i].setId(i+500);
			mainRelativeLay[i].addView(imgTech[i]);
			
			RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW, imgTech[i].getId());
			txttimeTech[i].setLayoutParams(p);
			txttimeTech[i].setId(i+200);
			txttimeTech[i].setGravity(Gravity.CENTER);
			txttimeTech[i].setTextSize(16);
			mainRelativeLay[i].addView(txttimeTech[i]);
			
			
			RelativeLayout.LayoutParams q=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			q.addRule(RelativeLayout.BELOW, txttimeTech[i].getId());
			q.setMargins(0, 5, 0, 0);
			
			Scroll[i]=new ScrollView(this);
			Scroll[i].setLayoutParams(q);
			mainRelativeLay[i].addView(Scroll[i]);
		
		
		LayCalles[i] =new LinearLayout(this);
		LayCalles[i].setOrientation(LinearLayout.VERTICAL);
		LayCalles[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		Scroll[i].addView(LayCalles[i]);
		}
		
		// Both start threads: ParseTimeSheet posts to handlerchange and parseJobs to handler, in
		// whichever order they finish.
		ParseTimeSheet();	
		parseJobs();
	
	}
	/**
	 * parse time sheet
	 */
	private void ParseTimeSheet() 
	{
		// On a new thread, replaces the tech list from allteches.php, split on ":" and trimmed, so
		// " A : B " gives "A" and "B"; then fetches the time sheet and fills the per-column
		// arrays.
		final Thread t2=new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				RestClient client = new RestClient(CommonStrings.SIGNUPURL.concat("allteches.php"));
				client.AddParam("companyid", CommonStrings.Companyid);
				try
				{
					client.Execute(2);
					// Replaces the tech list. If the fetch fails, the old list stays. When its length
					// changes, the handlers rebuild the columns.
					CommonStrings.Teches=client.getResponse().split(":");
				}catch(Exception e){}
				for(int i=0;i<CommonStrings.Teches.length;i++)
					CommonStrings.Teches[i]=CommonStrings.Teches[i].trim();
				RestClient client1 = new RestClient(URLTimeSheet);
				client1.AddParam("companyid", CommonStrings.Companyid);
			    try {
			    	client1.Execute(2);
			    	String response =    client1.getResponse();
			    	ParseResponceTime(response);
			    } catch (Exception e1) { }
			          
			    // Posted even when a fetch fails, so handlerchange always runs and can rebuild the
			    // columns if the list length changed.
			    handlerchange.sendEmptyMessage(0);
			}
		});
		t2.start();
	}
	/**
	 * Parse Response of Time sheet
	 */
	private void ParseResponceTime(String response) 
	{
		 // Resets every column to "n/a" first, so a tech missing from this reply shows no old
		 // status; a row that fails to parse stops the loop for the rows after it.
		 try 
		 {
			 
			   for(int j=0;j<CommonStrings.Teches.length;j++)
	    	  {
	    		  TimeTech[j]="n/a";
	    	  }
	    	 JSONArray jsonarr = new JSONArray(response);
	    	 for (int i=0; i<jsonarr.length();i++)
		       {
	    		 JSONObject obj = jsonarr.getJSONObject(i);
	    			String strStatus=obj.getString("status").trim();
			    	String strDuration=obj.getString("starttime").trim();
			    	String strDiff=obj.getString("timediff").trim();
			    	SimpleDateFormat inFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            // starttime is read as yyyy-MM-dd HH:mm:ss and stored as MM-dd-yyyy HH:mm:ss.
		            Date inDate = inFormatter.parse(strDuration);
		            SimpleDateFormat outFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		            strDuration=outFormatter.format(inDate);
			    	   
		    	  for(int j=0;j<CommonStrings.Teches.length;j++)
			    	  {
		    		  		// A row updates every column whose name equals its username, ignoring
		    		  		// case and spaces at the ends.
		    		  		if(obj.getString("username").trim().equalsIgnoreCase(CommonStrings.Teches[j].trim())) 
		    		  		{		    			  				 
		    		  			TimeTech[j]=strStatus+"\n"+strDuration;
		    		  			// timediff is read as minutes, so "90" becomes "00:01:30".
		    		  			TimeTechSince[j]=TimeDiff(strDiff);
		    		  			TechLati[j]=obj.getString("lati");
		    		  			TechLongi[j]=obj.getString("longi");
		    		  		}
			    	  }
		       }
	    	       
		    }
		   catch(Exception e)
		   {
		   }
	}
	/**
	 * Stops the background update threads
	 */
	@Override
	protected void onDestroy() {
		// Both refresh loops read flagupdate, which is volatile, and break at their next check
		// once it is false.
		flagupdate=false;
		super.onDestroy();
	}
	
	/*******
	 * Background type*****/
	protected int SetBackground(String Status) 
	{
		// Checks run in order and the first match wins, so "Lunch Break" gives the Lunch drawable;
		// null or no match gives white.
		int backg=R.drawable.d_white;
		if(Status!=null)
		{
			if(Status.contains("Off the clock")||Status.contains("Unavailable"))
				backg=R.drawable.d_red;
			else if(Status.contains("Lunch"))
				backg=R.drawable.d_disblue;
			else if(Status.contains("Break"))
				backg=R.drawable.d_gray;
			else if(Status.contains("Sick"))
				backg=R.drawable.d_pink;
			else if(Status.trim().contains("On the clock"))
				backg=R.drawable.d_green;
		}
		return backg;
	}
	
	/************
	 * Text Color
	 * @param Status
	 * @return
	 */
	protected int SetTextColor(String Status) 
	{
		// Only "Off the clock" or "Unavailable" changes the result, to white; each other branch
		// gives the same black as the default.
		int color=Color.rgb(0, 0, 0);
		if(Status!=null)
		{
			if(Status.contains("Off the clock")||Status.contains("Unavailable"))
				color=Color.rgb(255, 255, 255);
			else if(Status.contains("Lunch"))
				color=Color.rgb(0, 0, 0);
			else if(Status.contains("Break"))
				color=Color.rgb(0, 0, 0);
			else if(Status.contains("Vacation"))
				color=Color.rgb(0, 0, 0);
			else if(Status.trim().contains("On the clock"))
				color=Color.rgb(0, 0, 0);
		}
		return color;
	}
	
	/**
	 * MenuItems
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Item ids equal their group and order, and onOptionsItemSelected switches on them; other
		// roles get an empty menu.
		if(CommonStrings.ROLE.equalsIgnoreCase("admin")||CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
		{
			 menu.add(1, 1, 1, "Calendar View");
			  menu.add(0, 0, 0, "New Call");
			  menu.add(2, 2, 2, "Map");
			  menu.add(3, 3, 3, "Completed Calls");
			  menu.add(5, 5, 5, "Setting");
			  if(CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
				  menu.add(4, 4, 4, "Logout");
		}
		return true;
	}
	
	/**
	 * MenuItems
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case 0:
				
				startActivity(new Intent(DispatchCalander.this,DispatchMain.class));
				break;
				
			case 2:
				// Cleared here, whereas the MAP button in the call dialog fills it with the call's
				// address before opening the same screen.
				CommonStrings.FullAddress="";
				startActivity(new Intent(DispatchCalander.this,MapViewClass.class));
				break;
			case 3:
				startActivity(new Intent(DispatchCalander.this,CalendarViewComplete.class));
				break;
			
			case 4:
				
				// Same prompt and listener as Back for a dispatcher: Yes clears the saved password
				// and finishes.
				new AlertDialog.Builder(DispatchCalander.this)
				.setMessage("Do you want to exit?")
				.setPositiveButton("Yes",dialogfinish)
				.setNegativeButton("No",dialogfinish)
				.show();
				break;
			case 5:
				UpdateSettings();
				break;
				
			case 1:
				// Pauses refreshes while the calendar is open; onActivityResult sets the flag
				// back. CalendarView gets today as yyyy-MM-dd in the "date" extra.
				flagupdatedall=false;
				 DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				 Date date = new Date();
				 Intent intent =new Intent(DispatchCalander.this, CalendarView.class);
			      intent.putExtra("date",dateFormat.format(date));
			      startActivityForResult(intent, PICK_DATE_REQUEST);
				break;
		}
		// Returns false even for handled items.
		return false;
	}
	private void UpdateSettings() 
	{
		// The tapped position, which, selects the dialog in Option's order.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select ");
		final String[] Option={"Set Tech/Screen ","Set expected call length"};
		builder.setItems(Option, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    switch(which)
		    {
		    case 0:
		    	ShowNumberDialog();
		    	break;
		    case 1:
		    	ShowCallLengthDialog();
		    	break;
		    	
		    }
		  }
		});
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() 
		{         @Override
		         public void onClick(DialogInterface dialog, int which) {
		             dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	 private void ShowNumberDialog() 
	 {
			// Alert Dialog
			  AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Please enter number of Tech per screen.");
				 alert.setMessage("Number of Tech");

				// Set an EditText view to get user input 
				 final EditText input = new EditText(this);
				 // Numeric keyboard, prefilled with the current column count.
				 input.setInputType(InputType.TYPE_CLASS_NUMBER);
				 input.setText(numberoftech+"");
				 alert.setView(input);
			    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			    {
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
			    	try
			    	{
			    	String value1=input.getText().toString();
			    	// The value is saved before AddView rebuilds the columns. Input that is not a
			    	// number is dropped by the catch, and 0 is refused: it divides the width.
			    	if(Integer.parseInt(value1)<1)
			    		return;
			    	numberoftech=Integer.parseInt(value1);
			    	SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				    prefsEditor.putInt("numberoftech", numberoftech);
				    prefsEditor.commit();
			    	AddView();
			    	}catch(Exception e){}
		    	}
			    });
			    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    {
			    public void onClick(DialogInterface dialog,int whichButton)
				    {
	
				    }
			    });
			    alert.show();
					
			}
	 
	 private void ShowCallLengthDialog() 
	 {
		// Alert Dialog
				  AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setTitle("Please enter expected call length(hrs)");
					 
					// Set an EditText view to get user input 
					 final EditText input = new EditText(this);
					 input.setInputType(InputType.TYPE_CLASS_NUMBER);
					 // Prefilled with the stored call length in hours as a string; getExpectedDate
					 // and UpdateStatus parse it as a whole number with Integer.parseInt.
					 input.setText(CommonStrings.Calllength);
					 alert.setView(input);
				    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				    {
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	// Read on the main thread and captured as final for the network thread.
				    	final String data=input.getText().toString().trim();
				    	try{
				    		progressBar.setVisibility(View.VISIBLE);
				    		
				    		final Thread t=new Thread(new Runnable() {
								
								@Override
								public void run() 
								{
									RestClient client = new RestClient(URLCallLength);
									 client.AddParam("clength", data);
									 client.AddParam("companyid", CommonStrings.Companyid);
									  try {  client.Execute(2);  } catch (Exception e1) { }
									  // The local length changes only when the reply contains
									  // "updated", so a refused or failed update keeps the old
									  // value.
									  if(client.getResponse().contains("updated"))
									  {
										  CommonStrings.Calllength=data;
									  }
									  // handlerdel hides the bar and refetches, so Expected Finish
									  // times use the new length.
									  handlerdel.sendEmptyMessage(0);
								}
							});
				    		t.start();
				    		
				    	}
				    	catch (Exception e) {
						}
			    	}
				    });
				    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				    {
				    public void onClick(DialogInterface dialog,int whichButton)
					    {
		
					    }
				    });
				    alert.show();
						
				}
	@Override
		protected void onRestart() {
		// Coming back to this screen, for example from DispatchUpdate or a new call, reloads the
		// shared values and refetches the calls.
		super.onRestart();
		CommonStrings.getAllValues(this);
		updateData();
	}
	
	/**
	 * updateData
	 */
	public void updateData()
	{
		
		flagupdate=true;	
        // If a fetch is still waiting to be drawn, flagupdatedall is false, connectToServer
        // requests nothing and handler redraws the current arrays.
        parseJobs();
	}
	/************** Thread to parse the data**************************/
	private void parseJobs() {
		// Shows the progress bar; handler hides it after drawing.
		progressBar.setVisibility(View.VISIBLE);	
		   Thread t=new Thread(this);
			t.start();
	}

	public void run() 
	{
	 // Column counts are reset for the current tech list before the fetch; ParseResponce refills
	 // them.
	 countTech=new int[CommonStrings.Teches.length];
	 connectToServer();
	 try
	 {
		 // Either path posts to handler, which draws whatever the arrays hold.
		 new JSONArray(strResponse);
		  handler.sendEmptyMessage(0);
	 }catch(Exception je)
	 {
		 handler.sendEmptyMessage(0);
	 }
		 
	}
	private void connectToServer() 
	{
	    // With the flag false nothing is requested and the arrays keep their last contents.
	    if(flagupdatedall)
	    {
	      RestClient client = new RestClient(URL);
	      client.AddParam("tech", "All");
	      // today=true only when the shown day equals CurrentDate, which is today in the same
	      // MM-dd-yyyy form as the button text.
	      if(butDate.getText().toString().equalsIgnoreCase(CurrentDate))
	    	  client.AddParam("today", "true");
	      else
	    	  client.AddParam("today", "false");
	      client.AddParam("date", ServerDate);
	      client.AddParam("companyid", CommonStrings.Companyid);
	      try {  client.Execute(2);  } catch (Exception e1) { }
	      String response =    client.getResponse();
	      // Fills the call arrays and countTech from the JSON; a reply that does not parse leaves
	      // the previous arrays in place.
	      ParseResponce(response);
	      
	    	  // Loads the username and key pairs that the status threads use to send push
	    	  // messages.
	    	  RestClient client1 = new RestClient(URLNoti);
	    	  try {  client1.Execute(2);  } catch (Exception e1) { }
		      response =    client1.getResponse();
		      ParsenotiResponce(response);
		      flagupdatedall = false;
		      // Fetches the per-day call counts into CallesDate and CallesDatecount.
		      RestClient client2 = new RestClient(URLCallDates);
		      client2.AddParam("companyid", CommonStrings.Companyid);
		      try {  client2.Execute(2);  } catch (Exception e1) { }
		       response =    client2.getResponse(); 
		       ParseCallResponce(response);
	    }
	      
	}
	
	private void ParseCallResponce(String response) 
	{
		 // Merges rows by the day part before the first space: rows "D 09:00:00" with count 2 and
		 // "D 14:00:00" with count 3 give one entry D with 5. The merge adds to the last entry, so
		 // rows for one day are expected next to each other.
		 try
		 {
			 JSONArray jsonarr = new JSONArray(response);
			 // The lists are replaced only after the reply parses as JSON; a failure in a later
			 // row leaves them partly filled.
			 CallesDate=new ArrayList<String>();
			 CallesDatecount=new ArrayList<Integer>();
			 for (int i=0; i<jsonarr.length();i++)
			 {
				 JSONObject obj = jsonarr.getJSONObject(i);
				 String Date=obj.getString("dates").trim().split(" ")[0];
				 int count=obj.getInt("count(actiondate)");
				 if(!CallesDate.contains(Date))
				 {
					 CallesDate.add(Date);
					 CallesDatecount.add(count);
				 }
				 else
				 {
					 CallesDatecount.set(CallesDatecount.size()-1, CallesDatecount.get(CallesDatecount.size()-1)+count);
				 }
			 }
			 
			 for(int i=0;i<CallesDate.size();i++)
			 {
				}
		 }catch (Exception e) {
		}
}
	private String[] NotiKey=null;
	private String[] NotiUsername=null;
	/**
	 * Gates connectToServer. A fetch clears it, and the handler sets it back only after the
	 * columns are redrawn, so no new fetch starts until the last result is drawn. The Calendar
	 * View menu item also clears it to pause refreshes until onActivityResult. A picked date
	 * and a rebuild of the columns set it, so their own fetch runs.
	 */
	public volatile boolean flagupdatedall=true;
	/**
	 * Fills NotiKey and NotiUsername as parallel arrays; any failure sets both to empty arrays, so
	 * the send loops then do nothing.
	 */
	private void ParsenotiResponce(String strResponse) 
	{
		try
		{
				JSONArray jsonarr = new JSONArray(strResponse);
				NotiKey=new String[jsonarr.length()];
				NotiUsername=new String[jsonarr.length()];
				for (int i=0; i<jsonarr.length();i++)
			       {
			    	 JSONObject obj = jsonarr.getJSONObject(i);
			    	 NotiUsername[i]=obj.getString("username").trim();
			    	 NotiKey[i]=obj.getString("key").trim();
			       }
		   }
		   catch(Exception e)
		   {
			   NotiKey=new String[0];
				NotiUsername=new String[0];
		   }
		
	}

	/**
	 * Parse call Response
	 */
	private void ParseResponce(String strResponse) 
	{
	    try  
	    {
	      // First pass counts calls not Completed, to size the arrays; for roles other than admin
	      // or dispatcher counter stays 0, the arrays are empty and no cards are drawn.
	      int counter=0;
	      JSONArray jsonarr = new JSONArray(strResponse);
	      if(CommonStrings.ROLE.equalsIgnoreCase("admin")||CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
	      {
	    	  for (int i=0; i<jsonarr.length();i++)
		       {
		    	 JSONObject obj = jsonarr.getJSONObject(i);
		    	 if(!obj.getString("status").equalsIgnoreCase("Completed"))
		    		 counter++;
		       }
	      }
	      
		       id=new String[counter];name=new String[counter];address=new String[counter];
		       city=new String[counter];state=new String[counter];zip=new String[counter];
		       phone=new String[counter];Latilongi=new String[counter];tech=new String[counter];status=new String[counter];user=new String[counter];
		       DeviceName=new String[counter];updatedon=new String[counter];Lastupdate=new String[counter];
		       Lastupdate1=new String[counter];
		       ActionDate=new String[counter];
		       comment=new String[counter];Amount=new String[counter];payment=new String[counter];pcomment=new String[counter];
		       Invoice=new String[counter];HRS=new String[counter];ETIME=new String[counter];
		       // Second pass fills index localcount for each call not Completed, in reply order,
		       // so the arrays stay parallel.
		       if(CommonStrings.ROLE.equalsIgnoreCase("admin")||CommonStrings.ROLE.equalsIgnoreCase("dispatcher"))
		       {
		    	   countTech=new int[CommonStrings.Teches.length];
		    	   for(int i=0;i<CommonStrings.Teches.length;i++)
		    		   countTech[i]=0;
		    	   int localcount=0;
		    	   for (int i=0; i<jsonarr.length();i++)
			       {
			    	 JSONObject obj = jsonarr.getJSONObject(i);
			    	 if(!obj.getString("status").equalsIgnoreCase("Completed"))
				     {
				    	 id[localcount]=obj.getString("id").trim();
				    	 name[localcount]=obj.getString("name").trim();
				    	 address[localcount]=obj.getString("address").trim();
				    	 city[localcount]=obj.getString("city").trim();
				    	 state[localcount]=obj.getString("state").trim();
				    	 zip[localcount]=obj.getString("zip").trim();
				    	 phone[localcount]=obj.getString("phone").trim();;
				    	 tech[localcount]=obj.getString("tech").trim();
				    	 status[localcount]=obj.getString("status").trim().replace("ARRIVE", "Arrive");
				    	 user[localcount]=obj.getString("imei").trim();
				    	 DeviceName[localcount]=obj.getString("User").trim();
					     updatedon[localcount]=obj.getString("timedifffirst").trim();
					     Lastupdate[localcount]=obj.getString("timediff").trim();
					     Lastupdate1[localcount]=obj.getString("lastupdated").trim();
					     ActionDate[localcount]=obj.getString("actiondate").trim();
					     // timedifffirst minutes become "Call Age = dd:hh:mm"; UpdatePos strips
					     // the prefix again.
					     updatedon[localcount]=LastupdateAge(updatedon[localcount]);
					     // The anchored pattern blanks only a value that is exactly the text null,
					     // so "null fee" is kept; ETIME becomes "" that way, which handler checks.
					     comment[localcount]=obj.getString("comment").replaceAll("^null$", "");
					     Amount[localcount]=obj.getString("Amount").replaceAll("^null$", "");
					     payment[localcount]=obj.getString("payment").replaceAll("^null$", "");;
					     pcomment[localcount]=obj.getString("pcomment").replaceAll("^null$", "");;
					     Invoice[localcount]= obj.getString("invoice").replaceAll("^null$", "");;
					     HRS[localcount]=obj.getString("hrs").replaceAll("^null$", "");
					     ETIME[localcount]=obj.getString("etime").replaceAll("^null$", "");
					     // Stored as "lati,longi"; handler treats "0,0" as no position and splits
					     // on the comma for the ETA.
					     Latilongi[localcount]=obj.getString("lati")+","+obj.getString("longi");
					     // Counts the call for the first column whose name matches; a tech absent
					     // from the list is not counted and that call gets no card.
					     for(int k=0;k<CommonStrings.Teches.length;k++)
					     {
					    	 if(tech[localcount].trim().equalsIgnoreCase(CommonStrings.Teches[k].trim()))
					    	 {
					    		 countTech[k]++;
					    		 break;
					    	 }
					     }
					     localcount++;
				     }
			       }
		       }//end check if admin or dispatcher

	    }catch	(Exception exe){}
	}
	
	/*********
	 * Handler display the result
	 */
	private Handler handler = new Handler() 
	{
	    // Draws the board on the main thread from the arrays filled by the fetch.
	    public void handleMessage(Message msg) 
	    {
	      // A status-change notification text is shown once and then cleared.
	      if(CommonStrings.NotificationString.contains("change status to"))
	      {
				    Toast.makeText(DispatchCalander.this, CommonStrings.NotificationString, Toast.LENGTH_LONG).show();
				    CommonStrings.NotificationString="";
	      }
	      SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
	      TextView txtdate=(TextView)findViewById(R.id.txtdate);
	      // Shows today's date, not the chosen day.
	      txtdate.setText(sdf1.format(Calendar.getInstance().getTime()));
	      // A tech added or removed on the server changes the number of columns. They are rebuilt,
	      // which fetches and draws again.
	      if(txtheadTech.length!=CommonStrings.Teches.length)
	      {
	    	  flagupdatedall = true;
	    	  AddView();
	    	  return;
	      }
	      for (int j = 0; j < CommonStrings.Teches.length; j++)
	      {
	    	  // Header reads "Name (n)" with the fresh count.
	    	  txtheadTech[j].setText(CommonStrings.Teches[j]+" ("+countTech[j]+") ");
	    	  try
	    	  { 
	      	  // Each row is sized to the column's count and the old cards are removed; countS
	      	  // below tracks how many are filled.
	      	  txtService[j]=new TextView[countTech[j]];
	    	  LayCalles[j].removeAllViews();
	    	  }catch (Exception e) {
			}
	      }
	      
	      progressBar.setVisibility(ProgressBar.INVISIBLE);
	      try{
	      int[] countS=new int[CommonStrings.Teches.length];
	      for (int i = 0; i < id.length; i++)
	      {
	    	  final int pos=i;
	    	  // With etime set, Action is the formatted actiondate and Expected Finish is etime as
	    	  // sent. Without it, a zero actiondate not On Site shows ASAP for both; On Site with
	    	  // a zero date uses lastupdated plus Calllength; otherwise actiondate and actiondate
	    	  // plus Calllength, so 09:30:00 with Calllength "2" finishes "11:30".
	    	  String Action="ASAP",ExpectedcAction="ASAP";
	    	  if(!ETIME[i].equals(""))
	    	  {
	    		  Action=getDate(ActionDate[i]);
		    	  ExpectedcAction=ETIME[i];
	    	  }
		      else
		      {	      
		    	  if(ActionDate[i].equalsIgnoreCase("0000-00-00 00:00:00")&&!(status[i].trim().equals("On Site")))
			    	  Action="ASAP";
			      else if(status[i].trim().equals("On Site")&&ActionDate[i].equalsIgnoreCase("0000-00-00 00:00:00"))
			      {
			    	  Action="ASAP";
			    	  ExpectedcAction=getExpectedDate(Lastupdate1[i],true);
			      }
			      else 
			      {
			    	  Action=getDate(ActionDate[i]);
			    	  ExpectedcAction=getExpectedDate(ActionDate[i],false);
			      }
		      }
	      for(int j=0;j<CommonStrings.Teches.length;j++)
	      {
	    	  if(tech[i].equalsIgnoreCase(CommonStrings.Teches[j]))
	    	  {
	    		  String Distance="ETA : n/a";
	    		  try{
	    		  // ETA only for En Route calls where neither position is zero. A null tech
	    		  // position throws into the outer catch and a bad number into the inner one, and
	    		  // both leave "ETA : n/a".
	    		  if(TechLati[j].equals("0")||TechLongi[j].equals("0")||Latilongi[i].equals("0,0")||!status[i].trim().equals("En Route"))
	    			  Distance="";
	    		  else
	    		  {
	    			  try
	    			  {
	    			  Distance="ETA : "+distance(Double.parseDouble(TechLati[j]), Double.parseDouble(TechLongi[j]), Double.parseDouble(Latilongi[i].split(",")[0]), Double.parseDouble(Latilongi[i].split(",")[1]))+" min";
	    			  }catch(Exception e){}
	    		  }
	    		  }catch(Exception e){}
	    		  // countS[j] keeps the cards within the slots sized from countTech[j].
	    		  if(countS[j]<countTech[j])
	    		  {
	    			   
	    			   txtService[j][countS[j]]=new TextView(getApplicationContext());
	    			   txtService[j][countS[j]].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    			   txtService[j][countS[j]].setText(Html.fromHtml("<b>"+name[i]+"</b><br/>"+Action+"<br/><b>Expected Finish: </b>"+ExpectedcAction+"<br/>"+address[i]+"<br/>"+city[i]+"<br/>"+status[i]+"<br/>"+Distance));
	    			   // The view id is the numeric call id; an id that is not a number throws,
	    			   // and the outer catch ends drawing for the remaining calls.
	    			   txtService[j][countS[j]].setId(Integer.parseInt(id[i]));
	    			   txtService[j][countS[j]].setTextSize(15);
	    			   txtService[j][countS[j]].setPadding(5, 5, 5, 5);
	    			   txtService[j][countS[j]].setGravity(Gravity.CENTER_HORIZONTAL);   	
	    			   // Captured per card, since Distance is reassigned for each call.
	    			   final String ETA=Distance;
	    			   txtService[j][countS[j]].setOnClickListener(new View.OnClickListener() 
	    			   {
	    				
	    				@Override
	    				public void onClick(View v) 
	    				{
	    					// Copies the call at pos into the str_ fields, which the dialog and
	    					// its buttons read, then opens the detail dialog.
	    					str_id=id[pos];
	    					str_name=name[pos];
	    					str_address=address[pos];
	    					str_city=city[pos];
	    					str_state=state[pos];
	    					str_zip=zip[pos];
	    					str_phone=phone[pos];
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
		    				str_ETA=ETA;
	    					UpdatePos(pos);
	    				}
	    			});
	    			   
	    			   	txtService[j][countS[j]].setTextColor(CommonStrings.GetbackgroundTextColor(status[i]));
						txtService[j][countS[j]].setBackgroundResource(CommonStrings.GetbackgroundColor(status[i]));
						 LayCalles[j].addView(txtService[j][countS[j]]);
			        				        	 
			        	 // Overrides the column's status image: yellow when a call is On Site or
			        	 // Arrive while the tech is On the clock, purple when On Site during a
			        	 // break or lunch.
			        	 if((status[i].equalsIgnoreCase("On Site")||status[i].equalsIgnoreCase("Arrive"))&&TimeTech[j].contains("On the clock"))
							imgTech[j].setImageResource(R.drawable.yelloman1);
						if(status[i].equalsIgnoreCase("On Site")&&(TimeTech[j].contains("Break")||TimeTech[j].contains("Lunch")))
							imgTech[j].setImageResource(R.drawable.purpman1);
	    			   
	    			   countS[j]++;
	    			   } 
	    	  }
	      }
	    	  
	      }
	      } catch(Exception e){}
	  	 flagupdatedall = true;
	    }
	};
	/**
	 * Great-circle distance (earth radius 3959 miles) converted to km and doubled; shown as the ETA in minutes **/
	public static String distance(double lat1, double lon1, double lat2, double lon2) 
	{
		// Spherical law of cosines with an earth radius in miles, converted to km and doubled:
		// points one degree of latitude apart give about 69.1 miles, 111.2 km, and "222" as the
		// minutes. DecimalFormat "##" rounds to a whole number.
		DecimalFormat df = new DecimalFormat("##");
		return df.format(3959.0 * Math.acos(Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lon1) - Math.toRadians(lon2)) + Math.sin(Math.toRadians(lat2)) * Math.sin(Math.toRadians(lat1))) * 1.60934 * 2.0);
	}
	/**
	 * Looks up the latitude and longitude of an address
	 * @param Address1
	 * @return latitude and lon
	 */
	public String FindLatiLongi(String Address1)
	{
		// Asks the platform Geocoder for up to five matches and uses the first.
		Geocoder geocoder = new Geocoder(this);
        String res="0,0";
		try 
		{
			List<Address> address = geocoder.getFromLocationName(Address1, 5);
			// A null list returns null; an empty list throws on get(0), as does any geocoder
			// failure, and both return "0,0".
			if (address == null) 
			{
				res=null;
			}
			else
			{
				Address location = address.get(0);
				double Lati=location.getLatitude();
				double Longi=location.getLongitude();
				res=Lati+","+Longi;
			}
		} catch (Exception e){ }
		return res;
	}
	
	private String Lastupdate(String ldat)
	{
		// The value is in minutes: "1530" gives 1530/1440 = 1 day, (1530/60)%24 = 1 hour and
		// 1530%60 = 30, so "Status Duration = 01:01:30"; a non-number keeps "n/a".
		String res="Status Duration = n/a";
		try
		{
			int days=Integer.parseInt(ldat);
			res="Status Duration = "+Doubledigit(days/24/60)+":"+Doubledigit((days/60)%24)+":"+Doubledigit(days%60); 
		}catch (Exception e) {}
		return res;
	}
	private String TimeDiff(String ldat)
	{
		String res="n/a";
		try
		{
			int days=Integer.parseInt(ldat);
			// Same minute split as Lastupdate without a prefix, used for the time under each
			// header.
			res=Doubledigit(days/24/60)+":"+Doubledigit((days/60)%24)+":"+Doubledigit(days%60); 
		}catch (Exception e) {}
		return res;
	}
	private String LastupdateAge(String ldat)
	{
		String res="Call Age = n/a";
		try
		{
			int days=Integer.parseInt(ldat);
			// Same split with a "Call Age = " prefix.
			res="Call Age = "+Doubledigit(days/24/60)+":"+Doubledigit((days/60)%24)+":"+Doubledigit(days%60); 
		}catch (Exception e) {}
		return res;
	}
	private String Doubledigit(int lats)
	{
		// Pads only one-character results, so 5 gives "05", 30 stays "30" and -5 stays "-5".
		String tempwas=""+lats;
		if(tempwas.length()==1)
			tempwas="0"+tempwas;
		return tempwas;
	}
	private void UpdatePos(int pos) 
	{
	     // A zero date shows ASAP; anything else goes through getDate, which also yields ASAP on a
	     // parse error.
	     String Action="ASAP";
	     if(str_ActionDate.equalsIgnoreCase("0000-00-00 00:00:00"))
	    	 Action="ASAP";
	     else
	       Action=getDate(str_ActionDate);
	   
	     String lastupdate=Lastupdate(str_Lastupdate);
	     
	 	// Strips the prefixes added by LastupdateAge and Lastupdate so only the values follow the
	 	// bold labels; Amount goes through numberFormat.
	 	String Data="<b>Name :    </b>"+str_name+"<br/><b>Address:   </b>"+str_address+"<br/><b>City:   </b>"+str_city+"<br/><b>State:   </b>"+str_state+"<br/><b>Zip:    </b>"+str_zip+
	 	"<br/><b>Phone:    </b>"+str_phone+"<br/><b>Tech:    </b>"+str_tech+"<br/><b>Status:   </b>"+str_status+"<br/><b>Scheduled:   </b>"+Action
	 	+"<br/><b>Amount :   </b>"+numberFormat(str_Amount)+"<br/><b>Invoice :   </b>"+str_Invoice+"<br/><b>Comment:   </b>"+str_comment+"<br/><b>Call Age :   </b>"+str_updatedon.replace("Call Age =", "")+
	 	"<br/><b>Status Duration:   </b>"+lastupdate.replace("Status Duration =", "")+
	 	"<br/><b>Billable Hrs:   </b>"+str_HRS+"<br/>"+str_ETA+"<br/>";
	 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     // The three buttons map to BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL in
	     // dialogClickListener.
	     builder.setMessage(Html.fromHtml(Data))
	     .setPositiveButton("STATUS",dialogClickListener)
	    .setNegativeButton("EDIT", dialogClickListener)
	    .setNeutralButton("MAP", dialogClickListener).show();
	}
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which)
	        {
	        case DialogInterface.BUTTON_POSITIVE:
	           // A call whose tech is Unassigned cannot change status.
	           if(str_tech.equalsIgnoreCase("Unassigned"))
	        	   Toast.makeText(getApplicationContext(), "You must assign a tech", Toast.LENGTH_SHORT).show();
	           else
	        	   UpdateStatus();
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        	
	        	// DispatchUpdate reads these static fields, so all are set before startActivity;
	        	// priority is always passed as "0".
	        	DispatchUpdate.id=str_id;
	        	DispatchUpdate.name=str_name;
	        	DispatchUpdate.address=str_address;
	        	DispatchUpdate.city=str_city;
	        	DispatchUpdate.state=str_state;
	        	DispatchUpdate.zip=str_zip;
	        	DispatchUpdate.phone=str_phone;
	        	DispatchUpdate.priority="0";
	        	DispatchUpdate.tech=str_tech;
	        	DispatchUpdate.status=str_status;
	        	DispatchUpdate.Comment=str_comment;
	        	DispatchUpdate.ActionDate=str_ActionDate;
	        	DispatchUpdate.Amount=str_Amount;
	        	DispatchUpdate.PaymentType=str_payment;
	        	DispatchUpdate.PaymentComment=str_pcomment;
	        	DispatchUpdate.Invoice=str_Invoice;
	        	DispatchUpdate.PaymentHrs=str_HRS;
	        	DispatchUpdate.edate=str_ETIME;
	        	
	        	startActivity(new Intent(DispatchCalander.this,DispatchUpdate.class));
	            break;
	        case DialogInterface.BUTTON_NEUTRAL:
	        	// Gives the map screen the call's full address, joined with commas.
	        	CommonStrings.FullAddress=str_address+", "+str_city+", "+str_state+", "+str_zip;
	        	startActivity(new Intent(DispatchCalander.this,MapViewClass.class));
	        	break;
	        }
	    }
	};
	protected void Deletecall() 
	{
		// Deletes the call held in str_id on a new thread; handlerdel then hides the bar and
		// refetches. Started from the positive button of dialogClickListenerDelete.
		progressBar.setVisibility(View.VISIBLE);
		 final Thread t=new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
									
					RestClient client = new RestClient(URLDelete);
					 client.AddParam("id", str_id);
					 client.AddParam("companyid", CommonStrings.Companyid);
					  try {  client.Execute(2);  } catch (Exception e1) { }
					  handlerdel.sendEmptyMessage(0);
					}
			});
			t.start();
	}
	/**
	 * Delete call 
	 */
	DialogInterface.OnClickListener dialogClickListenerDelete = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which) 
	        {
	        case DialogInterface.BUTTON_POSITIVE:
				Deletecall();
	            break;

	        }
	    }
	};
	/*** Handler refreshing the calls after a delete or a call length update**/
	 private Handler handlerdel = new Handler() 
	 {
			public void handleMessage(Message msg) 
			{
				// Refetches through updateData so the board reflects the delete or the new call
				// length.
				progressBar.setVisibility(ProgressBar.INVISIBLE);	
				updateData(); 			
			}
		};
	 private Handler handlercalllength = new Handler() 
	 {
			public void handleMessage(Message msg) 
			{
				// Only hides the progress bar.
				progressBar.setVisibility(ProgressBar.INVISIBLE);	
			}
		};
 private void UpdateStatus() 
 {
	// Lists CommonStrings.CUSTOMERSTATUS; the tapped entry becomes selectedStaus.
	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("Update Status");
	builder.setItems(CommonStrings.CUSTOMERSTATUS, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		// Kept in a field because the send threads and SetExpectedTime read it after this dialog closes.
		selectedStaus=CommonStrings.CUSTOMERSTATUS[which];
		progressBar.setVisibility(ProgressBar.VISIBLE);
		// Extended asks for a finish time first and sends through SetExpectedTime; any other
		// status is sent at once.
		if(selectedStaus.equals("Extended"))
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          		// Seeds the time picker: On Site with no scheduled time uses lastupdated plus
          		// Calllength hours, a scheduled call uses actiondate plus Calllength, so 14:00
          		// with "3" opens at 17:00; otherwise dateTime keeps its value.
          		if(!str_ActionDate.equalsIgnoreCase("0000-00-00 00:00:00")||str_status.trim().equals("On Site"))
          		{
          			if(str_status.trim().equals("On Site")&&str_ActionDate.equalsIgnoreCase("0000-00-00 00:00:00"))
          			{
          				Date date;
          				try {
          					date = format.parse(str_Lastupdate1);
          					dateTime.setTime(date);
          					dateTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));	
          				} catch (Exception e) {
          					e.printStackTrace();
          				}
          			}
          			else
          			{
          				Date date;
          				try {
          					date = format.parse(str_ActionDate);
          					dateTime.setTime(date);
          					dateTime.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));	
          				} catch (Exception e) {
          					e.printStackTrace();
          				}
          			}
          		}
          		progressBar.setVisibility(ProgressBar.INVISIBLE);
          		// 24-hour picker; timeSetListener writes the pick into dateTime and calls
          		// SetExpectedTime.
          		new TimePickerDialog(DispatchCalander.this, timeSetListener, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE), true).show();
		}
		else
		{
			// Two threads run side by side: this one sends the status and posts 0 to handlerupdate
			// to refetch, the next sends push messages.
			final Thread t=new Thread(new Runnable() 
     	      {
     				@Override
     				public void run() 
     				{
     					connectToServerStatus(selectedStaus);          								 
     					 handlerupdate.sendEmptyMessage(0);
     				}
     			});
     			t.start();
     		
			
		
			final Thread t2=new Thread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					for(int i=0;i<NotiKey.length;i++)
					{
						// Admin or scheduler users notify the call's tech, skipping any user named
						// admin; other roles notify only users named admin. The role check here
						// ignores case.
						if(CommonStrings.ROLE.equalsIgnoreCase("admin")||CommonStrings.ROLE.equalsIgnoreCase("scheduler"))
						{
							if(NotiUsername[i].equalsIgnoreCase(str_tech)&&!NotiUsername[i].equalsIgnoreCase("admin"))
							{
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							if(NotiUsername[i].equalsIgnoreCase("admin"))
							{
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
	  }
	});
	builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() 
	{         @Override
	         public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();
	    }
	});
	AlertDialog alert = builder.create();
	alert.show();
	
	
}
 
 DialogInterface.OnClickListener dialogfinish = new DialogInterface.OnClickListener() 
	{
	    @Override
	    public void onClick(DialogInterface dialog, int which) 
	    {
	        switch (which) 
	        {
	        	case DialogInterface.BUTTON_POSITIVE:
	        			// Yes stores an empty "soppassword" and finishes; No does nothing.
	        			SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
				    	SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				    	prefsEditor.putString("soppassword", "").commit();
	        			finish();
	        }
	    }
	};
	/**
	 * Function to finish Application
	 * @param v
	 */
	public void callFinish(View v)
	{
		// The View parameter fits the android:onClick attribute of a layout.
		finish();
	}
	public void CallMore(View v)
	{
	}
	/** SEND Status**/
	 private void connectToServerStatus(final String status)
	 {
					// On failure posts 1 for the error toast; the calling thread posts 0 after it
					// either way.
					RestClient client = new RestClient(URLAddCall);
					 client.AddParam("id", str_id);
					 client.AddParam("status", status);
					 client.AddParam("companyid", CommonStrings.Companyid);
					  try {  client.Execute(2);  } catch (Exception e1) { handlerupdate.sendEmptyMessage(1); }
					 
					  
	}
	/** SEND Status**/
	 private void connectToServerStatusWithCall(final String status) {
					// Same as connectToServerStatus but to the timed script, adding the user name
					// and ExpectedTime, which SetExpectedTime sets before starting this thread.
					RestClient client = new RestClient(URLAddCallwithtime);
					 client.AddParam("id", str_id);
					 client.AddParam("status", status);
					 client.AddParam("username", CommonStrings.USERNAME);
					 client.AddParam("companyid", CommonStrings.Companyid);
					 client.AddParam("etime", ExpectedTime);
					  try {  client.Execute(2);  } catch (Exception e1) { handlerupdate.sendEmptyMessage(1); }
					 
					  
	}
	/************************************** Add status code************************************/
		String 	URLAddCall=CommonStrings.SIGNUPURL.concat("updateCallstatus.php");
		String 	URLAddCallwithtime=CommonStrings.SIGNUPURL.concat("updateCallstatusTime.php");
		 protected String selectedStaus;
		 protected volatile boolean flagupdate=true;
		 String 	URLNoti=CommonStrings.SIGNUPURL.concat("viewnotiid.php");
			int count=0;
		    private Handler handlerupdate = new Handler() 
			{
					public void handleMessage(Message msg) 
					{
						// 1 comes from a status send that failed; the 0 that follows refreshes.
						if(msg.what==1)
						{
							Toast.makeText(DispatchCalander.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
							return;
						}
						progressBar.setVisibility(ProgressBar.INVISIBLE);	
						  updateData(); 
							
					}
				};
		/************************************/
	 private String ExpectedTime;
		/**************************Date picked for the day to show****************************************/
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() 
		{
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	        {
	          // Month is zero-based like Calendar's, so it is stored as given.
	          dateTime.set(Calendar.YEAR, year);
	          dateTime.set(Calendar.MONTH, monthOfYear);
	          dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	          SetDate();
	          // Reopens the fetch gate so the new day is fetched even if a refresh was pending;
	          // handlerchange shows or hides the time lines for the new day.
	          flagupdatedall = true;
	          parseJobs();
	          handlerchange.sendEmptyMessage(0);
	        }
	    };
	    
	   
	    
	    private Handler handlerchange = new Handler() 
		{
			  public void handleMessage(Message msg) 
			  {
				    // This local CurrentDate is yyyy-MM-dd, unlike the field, so it can be
				    // compared with ServerDate.
				    SimpleDateFormat DateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
		  			Date currentdate=new Date();
		  			String CurrentDate=DateFormat2.format(currentdate);
	  			// The tech list changed its length. While a call fetch is under way (the bar
	  			// shows), its handler rebuilds the columns; else they are rebuilt here.
	  			if(txttimeTech.length!=CommonStrings.Teches.length)
	  			{
	  				if(progressBar.getVisibility()!=View.VISIBLE)
	  				{
	  					flagupdatedall = true;
	  					AddView();
	  				}
	  				return;
	  			}
			  for (int j = 0;j < CommonStrings.Teches.length; j++)
			  {
				  	
				  	// The time line and tech image show only when today is displayed.
				  	if(CurrentDate.equalsIgnoreCase(ServerDate))
				  	{
				  		txttimeTech[j].setVisibility(View.VISIBLE);
				  		// Column 0 never shows a time or image; its background and image are
				  		// cleared.
				  		if(j!=0)
			  			{
				  			txttimeTech[j].setText(TimeTechSince[j]);
		  					txttimeTech[j].setTextColor(Color.WHITE);
		  					// Status words pick the image; a status matching none of them keeps
		  					// the image last set.
		  					if(TimeTech[j].contains("Lunch")||TimeTech[j].contains("Break"))
		  						imgTech[j].setImageResource(R.drawable.blueman1);
		  					else if(TimeTech[j].contains("Off the clock"))
		  						imgTech[j].setImageResource(R.drawable.grayman1);
		  					else if(TimeTech[j].contains("On the clock"))
		  						imgTech[j].setImageResource(R.drawable.greenman1);
			  			}
				  		else
				  		{
				  			txttimeTech[j].setBackgroundColor(Color.BLACK);
				  			txttimeTech[j].setBackgroundResource(0);
				  			imgTech[j].setImageResource(0);
				  		}
				  	}
					else
					{
						txttimeTech[j].setVisibility(View.GONE);
					}
			  	}
			  }
		};
		/**
		 * Get the date
		 */
		protected String getDate(String string)
		{
			// Reads yyyy-MM-dd HH:mm:ss and returns MM-dd-yyyy HH:mm, dropping the seconds; any
			// parse error returns "ASAP".
			String strdate="ASAP";
			try
			{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date=format.parse(string);
            SimpleDateFormat formater= new SimpleDateFormat("MM-dd-yyyy HH:mm");
            strdate=formater.format(date);
			}catch (Exception e) {
			}
			return strdate;
		}
		
		/**
		 * Get the expected finish time (date plus the call length)
		 */
		protected String getExpectedDate(String string,boolean slite)
		{
			// Adds Calllength whole hours and keeps only HH:mm, so 22:30 plus "3" gives "01:30"
			// with no sign of the next day; either value of slite gives HH:mm, and a bad date or
			// length returns "ASAP".
			String strdate="ASAP";
			try
			{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date=format.parse(string);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));	
            date=cal.getTime();
            SimpleDateFormat formater;
            if(slite)
            	formater= new SimpleDateFormat("HH:mm");
            else
            	formater= new SimpleDateFormat("HH:mm");
            strdate=formater.format(date);
			}catch (Exception e) {
			}
			return strdate;
		}
		protected void SetExpectedTime() 
		{
			// Formats the hour and minute chosen in the time picker into ExpectedTime before the
			// send thread reads it.
			SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm");
			
			ExpectedTime=TimeFormat.format(dateTime.getTime());
			final Thread t=new Thread(new Runnable() 
		      {
					@Override
					public void run() 
					{
						connectToServerStatusWithCall(selectedStaus);          								 
						 handlerupdate.sendEmptyMessage(0);
					}
				});
				t.start();
			final Thread t2=new Thread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					for(int i=0;i<NotiKey.length;i++)
					{
						// Same notification rule as in UpdateStatus, except that the role check
						// here is case-sensitive.
						if(CommonStrings.ROLE.equals("admin")||CommonStrings.ROLE.equals("scheduler"))
						{
							if(NotiUsername[i].equalsIgnoreCase(str_tech)&&!NotiUsername[i].equalsIgnoreCase("admin"))
							{
								try {
									MessageUtil.sendMessage(NotiKey[i], "SOP call update form "+str_tech);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							if(NotiUsername[i].equalsIgnoreCase("admin"))
							{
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
		 TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() 
			{
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		        {
		          // Only hour and minute change; the date part still comes from the seeding in
		          // UpdateStatus.
		          dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		          dateTime.set(Calendar.MINUTE, minute);
		          SetExpectedTime();
		        }
		   };
		   
		   
	
	
}
