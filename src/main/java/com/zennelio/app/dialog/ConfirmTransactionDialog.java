/*
 * Shows a summary of the TransactionItem in the "transaction" extra and, on confirm, sends it
 * through AsyncAPI with the ADDTRANSACTION method. The response decides what opens next: a success
 * screen for a non-empty JSON array, or ErrorTransactionDialog for a null result, an error object
 * or unreadable text. Each follow-up screen starts for result with request code 102, and when it
 * returns, onActivityResult sets RESULT_OK and closes this dialog too, so the caller sees one
 * result for the whole flow.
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
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTransactionDialog extends Activity {
	public static int REQUEST_FAVOURITE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirmtransaction);
		
		final TransactionItem transactionItem = (TransactionItem) getIntent().getSerializableExtra("transaction");
		
		findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AsyncAPI api = new AsyncAPI(ConfirmTransactionDialog.this, AsyncAPI.Method.ADDTRANSACTION, true, new AsyncAPI.ResultListener() {
					
					@Override
					public void OnResult(String result) {
						// A null result counts as a connection failure; the error screen gets the
						// current time on a 12-hour clock with an AM/PM marker, and "-1" as its
						// reference.
						if(result == null){
							Intent intent = new Intent(ConfirmTransactionDialog.this, ErrorTransactionDialog.class);
							intent.putExtra("transaction", transactionItem);
							intent.putExtra("desc", "Connection could not be established!");
							intent.putExtra("datetime", (new SimpleDateFormat("dd/MM/yyyy hh:mmaa")).format(new Date()));
							intent.putExtra("reference", "-1");
							startActivityForResult(intent, 102);
							setResult(RESULT_OK);
						}
						else{
							try{
								// Type "buyVoucher" goes to SuccessPinDialog, which also receives
								// the optional pin; every other type goes to
								// SuccessTransactionDialog.
								Intent intent = new Intent(ConfirmTransactionDialog.this, transactionItem.type.equals("buyVoucher") ? SuccessPinDialog.class : SuccessTransactionDialog.class);
								JSONArray array = new JSONArray(result);
								// Only the first element is read. An empty array, a missing field
								// or a body that is not an array each throw JSONException and fall
								// through to the error parsing below.
								if(array.length() > 0){
									JSONObject object = array.getJSONObject(0);
									intent.putExtra("mobile_no", object.getString("mobile_no"));
									intent.putExtra("name", object.getString("name"));
									intent.putExtra("trans_id", object.getString("trans_id"));
									intent.putExtra("trans_amount", object.getString("trans_amount"));
									intent.putExtra("pin", object.optString("pin", null));
									startActivityForResult(intent, 102);
									setResult(RESULT_OK);
								}
								else
									throw new JSONException("");
							}
							catch(JSONException e){
								try{
									JSONObject responseError = (new JSONObject(result)).getJSONObject("error");
									// For a body such as {"error":{"desc":"Low balance"}}, text
									// would win over desc if both were present, so this example
									// shows Low balance with the current time and reference -1.
									String desc = responseError.has("text") ? responseError.getString("text") : responseError.getString("desc");
									String datetime = responseError.has("datetime") ? responseError.getString("datetime") : (new SimpleDateFormat("dd/MM/yyyy hh:mmaa")).format(new Date());
									String reference = responseError.has("reference_code") ? responseError.getString("reference_code") : "-1";
									
									Intent intent = new Intent(ConfirmTransactionDialog.this, ErrorTransactionDialog.class);
									intent.putExtra("transaction", transactionItem);
									intent.putExtra("desc", desc);
									intent.putExtra("datetime", datetime);
									intent.putExtra("reference", reference);
									startActivityForResult(intent, 102);
									setResult(RESULT_OK);
								}
								catch(JSONException e1){
									// When the body is neither an array nor an error object, the
									// raw response becomes the description, with fixed placeholder
									// strings for time and reference.
									Intent intent = new Intent(ConfirmTransactionDialog.this, ErrorTransactionDialog.class);
									intent.putExtra("transaction", transactionItem);
									intent.putExtra("desc", result);
									intent.putExtra("datetime", "datetime");
									intent.putExtra("reference", "reference");
									startActivityForResult(intent, 102);
									setResult(RESULT_OK);
								}
							}
						}
					}
				});
				
				// Changing this order changes which field sits at each position of the array
				// handed to execute.
				String[] data = {
						transactionItem.trans_date,
						transactionItem.trans_time,
						transactionItem.trans_id,
						transactionItem.trans_type,
						transactionItem.prod_id,
						transactionItem.trans_amount,
						transactionItem.serial_number,
						transactionItem.vendor_id,
						transactionItem.mobile_no,
						transactionItem.type
				};
				api.execute(data);
			}
		});
		
		findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves without setting a result, so the caller receives the default
				// RESULT_CANCELED.
				ConfirmTransactionDialog.this.finish();
			}
		});
		
		TextView textRecipient = (TextView) findViewById(R.id.textRecipient);
		TextView textProvider = (TextView) findViewById(R.id.textProvider);
		TextView textProduct = (TextView) findViewById(R.id.textProduct);
		TextView textAmount = (TextView) findViewById(R.id.textAmount);
		
		textRecipient.setText(transactionItem.mobileNo);
		textProvider.setText(transactionItem.providerName);
		textProduct.setText(transactionItem.productName);
		textAmount.setText(AppSettings.parseAccount(this).currency_prefix + transactionItem.trans_amount);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request code and result, so closing the success or error screen also closes
		// this dialog with RESULT_OK.
		setResult(RESULT_OK);
		finish();
	};
}
