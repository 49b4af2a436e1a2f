/*
 * Shows the share screen. The button sends the caption's text as plain text through the system
 * chooser titled "Share via", where the user picks the receiving app.
 */
package com.at.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.at.soplite.R;

/**
 * Track: the QR code with its caption, and a button that shares the caption.
 */
public class Shareapp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		final TextView caption = (TextView) findViewById(R.id.textView1);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, caption.getText().toString());
				startActivity(Intent.createChooser(send, "Share via"));
			}
		});
	}
}
