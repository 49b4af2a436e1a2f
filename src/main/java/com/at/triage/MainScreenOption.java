/*
 * Main menu screen shown after login, with buttons shown or hidden according to
 * CommonStrings.ROLE. Admin and dispatcher users get dispatch, track and settings buttons, and a
 * dispatcher is sent straight on to DispatchTechDynamic. Every other role gets the jobs button and
 * starts the location service. For the "tech" role, the screen fetches that user's timesheet
 * status on a worker thread; the worker writes the strStatus/strSince fields and signals handler1,
 * which shows them on the UI thread. The notification mute state is kept in default shared
 * preferences under "butnotification", and logout clears the saved credentials.
 */
package com.at.triage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.common.Shareapp;
import com.at.common.locationlistening_service;
import com.at.soplite.R;
import com.at.timesheet.AllTimeSheet;
import com.at.timesheet.TechTimesheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainScreenOption extends Activity {
	public Button but_TimeSheet = null;
	public Button but_Inventory= null;
	public Button but_Jobs= null;
	public Button but_Dispatch=null;
	public Button but_Track=null;
	public Button but_Logout= null;
	public Button but_Setting= null;
	public Button but_notification = null;
	protected String url;
	private ProgressBar progressBar; 
	private ArrayList<String> DeviceImei;
	private String [] LocationList = new String[0];
	private String [] Qty= new String [0];
	private String [] transferQty=new String [0];
	private String [] costreal= new String[0];


	/**
	 * Written by ParseResponcetech on the worker thread and read by handler1 on the UI thread
	 * after the empty message is sent.
	 */
	private String strStatus ="";
	private String strDuration="";
	private String strSince="";
	boolean FagSetting =true;
	/**
	 * Labels for the settings dialog; UpdateSettings rewrites index 1 each time so it names the
	 * action opposite to the stored state.
	 */
	String[] Option={"Manage Tech ","Mute Notification"};
	/**
	 * In-memory copy of the "butnotification" preference. It starts false and is only reloaded
	 * from preferences in UpdateSettings.
	 */
	boolean notification;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainoption);
		CommonStrings.getAllValues(this);

		but_TimeSheet= (Button) findViewById(R.id.button0); 
		but_Inventory= (Button) findViewById(R.id.button1);
		but_Jobs= (Button) findViewById(R.id.button2);
		but_Dispatch=(Button)findViewById(R.id.button3);
		but_Track=(Button)findViewById(R.id.button4);
		but_Logout= (Button) findViewById(R.id.button5);
		but_Setting= (Button) findViewById(R.id.button6);
		progressBar=(ProgressBar) findViewById(R.id.progressBar);
		but_notification=(Button) findViewById(R.id.butnotification);
		but_notification.setVisibility(View.INVISIBLE);
		but_notification.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the in-memory flag rather than the stored value, then saves the result so
				// UpdateSettings sees it next time.
				notification = !notification ;
				if (notification)
					but_notification.setBackgroundResource(R.drawable.notification);
				else
					but_notification.setBackgroundResource(R.drawable.notification_close);
				SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				prefsEditor.putBoolean("butnotification",notification);
				prefsEditor.commit();
				
			}
		});
		progressBar.setVisibility(View.INVISIBLE);
		but_Setting.setVisibility(View.GONE);
		but_Inventory.setVisibility(View.GONE); 
		but_Track.setVisibility(View.GONE);			
		but_Setting.setVisibility(View.GONE);
		// Admin and dispatcher swap the jobs button for settings and track. All other roles lose
		// the dispatch button instead.
		if(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher"))
		{
			but_Jobs.setVisibility(View.GONE);		
			but_Setting.setVisibility(View.VISIBLE);
			but_Track.setVisibility(View.VISIBLE);
		}else		
			but_Dispatch.setVisibility(View.GONE);
		// Location tracking runs for every role except admin and dispatcher, including roles the
		// code does not name.
		if(!(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")))  {
			Intent service = new Intent(this, locationlistening_service.class);
			startService(service);
		}
		// finish() keeps this menu out of the back stack for dispatchers, but the rest of onCreate
		// still runs and wires the listeners.
		if(CommonStrings.ROLE.equals("dispatcher")){
			startActivity(new Intent(this, DispatchTechDynamic.class));
			finish();
		}

	

			but_Track.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) {
					startActivity(new Intent (MainScreenOption.this, Shareapp.class));					
				}
			}); 


		
		
			but_TimeSheet.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) {
					// Admins open the all-technician timesheet with extra "tech" set to "All".
					// Everyone else opens their own timesheet.
					if(CommonStrings.ROLE.equals("admin") || CommonStrings.ROLE.equals("dispatcher")){
					startActivity(new Intent(getApplicationContext(), AllTimeSheet.class).putExtra("tech", "All"));
					}else{
						startActivity(new Intent (MainScreenOption.this, TechTimesheet.class));								
					}
				}
			});



			but_Jobs.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) {
					startActivity(new Intent (MainScreenOption.this, DispatchTech.class));					
				}
			});

			but_Dispatch.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) {
					PlaySound();
					startActivity(new Intent (MainScreenOption.this, DispatchTechDynamic.class));					
				}
			});

			but_Setting.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) {		
					UpdateSettings();
				}		

			});



			// Logout asks for confirmation through dialogClickListener, which also clears the
			// stored login.
			but_Logout.setOnClickListener(new View.OnClickListener()  
			{
				@Override
				public void onClick(View v) 
				{
					PlaySound();
					AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenOption.this);
					builder.setMessage("Do you want to exit?").setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();

				}
			});	
			
		
			// Only the "tech" role shows a personal status line, so only it queries the server.
			if (CommonStrings.ROLE.equals("tech"))
				GetValues();


		}

		/**
		 * Field initializer, so it exists before onCreate's logout listener can show the dialog.
		 * "Yes" blanks "soppassword" and "sopuser", so the next launch asks for a login. It then
		 * closes this screen and opens LoginActivity. "No" does nothing.
		 */
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Editor prefsEditor = appSharedPrefs.edit();
					prefsEditor.putString("soppassword", "");
					prefsEditor.putString("sopuser", "");
					prefsEditor.commit();
					finish();
					startActivity(new Intent(MainScreenOption.this, LoginActivity.class));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};




		/**
		 * Reloads shared values and refreshes the tech status whenever the user comes back to this
		 * screen from another activity.
		 */
		@Override
		protected void onRestart() {
			CommonStrings.getAllValues(this);
			if (CommonStrings.ROLE.equals("tech"))
				GetValues();
			super.onRestart();
		}

		/**
		 * Reads the stored flag with a default of true before building the list. For example,
		 * stored true gives the label "Mute Notification"; tapping it stores false and shows
		 * "Notification Mute". Item 0 opens the technician management screen.
		 */
		private void UpdateSettings() {
			    AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenOption.this);
			    builder.setTitle("Please select");
			    SharedPreferences shared_pref_ob=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    notification=shared_pref_ob.getBoolean("butnotification", true);
			   if (notification)
				   Option[1]="Mute Notification";
			   else
				   Option[1]="Unmute Notification";
			    builder.setItems(Option, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			            case 0:
							PlaySound();
							startActivity(new Intent (MainScreenOption.this, ViewTech.class));
			            	break; 
			            case 1:
			            	notification=!notification;
							if(notification)
								Toast.makeText(MainScreenOption.this, "Notification Unmute", Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(MainScreenOption.this, "Notification Mute", Toast.LENGTH_SHORT).show();
							
							SharedPreferences appSharedPrefs_one = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							Editor prefsEditor_one = appSharedPrefs_one.edit();
							prefsEditor_one.putBoolean("butnotification",notification);
							prefsEditor_one.commit();
			            	break;
			            
			            }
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
		 * Intercepts Back so the user must confirm before the screen closes.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				PlaySound();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to exit?").setPositiveButton("Yes", dialogClickListenerfinish).setNegativeButton("No", dialogClickListenerfinish).show();
				// Consume the key so the activity stays open until the user confirms
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Unlike the logout listener, "Yes" here only closes the screen and leaves the saved
		 * username and password in place.
		 */
		DialogInterface.OnClickListener dialogClickListenerfinish = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		/**
		 * Each call creates a new player for the beep resource before starting it, and releases it
		 * once the beep has played.
		 */
		public void PlaySound() {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep1);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
			System.gc();
		}

		/**
		 * Shows the progress bar and does the network work off the UI thread. handler1 hides the
		 * bar when the worker finishes, including after a failure.
		 */
		private void GetValues() {
			progressBar.setVisibility(View.VISIBLE);
			Thread t= new Thread(new Runnable() {
				public void run() {
					RestClient client = new RestClient(CommonStrings.SIGNUPURL+"viewtimesheet.php");
					client.AddParam("companyid", CommonStrings.Companyid);
					// Any exception from Execute is swallowed, so the response may be empty or
					// null. Parsing then leaves the "n/a" defaults.
					try {
						client.Execute(2);
					} catch (Exception e) {
					}
					String response = client.getResponse();
					ParseResponcetech(response);
					// The activity creates handler1 on the main thread, so handleMessage touches
					// the views there.
					handler1.sendEmptyMessage(0);
				}
			});
			t.start();  
		}

		/**
		 * Resets all three values to "n/a" before parsing, so a failed or unmatched response still
		 * shows a defined status.
		 */
		private void ParseResponcetech(String response) {
			try {
				strStatus = "n/a";
				strDuration = "n/a";
				strSince  = "n/a";
				JSONArray jsonarr = new JSONArray(response);                                                                                                   
				for (int i = 0;i<jsonarr.length();i++) {
					JSONObject obj = jsonarr.getJSONObject(i);
					
					// Rows are matched by username. If several rows match, the last one wins,
					// because later rows overwrite earlier ones.
					if (obj.getString("username").equals(CommonStrings.USERNAME) ) {
						strStatus = obj.getString("status");
						strDuration = LastupdateAge(obj.getString("timediff"));
						strSince = getDate(obj.getString("starttime"));
					}
				} 
			}  catch (Exception e) {
				
			}
		}
		// Formats a minute count as days:hours:minutes
		private String LastupdateAge(String string) {
			String value = "Call Age = n/a";
			try {
				// Example: "1505" gives 1505/1440 = 1 day, (1505/60)%24 = 25%24 = 1 hour, 1505%60
				// = 5 minutes, so "Call Age = 01:01:05". Non-numeric text keeps "Call Age = n/a".
				int diff = Integer.parseInt(string);
				value = "Call Age = ";
				value +=  Doubledigit(diff/24/60)+":";
				value +=  Doubledigit((diff/60)%24)+":";
				value +=  Doubledigit(diff%60);
				
			} catch (Exception e) {
			}
			return value;
		}
		/**
		 * Pads only a one-character result: 7 gives "07" and 123 stays "123". A negative number
		 * like -5 is already two characters and stays "-5".
		 */
		private String Doubledigit(int diff) {
			String value = diff+"";
			if (value.length()==1)
				value = "0"+ value;
			return value;
		}
		

		private Handler handler1 = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				try {
					// If strSince does not fit this pattern (for example "n/a", "ASAP" or the
					// getDate output), the exception is swallowed. The text from getDate is then
					// shown unchanged.
					Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(strSince);
					strSince = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss").format(date);
				} catch (Exception e) {
				}

				// The status and the since-time appear on two lines of the heading, joined by an
				// HTML line break.
				progressBar.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.heading)).setText(Html.fromHtml(strStatus+"<br/>"+strSince));
			}
		};



		/**
		 * Converts "yyyy-MM-dd HH:mm:ss" into "MM-dd-yyyy HH:mm", dropping the seconds. Input that
		 * will not parse, null included, returns "ASAP".
		 */
		protected String getDate(String string) {
			String value = "ASAP";
			try {
				SimpleDateFormat inputdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
				Date currentDate = inputdateFormat.parse(string);
				SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
				value = displayFormat.format(currentDate);		
			} catch (Exception e) {
			}
			return value;
		}
		/**
		 * Returns false and shows a toast only when neither the mobile nor the Wi-Fi network
		 * reports CONNECTED. Any exception, such as a network type the device lacks, falls back to
		 * true.
		 */
		public boolean CheckNet() {
			boolean isnet = true;
			try {
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != State.CONNECTED &&
						cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != State.CONNECTED ) 
				{
					isnet = false;
					Toast.makeText(this, "Error in Network Connection", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				isnet = true;
			}
			return isnet;
		}





	}
