/*
 * Fills navigation drawer rows with each item's title and icon, and shows a shared notification
 * count badge on the last row only. The count is a static string, so every instance reads the same
 * value. A change to it shows once the list redraws.
 */
package com.zennelio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.NavigationDrawerItem;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
	
	private List<NavigationDrawerItem> items;
	private Context context;
	/**
	 * Exactly "0" hides the badge; any other text, even text that is not a number, shows it.
	 */
	public static String notifyCount = "0";
	
	public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> items) {
		super();
		this.items = items;
		
		this.context = context;
	}
	

	/**
	 * The list passed to the constructor must support add. The new item becomes the last row, so
	 * the badge moves to it.
	 */
	public void add(NavigationDrawerItem item) {
		items.add(item);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public NavigationDrawerItem getItem(int position) {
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
			view = LayoutInflater.from(context).inflate(R.layout.item_menu, null);
		}
		((TextView)view.findViewById(R.id.text1)).setText(getItem(pos).item);
		((ImageView) view.findViewById(R.id.imageNavi)).setImageResource(getItem(pos).item_image_resource);
		TextView textCount = ((TextView)view.findViewById(R.id.textNotificationCount));
		textCount.setText(notifyCount);
		// The badge is visible only when the row is the last one and the count is not "0". For
		// example, with 6 rows and count "3", row 5 shows "3" and rows 0 to 4 hide it.
		textCount.setVisibility(pos == getCount() - 1 && !notifyCount.equals("0") ? View.VISIBLE : View.GONE);
		return view;
	}

}
