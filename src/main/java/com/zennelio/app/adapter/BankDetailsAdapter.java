/*
 * Lists bank detail records, filling one row layout per record with the bank name, branch code,
 * account number and account name. The list passed to the constructor or to setItems is kept as it
 * is and read on each getCount and getView call.
 */
package com.zennelio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.BankDetailsItem;

import java.util.ArrayList;
import java.util.List;

public class BankDetailsAdapter extends BaseAdapter {
	
	private List<BankDetailsItem> items = new ArrayList<BankDetailsItem> ();
	/**
	 * Every assignment sets this to the same list as items.
	 */
	private List<BankDetailsItem> allItems;
	private Context context;
	/**
	 * Defaults to true and is replaced on each setItems call.
	 */
	public boolean transactions = true;
	
	public BankDetailsAdapter(Context context, List<BankDetailsItem> items) {
		super();
		this.items = items;
		this.allItems = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public BankDetailsItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		
		// A row view handed back for reuse is kept, and all four texts are set on every call, so
		// no values are left over from an earlier record.
		if (view == null ) {
			view = LayoutInflater.from(context).inflate(R.layout.item_bankdetail, null);
		}
		BankDetailsItem info = getItem(pos);
		((TextView)view.findViewById(R.id.textBankName)).setText(info.bank_name);
		((TextView)view.findViewById(R.id.textBranchCode)).setText(info.branch_code);
		((TextView)view.findViewById(R.id.textAccountNo)).setText(info.account_no);
		((TextView)view.findViewById(R.id.textAccountName)).setText(info.account_name);
		return view;
	}
	
	public void setItems (List<BankDetailsItem> items, boolean transactions) {
		this.items = items;
		this.allItems = items;
		this.transactions = transactions;
		// Makes the attached list read the count and the rows again.
		notifyDataSetChanged(); 
	}

}
