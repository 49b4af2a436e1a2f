/*
 * Edits an existing service call on an Android screen: static fields carry the call's values in,
 * setData copies them into the form, and the save button posts the edited form to the server.
 * onCreate binds views, adds input formatting for the amount and hours fields, and narrows the
 * tech and status choices when CommonStrings.ROLE is "tech". It then calls setData and starts a
 * background fetch of notification username and key pairs through run(). Saving starts AddCall and
 * CallNoti on separate threads: AddCall sends the form through RestClient and hands the result to
 * handler2, which closes the screen on success, while CallNoti pushes a message to the matching
 * users. The scheduled time lives in dateTime and the expected finish time in dateTimeE, each
 * edited through chained picker dialogs.
 */
package com.at.triage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.AndroidPushSender.MessageUtil;
import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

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

public class DispatchUpdate extends Activity implements Runnable
{
	/**
	 * Expected finish text that setData shows when it is not empty; when it is empty, setData
	 * works out the finish time from ActionDate instead.
	 */
	public static String edate;

	/**
	 * Static call values that setData copies into the form; id is sent back unchanged as the id
	 * parameter so the server knows which call is being updated.
	 */
	public static String Amount=null,id=null,name=null,location=null,address=null,city=null,state=null,zip=null;
	static String contact=null;
	public static String phone=null;
	static String accountnotes=null,callreason=null;
	static String priority=null;
	public static String board=null;
	static String tech=null,status=null;
	static String Comment=null,PaymentType="",PaymentComment="",PaymentHrs="";
	/**
	 * Scheduled time in the form "yyyy-MM-dd HH:mm:ss"; any value containing "0000-00", including
	 * this default, means no schedule and shows ASAP.
	 */
	public static String ActionDate="0000-00";
	
	
	/**
	 * Shown in the invoice field by setData.
	 */
	protected static String Invoice="";
	String[] CustomerName = null,CustomerPhone=null,CustomerAddress=null,CustomerCity=null,CustomerZip=null,CustomerState=null;
	/**
	 * The spinner position, not the label, is sent as the priority, so index 0 is Low and 3 is
	 * Urgent; reordering this array changes the stored values.
	 */
	String []DispatchPriority={"Low","Medium","High","Urgent"};
	String []CustomerTech = null;
	private String[] CustomerLocation = null;
	/**
	 * PaymentType is looked up by indexOf in this list, and the selected label is sent as payment,
	 * so the labels must match the stored values.
	 */
	ArrayList<String> DispatchPayment = new ArrayList<String>(Arrays.asList("Cash","Credit Card","Check","On Account"));
	/**
	 * Built in setData from CommonStrings.CUSTOMERSTATUS so the status listener can map the saved
	 * status back to a spinner position.
	 */
	ArrayList<String> arrCustomerStatus;
	ArrayList<String> arrCustomerTech;
	private ProgressBar progressBar;
	
	private TextView txtLastAct;
	
	String URL=CommonStrings.SIGNUPURL+"viewnotiid.php";
	/**
	 * The notification fetch uses this URL; the edited form goes to URLAddCall.
	 */
	String URLNoti=CommonStrings.SIGNUPURL+"viewnotiid.php";
	String URLAddCall=CommonStrings.SIGNUPURL+"updateCallE.php";

	String lastActResponce="";
	
	private String[] NotiKey=null,NotiUsername=null;
	
	AutoCompleteTextView 
	edtName = null,
	edtPhone=null,
	edtAddress=null;
	Spinner 
	spnrState=null;
	EditText 
	edtCity=null,
	edtZip=null,
	edtContact=null,
	edtCallReason=null,
	edtAmount=null,
	edtPayment=null,
	edtInvoice=null,
	edtHRS=null;
	 
	Spinner
	 spnrPayment=null,
	 spnrPriority = null,
	 spnrBoard = null,
	 spnrTech = null,
	 spnrStatus = null;
	
	Button 
	butSave=null;
	
