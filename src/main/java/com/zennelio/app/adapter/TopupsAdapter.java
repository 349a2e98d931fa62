/*
 * Backs a list view of top-up records and narrows it with a JSON filter on date and service type.
 * The constructor and setItems point both the shown list and the full list at one list. The filter
 * reads only the full list and builds new lists, and publishResults swaps in the result, so each
 * filter pass starts from the complete set. getView fills the shared item_transactions row and
 * hides its arrow. The transactions flag is stored but never read in this class.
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
import com.zennelio.app.data.TopUpItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupsAdapter extends BaseAdapter implements Filterable {

	/**
	 * The list that getCount, getItem and getView read; a filter result replaces this reference.
	 */
	private List<TopUpItem> items = new ArrayList<TopUpItem>();
	private Context context;
	public boolean transactions = true;
	
	/**
	 * Source for every filter pass; filtering only reads it, so earlier filters never shrink later
	 * results.
	 */
	private List<TopUpItem> allItems;
	
	public TopupsAdapter(Context context, List<TopUpItem> items) {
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
		// Each call builds a new Filter. The framework runs performFiltering off the UI thread and
		// publishResults on it.
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint restores the full list.
				if (constraint == null) {
					results.values = allItems;
					return results;
				}

				try {
					// The constraint must be JSON text holding both "date" and "type"; getString
					// throws JSONException if either key is missing, and the catch below only
					// prints it. Example: {"date":"","type":"X"} keeps every item whose service
					// equals X.
					JSONObject filterObject = new JSONObject(constraint.toString());
					String date = filterObject.getString("date");
					String type = filterObject.getString("type"); 
						
					// Two empty strings mean no filter.
					if (date.equals("") && type.equals("")) {
						results.values = allItems;
					} else {
						List<TopUpItem> typeMatches = new ArrayList<TopUpItem>();
						List<TopUpItem> dateMatches = new ArrayList<TopUpItem>();
						
						// Date matching is exact string equality with topup_date, so the
						// constraint must use the same format as the stored dates.
						if (!date.equals("")) {
							for (TopUpItem topup : allItems) {
								if (topup.topup_date.equals(date)) dateMatches.add(topup); 
							}
						} else {
							dateMatches.addAll(allItems);
						}
						
						// Type runs over the date matches, so a date and a type together keep only
						// items matching both.
						if (!type.equals("")) {
							for (TopUpItem topup : dateMatches) {
								if (!type.equals("") && topup.service.equals(type)) typeMatches.add(topup);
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

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				@SuppressWarnings("unchecked")
				List<TopUpItem> filtered = (List<TopUpItem>) results.values;
				// Only the shown list changes; allItems keeps the full set for the next filter.
				items = filtered;
				notifyDataSetChanged();
			}

		};
	}
	
	@Override
	public TopUpItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A recycled view is reused as is; every text, colour and visibility below is rewritten,
		// so nothing from its previous position survives.
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_transactions, null);

		TextView first = (TextView)view.findViewById(R.id.textFirst);
		TextView second = (TextView)view.findViewById(R.id.textSecond);
		TextView price = (TextView)view.findViewById(R.id.textPrice);
		TextView date = (TextView)view.findViewById(R.id.textDate);

		first.setText(getItem(pos).topup_method);
		second.setText(getItem(pos).wallet_account_no);
		price.setText(getItem(pos).topup_amount);
		date.setText(getItem(pos).topup_date);
			
		View marker = view.findViewById(R.id.leftMarker);

		int color = 0;
		// The marker colour cycles through four values by position. Position 6 gives 6 % 4 = 2,
		// the third colour. Positions count within the shown list, so colours move when a filter
		// changes it.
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
		// Even positions get bg_white_greystroke and odd ones btn_lightbg_greystroke.
		view.setBackgroundResource(pos % 2 == 0 ? R.drawable.bg_white_greystroke : R.drawable.btn_lightbg_greystroke);
		// Top-up rows always hide the arrow; TransactionsAdapter uses the same layout and shows
		// it.
		view.findViewById(R.id.imageArrow).setVisibility(View.GONE);
	return view;
	}
	
	/**
	 * Replaces both the shown and full lists, which drops any active filter. `transactions` is only
	 * stored.
	 */
	public void setItems(List<TopUpItem> items, boolean transactions){
		this.items = items;
		this.allItems = items;
		this.transactions = transactions;
		notifyDataSetChanged();
	}
}
