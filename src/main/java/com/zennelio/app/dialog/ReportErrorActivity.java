/*
 * Lets the user file a problem report made of an issue category, a contact email and a message.
 * The report is tied to a transaction id from the launching intent and to the stored user's id.
 * Submitting with every field filled sends a REPORTERROR request, and when that request reports
 * back the activity shows a "Report sent" toast and closes.
 */
package com.zennelio.app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zennelio.app.R;
import com.zennelio.app.adapter.StringSpinnerAdapter;
import com.zennelio.app.data.UserInfo;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.util.ArrayList;

public class ReportErrorActivity extends Activity
{
	public static int REQUEST_FAVOURITE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_error);
				
		// Index 0 is a prompt, and the submit check treats it as no selection.
		final Spinner spinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);
		ArrayList<String> category = new ArrayList<String>();
		category.add("Select Issue Category");
		category.add("Product not delivered.");
		category.add("Wrong product delivered.");
		category.add("Other");
		
		String transId = getIntent().getStringExtra("trans_id");
		// A missing or empty trans_id extra becomes "0", so the request always carries a
		// transaction value.
		if(transId == null || transId.length() == 0){
			transId = "0";
		}
		
		// This final copy exists because the click listener captures it, and transId itself is
		// reassigned above.
		final String trans_id_report = transId;
		
		spinnerCategory.setAdapter(new StringSpinnerAdapter(this, category));
		
		((StringSpinnerAdapter)spinnerCategory.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The fields are looked up on each click, so the request sends the text present at
				// submit time.
				EditText editEmail = (EditText) findViewById(R.id.editEmail);
				EditText editMessage = (EditText) findViewById(R.id.editMessage);
								
				if(spinnerCategory.getSelectedItemPosition() == 0 || editEmail.getText().toString().trim().length() == 0 || editMessage.getText().toString().trim().length() == 0){
					ErrorDialog.show(ReportErrorActivity.this, getString(R.string.please_fill_all_fields));
				}else{
					UserInfo user = AppSettings.parseUser(ReportErrorActivity.this);
										
					/*	user id */
					String userId = "-1";
					// With no stored user, the report goes out with user id "-1".
					if(user != null){
						userId = user.id;
					}
				
					// The response body is ignored; the toast and finish follow any reported
					// result.
					new AsyncAPI(ReportErrorActivity.this, AsyncAPI.Method.REPORTERROR, true, new AsyncAPI.ResultListener() {
						@Override
						public void OnResult(String result) {
							ErrorDialog.showToast(ReportErrorActivity.this, "Report sent");
							finish();
						}
					}).execute((String)spinnerCategory.getSelectedItem(), 
							  editEmail.getText().toString().trim(), 
							  editMessage.getText().toString().trim(),
							  trans_id_report,
							  userId
					);
				}
			}
		});
	}
}
