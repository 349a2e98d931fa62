/*
 * Collects an electricity account reference and an amount, then sends a PENDING ADDTRANSACTION
 * request. The amount, commission and cost are worked out on the device before sending. A reply
 * without an "error" key fills the details block with provider, account and quota fields and
 * stores the confirmation number. The second button then passes the item, its productId and
 * confirm_num to NewSaleFragment, with the same fragment transaction as the direct-recharge form.
 */
package com.zennelio.app.fragment.vend;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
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

public class VendElectricityFragment extends DialogFragment {

	TransactionItem transactionItem;
	/**
	 * Holds the confirmation number from the last reply without an "error" key, or "" until one
	 * arrives.
	 */
	String confirm_num = "";
	
	public static VendElectricityFragment getInstance(TransactionItem transactionItem) {
		    VendElectricityFragment mFragment = new VendElectricityFragment();
		    Bundle args = new Bundle();
		    args.putSerializable("transaction", transactionItem);
		    mFragment.setArguments(args);
		 
		    return mFragment;
		}	
	
	/**
	 * Same full-screen, title-less dialog as the direct-recharge form, but its content root also
	 * gets margins of 20 pixels on each side.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Forcing dialog to expand to full screen
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(
                new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).setMargins(20, 20, 20, 20);
 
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
		
		View v = inflater.inflate(R.layout.fragment_vending_electricity, null);
		
		transactionItem = (TransactionItem) getArguments().getSerializable("transaction");
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.enter_details);
		// Unlike the direct-recharge form, this sets no mobile number on the item; it forwards the
		// item as the first step left it.
		v.findViewById(R.id.buttonProceed).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment dialog = NewSaleFragment.getInstance(transactionItem, transactionItem.productId, confirm_num);
				getFragmentManager().beginTransaction().replace(R.id.container, dialog).addToBackStack(null).commit();
			}
		});

		final EditText editAccountRef = (EditText) v.findViewById(R.id.editAccountRef);
		final EditText editAmount = (EditText) v.findViewById(R.id.editAmount);
		
		// Allow up to 5 integer digits and 2 decimal places
		InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {

                // Builds the text the field would hold if the edit were accepted: the part before
                // the change, the inserted characters, then the part after it.
                String temp = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());

                // Typing "." after "12" gives "12.", which matches, but "123456" or ".5" do not,
                // and returning "" drops the inserted characters. A deletion inserts nothing, so
                // returning "" still lets it happen.
                if (!temp.matches("\\d{1,5}(\\.)?(\\d{1,2})?$")) {
                    return "";
                }

                // Returning null keeps the edit exactly as typed.
                return null;
            }
        };
        editAmount.setFilters(new InputFilter[] { filter });
        
        TextView textCurrency = (TextView) v.findViewById(R.id.textCurrency);
        // The currency prefix is read from the stored account each time the view is built.
        textCurrency.setText(AppSettings.parseAccount(getActivity()).currency_prefix);
		
		final View layoutDetails = v.findViewById(R.id.layoutDetails);
		
		final View root = v;
		
		v.findViewById(R.id.buttonProceedStep1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both the account reference and the amount are required, and blank-only text
				// counts as empty.
				if (editAccountRef.getText().toString().trim().length() == 0 || editAmount.getText().toString().trim().length() == 0) {

					ErrorDialog.show(getActivity(), getString(R.string.please_fill_all_fields));
					
				} else {

					InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(editAmount.getWindowToken(), 0);						
					
					Calendar calendar = Calendar.getInstance();
					transactionItem.trans_date = DateFormat.format("yyyy-MM-dd",calendar).toString();
					// "HH" is the 24-hour clock, so morning and afternoon times stay apart.
					transactionItem.trans_time = DateFormat.format("HH:mm:ss",calendar).toString();
					// Same id scheme as the direct-recharge form, with the random tail always
					// between 10000 and 99999.
					transactionItem.trans_id = AppSettings.parseUser(getActivity()).id + "_" + calendar.getTimeInMillis() + "_" + (10000+ (long)Math.floor(90000*Math.random()));
					transactionItem.trans_type = "CASH";
					transactionItem.prod_id = transactionItem.productId;
					transactionItem.vendor_id = AppSettings.parseUser(getActivity()).id;
					// The amount comes straight from the filtered field, and the same text is sent
					// as the sixth request value.
					transactionItem.trans_amount = editAmount.getText().toString();
					transactionItem.serial_number = new DeviceUuidFactory(getActivity()).getDeviceUuid().toString();
					// Commission is a tenth of the amount, so "200" gives "20.0" and trans_cost
					// "220.0".
					double comm = Double.parseDouble(transactionItem.trans_amount) / 10;
					transactionItem.commission = String.valueOf(comm); 
					transactionItem.trans_cost = String.valueOf(Double.parseDouble(transactionItem.trans_amount) + Double.parseDouble(transactionItem.commission));
					transactionItem.trans_status = "PENDING";
						
					AsyncAPI asyncAPI = new AsyncAPI(getActivity(), Method.ADDTRANSACTION, true, new ResultListener() {
						@Override
						public void OnResult(String result) {
							// A null or empty reply shows the not-found dialog. A reply with an
							// "error" key, or a caught JSONException, leaves confirm_num as it
							// was.
							if (result != null && result.length() > 0) {
								try {
									JSONObject json = new JSONObject(result);
									
									if (!json.has("error")) {

										root.findViewById(R.id.buttonProceedStep1).setVisibility(View.GONE);
										layoutDetails.setVisibility(View.VISIBLE);
										
										((TextView) root.findViewById(R.id.textServiceProvider)).setText(json.getString("service_provider"));
										((TextView) root.findViewById(R.id.textAccName)).setText(json.getString("acc_name"));
										((TextView) root.findViewById(R.id.textAccountRef)).setText(json.getString("account_ref"));
										((TextView) root.findViewById(R.id.textAmountDue)).setText(json.getString("amount_due"));
										((TextView) root.findViewById(R.id.textMaxAmount)).setText(json.getString("max_amount"));
										((TextView) root.findViewById(R.id.textQuota)).setText(json.getString("quota"));
										((TextView) root.findViewById(R.id.textConfirmAddress)).setText(json.getString("customer_address"));
										
										// Read after all seven text fields, so a missing earlier
										// field skips this assignment.
										confirm_num = json.getString("confirmation_number");
										
									}
									
								} catch (JSONException e) {}
							} else {
								
								ErrorDialog.show(getActivity(), getActivity().getString(R.string.account_ref_not_found_) );
								
							}								
						}
					});

					// The ninth value here is the account reference, in the slot where the
					// direct-recharge form sends the mobile number.
					String[] params = new String[] { 	transactionItem.trans_date,
													transactionItem.trans_time,
													transactionItem.trans_id, 
													transactionItem.trans_type, 
													transactionItem.prod_id,
													editAmount.getText().toString(),
													transactionItem.serial_number,
													transactionItem.vendor_id,
													editAccountRef.getText().toString(),
													transactionItem.type
														};
					asyncAPI.execute(params);					
				}
			}
		});
		
		return v;
	}
	
	
}