	/**
	 * Server reply from the last save, or null when the request did not return status 200;
	 * handler2 reads it after the save thread ends.
	 */
	String Call_responce="";
	/**
	 * dateTime holds the scheduled action time, set from ActionDate or the pickers and sent as
	 * actiondate; dateTimeE holds only the expected finish hour and minute.
	 */
	Calendar dateTime = Calendar.getInstance();
	Calendar dateTimeE = Calendar.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, so this line has to stay ahead
	    // of it.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    CommonStrings.getAllValues(this);
	    setContentView(R.layout.dispatch);
	    progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		     edtName = (AutoCompleteTextView) findViewById(R.id.etCustomer);	
		     edtPhone = (AutoCompleteTextView) findViewById(R.id.etPhone);
		     edtAddress = (AutoCompleteTextView) findViewById(R.id.etAddress);
		     edtCallReason = (EditText) findViewById(R.id.etCallReason);
		     edtAmount = (EditText) findViewById(R.id.etamount);
		     edtPayment = (EditText) findViewById(R.id.etpayment);
		     spnrPayment = (Spinner) findViewById(R.id.spinnerpayment);
		     edtInvoice = (EditText) findViewById(R.id.etinvoice);
		     edtHRS = (EditText) findViewById(R.id.ethrs);
		     RelativeLayout rel = (RelativeLayout) findViewById(R.id.layoutinvoice);
		     rel.setVisibility(View.VISIBLE);
		     RelativeLayout relhrs = (RelativeLayout) findViewById(R.id.layouthrs);
		     relhrs.setVisibility(View.VISIBLE);
		     
