/*
 * Shows why a transaction failed, from the "desc", "datetime" and "reference" extras, and lets the
 * user close it or resend the same TransactionItem. A retry parses the response the same way
 * ConfirmTransactionDialog does and opens either a success screen or another instance of this
 * dialog, each for result with request code 102. Because onActivityResult sets RESULT_OK and
 * finishes whatever comes back, closing the top screen of a retry chain unwinds every error dialog
 * beneath it, and then the confirm dialog that started the chain.
 */
package com.zennelio.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.network.AsyncAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorTransactionDialog extends Activity {
	public static int REQUEST_FAVOURITE = 1;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setResult(RESULT_OK);
		finish();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_errortransaction);

		// Read again only by the retry button, which resends this same item.
		final TransactionItem transactionItem = (TransactionItem) getIntent().getSerializableExtra("transaction");

		TextView textDesc = (TextView) findViewById(R.id.textDesc);
		TextView textDateTime = (TextView) findViewById(R.id.textDateTime);
		TextView textReference = (TextView) findViewById(R.id.textReference);

		textDesc.setText(getIntent().getStringExtra("desc"));
		textDateTime.setText(getIntent().getStringExtra("datetime"));
		textReference.setText(getIntent().getStringExtra("reference"));

		findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close reports RESULT_OK; the opening screen finishes on any return anyway, so
				// either way the flow ends.
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AsyncAPI api = new AsyncAPI(ErrorTransactionDialog.this, AsyncAPI.Method.ADDTRANSACTION, true, new AsyncAPI.ResultListener() {

					@Override
					public void OnResult(String result) {
						// Unlike the confirm dialog, no result is set before the next screen
						// opens; it is set in onActivityResult once that screen returns.
						if(result == null){
							Intent intent = new Intent(ErrorTransactionDialog.this, ErrorTransactionDialog.class);
							intent.putExtra("transaction", transactionItem);
							intent.putExtra("desc", "Connection could not be established!");
							intent.putExtra("datetime", (new SimpleDateFormat("dd/MM/yyyy hh:mmaa")).format(new Date()));
							intent.putExtra("reference", "-1");
							startActivityForResult(intent, 102);
						}
						else{
							try{
								// Same routing as the first attempt: buyVoucher goes to
								// SuccessPinDialog, any other type to SuccessTransactionDialog,
								// and an empty or malformed array falls into the catch.
								Intent intent = new Intent(ErrorTransactionDialog.this, transactionItem.type.equals("buyVoucher") ? SuccessPinDialog.class : SuccessTransactionDialog.class);
								JSONArray array = new JSONArray(result);
								if(array.length() > 0){
									JSONObject object = array.getJSONObject(0);
									intent.putExtra("mobile_no", object.getString("mobile_no"));
									intent.putExtra("name", object.getString("name"));
									intent.putExtra("trans_id", object.getString("trans_id"));
									intent.putExtra("trans_amount", object.getString("trans_amount"));
									intent.putExtra("pin", object.optString("pin", null));
									startActivityForResult(intent, 102);
								}
								else
									throw new JSONException("");
							}
							catch(JSONException e){
								try{
									// The error object supplies text or, without it, desc;
									// datetime and reference_code default to the current time and
									// "-1", the same defaults the confirm dialog uses.
									JSONObject responseError = (new JSONObject(result)).getJSONObject("error");
									String desc = responseError.has("text") ? responseError.getString("text") : responseError.getString("desc");
									String datetime = responseError.has("datetime") ? responseError.getString("datetime") : (new SimpleDateFormat("dd/MM/yyyy hh:mmaa")).format(new Date());
									String reference = responseError.has("reference_code") ? responseError.getString("reference_code") : "-1";

									Intent intent = new Intent(ErrorTransactionDialog.this, ErrorTransactionDialog.class);
									intent.putExtra("transaction", transactionItem);
									intent.putExtra("desc", desc);
									intent.putExtra("datetime", datetime);
									intent.putExtra("reference", reference);
									startActivityForResult(intent, 102);
								}
								catch(JSONException e1){
								}
							}
						}
					}
				});

				// Resends the same ten fields in the same order as the confirm dialog, so the
				// retry repeats the original request.
				String[] data = {transactionItem.trans_date, transactionItem.trans_time, transactionItem.trans_id, transactionItem.trans_type, transactionItem.prod_id, transactionItem.trans_amount,
						transactionItem.serial_number, transactionItem.vendor_id, transactionItem.mobile_no, transactionItem.type};
				api.execute(data);
			}
		});
	}
}
