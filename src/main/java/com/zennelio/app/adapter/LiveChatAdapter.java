/*
 * Shows chat messages in a list, colouring each row by whether the message is outgoing and heading
 * it with the sender and time. add appends to the same list given to the constructor and then
 * redraws, so messages appear in the order they were added.
 */
package com.zennelio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.MessageItem;

import java.util.List;

public class LiveChatAdapter extends BaseAdapter {
	
	private List<MessageItem> items;
	private Context context;
	
	public LiveChatAdapter(Context context, List<MessageItem> items) {
		super();
		this.items = items;
		this.context = context;
	}
	

	/**
	 * The list passed to the constructor must support add. New messages go at the end.
	 */
	public void add(MessageItem message) {
		items.add(message);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public MessageItem getItem(int position) {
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
			view = LayoutInflater.from(context).inflate(R.layout.item_livechat, null);
		}
		
		View viewMessage = view.findViewById(R.id.layoutMessage);
		// Outgoing rows are light blue and incoming rows white. The colour is set on every bind so
		// a recycled row does not keep the other colour.
		viewMessage.setBackgroundColor(context.getResources().getColor(getItem(pos).outMessage ? R.color.blue_light : R.color.white));
		
		TextView textTitle = (TextView)view.findViewById(R.id.textWhoSent);
		// Shows only the time of day, not the date, in the device's 12- or 24-hour setting.
		textTitle.setText((getItem(pos).outMessage ? "You - " : "Support - ") + DateFormat.getTimeFormat(context).format(getItem(pos).messageDate));
		
		TextView text = (TextView)view.findViewById(R.id.text1);
		text.setText(getItem(pos).message);
		
		return view;
	}

}
