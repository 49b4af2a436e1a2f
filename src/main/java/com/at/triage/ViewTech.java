/*
 * Shows the company's user list, fetched from a server, and lets the user add, update or delete
 * entries through dialogs. onCreate and onRestart start a background fetch (parseTeches, then run,
 * then connectToServer). ParseReponce turns the JSON reply into the parallel arrays Techname,
 * Manager, ManagerEmail, Password and Role, and refills CommonStrings.Teches with the names whose
 * role is "tech". Every worker thread then posts to handler, which rebuilds the list on 0 or shows
 * a network error on 1. Add, update and delete requests also parse the server's reply as the full
 * list and replace the arrays from it.
 */
package com.at.triage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own Runnable for the list fetch, so run() is the body of the thread started
 * by parseTeches.
 */
public class ViewTech extends ListActivity implements Runnable{
	private ProgressBar progressBar;
	
	/**
	 * Endpoint for the list fetch; it is posted with the company id only.
	 */
	private String URL = CommonStrings.SIGNUPURL.concat("alltechesnew.php");
	
	private String URLAdd = CommonStrings.SIGNUPURL.concat("addtech.php");
	private String URLDelete = CommonStrings.SIGNUPURL.concat("deletetech.php");
	/**
	 * roles and roleValues line up by index: the spinner shows roles, and addTech maps a stored
	 * role back with roleValues.indexOf, e.g. "manager" gives 1, which selects "Manager".
	 */
	ArrayList<String> roles=new ArrayList<String>(Arrays.asList("Dispatcher", "Manager","Admin","Tech"));
	ArrayList<String> roleValues=new ArrayList<String>(Arrays.asList("dispatcher", "manager","admin","tech"));
	String SrNumer [] =null;
	String [] Desc = null;
	String [] Amount = null;
	/**
	 * Parallel arrays of equal length where index i is one user; worker threads replace them and
	 * the adapter reads them on the UI thread.
	 */
	String [] Techname = null;
	String [] Manager = null;
	String [] ManagerEmail = null;
	String [] Password = null;
	String [] Role = null;
	Button butAddTech =null;

