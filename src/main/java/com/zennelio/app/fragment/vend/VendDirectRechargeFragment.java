/*
 * Collects a customer mobile number for a direct recharge, then sends a PENDING ADDTRANSACTION
 * request built from the TransactionItem passed to getInstance. A reply without an "error" key
 * shows the provider, number, amount and bundle, and updates the item's amount, commission and
 * cost. The item, confirm_num and mobile_no fields link the two click handlers. The first button
 * fills them in; the second passes them to NewSaleFragment, which replaces the content of
 * R.id.container.
 */
package com.zennelio.app.fragment.vend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DeviceUuidFactory;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;
import com.zennelio.app.network.AsyncAPI.Method;
import com.zennelio.app.network.AsyncAPI.ResultListener;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VendDirectRechargeFragment extends DialogFragment {

	/**
	 * Read from the arguments in onCreateView and changed in place by both handlers, so the item
	 * handed to NewSaleFragment carries every field set by the first step.
	 */
	TransactionItem transactionItem;
	/**
	 * Stays the empty string until a reply without an "error" key arrives, so the second button
	 * passes "" if pressed before that.
	 */
	String confirm_num = "";
	/**
	 * Set when the request is sent, not when it succeeds, and copied into the item only by the
	 * second button.
	 */
	String mobile_no = "";
	
	/**
	 * Puts the item in the fragment arguments under "transaction", the key onCreateView reads it
	 * back from, so it is rebuilt along with the fragment.
	 */
	public static VendDirectRechargeFragment getInstance(TransactionItem transactionItem) {
		    VendDirectRechargeFragment mFragment = new VendDirectRechargeFragment();
		    Bundle args = new Bundle();
		    args.putSerializable("transaction", transactionItem);
		    mFragment.setArguments(args);
		 
		    return mFragment;
		}	
	
	/**
	 * Returns a title-less dialog whose window is sized to match the parent in both directions;
	 * the RelativeLayout set as its content has no children.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Forcing dialog to expand to full screen
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
 
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
 
        return dialog;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_vending_directrecharge, null);
		
		// getArguments() must hold this key, and the next line needs the host to be an
		// ActionBarActivity or the cast throws ClassCastException.
		transactionItem = (TransactionItem) getArguments().getSerializable("transaction");
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.enter_details);
		
		v.findViewById(R.id.buttonProceed).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				transactionItem.mobile_no = mobile_no;
				// Replacing the container and adding to the back stack lets Back return to this
				// form with its filled-in state.
				DialogFragment dialog = NewSaleFragment.getInstance(transactionItem, transactionItem.productId, confirm_num);
				getFragmentManager().beginTransaction().replace(R.id.container, dialog).addToBackStack(null).commit();
			}
		});

		final EditText editCustomerMobile = (EditText) v.findViewById(R.id.editCustomerMobile);
		final View layoutDetails = v.findViewById(R.id.layoutDetails);
		
		final View root = v;
		
		v.findViewById(R.id.buttonProceedStep1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Blank or whitespace-only input gets a dialog, but the checks below use the
				// untrimmed text, so " 0712345678" fails the prefix test and shows the toast.
				if (editCustomerMobile.getText().toString().trim().length() == 0) {

					ErrorDialog.show(getActivity(), getString(R.string.please_fill_all_fields));
					
				} else {
					
					// Only numbers with a single leading zero are accepted
					if (editCustomerMobile.getText().toString().startsWith("0") && !editCustomerMobile.getText().toString().startsWith("00")) {
						// With "0712345678" the prefix test passes and the whole text is then
						// matched against the platform phone pattern; "0012345678" or "712345678"
						// go to the toast at the end instead.
						if (!editCustomerMobile.getText().toString().matches(Patterns.PHONE.pattern())) {
							ErrorDialog.show(getActivity(), getActivity().getString(R.string.phone_field_have_incorrect_format_) );
						} else {
							// Set Success icon
							editCustomerMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inputok, 0);

							// Hides the soft keyboard opened for the mobile field before the
							// request is sent.
							InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(editCustomerMobile.getWindowToken(), 0);						
							
							Calendar calendar = Calendar.getInstance();
							// "HH" is the 24-hour clock, so 14:05 and 02:05 stay apart.
							transactionItem.trans_date = DateFormat.format("yyyy-MM-dd",calendar).toString();
							transactionItem.trans_time = DateFormat.format("HH:mm:ss",calendar).toString();
							// Built as user id, epoch milliseconds and a number from 10000 to
							// 99999; with id "7", 123456 ms and Math.random() 0.5, this gives
							// "7_123456_55000".
							transactionItem.trans_id = AppSettings.parseUser(getActivity()).id + "_" + calendar.getTimeInMillis() + "_" + (10000+ (long)Math.floor(90000*Math.random()));
							transactionItem.trans_type = "CASH";
							transactionItem.prod_id = transactionItem.productId;
							transactionItem.vendor_id = AppSettings.parseUser(getActivity()).id;
							// The amount is unknown until the server replies, so commission and
							// cost below both work out to 0.0 here, and are worked out again then.
							transactionItem.trans_amount = "0";
							transactionItem.serial_number = new DeviceUuidFactory(getActivity()).getDeviceUuid().toString();
							double comm = Double.parseDouble(transactionItem.trans_amount) / 10;
							transactionItem.commission = String.valueOf(comm); 
							transactionItem.trans_cost = String.valueOf(Double.parseDouble(transactionItem.trans_amount) + Double.parseDouble(transactionItem.commission));
							transactionItem.trans_status = "PENDING";
								
							AsyncAPI asyncAPI = new AsyncAPI(getActivity(), Method.ADDTRANSACTION, true, new ResultListener() {
								@Override
								public void OnResult(String result) {
									// A null or empty reply shows the not-found dialog, and a
									// reply with an "error" key changes nothing. A JSONException,
									// from bad JSON or a missing field, is caught without a
									// message, and any views already set stay set.
									if (result != null && result.length() > 0) {
										try {
											JSONObject json = new JSONObject(result);
											
											if (!json.has("error")) {
												
												// Hiding the first button and showing the details
												// block moves the form to its second step, where
												// buttonProceed is used.
												root.findViewById(R.id.buttonProceedStep1).setVisibility(View.GONE);
												layoutDetails.setVisibility(View.VISIBLE);

												((TextView) root.findViewById(R.id.textServiceProvider)).setText(json.getString("provider"));
												((TextView) root.findViewById(R.id.textMobileNo)).setText(json.getString("msisdn"));
												((TextView) root.findViewById(R.id.textAmount)).setText(AppSettings.parseAccount(getActivity()).currency_prefix + json.getString("amount"));
												((TextView) root.findViewById(R.id.textBundle)).setText(json.getString("bundle"));
												
												confirm_num = json.getString("confirmation_number");
												
												transactionItem.isDrd = true;
												// The amount returned by the server replaces the "0"
												// sent, and commission and trans_cost follow it.
												transactionItem.trans_amount = json.getString("amount");
												// For an amount of "50", commission is "5.0" and
												// trans_cost is "55.0".
												transactionItem.commission = String.valueOf(Double.parseDouble(transactionItem.trans_amount) / 10);
												transactionItem.trans_cost = String.valueOf(Double.parseDouble(transactionItem.trans_amount) + Double.parseDouble(transactionItem.commission));
											}
											
										} catch (JSONException e) {}
									} else {
										
										ErrorDialog.show(getActivity(), getActivity().getString(R.string.account_ref_not_found_) );
										
									}								
								}
							});

							// The order of the ten values is the one both vend fragments use: the
							// sixth slot holds the amount (always "0" here) and the ninth the
							// customer reference, here the mobile number.
							String[] params = new String[] { 	transactionItem.trans_date,
															transactionItem.trans_time,
															transactionItem.trans_id, 
															transactionItem.trans_type, 
															transactionItem.prod_id,
															"0",
															transactionItem.serial_number,
															transactionItem.vendor_id,
															editCustomerMobile.getText().toString(),
															transactionItem.type
																};
							mobile_no = editCustomerMobile.getText().toString();
							asyncAPI.execute(params);
						}
					} else {
						ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
					}
				}
			}
		});
		
		return v;
	}
	
	
}
