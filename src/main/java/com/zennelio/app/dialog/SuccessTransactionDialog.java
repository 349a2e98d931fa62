/*
 * Confirmation screen for a completed transaction, showing the recipient number, product name,
 * transaction id and currency-prefixed amount taken from intent extras. Report Error passes the
 * transaction id on to ReportErrorActivity. Both Report Error and Done end this screen with
 * RESULT_OK, so the caller cannot tell them apart by result.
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

public class SuccessTransactionDialog extends Activity
{
	public static int REQUEST_FAVOURITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_success);
		
		TextView textDelivered = (TextView) findViewById(R.id.textDelivered);
		TextView textProduct = (TextView) findViewById(R.id.textProduct);
		TextView textTransactionId = (TextView) findViewById(R.id.textTransactionId);
		TextView textTransAmount = (TextView) findViewById(R.id.textTransactionAmount);

		textDelivered.setText(getIntent().getStringExtra("mobile_no"));
		textProduct.setText(getIntent().getStringExtra("name"));
		textTransactionId.setText(getIntent().getStringExtra("trans_id"));
		// The amount extra is shown exactly as given, after the currency prefix of the cached
		// account.
		textTransAmount.setText("" + AppSettings.parseAccount(this).currency_prefix + getIntent().getStringExtra("trans_amount"));
		
		findViewById(R.id.buttonReportError).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(SuccessTransactionDialog.this, ReportErrorActivity.class);
				// Starting the report screen and then finishing leaves the report screen on top
				// once this dialog closes.
				intent.putExtra("trans_id", getIntent().getStringExtra("trans_id"));
				SuccessTransactionDialog.this.startActivity(intent);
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
