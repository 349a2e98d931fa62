/*
 * Shows a full-screen, title-less dialog fragment that asks for a customer mobile number for a
 * payment. It reads the transaction item that getInstance stored in its arguments under
 * "transaction". onCreateView inflates the payment layout, restores the item and sets the action
 * bar title.
 */
package com.zennelio.app.fragment.vend;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zennelio.app.R;
import com.zennelio.app.data.TransactionItem;

public class VendPaymePaymentsFragment extends DialogFragment {

	/**
	 * Restored from the "transaction" argument in onCreateView, so getInstance is the way to
	 * create this fragment with an item.
	 */
	TransactionItem transactionItem;
	String confirm_num = "";
	String mobile_no = "";
	
	/**
	 * Stores the item under the key that onCreateView reads, so the item is rebuilt together with
	 * the fragment.
	 */
	public static VendPaymePaymentsFragment getInstance(TransactionItem transactionItem) {
		    VendPaymePaymentsFragment mFragment = new VendPaymePaymentsFragment();
		    Bundle args = new Bundle();
		    args.putSerializable("transaction", transactionItem);
		    mFragment.setArguments(args);
		 
		    return mFragment;
		}	
	
	/**
	 * The window is sized to match the parent in both directions, and the RelativeLayout set as
	 * content has no children.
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
		
		View v = inflater.inflate(R.layout.fragment_vending_paymepayments, null);
		
		// The host activity must be an ActionBarActivity, since the next line casts it to set the
		// title.
		transactionItem = (TransactionItem) getArguments().getSerializable("transaction");
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.enter_details);
		
		final EditText editCustomerMobile = (EditText) v.findViewById(R.id.editCustomerMobile);
		
		v.findViewById(R.id.buttonProceedStep1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		return v;
	}
	
	
}
