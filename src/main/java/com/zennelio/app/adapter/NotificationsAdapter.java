/*
 * Lists notifications with their message and date, coloured by status. Status "1" gets a pink
 * background with red text, and any other status gets a green background with dark green text.
 * getItems returns the backing list itself, so callers can read or change it.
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
import com.zennelio.app.data.NotificationItem;

import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
	
	private List<NotificationItem> items;
	private Context context;
	
	public NotificationsAdapter(Context context, List<NotificationItem> items) {
		super();
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	public List<NotificationItem> getItems() {
		// Returns the list itself; changes made through it show only after notifyDataSetChanged.
		return items;
	}
	
	@Override
	public NotificationItem getItem(int position) {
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
			view = LayoutInflater.from(context).inflate(R.layout.item_nofication, null);
		}
		
		View viewMessage = view.findViewById(R.id.layoutMessage);
		// equals is called on status directly, so every item needs a non-null status. Both colour
		// choices are made on every bind, so recycled rows never keep the wrong status colours.
		viewMessage.setBackgroundColor(getItem(pos).status.equals("1") ? 0xFFF9CECF : 0xFFA8D4AF);
		
		TextView textTitle = (TextView)view.findViewById(R.id.text1);
		textTitle.setText(getItem(pos).message);
		textTitle.setTextColor(getItem(pos).status.equals("1") ? 0xFFE31E24 : 0xFF0B4B28);
		
		TextView text = (TextView)view.findViewById(R.id.textDate);
		text.setText(getItem(pos).date);
		
		return view;
	}

}
