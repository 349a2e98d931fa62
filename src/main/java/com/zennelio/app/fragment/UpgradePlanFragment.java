/*
 * Subscription screen. It shows the fee from the stored account and, after a confirmation dialog,
 * sends a subscribe request with the user id, product id and fee. Any result is answered with a
 * success dialog. Close pops the back stack, and the title is set in both onCreateView and
 * onResume.
 */
package com.zennelio.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

public class UpgradePlanFragment extends Fragment{

	@Override
	public void onResume() {
		super.onResume();
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle("Subscribe");
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_upgrade_plan, null);
		setHasOptionsMenu(true);
		
		root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		root.findViewById(R.id.buttonRedeem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ErrorDialog.show(getActivity(), "Sorry the promotional code you have entered has not been recognised. Please try again");
			}
		});
		
		
		TextView textCost = (TextView) root.findViewById(R.id.textCost);
		
		// May be null, in which case the cost stays as the layout has it and the pay button, which
		// reads account when pressed, is disabled.
		final MyAccountItem account = AppSettings.parseAccount(getActivity());
		if (account != null) {
			textCost.setText(account.currency_prefix + account.subscription_fee);
		}
		root.findViewById(R.id.buttonPayNow).setEnabled(account != null);
		
		// The framework action bar exists only from API level 11; below that, only the support
		// action bar title set in onResume applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setTitle("Subscribe");
		}

		root.findViewById(R.id.buttonPayNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation text formats the fee into a string resource; for prefix "$" and
				// fee "9.99" it shows "$9.99".
				new AlertDialog.Builder(getActivity())
				.setTitle("Confirmation")
				.setMessage(getString(R.string.by_clicking_confirm, account.currency_prefix + account.subscription_fee))
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
					// The request runs only after Confirm, with every "." removed from the fee, so
					// "9.99" is sent as "999".
					public void onClick(DialogInterface dialog, int which) { 
						// The fee is sent without the decimal point
						new AsyncAPI(getActivity(), AsyncAPI.Method.SUBSCRIBE, true, new AsyncAPI.ResultListener() {
							@Override
							public void OnResult(String result) {
								
								// The result string is not read; whatever comes back is followed
								// by the success dialog.
								new AlertDialog.Builder(getActivity())
								    .setTitle("Successfull")
								    .setMessage(R.string.your_zennelio_plan_has_been_successfully_upgraded_to_the_standard_plan_)
								    .setNegativeButton("Done", new DialogInterface.OnClickListener() {
								        // Empty handler, so the button only dismisses the dialog.
								        public void onClick(DialogInterface dialog, int which) { 
								        }
								     })
								     .show();
								
							}
						}).execute(new String[] { 
								AppSettings.parseUser(getActivity()).id, 
								account.subscription_prod_id,
								account.subscription_fee.replace(".", "")					
						});
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Empty handler, so Cancel only closes the dialog and sends nothing.
					public void onClick(DialogInterface dialog, int which) { 
					}
				}).show();
			}
		});
		
		return root;
	}	
	
	
}
