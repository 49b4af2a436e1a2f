/*
 * Shows the signed-in user's current timesheet status, when it started and how long it has lasted,
 * and lets the user pick a new status that is posted to the server along with the last network
 * location. `onCreate` and `onRestart` load `CommonStrings` first, then start two background
 * requests: one reads the timesheet list and one reads the list of push-notification keys. Worker
 * threads never touch the views; they post results to the three handlers, which parse them and
 * update the screen on the UI thread. After a successful status change, `handler2` calls
 * `CallNoti`, which sends push messages using the key lists that `ParsenotiResponce` handed over.
 */
package com.at.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechTimesheet extends Activity implements LocationListener, Runnable
{
	private TextView txtFor=null,txtstatus=null,txtsince=null,txtduration=null;
	private Button butStatussince=null,buttimeSheet=null;
	private ProgressBar progressBar=null;
	private String 		strStatus ="",strDuration="",strSince="";
	/**
	 * Parallel arrays with one entry per index, replaced together on the UI thread. `NotiKey`
	 * stays null until the first notification fetch succeeds.
	 */
	private String [] NotiKey=null;
	private String [] NotiUsername=null;
	
	/**
	 * The status dialog lists these items, and the chosen string is sent to the server unchanged.
	 */
	private String[] arrstatus={"On the clock","Break","Lunch","Off the clock"};
	
	private LocationManager m_gpsManager			= null;
	/**
	 * Stays 0.0 until the first location fix arrives, so a status change made before then sends
	 * 0.0 for both coordinates.
	 */
	private double lati=0.0,longi=0.0;
	
	 /**
	  * Built once, when the activity object is constructed; the other URLs are built at the moment
	  * each request is made.
	  */
	 String URLNoti=CommonStrings.SIGNUPURL.concat("viewnotiid.php");
	 
	 /**
	  * Finishes both the notification fetch (what 0) and a failed timesheet request (what 1). Only
	  * what 1 shows the network error toast.
	  */
	 private Handler handler = new Handler() 
		{  
     	public void handleMessage(Message msg) 
     		{ 
     		 
     			progressBar.setVisibility(ProgressBar.INVISIBLE);
     			if(msg.what==1)
     				Toast.makeText(TechTimesheet.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
     		}  
     	};
	 
	  /**
	   * Receives the raw response from `GetValues`. Because it parses and updates the views here,
	   * no field is written from two threads.
	   */
	  private Handler handler1= new Handler() 
		{  
     	public void handleMessage(Message msg) 
     		{  
	  		// Parsed here, on the UI thread, so a load and a status change never share the fields
	  		// half-written.
	  		ParseResponce((String)msg.obj);
	  		try {
	  			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	  			Date oDate=formatter.parse(strSince);
	  			formatter=new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
				strSince=  formatter.format(oDate);
	  		} catch (Exception e) {
			} 
	  		   progressBar.setVisibility(ProgressBar.INVISIBLE);
	  		   txtstatus.setText(strStatus);
	  		   txtsince.setText(strSince);
	  		   txtduration.setText(strDuration);
     		}  
     	};
	 /**
	  * Receives the response from `UpdateStatus`, refreshes the display, and then notifies others
	  * with the status the server reported back, not the one the user picked.
	  */
	 private Handler handler2= new Handler() 
		{  
     	public void handleMessage(Message msg) 
     		{  
	  		   ParseResponce((String)msg.obj);
	  		   progressBar.setVisibility(ProgressBar.INVISIBLE);
	  		   txtstatus.setText(strStatus);
	  		   txtsince.setText(strSince);
	  		   txtduration.setText(strDuration);
	  		   CallNoti(strStatus);
     		}  
     	}; 
	 
	 
	  /** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	      setContentView(R.layout.timesheettech);
	      // The user, company and URL values in `CommonStrings` must be loaded before any request
	      // below reads them.
	      CommonStrings.getAllValues(TechTimesheet.this);
	      
	      txtFor = (TextView) findViewById(R.id.textfor);
	      txtstatus = (TextView) findViewById(R.id.textcurstate);
	      txtsince= (TextView) findViewById(R.id.textsince);
	      txtduration= (TextView) findViewById(R.id.textduration);
	      butStatussince= (Button) findViewById(R.id.butchangeState);
	      buttimeSheet=(Button) findViewById(R.id.butviewTS);
	      progressBar = (ProgressBar) findViewById(R.id.progressBar);
	      progressBar.setVisibility(ProgressBar.INVISIBLE);
	      
	      txtFor.setText(CommonStrings.USERNAME);
	      
	      
	      m_gpsManager 	= (LocationManager) getSystemService(LOCATION_SERVICE);
	      
		   // Every view is looked up before this point because `GetValues` shows the progress bar
		   // immediately.
		   GetValues();	
	       setListener() ;
	       startListening();
	       parseNoti();
	      
	  }
	
	   @Override
	   protected void onRestart() {
	     super.onRestart();
	     // Reloads the shared values and data when the activity returns to the foreground, in case
	     // they changed elsewhere.
	     CommonStrings.getAllValues(TechTimesheet.this);
	     GetValues();
	     startListening();
	     parseNoti();
	   }
	   
  	private void parseNoti()
	{
	 
	    progressBar.setVisibility(ProgressBar.VISIBLE);
	    Thread t=new Thread(this);
	    t.start(); 
	    
	     
	 
	}
	/**
	 * Converts a server timestamp into month-day-year hours:minutes. Any string that cannot be
	 * parsed, including null, becomes "ASAP".
	 */
	protected String getDate(String str)
	{
		String start="ASAP";
		try {
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date oDate1 = formatter1.parse(str);
			SimpleDateFormat formatter2= new SimpleDateFormat("MM-dd-yyyy HH:mm");
			start=formatter2.format(oDate1);
		} catch (Exception e1) {}
		return start;
	} 
	
	
    /**
     * Runs on the thread started by `parseNoti`. The empty message is always sent, even when the
     * fetch fails, so the progress bar gets hidden.
     */
    public void run() {
    	connectToServerForNoti();
    	handler.sendEmptyMessage(0);
	}
    private void connectToServerForNoti() {
    	RestClient client = new RestClient(URLNoti);
		client.AddParam("companyid", CommonStrings.Companyid);
		try {
			// A failed request is ignored here; the response that follows is parsed anyway. If it
			// is not a JSON array, the key lists keep their previous values.
			client.Execute(2);
		} catch (Exception e) {

		}
		String response = client.getResponse();	
		ParsenotiResponce(response);
	}
	

    /**
     * Sends push messages on a separate thread, so `MessageUtil`'s network calls stay off the UI
     * thread. A failed send is logged and the loop moves on to the next entry.
     */
    protected void CallNoti(final String Status) {
    	// The thread works on the lists as they are now; a reload hands over new ones.
    	final String [] NotiKey=this.NotiKey, NotiUsername=this.NotiUsername;
    	Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
				// notification keys are not loaded yet or could not be fetched
				if (NotiKey == null) {
					return;
				}
				for (int i = 0; i < NotiKey.length; i++) {
					// For a user who is neither admin nor dispatcher, every entry whose username
					// is "admin" gets a message.
					if (!CommonStrings.ROLE.equals("admin")&&!CommonStrings.ROLE.equals("dispatcher"))
					{
						if (NotiUsername[i].equalsIgnoreCase("admin"))
						{
							try {
								int responseCode = MessageUtil.sendMessage(NotiKey[i],CommonStrings.USERNAME+" change status to "+Status);
								System.out.println(CommonStrings.USERNAME+"Change his status to "+Status);
								System.out.println(responseCode);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
					else
					{
						// For admin and dispatcher users, only entries matching the current user's
						// own name are messaged, and never an entry named "admin".
						if (NotiUsername[i].equalsIgnoreCase(CommonStrings.USERNAME)&&!NotiUsername[i].equalsIgnoreCase("admin"))
						{
						try {
							int responseCode = MessageUtil.sendMessage(NotiKey[i],CommonStrings.USERNAME+" change status to "+Status);
							System.out.println(CommonStrings.USERNAME+"Change his status to "+Status);
							System.out.println(responseCode);
						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					}

				}

			}
		});
		
		t.start();
	}

    
 private void ParsenotiResponce(String response) {
	try {

		JSONArray jsonarr = new JSONArray(response);

		// Filled aside and handed over whole on the UI thread, where CallNoti takes them.
		final String [] keys = new String[jsonarr.length()];
		final String [] names = new String[jsonarr.length()];

		 // A missing "username" or "key" field throws, which drops the whole batch, so half-filled
		 // arrays never reach `CallNoti`.
		 for(int i=0;i<jsonarr.length();i++){
	        JSONObject obj = jsonarr.getJSONObject(i);
	        	names[i]=obj.getString("username");
	        	keys[i]=obj.getString("key");
		 }	
		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotiKey = keys;
				NotiUsername = names;
			}
		 });

	} catch (Exception e) {
	}
 }
	
	
	  @Override
	  protected void onDestroy() {
		// Location updates are removed here so the location manager stops calling this activity
		// after it is gone.
		stopListening();
	    super.onDestroy();
	  }

	  @Override  
	  public void onConfigurationChanged(Configuration newConfig) {  
	      super.onConfigurationChanged(newConfig);
	  }  
	  
	  
	  private void setListener() {
		  
		  butStatussince.setOnClickListener(new View.OnClickListener() 
			{
		           		           
        	@Override
        	public void onClick(View arg0) {
        		
        		SingleChoice();
        	}
			});
		  
		  buttimeSheet.setOnClickListener(new View.OnClickListener() 
			{
		           
		           
        	@Override
        	public void onClick(View arg0) {
        		// Closes this screen instead of opening a new one, which returns to whatever
        		// activity started it.
        		TechTimesheet.this.finish();
        		
        	}
			});
		  
	}
	  /**
	   * Fetches the timesheet list for the company on a worker thread. If the request fails, it
	   * reports through `handler` (what 1), which leaves the shown values untouched.
	   */
	  private void GetValues()
		{
		  progressBar.setVisibility(ProgressBar.VISIBLE);
		  Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
				RestClient client = new RestClient(CommonStrings.SIGNUPURL+"viewtimesheet.php");
				client.AddParam("companyid", CommonStrings.Companyid);
				try {
				    client.Execute(2);
				} catch (Exception e) {
				    handler.sendEmptyMessage(1);
				    return;
				}
			    String response = client.getResponse();
				handler1.obtainMessage(0, response).sendToTarget();
			}
		  });
		  t.start();
		}  
	  /**
	   * Runs on the UI thread from `handler1` or `handler2`. It picks out the row whose username
	   * exactly matches the current user; if several rows match, the last one wins.
	   */
	  private void ParseResponce(String response) {
		 
		 try {
			 // The reset happens before parsing, so if the user has no row or the response is not
			 // JSON, all three fields show "n/a".
			 strStatus = "n/a";strDuration = "n/a";strSince = "n/a";
			JSONArray jsonarr = new JSONArray(response);
			 for(int i=0;i<jsonarr.length();i++){
		        JSONObject obj = jsonarr.getJSONObject(i);
		        
		        if(obj.getString("username").equals(CommonStrings.USERNAME)){
		        	strStatus = obj.getString("status");
		        	strDuration = LastupdateAge(obj.getString("timediff"));
		        	strSince = getDate(obj.getString("starttime"));
		        }
			 }	
		} catch (Exception e) {
			
		}
	}
  	/**
  	 * Formats a count of minutes as days:hours:minutes. For example, 1505 gives day 1505/1440=1,
  	 * hour 25%24=1 and min 1505%60=5, so the result is "01:01:05". Text that is not a number, or
  	 * is null, yields "n/a".
  	 */
  	private String LastupdateAge(String data){

     		String str="n/a";

     		try{
     			int minutes=Integer.parseInt(data);

     			int hour=0;
     			int day=0;
     			int min=0;

     			day=minutes/24/60;
     			hour=minutes/60%24;
     			min=minutes%60;
     			str=Doubledigit(day)+":"+Doubledigit(hour)+":"+Doubledigit(min);
     		}catch(Exception e){

     		}
     		return str;
     	}
  	/**
  	 * Pads a single character with a leading zero, so 5 becomes "05". Longer values such as 123 or
  	 * -5 come back unchanged.
  	 */
  	private String Doubledigit(int data){
  		String data1=data+"";
  		if (data1.length()==1){
  			data1="0".concat(data1);
  		}
  		return data1;

  	}

  	private void SingleChoice(){
  			
  	 		   AlertDialog.Builder builder= new AlertDialog.Builder(TechTimesheet.this);
  	         builder.setTitle("Select Status");

  	         builder.setItems(arrstatus, new DialogInterface.OnClickListener() {
  	             public void onClick(DialogInterface dialog, int which) {

  	        	 // `which` is the index of the tapped item, so it always falls within `arrstatus`.
  	        	 UpdateStatus(arrstatus[which]);

  	             }
  	         });

  	         builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
  	        	   public void onClick(DialogInterface dialog, int id) {
  	         dialog.dismiss();
  	        	   }
  	        	 });

  	     	AlertDialog alert = builder.create();
  	     	alert.show();
  	   
  	}
  	 
  	/**
  	 * Posts the chosen status for the current user and company on a worker thread. The coordinates
  	 * are read here on that thread, as `onLocationChanged` last left them.
  	 */
  	protected void UpdateStatus(final String status) {
  		 progressBar.setVisibility(ProgressBar.VISIBLE);
		  Thread t=new Thread(new Runnable() {
			@Override
			public void run() 
			{
				RestClient client = new RestClient(CommonStrings.SIGNUPURL+"addtimesheet.php");
		     				client.AddParam("username", CommonStrings.USERNAME);
		     				client.AddParam("status",status);
		     				client.AddParam("lati",""+lati);
		     				client.AddParam("longi",""+longi);
		     				client.AddParam("companyid", CommonStrings.Companyid);
		     				
		     				try {
		     				    client.Execute(2);
		     				} catch (Exception e) {
		     				    // not changed: say so, keep the status shown and tell no one
		     				    handler.sendEmptyMessage(1);
		     				    return;
		     				}
		     			         String response = client.getResponse();
		     					System.out.println(response);
		     					// The reply is handed to `handler2` rather than parsed here,
		     					// because parsing updates fields that the UI thread also reads.
		     					handler2.obtainMessage(0, response).sendToTarget();
				
			}
		  });
		  t.start();
		}
  	
  	
  	private void startListening() {
		
		// Uses only the network provider, with zero minimum time and distance, so every fix the
		// provider delivers replaces the stored coordinates.
		m_gpsManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		
	}
	private void stopListening() {
		if (m_gpsManager != null)
		{
			m_gpsManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// Called on the UI thread, because the updates were requested from there without a looper
		// argument.
		lati=location.getLatitude();
		longi=location.getLongitude();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
  	
  	public boolean CheckNet()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		boolean val = true;
		if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo.getState() == NetworkInfo.State.CONNECTED) 
		{
			val = true;
		}
		else
		{
			val = false;
			Toast.makeText(this, "Error in Network Connection", Toast.LENGTH_LONG).show();
		}
		
		return val;
	}

	 

}