		     // For the tech role the whole block under layout1 is hidden.
		     if(CommonStrings.ROLE.equals("tech"))
		     {
		    	 RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.layout1);
		    	 rel1.setVisibility(View.GONE); 
		     } 
		     ((TextView) findViewById(R.id.txthead)).setText("Edit call");
		     // Runs both when the field gains and when it loses focus, rewriting a number to two
		     // decimals, so 7.5 becomes 7.50; empty or non-numeric text throws and is left as
		     // typed.
		     edtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					try{
						
						double cost = Double.parseDouble(edtAmount.getText().toString().trim());
						edtAmount.setText(numberFormat(cost));
					}catch (Exception e) {
					}
				}
			});
		     edtAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Acts only when more than two digits follow the dot. For 4.567 the text is
					// cut at indexOf(".")+3 to 4.56 and rewritten through numberFormat; the
					// rewrite has two decimals, so the nested call that setText triggers changes
					// nothing.
					if(edtAmount.getText().toString().indexOf(".")!=-1 && 
							edtAmount.getText().toString().substring(
									edtAmount.getText().toString().indexOf(".")+1, 
									edtAmount.getText().toString().length()).length()>2)
					{
						String coststr = edtAmount.getText().toString();
						double cost = Double.parseDouble(coststr.substring(0, 
								edtAmount.getText().toString().indexOf(".")+3));
						edtAmount.setText(numberFormat(cost));
						// setText resets the cursor, so it is moved back to the end to let typing
						// continue.
						edtAmount.setSelection(edtAmount.getText().length());
					}
				} catch (Exception e) {
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
			 // Guides input toward HH:MM: it warns on hours above 99 or minutes above 59, adds the
			 // colon after two digits and caps the text at five characters.
			 edtHRS.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					String val = edtHRS.getText().toString().trim();
					String text1 =edtHRS.getText().toString().trim();
					String text2 ="";
					// Without a colon, text1 keeps the whole value and text2 stays empty; for
					// "12:" split returns one part, so text1 becomes 12 and text2 stays empty.
					try{
					if(val.indexOf(":")!=-1){
						
						 text1 = val.split(":")[0];
						 text2 = val.split(":")[1];
					}}catch (Exception e) {
					}
					// An empty or non-numeric part throws here; the format warning then shows only
					// once five or more characters are typed, so a half-typed value such as 12:
					// passes without a warning.
					try{
						if(Integer.parseInt(text1)>99){
							Toast.makeText(DispatchUpdate.this, "Hrs never be greater than 99", Toast.LENGTH_SHORT).show();
						}
						if(Integer.parseInt(text2)>59){
							Toast.makeText(DispatchUpdate.this, "Hrs never be greater than 59", Toast.LENGTH_SHORT).show();
						}
					}catch (Exception e) {
					if(val.length()>=5)
						Toast.makeText(DispatchUpdate.this, "Invalid Formate Please make it HH:MM", Toast.LENGTH_SHORT).show();
					}
					
						 // before==0 means characters were only inserted, so backspacing over the
						 // colon is not undone. The setText here re-enters this listener with
						 // before above zero, which stops it firing again. Example: typing 0 then
						 // 8 gives 08, which becomes 08:.
						 if(val.length()==2 && before==0){
							edtHRS.setText(val+":");
							edtHRS.setSelection(edtHRS.getText().length());
						}
						// Caps an insertion at five characters, so 08:305 becomes 08:30.
						if(val.length()>=5 && before==0){
							val = val.substring(0,5);
							edtHRS.setText(val);
							edtHRS.setSelection(edtHRS.getText().length());
						}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		     edtCity = (EditText) findViewById(R.id.etCity);	
		     spnrState=(Spinner)findViewById(R.id.etState); 
		     edtZip = (EditText) findViewById(R.id.etzip);
		     spnrPriority = (Spinner) findViewById(R.id.spinnerPriority);
		     spnrBoard = (Spinner) findViewById(R.id.spinnerBoard);
		     spnrTech = (Spinner) findViewById(R.id.spinnerTech);
		     spnrStatus = (Spinner) findViewById(R.id.spinnerstatus);
		     butSave = (Button) findViewById(R.id.butSave);
		     
		     
		     // A tech can assign the call only to themselves; other roles pick from
		     // CommonStrings.Teches. connectToServer indexes this array with the tech spinner
		     // position, so it must stay the spinner's backing list.
		     if(CommonStrings.ROLE.equals("tech"))//edit by tech
		     {
		    	 CustomerTech = new String[1];	
		    	 CustomerTech[0]=CommonStrings.USERNAME;
		     }
		     else
		     {
		    	 CustomerTech = new String[CommonStrings.Teches.length];	
		    	 for(int i=0;i<CommonStrings.Teches.length;i++)
		    		 CustomerTech[i]=CommonStrings.Teches[i];
		     }
		     
		     SimpleDateFormat DateFormat=new SimpleDateFormat("MM-dd-yyyy"); 
			 SimpleDateFormat TimeFormat=new SimpleDateFormat("HH:mm"); 
			 Date currentdate=new Date();
			 
		     // ASAP in the Date label is also the marker connectToServer checks before sending a
		     // zero action date.
		     if(ActionDate.contains("0000-00"))
		     {
		    	 ((TextView)findViewById(R.id.Date)).setText("ASAP");
		    	 ((TextView)findViewById(R.id.Time)).setText("ASAP");
		     }
		     else
		     {
		    	 try
					{
						// The parsed time seeds dateTime so the date picker opens on the saved
						// schedule; if parsing fails, ASAP is shown and dateTime keeps the current
						// time.
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						Date date=format.parse(ActionDate);
						dateTime.setTime(date);
						
						((TextView)findViewById(R.id.Date)).setText(DateFormat.format(date));
						((TextView)findViewById(R.id.Time)).setText(TimeFormat.format(date));
					}
					catch(Exception e)
					{
						((TextView)findViewById(R.id.Date)).setText("ASAP");
			    		((TextView)findViewById(R.id.Time)).setText("ASAP");
					}
		     }
		     
		     ((TextView)findViewById(R.id.Con_Date)).setText(DateFormat.format(currentdate));
			 ((TextView)findViewById(R.id.Con_Time)).setText(TimeFormat.format(currentdate));
			 
			 ((Button)findViewById(R.id.setDateTime)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the first of two chained dialogs; dateSetListener then opens the time
					// picker, and only timeSetListener writes the result back to the screen.
					new DatePickerDialog(DispatchUpdate.this, dateSetListener, dateTime.get(Calendar.YEAR), 
						    dateTime.get(Calendar.MONTH),
						    dateTime.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
			 
			 txtLastAct= (TextView) findViewById(R.id.Last_Activity);
			 txtLastAct.setText("");
			 txtLastAct.setTextColor(Color.rgb(137, 207, 230));	
			 
			 // Tapping the last-activity text only checks that name, address and city are filled,
			 // and warns when one is blank.
			 txtLastAct.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(edtName.getText().toString().trim().equals("") || (edtAddress.getText().toString().trim().equals("")||(edtCity.getText().toString().trim().equals("")))){
							Toast.makeText(DispatchUpdate.this, "Please fill all valid value.", Toast.LENGTH_SHORT).show();
						}
					}
				});
		     
		     butSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Phone, address, city, zip and name must all be non-blank before anything is
					// sent.
					if (!edtPhone.getText().toString().trim().equals("")
							&& !edtAddress.getText().toString().trim().equals("")
							&& !edtCity.getText().toString().trim().equals("")
							&& !edtZip.getText().toString().trim().equals("")
							&& !edtName.getText().toString().trim().equals("")) {
						 
					AddCall();
					// Started right after AddCall with no wait, so the push does not depend on
					// whether the save succeeds.
					CallNoti();
					}
          else {
				Toast.makeText(DispatchUpdate.this, "Please fill all valid value.",
						Toast.LENGTH_SHORT).show();
			}
				}
			});
		     
		     // Each spinner gets its adapter before setData runs, because setData selects items by
		     // their index in these same lists.
		     ArrayAdapter<String> adapterdp= new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, DispatchPriority);  
		     spnrPriority.setAdapter(adapterdp);
		     ArrayAdapter<String> adapterct= new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, CustomerTech);  
		     spnrTech.setAdapter(adapterct); 
		     ArrayAdapter<String> adapterst= new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, CommonStrings.CUSTOMERSTATUS);  
		     spnrStatus.setAdapter(adapterst);
		     
		     ArrayAdapter<String> adapterstate= new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, CommonStrings.StateList);  
		     spnrState.setAdapter(adapterstate);
		     
		     ArrayAdapter <String> adapterpayment= new ArrayAdapter<String> (this, android.R.layout.simple_dropdown_item_1line, DispatchPayment);  
		     spnrPayment.setAdapter(adapterpayment);
		     spnrStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) 
					{
						
						// Only techs are checked here; for other roles the static status is not
						// updated, and connectToServer reads the spinner directly. Positions 0, 1,
						// 2 and 5 of the status list are refused, and the spinner goes back to the
						// position of the last accepted status.
						if(CommonStrings.ROLE.equals("tech"))
						{
								if(position==0 || position==1 || position==2 || position==5) 
								{
									Toast.makeText(DispatchUpdate.this, "Sorry \"Unassigned\", \"Assigned\", \"Arrive\" and "
											+" \"Dispatched\" status can't be selected by tech" , Toast.LENGTH_LONG).show();
									spnrStatus.setSelection(arrCustomerStatus.indexOf(status));
								}
								else
									status=(String)spnrStatus.getSelectedItem();
						}
							
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
		     // Must follow the adapter setup above so its setSelection calls find filled spinners.
		     setData();
		     
	   	 	// The save button can be pressed before this fetch ends, and CallNoti then sends
	   	 	// nothing because the key arrays are still null.
	   	 	parseNoti();
	   	 	
	   	 	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	   	 	
	   	 	if(CommonStrings.ROLE.equals("tech"))
	   	 	{
	   	 		edtCallReason.requestFocus();
	   	 	}
	}
	/**
	 * Formats with at most two decimals using US symbols, then pads the result: 12 gives 12.00,
	 * 12.5 gives 12.50 and 3.456 rounds to 3.46.
	 */
	private String numberFormat(double total)
	{
		NumberFormat formatter = new DecimalFormat("############.##", new DecimalFormatSymbols(Locale.US));
		String tot = formatter.format(total);
		if(tot.indexOf(".")==-1)
		{
			tot = tot + ".00";
		}
		else if (tot.substring(tot.indexOf(".")+1, 
				tot.length()).length()==1) {
			tot = tot + "0";
		}
		return tot;
	}
	/**
	 * For roles other than admin and dispatcher, every entry whose username is admin is notified.
	 * For admin and dispatcher, only the user whose name equals the selected tech is notified, and
	 * never one named admin. Example: a tech saving with users admin and bob notifies admin only;
	 * a dispatcher assigning bob notifies bob only.
	 */
	protected void CallNoti() {

		Thread t= new Thread(new Runnable() {

			@Override
			public void run() {

				// keys are not loaded yet or could not be loaded
				if(NotiKey==null || NotiUsername==null)
					return;
				for(int i=0;i<NotiKey.length;i++){
					if(!CommonStrings.ROLE.equals("admin") && !CommonStrings.ROLE.equals("dispatcher")){
					if(NotiUsername[i].equals("admin")){
						// Each send is caught on its own, so one failing key does not stop the
						// loop.
						try {
							MessageUtil.sendMessage(NotiKey[i], "SOP Service call for "+spnrTech.getSelectedItem().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					if(NotiUsername[i].equals(spnrTech.getSelectedItem().toString())){
						if(!NotiUsername[i].equals("admin")){ 
						try {
							MessageUtil.sendMessage(NotiKey[i], "SOP Service call for "+spnrTech.getSelectedItem().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				}
				
				}
			}
		});
		t.start();		
	}
	private void setData() 
	{
		// These lists back the indexOf lookups below and the status listener's reset.
		arrCustomerStatus = new ArrayList<String>(Arrays.asList(CommonStrings.CUSTOMERSTATUS));
		arrCustomerTech = new ArrayList<String>(Arrays.asList(CustomerTech));
		 edtName.setText(name);
		     edtPhone.setText(phone);
		     edtAddress.setText(address);
		     edtCity.setText(city);
		     spnrState.setSelection(CommonStrings.StateList.indexOf(state));
		     edtZip.setText(zip);
		     spnrPayment.setSelection(DispatchPayment.indexOf(PaymentType));
		     
		     edtInvoice.setText(Invoice);
		     edtPayment.setText(PaymentComment);
		     edtHRS.setText(PaymentHrs);
		     spnrTech.setSelection(arrCustomerTech.indexOf(tech));
		     spnrStatus.setSelection(arrCustomerStatus.indexOf(status));
		     edtCallReason.setText(Comment);
		     // A null or non-numeric Amount throws inside the try and leaves the amount field
		     // empty.
		     String Amounttxt="";
		     try{
		    	 double Du = Double.parseDouble(Amount);
		    	 Amounttxt=numberFormat(Du);
		     }catch (Exception e) {
			}
		     edtAmount.setText(Amounttxt);
		     SimpleDateFormat DateFormat=new SimpleDateFormat("MM-dd-yyyy"); 
		 	 SimpleDateFormat TimeFormat=new SimpleDateFormat("HH:mm"); 
		     
		     if(ActionDate.contains("0000-00"))
		     {
		    	 ((TextView)findViewById(R.id.Date)).setText("ASAP");
		    	 ((TextView)findViewById(R.id.Time)).setText("ASAP");
		     }
		     else
		     {
		    	 try
					{
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						Date date=format.parse(ActionDate);
						dateTime.setTime(date);
						
						((TextView)findViewById(R.id.Date)).setText(DateFormat.format(date));
						((TextView)findViewById(R.id.Time)).setText(TimeFormat.format(date));
						// A stored edate wins; otherwise the finish is ActionDate's hour and
						// minute plus CommonStrings.Calllength hours. Any exception in this block,
						// including one from the expected-finish step, shows ASAP for date and
						// time.
						if(edate.equals("")){
							((TextView)findViewById(R.id.Expected)).setText(Html.fromHtml("<font color=#0000ff><b>Expected Finish : </b></font>"+getExpectedDate(TimeFormat.format(date),false)));
   						}else{
   							((TextView)findViewById(R.id.Expected)).setText(Html.fromHtml("<font color=#0000ff><b>Expected Finish : </b></font>"+edate));
   						}

					}
					catch(Exception e)
					{
						((TextView)findViewById(R.id.Date)).setText("ASAP");
			    		((TextView)findViewById(R.id.Time)).setText("ASAP");
					}
		     }
		     ((TextView)findViewById(R.id.Expected)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						
						    // The label text comes from Html.fromHtml, so stripping the prefix
						    // leaves just the time, such as 16:30. ASAP or an unparsable value
						    // leaves dateTimeE as it was, and the picker opens on that value.
						    String DateExpected=((TextView)findViewById(R.id.Expected)).getText().toString().replace("Expected Finish :","").trim();
						    if(!DateExpected.equalsIgnoreCase("ASAP")){
							Date date1;
							try {
								date1 = format.parse(DateExpected);
								dateTimeE.setTime(date1);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							

						}
						  progressBar.setVisibility(View.INVISIBLE);
						  new TimePickerDialog(DispatchUpdate.this, expectedTimeListener, dateTimeE.get(Calendar.HOUR_OF_DAY), 
						        dateTimeE.get(Calendar.MINUTE), true).show();
				}
			});
	}
		/**
		 * Only hour and minute are kept; SetDateExpetd then shows them after the label, which
		 * connectToServer later reads back as etime.
		 */
		TimePickerDialog.OnTimeSetListener expectedTimeListener = new TimePickerDialog.OnTimeSetListener() {
	  	@Override
	  	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	  		dateTimeE.set(Calendar.HOUR_OF_DAY, hourOfDay);
	  		dateTimeE.set(Calendar.MINUTE, minute);
	  		SetDateExpetd();
	  	}
	    };
	    /**
	     * Rebuilds the Expected label from dateTimeE in HH:mm.
	     */
	    protected void SetDateExpetd() {
	    	SimpleDateFormat TimeFormat=new SimpleDateFormat("HH:mm"); 
	    	((TextView)findViewById(R.id.Expected)).setText(Html.fromHtml("<font color=#0000ff><b>Expected Finish : </b></font>"+TimeFormat.format(dateTimeE.getTime())));
		}
	    /**
	     * Sets the day on dateTime and chains into the time picker, which is seeded with the hour
	     * and minute dateTime already holds.
	     */
	    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() 
	  	{
	  		@Override
	  		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	  		{
	  			dateTime.set(Calendar.YEAR, year);
	  			dateTime.set(Calendar.MONTH, monthOfYear);
	  			dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	  			
	  			new TimePickerDialog(DispatchUpdate.this, timeSetListener, dateTime.get(Calendar.HOUR_OF_DAY), 
	  			        dateTime.get(Calendar.MINUTE), true).show();
			}
		};
		
		/**
		 * Completes the schedule edit; SetDate replaces any ASAP shown in Date, which makes
		 * connectToServer send this time as actiondate.
		 */
		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
	  	@Override
	  	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	  		dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
	  		dateTime.set(Calendar.MINUTE, minute);
	  		SetDate();
	  	}
	    };
	    
	    /**
	     * A positive answer saves the call through AddCall; any other button does nothing.
	     */
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		switch (which) {
	    		case DialogInterface.BUTTON_POSITIVE:
	    			AddCall();
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    };

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	int count=0;
	/**
	 * Fills the contact fields from the entry whose name exactly equals the typed name; the
	 * Customer arrays are parallel, filled by ParseResponce, so index i in each belongs to one
	 * customer.
	 */
	private void findName()
	{
		for(int i=0;i<CustomerName.length;i++)
		{
		if(edtName.getText().toString().equals(CustomerName[i]))
		{
			if (!edtName.getText().toString().trim().equals(""))
			{
				count++;
				edtPhone.setText(CustomerPhone[i]);
				edtAddress.setText(CustomerAddress[i]);
				edtCity.setText(CustomerCity[i]);
				edtZip.setText(CustomerZip[i]);
				edtContact.setText(CustomerPhone[i]);
				count=0;
				break;
			}
		}
		}
	}
	
	/**
	 * connectToServer blocks on the network, so it runs on its own thread while the progress bar
	 * shows.
	 */
	protected void AddCall() 
	{
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	 connectToServer();

				 // Views may only be touched on the UI thread, so the result is posted through
				 // handler2, which hides progress and closes the screen once the call is saved.
				 handler2.sendEmptyMessage(0);
		    }
		});
		t. start();	
	}
	/**
	 * Shows progress until handler hides it once the fetch ends.
	 */
	private void parseNoti()
	{
		progressBar.setVisibility(View.VISIBLE);
		// The work runs in this class's run(), which fetches the notification username and key
		// pairs.
		Thread t = new Thread(this);
		t. start();	
	}
	
	/**
	 * Thread body started by parseNoti: the fetch and parse run here, then handler is signalled on
	 * the UI thread to hide the progress bar.
	 */
	@Override
	public void run()
	{
		connectToServerForNoti();
		handler.sendEmptyMessage(0);
	}
	/**
	 * Any error from the request is ignored, and the response goes to ParsenotiResponce either
	 * way; if it cannot be parsed, the old arrays stay in place.
	 */
	private void connectToServerForNoti()
	{
	    RestClient client = new RestClient(URLNoti); 
	    client.AddParam("companyid",CommonStrings.Companyid);
	   
	    try 
	    { 
	    	client.Execute(2); 
	    } catch (Exception e) 
	    { 
	    }
	    
	    String response = client.getResponse();
	    ParsenotiResponce(response);
	}
	/**
	 * Expects a JSON array of objects with username and key; entry i of each result array comes
	 * from object i. Bad JSON or a missing field throws before the assignments below, so
	 * NotiUsername and NotiKey keep their previous values, which are null at first.
	 */
	private void ParsenotiResponce(String Response) 
	{  
		try
		{
			JSONArray jsonarr = new JSONArray(Response);
			
			  String[] key = new String[jsonarr.length()]; 
		      String[] username = new String[jsonarr.length()];
		      for (int i = 0; i < jsonarr.length(); i++) 
		      { 
		        JSONObject obj = jsonarr.getJSONObject(i); 
		        
		        
		        username[i] = obj.getString("username");
		         key[i] = obj.getString("key");
		        
		      }
		      // Handed over only once filled: CallNoti may read them from another thread.
		      NotiUsername = username;
		      NotiKey = key;
		}
		catch(Exception e)
		{
			
		}	
	}	
	
	/**
	 * Runs on AddCall's thread: it builds the full parameter set from the form, posts it, and
	 * stores the reply in Call_responce for handler2.
	 */
	private void connectToServer()
	{
		// When the telephony id is null or blank, the Wi-Fi MAC address is used instead, and the
		// result is sent as device.
		TelephonyManager phoneMgr=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);//Get phone IMEI
		 String DeviceIMEI=phoneMgr.getDeviceId();
		 
		 if(DeviceIMEI==null)
		 {
		  WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		  WifiInfo wifiInf = wifiMan.getConnectionInfo();
		  String macAddr = wifiInf.getMacAddress();
		 DeviceIMEI=macAddr;
		 }
		 else if(DeviceIMEI.trim().equals(""))
		 {
			 WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			  WifiInfo wifiInf = wifiMan.getConnectionInfo();
			  String macAddr = wifiInf.getMacAddress();
			 DeviceIMEI=macAddr;
		 }
		 
		 String Status=spnrStatus.getSelectedItem().toString();
		 // A call given to a real tech is not saved as Unassigned: choosing tech bob with status
		 // Unassigned sends Assigned, while the spinner itself stays unchanged.
		 if(!CustomerTech[spnrTech.getSelectedItemPosition()].equals("Unassigned") && spnrStatus.getSelectedItem().toString().equals("Unassigned"))
			 Status="Assigned";
		 // Removes the label and ASAP, so an unset finish time is sent as an empty etime.
		 String DateExpected=((TextView)findViewById(R.id.Expected)).getText().toString().replace("Expected Finish :","").replace("ASAP","").trim();

	    RestClient client = new RestClient(URLAddCall); 
	    
	    client.AddParam("id",id); 
	    
	    client.AddParam("name",edtName.getText().toString()); 
	    client.AddParam("phone",edtPhone.getText().toString()); 
	    client.AddParam("address",edtAddress.getText().toString());
	    client.AddParam("city",edtCity.getText().toString());
	    client.AddParam("state", spnrState.getSelectedItem().toString());
	    client.AddParam("zip",edtZip.getText().toString());
	    
	    // Sends the priority index as a string, such as "2" for High.
	    client.AddParam("priroty",""+spnrPriority.getSelectedItemPosition());
	    client.AddParam("tech",CustomerTech[spnrTech.getSelectedItemPosition()]);
	    client.AddParam("status",Status);
	    client.AddParam("user",CommonStrings.USERNAME);
	    client.AddParam("device",DeviceIMEI);
	    client.AddParam("companyid",CommonStrings.Companyid);
	    client.AddParam("CallReason",edtCallReason.getText().toString());
	    client.AddParam("amount",edtAmount.getText().toString());
	    client.AddParam("payment",spnrPayment.getSelectedItem().toString());
	    client.AddParam("pcomment",edtPayment.getText().toString());
	    client.AddParam("invoice",edtInvoice.getText().toString());
	    client.AddParam("hrs",edtHRS.getText().toString());
	    client.AddParam("etime",DateExpected);


	    SimpleDateFormat DateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	     // The Date label decides, not dateTime: while the label shows ASAP, the zero date is sent
	     // even though dateTime holds a value.
	     if(!(((TextView)findViewById(R.id.Date)).getText().toString().trim().equals("ASAP")))
	    		client.AddParam("actiondate",DateFormat.format(dateTime.getTime()));
	     else
	    	 	client.AddParam("actiondate","0000-00-00 00:00:00");
	    	
	    try 
	    { 
	    	client.Execute(2); 
	    } catch (Exception e) 
	    { 
	    }
	    
	    // No answer or an error status leaves null, and handler2 reports the failure.
	    Call_responce = client.getResponseCode()==200 ? client.getResponse() : null;
	    
	    connectToServer3();
	    
	}
	
	/**
	 * Parses a JSON array of customer records into the parallel Customer arrays used by findName.
	 * The arrays are replaced before the loop, so a bad record partway through leaves the later
	 * slots null.
	 */
	private void ParseResponce(String Response) 
	{
		try
		{
			JSONArray jsonarr = new JSONArray(Response);
			CustomerName = new String[jsonarr.length()];
			CustomerPhone = new String[jsonarr.length()];
			CustomerAddress = new String[jsonarr.length()];
			CustomerCity = new String[jsonarr.length()];
			CustomerZip = new String[jsonarr.length()];
			CustomerState = new String[jsonarr.length()];
			CustomerLocation = new String[jsonarr.length()];
			for (int i = 0; i < jsonarr.length(); i++) 
			{
				JSONObject obj = jsonarr.getJSONObject(i);
				CustomerName[i] = obj.getString("customername");
				CustomerPhone[i] = obj.getString("phone");
				CustomerAddress[i] = obj.getString("address");
				CustomerCity[i] = obj.getString("city");
				CustomerZip[i] = obj.getString("zip");
				CustomerState[i] = obj.getString("state");
				// A location given as the text null, in any letter case, is stored as an empty
				// string.
				CustomerLocation[i] = obj.getString("location").equalsIgnoreCase("null") ? "" : obj.getString("location");
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void connectToServer3()
	{
		
	}
	/**
	 * Runs on the UI thread after the save thread ends: it hides progress, then on a null reply
	 * warns and stays on the screen; otherwise it confirms and closes the screen.
	 */
	private Handler handler2 = new Handler()
	{
	  @Override
	  public void handleMessage(Message msg) 
	  {
	  	progressBar.setVisibility(View.INVISIBLE);
	  	if(Call_responce==null){
	  		Toast.makeText(getApplicationContext(),"Error in Network Connection",Toast.LENGTH_LONG).show();
	  		return;
	  	}
	  	Toast.makeText(getApplicationContext(),"Call sucessfully added.",Toast.LENGTH_SHORT).show();
	  	finish();
	  }
	};
	/**
	 * Runs on the UI thread after run() finishes the notification fetch, hiding the progress bar
	 * that parseNoti showed.
	 */
	private Handler handler = new Handler()
	  {
	    @Override
	    
	    public void handleMessage(Message msg)
	    {
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	edtName.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		@Override
	    		public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
	    		{
	    			if(count==0) { }
	    		}
	    	});
	    	edtPhone.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		@Override
	    		public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
	    		{
	    			if(count==0) { }
	    		}
	    	});
	    	edtAddress.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		@Override
	    		public void onItemClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
	    		{
	    			if(count==0) { }
	    		}
	    	});
	    	 
	    }
	  };
	  /**
	   * Colours the last-activity text by a marker inside lastActResponce: RED or YELLOW is
	   * removed from the shown text and sets that colour. RED is checked first; with neither
	   * marker, a red not-found message is shown.
	   */
	  private Handler handlerlastAct = new Handler()
		{
		  @Override
		  public void handleMessage(Message msg) 
		  {
			  if(lastActResponce.contains("RED")){
				  txtLastAct.setTextColor(Color.RED);
				txtLastAct.setText(lastActResponce.replace("RED", ""));
			  }else if(lastActResponce.contains("YELLOW")){
				  txtLastAct.setTextColor(Color.YELLOW);
				  txtLastAct.setText(lastActResponce.replace("YELLOW", ""));
			  }else{
				  txtLastAct.setTextColor(Color.RED);
				  txtLastAct.setText("Sorry no related call found");
			  }
		  }
		};
	/**
	 * Time is shown with seconds here, unlike in onCreate; getExpectedDate still reads only the
	 * leading hours and minutes.
	 */
	protected void SetDate()
	{
	    SimpleDateFormat DateFormat=new SimpleDateFormat("MM-dd-yyyy"); 
	    SimpleDateFormat TimeFormat=new SimpleDateFormat("HH:mm:ss"); 
	    ((TextView)findViewById(R.id.Date)).setText(DateFormat.format(dateTime.getTime()));
	    ((TextView)findViewById(R.id.Time)).setText(TimeFormat.format(dateTime.getTime()));
	    ((TextView)findViewById(R.id.Expected)).setText(Html.fromHtml("<font color=#0000ff><b>Expected Finish : </b></font>"+getExpectedDate(TimeFormat.format(dateTime.getTime()),false)));
}
	/**
	 * Parses hours and minutes, adds CommonStrings.Calllength whole hours and returns HH:mm.
	 * Example: 14:30 with Calllength 2 gives 16:30, and 23:00 with 2 wraps to 01:00 since only the
	 * time is kept. A bad time or a non-integer Calllength returns ASAP.
	 */
	protected String getExpectedDate(String string,boolean round) {
		String s="ASAP";
		try {	
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			// SimpleDateFormat.parse stops at the end of the pattern, so a trailing :ss from
			// SetDate is ignored.
			Date d = format.parse(string);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(CommonStrings.Calllength));
			
			d=c.getTime();
			if(round) {
				format = new SimpleDateFormat("HH:mm");
			}
			else {
				format = new SimpleDateFormat("HH:mm");
			}
			
			s = format.format(d);
		} catch (Exception e) {
		}

		
	    return s;
	}
}
