/*
 * Confirmation screen shown after a PIN purchase. It fills its labels and the PIN from intent
 * extras and puts the stored account's currency prefix in front of the amount. Report Error
 * forwards the transaction id to ReportErrorActivity, and both buttons close this screen with
 * RESULT_OK.
 */
package com.zennelio.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.db.AppSettings;

public class SuccessPinDialog extends Activity
{
	public static int REQUEST_FAVOURITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This call has to come before setContentView, because the platform rejects window feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_pin_success);

		TextView textDelivered = (TextView) findViewById(R.id.textDelivered);
		TextView textProduct = (TextView) findViewById(R.id.textProduct);
		TextView textTransactionId = (TextView) findViewById(R.id.textTransactionId);
		TextView textTransAmount = (TextView) findViewById(R.id.textTransactionAmount);

		textDelivered.setText(getIntent().getStringExtra("mobile_no"));
		textProduct.setText(getIntent().getStringExtra("name"));
		textTransactionId.setText(getIntent().getStringExtra("trans_id"));
		// Starting with an empty string makes the line a string concatenation, so a prefix "R" and
		// an amount "10" show "R10".
		textTransAmount.setText("" + AppSettings.parseAccount(this).currency_prefix + getIntent().getStringExtra("trans_amount"));
		
		TextView textPin = (TextView) findViewById(R.id.textPin);
		textPin.setText(getIntent().getStringExtra("pin"));
		
		findViewById(R.id.buttonReportError).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(SuccessPinDialog.this, ReportErrorActivity.class);
				// The report screen is started before this one finishes, so the caller receives
				// RESULT_OK here, just as it does with Done.
				intent.putExtra("trans_id", getIntent().getStringExtra("trans_id"));
				SuccessPinDialog.this.startActivity(intent);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
}
