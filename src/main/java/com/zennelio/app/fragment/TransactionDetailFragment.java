/*
 * Shows one transaction passed in through the arguments bundle and lets the user report a problem
 * with it. getInstance stores the item, onCreateView reads it back to fill the fields, and the
 * report button opens the error-report screen with the transaction id.
 */
package com.zennelio.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.dialog.ReportErrorActivity;

public class TransactionDetailFragment extends Fragment{

	TransactionItem item;
	
	/**
	 * Use this factory to create the fragment: a fragment built without it has no arguments, and
	 * onCreateView would then throw when it reads the item.
	 */
	public static TransactionDetailFragment getInstance(TransactionItem item) {
		TransactionDetailFragment fragment = new TransactionDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("item", item);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The item is read back from the arguments each time the view is built, so it is still
		// available after the framework recreates the fragment.
		item = (TransactionItem) getArguments().getSerializable("item");
		View view = inflater.inflate(R.layout.fragment_transactiondetail, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.transaction_details);
		
		((TextView)view.findViewById(R.id.textFirst)).setText(item.product_name);
		((TextView)view.findViewById(R.id.textSecond)).setText(item.mobile_no);
		((TextView)view.findViewById(R.id.textPrice)).setText(item.trans_amount);
		((TextView)view.findViewById(R.id.textDate)).setText(item.trans_time + " - " + item.trans_date);
		
		((TextView)view.findViewById(R.id.textTransDetail)).setText(item.trans_id);
		((TextView)view.findViewById(R.id.textPaymentType)).setText(item.trans_type);
		((TextView)view.findViewById(R.id.textTime)).setText(item.trans_time);
		((TextView)view.findViewById(R.id.textAmount)).setText(item.trans_amount);
		((TextView)view.findViewById(R.id.textComission)).setText(item.commission);
		((TextView)view.findViewById(R.id.textStatus)).setText(item.trans_status);
		
		// The report screen receives only the transaction id, under the key "trans_id".
		view.findViewById(R.id.buttonReportError).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),  ReportErrorActivity.class);
				intent.putExtra("trans_id", item.trans_id);
				startActivity(intent);
			}
		});
		
		return view;
	}
}
