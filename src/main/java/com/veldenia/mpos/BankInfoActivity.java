/*
 * Shows the bank's support information screen and makes two of its support lines clickable through
 * one shared SupportCallClickListener built with this activity. Two static helpers take the
 * activity as a parameter: one turns a phone string resource into a tel: Uri, the other reports
 * whether the SIM card is ready.
 */
package com.veldenia.mpos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.ui.BaseActivity;
import app.ui.SupportCallClickListener;

public class BankInfoActivity extends BaseActivity {

	public TextView supportLine2View;
	public TextView supportLine4View;

	public View.OnClickListener callClickListener = new SupportCallClickListener(this);

	/**
	 * Removes spaces and parentheses from the string resource and prefixes tel:. For example, "8
	 * (0) 12" becomes tel:8012. Other characters, such as dashes or a leading plus, are kept.
	 */
	public static Uri buildPhoneUri(BankInfoActivity activity, int stringId) {
		String rawText = activity.getString(stringId);
		rawText = rawText.replace(" ", "");
		rawText = rawText.replace("(", "");
		rawText = rawText.replace(")", "");
		return Uri.parse("tel:" + rawText);
	}

	/**
	 * Returns true only when a TelephonyManager is available and reports SIM_STATE_READY. A
	 * missing service or any other SIM state gives false.
	 */
	public static boolean isSimReady(BankInfoActivity activity) {

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isReady = false;

		if (tm != null) {
			int sSimState = tm.getSimState();
			if (sSimState == TelephonyManager.SIM_STATE_READY) {
				isReady = true;
			}
		}

		return isReady;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for request code 0 stop here and never reach BaseActivity. All other request
		// codes are handed to the superclass.
		if (requestCode == 0) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_info);

		supportLine2View = (TextView) findViewById(R.id.textViewSupportInfoLine2);
		supportLine2View.setOnClickListener(callClickListener);
		supportLine4View = (TextView) findViewById(R.id.textViewSupportInfoLine4);
		supportLine4View.setOnClickListener(callClickListener);
	}
}
