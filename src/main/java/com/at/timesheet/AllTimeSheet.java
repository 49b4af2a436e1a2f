/*
 * Shows one technician's time-sheet entries for a chosen date range, fetched from a web service,
 * and can export them as a CSV file attached to an outgoing share intent. Tapping Go starts
 * GetValues on a worker thread. That thread posts the request, and ParseResponce fills the
 * parallel row arrays and the three summary totals. handler1 then redraws the summary and
 * reattaches EfficientAdapter, which reads those arrays directly. The date buttons and
 * dateSetListener share one Calendar and record which end of the range is being edited. createCSV,
 * saveForm and sendEmail must run in that order, because the email reads the file path createCSV
 * stores.
 */
package com.at.timesheet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTimeSheet extends ListActivity {

	private ProgressBar progressBar=null;
	private Spinner spnrTech=null;
	private TextView txtDate=null;
	private TextView txtSummary=null;

	private Button butStartTime=null;
	private Button butEndTime=null;
	private Button butGo=null;
	
	/**
	 * Parallel arrays with one slot per returned entry, all sized from the same JSON array. They
	 * stay null until the first successful parse, which createCSV and getCount rely on.
	 */
	private String[] strStatus=null;
	private String[] strStartTime=null;
	private String[] strEndtime=null;
	private String[] strDuration=null;
	private String[] strlati=null;
	private String[] strlongi=null;
	private String[] strAddress=null;

	/**
	 * Running totals in minutes per status, added to inside LastupdateAge and reset at the start
	 * of each parse.
	 */
	private int SummaryOnclock=0;
	private int SummaryLunch=0;
	private int SummaryBreak=0;

	private ListAdapter lstAdapter=null;

	/**
	 * One Calendar is shared by both date pickers, so the end-date picker opens on whatever date
	 * was picked last.
	 */
	private Calendar dateTime=Calendar.getInstance();
	/**
	 * Tells SetDate whether the date the picker returns belongs to the start or the end of the
	 * range.
	 */
	private boolean isstartDate=true;
	private boolean isstartset=false;
	private boolean isenddateset=false;

	/**
	 * The range is kept in the server's year-month-day form with a time suffix, not in the
	 * MM-dd-yyyy form shown on the buttons.
	 */
	private String strstartDate="";
	private String strendDate="";

	/**
	 * Set by createCSV to the full path of the written file, then read by sendEmail for the
	 * attachment.
	 */
	private String strFileName="";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheetadmin);

        CommonStrings.getAllValues(this);
		
		lstAdapter = new EfficientAdapter(this);
		
		// Only non-"unassigned" names go into Teches, so spinner positions index Teches and not
		// CommonStrings.Teches.
		for(int i=0;i<CommonStrings.Teches.length;i++)
			if(!CommonStrings.Teches[i].equalsIgnoreCase("unassigned"))
				Teches.add(CommonStrings.Teches[i]);

		txtSummary=(TextView)findViewById(R.id.Summary);
		txtDate=(TextView)findViewById(R.id.textcurstate);
		spnrTech=(Spinner)findViewById(R.id.textfor);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		butStartTime=(Button)findViewById(R.id.butstartDate);
		butEndTime=(Button)findViewById(R.id.butendDate);
		butGo=(Button)findViewById(R.id.butgo);

		progressBar.setVisibility(View.INVISIBLE);
		
		// In "Single" mode the spinner is hidden, and GetValues then queries the logged-in user
		// because isShown() is false.
		if (getIntent().getExtras().getString("tech").equals("Single")) {
			((TextView)findViewById(R.id.textView2)).setVisibility(View.GONE);
			spnrTech.setVisibility(View.GONE);
		}

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				Teches);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spnrTech.setAdapter(dataAdapter);

		SimpleDateFormat DateFormat=new SimpleDateFormat("MM-dd-yyyy");
		Date currentdate=new Date();
		txtDate.setText(DateFormat.format(currentdate));

		addListener();
		
		// Both flags are still false at this point, so no load starts during creation.
		if(isstartset && isenddateset)
			GetValues();
		
		SimpleDateFormat DateFormatserver=new SimpleDateFormat("yyyy-MM-dd");
		
		// Defaults the range to today, from 00:00:00 to 23:59:59, so Go works without picking
		// dates.
		isstartset=true;
		strstartDate=DateFormatserver.format(dateTime.getTime())+" 00:00:00";
		butStartTime.setText("SD : "+DateFormat.format(dateTime.getTime()));
		
		isenddateset=true;
		strendDate=DateFormatserver.format(dateTime.getTime())+" 23:59:59";
		butEndTime.setText("ED : "+DateFormat.format(dateTime.getTime()));
		
		System.out.println(strstartDate+"  "+strendDate);

    }

	
	@Override
	protected void onRestart() {
				// Reloads the shared CommonStrings values before the activity comes back to the
				// foreground.
				CommonStrings.getAllValues(this);
				super.onRestart();
	        }
		
	
	/**
	 * Names offered in the spinner; GetValues looks up the selected position here.
	 */
	ArrayList <String> Teches=new ArrayList<String>();
	
	/**
	 * Writes the picked day into dateTime and leaves the start-or-end choice to SetDate.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateTime.set(Calendar.YEAR, year);
			dateTime.set(Calendar.MONTH, monthOfYear);
			dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			SetDate();
		}
	};

	private void addListener(){

		butStartTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isstartDate=true;
				// Each picker is seeded from dateTime, which holds the last date chosen for either
				// button.
				new DatePickerDialog(AllTimeSheet.this, dateSetListener, dateTime
						.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
						dateTime.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		butEndTime.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isstartDate=false;
				new DatePickerDialog(AllTimeSheet.this, dateSetListener, dateTime
						.get(Calendar.YEAR), dateTime.get(Calendar.MONTH),
						dateTime.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		butGo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				
				// A load needs both ends of the range; otherwise a toast names the first missing
				// end.
				if(isstartset && isenddateset)
					GetValues();
				else{
				if(!isstartset)
					Toast.makeText(getApplicationContext(), "Please set Start date", Toast.LENGTH_SHORT).show();
				else if(!isenddateset)
					Toast.makeText(getApplicationContext(), "Please set End date", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The start gets " 00:00:00" and the end gets " 23:59:59", so both chosen days are covered in
	 * full.
	 */
	protected void SetDate() {
		SimpleDateFormat DateFormat=new SimpleDateFormat("MM-dd-yyyy");
		SimpleDateFormat DateFormatserver=new SimpleDateFormat("yyyy-MM-dd");
		if(isstartDate){
			isstartset=true;
			strstartDate=DateFormatserver.format(dateTime.getTime())+" 00:00:00";
			butStartTime.setText("SD : "+DateFormat.format(dateTime.getTime()));
		}else{
			isenddateset=true;
			strendDate=DateFormatserver.format(dateTime.getTime())+" 23:59:59";
			butEndTime.setText("ED : "+DateFormat.format(dateTime.getTime()));
			System.out.println(strstartDate+"  "+strendDate);
		}
	}

	/**
	 * Runs the request and the parse off the UI thread. handler1 then brings the result back to
	 * the UI, whether the request succeeded or not.
	 */
	private void GetValues(){
		progressBar.setVisibility(View.VISIBLE);
		// One load at a time, and the list lets go of the arrays while the worker rebuilds them;
		// handler1 gives both back.
		butGo.setEnabled(false);
		setListAdapter(null);
		Thread t=new Thread(new Runnable(){

			public void run(){
				RestClient client=new RestClient(CommonStrings.SIGNUPURL+"viewallTimesheet.php");
				// The username source follows the spinner's visibility, which is set in onCreate
				// from the "tech" extra.
				if(spnrTech.isShown())
					client.AddParam("username", Teches.get(spnrTech.getSelectedItemPosition()).trim());
				else
					client.AddParam("username", CommonStrings.USERNAME);
				client.AddParam("sdate", strstartDate);
				client.AddParam("edate", strendDate);
				client.AddParam("companyid", CommonStrings.Companyid);

				try{
					client.Execute(2);
				}catch(Exception e){
					// A failed request keeps the sheet shown and says so.
					handler1.sendEmptyMessage(1);
					return;
				}
				// The response is parsed on this worker thread, so any geocoding inside
				// ParseResponce also runs here.
				String response=client.getResponse();
				ParseResponce(response);
				System.out.println(response);
				handler1.sendEmptyMessage(0);
			}

		});t.start();
	}

	/**
	 * Created as a field of the activity, so its messages are handled on the UI thread. A what of
	 * 0 means the request finished and 1 means it threw; in both cases the spinner stops, Go is
	 * re-enabled and the list is reattached.
	 */
	private Handler handler1 = new Handler(){
		public void handleMessage(Message msg)
		{
			progressBar.setVisibility(View.INVISIBLE);
			butGo.setEnabled(true);
			if(msg.what==1)
				Toast.makeText(AllTimeSheet.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			
			// The totals are passed with an empty status, so LastupdateAge formats them without
			// adding them to the totals again.
			txtSummary.setText(Html.fromHtml("<big><b>Summary</b></big>        "+
					"\t<b>On the Clock : </b>"+LastupdateAge(SummaryOnclock+"","")+
					"\t<b>Lunch : </b>"+LastupdateAge(SummaryLunch+"","")+
					"\t<b>Break : </b>"+LastupdateAge(SummaryBreak+"","")));
			setListAdapter(lstAdapter);
		}
	};

	/**
	 * Expects a JSON array of objects with status, starttime, endtime, timediff, lati and longi.
	 * It rebuilds every row array and recomputes the totals through LastupdateAge.
	 */
	private void ParseResponce(String response){
		try{
			JSONArray jsonarr=new JSONArray(response);
			// The totals are zeroed before the rows are read because LastupdateAge adds each row's
			// minutes to them.
			SummaryOnclock=0;
			SummaryLunch=0;
			SummaryBreak=0;

			strStatus=new String[jsonarr.length()];
			strStartTime=new String[jsonarr.length()];
			strEndtime=new String[jsonarr.length()];
			strDuration=new String[jsonarr.length()];
			strlati=new String[jsonarr.length()];
			strlongi=new String[jsonarr.length()];
			strAddress=new String[jsonarr.length()];
			for(int i=0;i<jsonarr.length();i++){
				JSONObject obj=jsonarr.getJSONObject(i);
				strStatus[i]=obj.getString("status");
				strStartTime[i]=obj.getString("starttime");
				strEndtime[i]=obj.getString("endtime");
				strDuration[i]=LastupdateAge(obj.getString("timediff"),obj.getString("status"));
				
				strlati[i]=obj.getString("lati");
				strlongi[i]=obj.getString("longi");
				
				// The coordinates are compared as trimmed text, so only a literal "0" skips the
				// lookup; a value such as "0.0" still goes to the geocoder.
				if(strlati[i].trim().equals("0")||strlongi[i].trim().equals("0")){
					strAddress[i]="n/a";
					}else{
						try{
						// If parsing or geocoding fails, this row's location becomes "n/a" and the
						// loop carries on.
						strAddress[i]=getaddress(Double.parseDouble(strlati[i]), Double.parseDouble(strlongi[i]));
						}catch(Exception e){
							strAddress[i]="n/a";
						}
					}
				
				// Splits "date time" on the space and reorders the year-month-day date into
				// month-day-year, followed by two spaces and the time.
				String[] datetime=strStartTime[i].split(" ");
				String[] date=datetime[0].split("-");
				strStartTime[i]=date[1]+"-"+date[2]+"-"+date[0]+"  "+datetime[1];

				// If the end time lacks a date-and-time shape, the split indexing throws and the
				// row is marked "Running".
				try{
					datetime=strEndtime[i].split(" ");
					date=datetime[0].split("-");
					strEndtime[i]=date[1]+"-"+date[2]+"-"+date[0]+"  "+datetime[1];
				}catch(Exception e){
					strEndtime[i]="Running";
				}
			}
			
		}catch(Exception e){
			// Any JSON or start-time error ends the parse here, and the handler is still sent
			// message 0 afterwards.
			System.out.println(response+e.toString());
		}
	}

	/**
	 * Turns a minute count into dd:hh:mm and, as a side effect, adds it to the total for the given
	 * status. For example, 1505 gives 1505/1440=1, 1505/60%24=1 and 1505%60=5, which makes
	 * "01:01:05". Text that is not a number returns "n/a" and changes no total.
	 */
	private String LastupdateAge(String data,String Status){
		String s="n/a";
		try{
			int i=Integer.parseInt(data);

			// "On the Clock" is matched without regard to case, while "Lunch" and "Break" must
			// match exactly. Any other status, including the empty one, is only formatted.
			if(Status.equalsIgnoreCase("On the Clock"))
				SummaryOnclock=SummaryOnclock+i;
			else if(Status.equals("Lunch"))
				SummaryLunch=SummaryLunch+i;
			else if(Status.equals("Break"))
				SummaryBreak=SummaryBreak+i;
			
			// minutes formatted as days:hours:minutes
			s=Doubledigit(i/24/60)+":"+Doubledigit(i/60%24)+":"+Doubledigit(i%60);
		}catch(Exception e){

		} 
		return s;
	}

	/**
	 * Pads only single-character results, so 7 becomes "07" while 123 stays "123".
	 */
	private String Doubledigit(int data){
		String data1=""+data;

		if(data1.length()==1){
			data1="0"+data1;
		}
		return data1;
	}

	/**
	 * Builds the whole CSV in memory: a header block with the range and totals, then one line per
	 * row. If no sheet has been loaded, strStatus is null and the loop throws into the catch
	 * below.
	 */
	private void createCSV() {
		String Data="";
		// As in GetValues: in "Single" mode the sheet shown is the logged-in user's.
		Object tech=spnrTech.isShown()?spnrTech.getSelectedItem():CommonStrings.USERNAME;
		try {
			Data=Data+"SystemDate:  "+","+txtDate.getText()+"\r\n";
			Data=Data+"Name: "+","+tech+"\r\n";
			Data=Data+"Start Date: "+","+strstartDate+"\r\n";
			Data=Data+"End Date:  "+","+strendDate+"\r\n";
			Data=Data+"On the Clock "+","+formate(LastupdateAge(""+SummaryOnclock,""))+"\r\n";
			Data=Data+"Lunch   "+","+formate(LastupdateAge(""+SummaryLunch,""))+"\r\n";
			Data=Data+"Break  "+","+formate(LastupdateAge(""+SummaryBreak,""))+"\r\n \r\n";


			Data=Data+"Status "+","+"Start Time "+","+"End Time "+","+"Duration "+","+"Location "+"\r\n ";
			// Walks the same parallel arrays the list shows, so the file matches what is on
			// screen.
			for(int position=0;position<strStatus.length;position++){

				// Commas and newlines in the address become ';' so each address stays in one CSV
				// column.
				Data=Data+strStatus[position]+","+strStartTime[position]+","+strEndtime[position]+","+formate(strDuration[position])+","+strAddress[position].replace(",", ";").replace("\n", ";")+
						"\r\n";

			}

		} catch (Exception e) {
			// No sheet loaded yet: there is nothing to share.
			Toast.makeText(getApplicationContext(), "Please load the Time Sheet first", Toast.LENGTH_SHORT).show();
			return;
		}
		SimpleDateFormat DateFormat=new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
		Date currentdate=new Date();
		// The name is the technician plus a timestamp to the second, with ':', spaces and '-'
		// turned into '_', and the file goes in the root of external storage.
		strFileName=tech+"_"+DateFormat.format(currentdate)+".csv";
		strFileName=strFileName.replace(":", "_");
		strFileName=strFileName.replace(" ", "_");
		strFileName=strFileName.replace("-", "_");
		strFileName=Environment.getExternalStorageDirectory() + File.separator + strFileName;
		System.out.println(strFileName);

		// The email is only started once saveForm reports that the file was written.
		if(saveForm(Data,strFileName))
			sendEmail();
		else
			Toast.makeText(getApplicationContext(), "Could not save the Time Sheet", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rewrites "dd:hh:mm" as "dd day hh hrs mm min". Input without three parts, such as "n/a",
	 * makes the indexing throw and gives "Running".
	 */
	private String formate(String lastupdateAge) {
		String s="Running";
		try{
			String[] time=lastupdateAge.split(":");

			s=time[0]+" day "+time[1]+" hrs "+time[2]+" min";
			}catch(Exception e){

			} 
		return s;
	}

	/**
	 * Must follow createCSV, because the attachment path comes from strFileName. The recipient
	 * list holds a single empty string, so the user enters the address in the mail app.
	 */
	protected void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/csv");
		Object tech=spnrTech.isShown()?spnrTech.getSelectedItem():CommonStrings.USERNAME;
		
		//recipients
		String[] aEmailList = { "" };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please check the Time Sheet for "+tech);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please check the Time Sheet from "+strstartDate+" to "+strendDate+" for "+tech);
		// The CSV is attached as a file URI pointing into external storage.
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strFileName)));
		
		startActivity(emailIntent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected maps to createCSV.
		menu.add(0, 0, 0, "Share");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case 0:
			createCSV();
			break;  
		}
		return false; 
	}
	
	/**
	 * Opens in append mode, so writing to an existing name adds to that file. Null data writes
	 * nothing. Returns whether the data was written.
	 */
	public boolean saveForm(String data,String FileName){

		if(data!=null){
			File file=new File(FileName);
			byte[] buffer=null;
			
			// getBytes() uses the platform's default charset for the file contents.
			buffer=data.getBytes();

			try {

				// The second argument opens the file in append mode.
				FileOutputStream fos=new FileOutputStream(file,true);
				BufferedOutputStream bos=new BufferedOutputStream(fos);
				bos.write(buffer);
				bos.flush();
				bos.close();
				fos.close();
				return true;
				
			} catch (FileNotFoundException e) {
				System.out.println(e.toString());
			} catch(IOException e){
				System.out.println( e.toString());
			}
		}
		return false;
	}
	
	/**
	 * Serves rows straight from the activity's arrays. That is why GetValues detaches it while the
	 * worker replaces them.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * time sheet entries in our array.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Returns 0 before the first load, while the arrays are still null.
			return strStatus == null ? 0 : strStatus.length;
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficient to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.listrow, null);

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder.Status = (TextView) convertView.findViewById(R.id.txtdate);
				holder.StartTime = (TextView) convertView.findViewById(R.id.txtPart);
				holder.EndTime = (TextView) convertView.findViewById(R.id.txtQty);
				holder.Duration = (TextView) convertView.findViewById(R.id.txtCost);
				holder.Location = (TextView) convertView.findViewById(R.id.txtFrom);
				

				holder.Status.setTextColor(Color.WHITE);
				holder.StartTime.setTextColor(Color.WHITE);
				holder.EndTime.setTextColor(Color.WHITE);
				holder.Duration.setTextColor(Color.WHITE);
				holder.Location.setTextColor(Color.BLUE);
				
				((TextView) convertView.findViewById(R.id.txtstatus)).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.txtto)).setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.Status.setText(strStatus[position]);
			holder.StartTime.setText(strStartTime[position]);
			holder.EndTime.setText(strEndtime[position]);
			holder.Duration.setText(strDuration[position]);
			
			final int pos=position;
			holder.Location.setText(strAddress[pos]);
			// The click listener is set again on every bind, because a recycled row view must open
			// the location of its current position.
			holder.Location.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(!strAddress[pos].equals("n/a")){
						// The map query joins latitude and longitude with '+'. It is kept in the
						// shared MapURL field because the dialog listener cannot see pos.
						MapURL="http://maps.google.com/maps?q="+strlati[pos]+"+"+strlongi[pos];
					
						new AlertDialog.Builder(AllTimeSheet.this).setMessage("Show this location on Map")
					    .setPositiveButton("Yes", dialogClickListener)
					    .setNegativeButton("No", dialogClickListener).show();
					}
				}
			});
			
			
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView Status;
		public TextView StartTime;
		public TextView EndTime;
		public TextView Duration;
		public TextView Location;
	}

	/**
	 * Written by the row click just before the confirm dialog, then read by dialogClickListener
	 * when Yes is pressed.
	 */
	private String MapURL;
	
	/**
	 * One listener serves every confirm dialog; only Yes acts, opening MapURL with a VIEW intent.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	Intent i=new Intent(Intent.ACTION_VIEW);
	        	i.setData(Uri.parse(MapURL));
	        	startActivity(i);
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};

	/**
	 * Asks Geocoder for one result at the given coordinates. An I/O failure leaves the list null,
	 * and an empty list has no first item, so both end in "n/a" in the second try block.
	 */
	private String getaddress(double lati, double longi) {
		String addr="";
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;
		try {
			addresses = geocoder.getFromLocation(lati, longi, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try{
			// Takes the first three address lines. getAddressLine returns null for lines that are
			// absent, and the string concatenation turns that null into the text "null".
			String address = addresses.get(0).getAddressLine(0);
			String city = addresses.get(0).getAddressLine(1);
			String country = addresses.get(0).getAddressLine(2);
			addr=address+"\n"+city+" "+country;
			// Removes the "null" text produced by missing address lines.
			addr=addr.replace("null", "");
		}catch(Exception e){
			addr="n/a";
		}
		return addr;
	}
	
	/**
	 * Reports connected when either the mobile or the Wi-Fi network is in the CONNECTED state;
	 * otherwise it shows a toast and returns false.
	 */
	public boolean CheckNet() {
		boolean ConnectedSuccess=true;

		try{
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// If the check itself throws, the device is counted as connected.
			if(conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED ) {
				ConnectedSuccess =true;
			}else {
				ConnectedSuccess =false;
				Toast.makeText(this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			}	
		}catch(Exception e){
			ConnectedSuccess =true;
		}
		return ConnectedSuccess;
	}
}
