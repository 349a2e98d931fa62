/*
 * Lists weekly report rows, labelling each with its week number, the Sunday-to-Saturday date range
 * worked out from that number, and the sum text. It reuses the daily row layout and hides that
 * layout's colour swatch. One Calendar instance is changed on every bind, so binding must stay on
 * one thread.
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
import com.zennelio.app.data.ReportValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ReportingWeeksAdapter extends BaseAdapter {
	
	private List<ReportValue> items;
	private Context context;
	
	Calendar calendar;
	SimpleDateFormat format;
	
	public ReportingWeeksAdapter(Context context, List<ReportValue> items) {
		super();
		this.items = items;
		
		calendar = Calendar.getInstance();
		// Weeks start on Sunday, so a week runs from SUNDAY to SATURDAY.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// Dates read as two-digit day, two-digit month and four-digit year.
		format = new SimpleDateFormat("dd/MM/yyyy");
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
		
		// week_of_year must be a whole number, or parseInt throws. Setting the week first and then
		// the day of the week picks that day within the chosen week.
		calendar.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(getItem(pos).week_of_year));
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		// Sunday's date must be formatted before the calendar moves to Saturday, because getTime
		// reads the fields as they stand at that moment.
		String from = format.format(calendar.getTime());
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		String to = format.format(calendar.getTime());
		
		((TextView)view.findViewById(R.id.text1)).setText("Week " + getItem(pos).week_of_year + ": " + from + " to " + to);
		((TextView)view.findViewById(R.id.textSum)).setText(getItem(pos).sum);
		
		// Weekly rows hide the swatch entirely, so the row does not keep space for it.
		view.findViewById(R.id.viewColor).setVisibility(View.GONE);
		
		return view;
	}
}