	private String id="-1";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewtech);
	
		
		// The progress bar is looked up before parseTeches, which makes it visible straight away.
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		butAddTech=(Button) findViewById(R.id.ButAddNewTool);
		parseTeches();
		butAddTech.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An id of -1 puts the dialog in add mode; the name and position are not read
				// then.
				addTech("",-1,0);
			}
		});

	}
	
	/**
	 * Opens the user dialog: an id of -1 means add, any other id means update the row at pos,
	 * whose values are read from the parallel arrays.
	 */
	public void addTech(String name,final int id,final int pos)
	{
		final Dialog alert= new Dialog(this);
		alert.setContentView(R.layout.updatetech);
		// set the custom dialog components - text fields, spinner and buttons
		alert.setTitle("Please enter user.");
		final EditText techInput = (EditText) alert.findViewById(R.id.edtcost);
		final EditText managerInput = (EditText) alert.findViewById(R.id.edtManager);
		final EditText emailInput = (EditText) alert.findViewById(R.id.edtEmail);
		final EditText passwordInput = (EditText) alert.findViewById(R.id.edtPassword);
		final Spinner roleSpinner = (Spinner)alert.findViewById(R.id.edtboard);
		ArrayAdapter<String> adapter =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, roles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roleSpinner.setAdapter(adapter);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(techInput.getWindowToken(), 0);
		final Button buttonDone = (Button)alert.findViewById(R.id.button1);
		Button buttonCancel = (Button)alert.findViewById(R.id.button2);
		buttonCancel.setText("Cancel");
		// In update mode the fields are filled from row pos, and the literal text "null" from the
		// server shows as empty; any exception while filling leaves the dialog with what was set
		// so far.
		try{
		if(id!=-1)
		{
			techInput.setText(name);
			managerInput.setText(Manager[pos].replace("null", ""));
			emailInput.setText(ManagerEmail[pos].replace("null", ""));
			passwordInput.setText(Password[pos]);
			roleSpinner.setSelection(roleValues.indexOf(Role[pos]));
			
		}
		else
		{
			// Index 3 is "Tech", the default role for a new user.
			roleSpinner.setSelection(3);
		}
		}
		catch (Exception e) {
		}
		if(id==-1)
		{
			buttonDone.setText("Add");
		}
		else
		{
			// In update mode the name field is locked, so only the other fields can change.
			techInput.setEnabled(false);
			
			techInput.setTextColor(Color.WHITE);
			buttonDone.setText("Update");
		}
		alert.show();
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		buttonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the name and password are required; manager and email may be blank.
				if(techInput.getText().toString().trim().equals("") || passwordInput.getText().toString().trim().equals(""))
					Toast.makeText(getApplicationContext(), "Please fill all the valid data", Toast.LENGTH_SHORT).show();
				else
				{
					// The duplicate check runs only when adding, and only against
					// CommonStrings.Teches, which holds names with role "tech"; it ignores case,
					// so adding "bob" is refused when "Bob" is a tech.
					if(CheckTech(techInput.getText().toString())&& id==-1)
					{
						Toast.makeText(getApplicationContext(), "Tech already Exist", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The dialog is dismissed first, and the worker then reads the values from
						// its fields.
						alert.dismiss();
						progressBar.setVisibility(View.VISIBLE);
						Thread t=new Thread(new Runnable() {
							
							@Override
							public void run() {
								if(isOnline())
								{
									RestClient client=new RestClient(URLAdd);
									
									client.AddParam("tech", techInput.getText().toString().trim());
									client.AddParam("manager", managerInput.getText().toString().trim());
									client.AddParam("email", emailInput.getText().toString().trim());
									client.AddParam("password", passwordInput.getText().toString().trim());
									client.AddParam("role", roleSpinner.getSelectedItem().toString().trim().toLowerCase());
									client.AddParam("companyid", CommonStrings.Companyid);
									client.AddParam("company", CommonStrings.Company);
									// The id goes out as text: "-1" for add and "0" for an update
									// started from the list.
									client.AddParam("id", id+"");
									
									try {
										// A failed request posts 1 and returns before parsing, so
										// the arrays keep the list that was already shown.
										client.Execute(2);
									} catch (Exception e) {
										handler.sendEmptyMessage(1);
										return;
									}
									String response = client.getResponse();
									// The reply is parsed as the whole list, so the arrays are
									// replaced before message 0 rebuilds the adapter.
									ParseReponce(response);
									handler.sendEmptyMessage(0);
								}
								else
									handler.sendEmptyMessage(1);
								
								
							}
						});
						t.start();
						
					}
				}
			}
		});
	}
	/**
	 * Linear search that ignores case; it returns false when Teches is empty.
	 */
	protected boolean CheckTech(String Tech)
	{
		boolean found=false;
		for(int i=0;i<CommonStrings.Teches.length;i++)
		{
			if(Tech.equalsIgnoreCase(CommonStrings.Teches[i]))
			{
				found=true;
				break;
			}
		}
		return found;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Fetches again on restart so the list does not stay stale after the activity was stopped.
		parseTeches();
	}
	
	/**
	 * The Handler is created with the activity on the main thread, so messages posted from worker
	 * threads are handled there, where views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// 1: offline or the request failed; the list keeps what it showed.
				if (msg.what == 1)
					Toast.makeText(getApplicationContext(), "Error in Network Connection", Toast.LENGTH_LONG).show();
				else
					setListAdapter(new EfficientAdapter(ViewTech.this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The bar is hidden on every outcome, including when building the adapter throws.
			progressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	private void parseTeches() {
		progressBar.setVisibility(View.VISIBLE);
		Thread t = new Thread(this);
		t.start();
	}
		
	@Override
	public void run() {
		// 0 means the list was fetched and parsed, and 1 means offline or the request threw.
		handler.sendEmptyMessage(connectToServer() ? 0 : 1);
	}
	
	/**
	 * Returns false when offline or when the request throws; it returns true even if the reply
	 * cannot be parsed, and the arrays then become empty.
	 */
	private boolean connectToServer() {
		if (isOnline()) {
			RestClient client = new RestClient(URL);
			client.AddParam("companyid", CommonStrings.Companyid);
			try {
				client.Execute(2);
			} catch (Exception e) {
				return false;
			}
			String response = client.getResponse();
			ParseReponce(response);
			return true;
		} 
		return false;
	}
	protected String selectedTech;
	/**
	 * Uses two passes, one to count and one to fill, so the arrays are exactly sized. For example,
	 * three objects with one named "unassigned" give arrays of length 2, holding the other two in
	 * reply order.
	 */
	protected void ParseReponce(String response) {
		try {
			JSONArray jsonarr = new JSONArray(response);
			int count=0;
			for (int i = 0; i < jsonarr.length(); i++)
				if(!jsonarr.getJSONObject(i).getString("techname").equals("unassigned"))
					count++;
			Techname = new String[count];
			Manager = new String[count];
			ManagerEmail = new String[count];
			Password = new String[count];
			Role=new String[count];
			count=0;
			for (int i = 0; i < jsonarr.length(); i++) {
				
					JSONObject obj = jsonarr.getJSONObject(i);
					if(!obj.getString("techname").equals("unassigned"))
					{
					Manager[count] = obj.getString("manager");
					ManagerEmail[count] = obj.getString("managermail");
					Password[count] = obj.getString("password");
					
					Techname[count] = obj.getString("techname");
					
					Role[count] = obj.getString("role");
					count++;
					}
				
			}
			// CommonStrings.Teches is rebuilt from the same reply, filtered by role instead of by
			// name.
			ParseReponceTeches(response);
		} catch (Exception e) {
			// Bad JSON or a missing key leaves the name list empty, so the adapter shows no rows.
			Techname = new String[0];
			
			Manager = new String[0];
			ManagerEmail = new String[0];
			Password = new String[0];
		}
	}
	/**
	 * Uses the same count-then-fill passes, keeping names whose role is exactly "tech"; on an
	 * exception Teches is left as it was last assigned.
	 */
	protected void ParseReponceTeches(String response) {
		try {
			JSONArray jsonarr = new JSONArray(response);
			int count= 0;
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				if(obj.getString("role").equals("tech"))
				{
					count++;
				}
			}
			
			CommonStrings.Teches = new String[count];
			
			count=0;
			for (int i = 0; i < jsonarr.length(); i++) {
				JSONObject obj = jsonarr.getJSONObject(i);
				if(obj.getString("role").equals("tech"))
				{
					CommonStrings.Teches[count] = obj.getString("techname");
					count++;
				}
			}
			
		} catch (Exception e) {
		}
	}
	/**
	 * Returns true even while the network is still connecting, so a request can still fail, and
	 * the callers' catch blocks handle that.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Always gives two decimals: 5 formats as "5" and becomes "5.00", 2.5 gives "2.50", and 3.456
	 * rounds to "3.46".
	 */
	private String numberFormat(double total) {
		String tot = "";
		
		NumberFormat formatter = new DecimalFormat("#.##");
		tot = formatter.format(total);
		if (tot.indexOf(".") == -1) {
			tot = tot + ".00";
		}
		else if (tot.substring((tot.indexOf(".") + 1), tot.length()).length() == 1) {
			tot = tot + "0";
		}
		return tot;

	}
	
	/**
	 * Reads the activity's arrays whenever it builds a row, and a new instance is set after each
	 * refresh.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The row count comes from Techname, and the other arrays are indexed by the same
			// positions.
			return Techname.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row's views are looked up once and kept in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.toolrow, null);
				
				holder.Desc = (TextView) convertView.findViewById(R.id.txtDescription);
				holder.Role = (TextView) convertView.findViewById(R.id.txtRole);
				holder.Cost = (TextView) convertView.findViewById(R.id.txtCost);
				holder.Borad = (TextView) convertView.findViewById(R.id.txtBoard);
				holder.Manager = (TextView) convertView.findViewById(R.id.txtManager);
				holder.Email = (TextView) convertView.findViewById(R.id.txtemail);
				holder.pass = (TextView) convertView.findViewById(R.id.txtpassword);
				holder.Borad.setVisibility(View.VISIBLE);
				holder.Manager.setVisibility(View.VISIBLE);
				holder.Email.setVisibility(View.GONE);
				// The password is not shown in the list; Update still fills it in its dialog.
				((View) holder.pass.getParent()).setVisibility(View.GONE);
				holder.Update=(Button) convertView.findViewById(R.id.txtupdate);
				holder.Delete=(Button) convertView.findViewById(R.id.txtDelete);
				holder.Cost.setVisibility(View.GONE);
				holder.Borad.setVisibility(View.GONE);
				holder.Desc.setPadding(20, 0, 0, 0);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Text is set on every call because a recycled row may have shown another position.
			holder.Role.setText(Role[position]);
			holder.Desc.setText(Techname[position]);
			holder.Manager.setText(Manager[position].replace("null", "n/a"));
			holder.Email.setText(ManagerEmail[position].replace("null", "n/a"));
			holder.pass.setText(Password[position]);
			// Listeners are replaced on every call so they capture this row's position and not a
			// recycled one.
			holder.Update.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Any id other than -1 selects update mode, and 0 is what the server receives.
					addTech(Techname[position],0,position);
				}
			});
			holder.Delete.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The name goes into a field because the shared confirm listener has no
					// position; deleteTech reads it.
					selectedTech=Techname[position];
					new AlertDialog.Builder(ViewTech.this).setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
			        .setNegativeButton("No", dialogClickListener).show();
					
				}
			});
			
			return convertView;
		}

	}
	
	/**
	 * Only "Yes" starts a delete, and "No" just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            deleteTech();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	/**
	 * Posts the selected name with the company id, then parses the reply as the new full list, the
	 * same way an add does.
	 */
	public void deleteTech()
	{
		progressBar.setVisibility(View.VISIBLE);
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(isOnline())
				{
					RestClient client=new RestClient(URLDelete);
					
					
					client.AddParam("tech", selectedTech);
					client.AddParam("companyid", CommonStrings.Companyid);
					
					try {
						client.Execute(2);
					} catch (Exception e) {
						handler.sendEmptyMessage(1);
						return;
					}
					String response = client.getResponse();
					ParseReponce(response);
					handler.sendEmptyMessage(0);
				}
				else
					handler.sendEmptyMessage(1);
				
				
			}
		});
		t.start();
	}
	
	/**
	 * Static, so it holds no reference to the activity, only to one row's views.
	 */
	static class ViewHolder {
		public TextView Desc;
		public TextView Cost;
		public TextView Borad;
		public TextView Manager;
		public TextView Email;
		public TextView pass;
		public Button Update;
		public Button Delete;
		public TextView Role;
	}
	
}
