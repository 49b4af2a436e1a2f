/*
 * Turns the inherited edit screen into a new-call form. Every field gets an empty call's value and
 * saving goes to addCall.php, both set before super.onCreate runs. The heading text is changed
 * afterwards, once the layout exists.
 */
package com.at.triage;

import android.os.Bundle;
import android.widget.TextView;

import com.at.common.CommonStrings;
import com.at.soplite.R;

/**
 * The New Call screen: the edit form started blank, saved as a new call.
 */
public class DispatchMain extends DispatchUpdate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Amount = id = name = location = address = city = zip = phone = board = "";
		contact = accountnotes = callreason = Comment = PaymentComment = PaymentHrs = Invoice = edate = "";
		state = CommonStrings.StateList.get(0);
		priority = "0";
		tech = status = "Unassigned";
		PaymentType = "Cash";
		ActionDate = "0000-00";
		URLAddCall = CommonStrings.SIGNUPURL + "addCall.php";
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txthead)).setText("New call");
	}
}
