/*
 * Lists commission values in which some entries are section headers. A header row shows its name
 * in upper case in the header area, and any other row shows the name and commission amount in the
 * content area. Both areas are in one row layout and are toggled for each row, so a recycled row
 * switches cleanly between the two kinds.
 */
package com.zennelio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.ReportingCommissionValue;

import java.util.List;

public class ReportingCommissionAdapter extends BaseAdapter {
	
	private List<ReportingCommissionValue> items;
	private Context context;
	
	public ReportingCommissionAdapter(Context context, List<ReportingCommissionValue> items) {
		super();
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public ReportingCommissionValue getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		
		if (view == null ) {
			view = LayoutInflater.from(context).inflate(R.layout.item_report_commission, null);
		}
		
		view.findViewById(R.id.layoutHeader).setVisibility(getItem(pos).header ? View.VISIBLE : View.INVISIBLE);
		// INVISIBLE rather than GONE keeps the hidden area's space in the layout.
		view.findViewById(R.id.layoutContent).setVisibility(getItem(pos).header ? View.INVISIBLE : View.VISIBLE);
		
		if (getItem(pos).header) {
			TextView header = (TextView)view.findViewById(R.id.textHeader);
			// toUpperCase without a locale follows the default locale's rules.
			header.setText(getItem(pos).name.toUpperCase());
		} else {
			((TextView)view.findViewById(R.id.text1)).setText(getItem(pos).name);
			((TextView)view.findViewById(R.id.textSum)).setText(getItem(pos).commission);
		}
		
		TextView text1 = (TextView)view.findViewById(R.id.text1);
		Typeface tf = text1.getTypeface();
		if (getItem(pos).header) {
			
		}
		// text1 is reset to normal style on every row, header or not, with its current typeface
		// family, so a recycled row keeps no earlier style.
		text1.setTypeface(tf, Typeface.NORMAL);
		return view;
	}
}
