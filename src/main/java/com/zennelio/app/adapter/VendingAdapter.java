/*
 * Lists IdValue entries as single-text rows with alternating backgrounds. The adapter keeps the
 * caller's list reference, and add appends to that same list and refreshes, so the list passed in
 * must allow adding. Each row's text comes from getValue, which picks the provider or product name
 * by idType.
 */
package com.zennelio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.IdValue;

import java.util.List;

public class VendingAdapter extends BaseAdapter {

	private List<IdValue> items;
	private Context context;
	
	public VendingAdapter(Context context, List<IdValue> items) {
		this.items = items;
		this.context = context;
	}
	
	/**
	 * Appends in place and redraws; the caller's list grows too.
	 */
	public void add(IdValue item){
		items.add(item);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public IdValue getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_vendservice, null);
	
		// Even positions use blue_light and odd ones white; the colour is set on every call,
		// because views are recycled.
		view.setBackgroundColor(context.getResources().getColor(pos % 2 == 0 ? R.color.blue_light : R.color.white));
		
		((TextView)view.findViewById(R.id.text1)).setText(getItem(pos).getValue());
		return view;
	}
	
}
