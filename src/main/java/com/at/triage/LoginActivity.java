/*
 * Signs in with two posts on a worker thread. login.php checks the three fields and the GCM key;
 * when it answers with a non-empty JSON array, allteches.php gives the company's tech list. The
 * worker leaves the outcome in teches and the user fields, then messages handler. On the UI
 * thread, handler shows an error, or saves everything to the default SharedPreferences, reloads
 * CommonStrings and opens MainScreenOption.
 */
package com.at.triage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.at.common.CommonStrings;
import com.at.common.RestClient;
import com.at.soplite.R;
import com.at.soplite.Utils;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign in with company, user name and password. The values the server answers are saved for every
 * screen; a saved user and password sign in again at once.
 */
public class LoginActivity extends Activity {

	private EditText edtCompany, edtUser, edtPassword;
	private View loginForm, loginStatus;
	// The server's answer: null after a network failure, "" after a refusal, else the teches list.
	private String teches;
	/**
	 * Written by the worker before it sends the handler message, and read by the handler after.
	 */
	private String username, role, companyid, company, calllength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		edtCompany = (EditText) findViewById(R.id.company);
		edtUser = (EditText) findViewById(R.id.email);
		edtPassword = (EditText) findViewById(R.id.password);
		loginForm = findViewById(R.id.login_form);
		loginStatus = findViewById(R.id.login_status);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edtCompany.setText(prefs.getString("sopcompany", ""));
		edtUser.setText(prefs.getString("sopuser", ""));
		edtPassword.setText(prefs.getString("soppassword", ""));

		// Asked only when no id is stored yet; the id arrives later, so a sign in started at once
		// can send an empty key.
		if (GCMRegistrar.getRegistrationId(this).equals(""))
			GCMRegistrar.register(this, Utils.GCMSenderId);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		// Both saved values must be non-empty; the automatic sign in goes through the same checks
		// as a tap.
		if (!prefs.getString("sopuser", "").equals("") && !prefs.getString("soppassword", "").equals(""))
			attemptLogin();
	}

	/**
	 * Refuses an empty field with an error on it; otherwise asks the server off the UI thread.
	 */
	private void attemptLogin() {
		EditText empty = null;
		// Checked from bottom to top, so every empty field gets an error but the topmost one is
		// left in empty and takes focus.
		for (EditText field : new EditText[] { edtPassword, edtUser, edtCompany }) {
			field.setError(null);
			if (TextUtils.isEmpty(field.getText().toString().trim())) {
				field.setError(getString(R.string.error_field_required));
				empty = field;
			}
		}
		if (empty != null) {
			empty.requestFocus();
			return;
		}
		showProgress(true);
		final String key = GCMRegistrar.getRegistrationId(this);
		final String companyName = edtCompany.getText().toString().trim();
		final String user = edtUser.getText().toString().trim();
		// Not trimmed, unlike the other two, so spaces in a password are kept.
		final String password = edtPassword.getText().toString();
		new Thread(new Runnable() {
			public void run() {
				// Reset on each attempt, so a failure before the answer parses reads as a network
				// error.
				teches = null;
				try {
					RestClient client = new RestClient(CommonStrings.SIGNUPURL + "login.php");
					client.AddParam("company", companyName);
					client.AddParam("username", user);
					client.AddParam("password", password);
					client.AddParam("key", key);
					client.Execute(2);
					// A body that is not a JSON array throws and leaves teches null. Past the next
					// line, any failure leaves "" and reads as a refusal, as does an empty array.
					JSONArray jsonarr = new JSONArray(client.getResponse());
					teches = "";
					if (jsonarr.length() > 0) {
						JSONObject obj = jsonarr.getJSONObject(0);
						username = obj.getString("username");
						role = obj.getString("role");
						companyid = obj.getString("companyid");
						company = obj.getString("company");
						calllength = obj.getString("calllength");
						RestClient client2 = new RestClient(CommonStrings.SIGNUPURL + "allteches.php");
						client2.AddParam("companyid", companyid);
						client2.Execute(2);
						// Trimmed, so a blank answer also counts as a refusal.
						teches = client2.getResponse().trim();
					}
				} catch (Exception e) {
				}
				// The password travels in the message, so the handler saves the one that was sent,
				// not whatever the field holds now.
				handler.sendMessage(handler.obtainMessage(0, password));
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showProgress(false);
			if (teches == null) {
				Toast.makeText(LoginActivity.this, "Error in Network Connection", Toast.LENGTH_LONG).show();
			} else if (teches.equals("")) {
				edtPassword.setError(getString(R.string.error_incorrect_password));
				edtPassword.requestFocus();
			} else {
				// commit writes synchronously, so getAllValues below reads the new values.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("sopuser", username).putString("soppassword", (String) msg.obj)
						.putString("soprole", role).putString("sopcompanyid", companyid)
						.putString("sopcompany", company).putString("sopteches", teches).commit();
				// getAllValues does not load Calllength, so it is taken from the answer here.
				CommonStrings.Calllength = calllength;
				CommonStrings.getAllValues(LoginActivity.this);
				startActivity(new Intent(LoginActivity.this, MainScreenOption.class));
				finish();
			}
		}
	};

	private void showProgress(boolean show) {
		loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
		loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
