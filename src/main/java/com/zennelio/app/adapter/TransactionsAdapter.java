/*
 * Feeds a list view of transaction records and filters it by a JSON constraint naming a date and a
 * service. items is what the view reads and allItems is the unfiltered source; both start as the
 * same list, from the constructor or setItems. performFiltering builds fresh lists from allItems,
 * and publishResults assigns the result to items and notifies the view. Rows use the
 * item_transactions layout with the arrow shown, and the transactions flag is only stored.
 */
package com.zennelio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.TransactionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsAdapter extends BaseAdapter implements Filterable {

	/**
	 * Shown rows; replaced wholesale by each published filter result.
	 */
	private List<TransactionItem> items = new ArrayList<TransactionItem>();
	private Context context;
	private List<TransactionItem> filteredItems;
	public boolean transactions = true;
	
	/**
	 * Full set that each filter pass starts from; filtering never changes it.
	 */
	private List<TransactionItem> allItems;
	
	public TransactionsAdapter(Context context, List<TransactionItem> items) {
		this.items = items;
		this.allItems = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		// A fresh Filter per call; performFiltering runs on a background thread and publishResults
		// on the UI thread.
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// No constraint means the whole list.
				if (constraint == null) {
					results.values = allItems;
					return results;
				}

				try {
					// The text is parsed as a JSON object and both keys are required. A
					// JSONException, from bad JSON or a missing key, is caught and printed.
					// Example: {"date":"D","type":""} keeps each transaction whose trans_date is
					// exactly D.
					JSONObject filterObject = new JSONObject(constraint.toString());
					String date = filterObject.getString("date");
					String type = filterObject.getString("type"); 
						
					// Empty date and empty type apply no filter.
					if (date.equals("") && type.equals("")) {
						results.values = allItems;
					} else {
						List<TransactionItem> typeMatches = new ArrayList<TransactionItem>();
						List<TransactionItem> dateMatches = new ArrayList<TransactionItem>();
						
						// Only trans_date is compared, by exact string equality; trans_time plays
						// no part.
						if (!date.equals("")) {
							for (TransactionItem transaction : allItems) {
								if (transaction.trans_date.equals(date)) dateMatches.add(transaction); 
							}
						} else {
							dateMatches.addAll(allItems);
						}
						
						// The service test runs on the date matches, so both conditions must hold
						// when both are set.
						if (!type.equals("")) {
							for (TransactionItem transaction : dateMatches) {
								if (!type.equals("") && transaction.service.equals(type)) typeMatches.add(transaction);
							}
						} else {
							typeMatches.addAll(dateMatches);
						}
						
						results.values = typeMatches;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<TransactionItem> filtered = (List<TransactionItem>) results.values;
				// The shown list now points at the result, while allItems is untouched.
				items = filtered;
				notifyDataSetChanged();
			}

		};
	}
	
	@Override
	public TransactionItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A recycled row keeps its old contents until the lines below overwrite every field.
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_transactions, null);

		TextView first = (TextView)view.findViewById(R.id.textFirst);
		TextView second = (TextView)view.findViewById(R.id.textSecond);
		TextView price = (TextView)view.findViewById(R.id.textPrice);
		TextView date = (TextView)view.findViewById(R.id.textDate);

		first.setText(getItem(pos).product_name);
		second.setText(getItem(pos).mobile_no);
		price.setText(getItem(pos).trans_amount);
		// Time and date are joined with " - ", so time T and date D show as "T - D".
		date.setText(getItem(pos).trans_time + " - " + getItem(pos).trans_date);

		View marker = view.findViewById(R.id.leftMarker);

		int color = 0;
		// Four marker colours repeat by position: position 9 gives 9 % 4 = 1, the second colour.
		switch(pos % 4) {
			case 0:
				color = 0xffb2b3b3;
				break;
			case 1:
				color = 0xff00a0e3;
				break;
			case 2:
				color = 0xffe51a4b;
				break;
			case 3:
				color = 0xff338735;
				break;

		}
		marker.setBackgroundColor(color); 
		// Row backgrounds alternate, with even positions on bg_white_greystroke.
		view.setBackgroundResource(pos % 2 == 0 ? R.drawable.bg_white_greystroke : R.drawable.btn_lightbg_greystroke);
		// The arrow is set visible each time, since the shared layout is also used with the arrow
		// hidden.
		view.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
		
		return view;
	}
	
	/**
	 * Resets both lists, clearing any filter. `transactions` is only stored.
	 */
	public void setItems(List<TransactionItem> items, boolean transactions){
		this.items = items;
		allItems= items;
		this.transactions = transactions;
		notifyDataSetChanged();
	}
}
