/*
 * Start screen of the vending flow, with four tiles that each carry an id string as a tag. Both
 * click handlers first read the stored account. When the account's trans_status is "deny", they
 * show an error dialog whose button opens the upgrade plan screen instead of going on. Otherwise
 * the mobile, bill pay and wallet tiles start a "Pre-Paid Airtime" transaction and open provider
 * selection, using the tile's tag as the parent id. The tickets tile opens the payments screen
 * instead.
 */
package com.zennelio.app.fragment.vend;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennelio.app.R;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.fragment.UpgradePlanFragment;

public class VendStartFragment extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vending_start, null);
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle("Select required service");
		
		View.OnClickListener onClick=new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				MyAccountItem accountItem = AppSettings
				.parseAccount(getActivity());
		// Only an account whose trans_status is exactly "deny" blocks; a missing account or
		// missing status lets the sale go ahead.
		if (accountItem != null
				&& accountItem.trans_status != null
				&& accountItem.trans_status.equals("deny")) {

			ErrorDialog.show(getActivity(),
					getString(R.string.you_reached_max_number),
					"Subscribe Now",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The upgrade screen replaces R.id.main, not the R.id.container used
							// by the vending steps.
							getFragmentManager()
							.beginTransaction()
							.replace(R.id.main,
									new UpgradePlanFragment())
									.addToBackStack(null)
									.commit();
						}
					});
			// Returning here stops before any transaction is created.
			return;
		}
					
			
				TransactionItem transactionItem = new TransactionItem();
				transactionItem.serviceName = "Pre-Paid Airtime";
				// Here view is the tapped tile, so its tag becomes the parent id for provider
				// lookup: the bill pay tile passes "2".
				VendServiceFragment frag = VendServiceFragment.getInstance(transactionItem, (String)view.getTag());
				getFragmentManager().beginTransaction().replace(R.id.container,frag).addToBackStack(null).commit();
			
			}
		};
		
		// Same deny check as onClick, but it starts a payments transaction and opens
		// VendPaymePaymentsFragment without a parent id.
		View.OnClickListener onClickPayme=new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				MyAccountItem accountItem = AppSettings
				.parseAccount(getActivity());
		if (accountItem != null
				&& accountItem.trans_status != null
				&& accountItem.trans_status.equals("deny")) {

			ErrorDialog.show(getActivity(),
					getString(R.string.you_reached_max_number),
					"Subscribe Now",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getFragmentManager()
							.beginTransaction()
							.replace(R.id.main,
									new UpgradePlanFragment())
									.addToBackStack(null)
									.commit();
						}
					});
			return;
		}
					
			
				TransactionItem transactionItem = new TransactionItem();
				transactionItem.serviceName = "Payme™ Payments";
				VendPaymePaymentsFragment frag = VendPaymePaymentsFragment.getInstance(transactionItem);
				getFragmentManager().beginTransaction().replace(R.id.container,frag).addToBackStack(null).commit();
			
			}
		};

		
		// These tags are what onClick passes on as parent ids, so every tile it serves needs one
		// set.
		view.findViewById(R.id.layoutMobile).setTag("1");
		view.findViewById(R.id.layoutBillpay).setTag("2");
		view.findViewById(R.id.layoutTickets).setTag("3");
		view.findViewById(R.id.layoutWallet).setTag("4");
		
		view.findViewById(R.id.layoutMobile).setOnClickListener(onClick);
		view.findViewById(R.id.layoutBillpay).setOnClickListener(onClick);
		view.findViewById(R.id.layoutTickets).setOnClickListener(onClickPayme);
		view.findViewById(R.id.layoutWallet).setOnClickListener(onClick);
		return view;
	}
}
