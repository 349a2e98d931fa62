/*
 * Lists daily report rows with the provider name, the sum text and a colour swatch. The swatch
 * colour is taken from ReportingView.COLORS by row position.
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
import com.zennelio.app.ReportingView;
import com.zennelio.app.data.ReportValue;

import java.util.List;

public class ReportingDailyAdapter extends BaseAdapter {
	
	private List<ReportValue> items;
	private Context context;
	
	public ReportingDailyAdapter(Context context, List<ReportValue> items) {
		super();
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public ReportValue getItem(int position) {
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
			view = LayoutInflater.from(context).inflate(R.layout.item_report_dayli, null);
		}
		
		((TextView)view.findViewById(R.id.text1)).setText(getItem(pos).provider);
		((TextView)view.findViewById(R.id.textSum)).setText(getItem(pos).sum);
		// The modulo keeps any row index inside the palette, so rows past the palette's length
		// repeat its colours from the start.
		view.findViewById(R.id.viewColor).setBackgroundColor(ReportingView.COLORS[pos % ReportingView.COLORS.length]);
		
		return view;
	}
}
