/*
 * Shows plain strings in a spinner using the platform spinner layouts. The closed spinner shows
 * the selected text in the app's dark text colour, while drop-down rows keep the platform style.
 * Both constructors set the same layouts.
 */
package com.zennelio.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennelio.app.R;

import java.util.List;

public class StringSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	public StringSpinnerAdapter(Context context, List<String> objects) {
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public StringSpinnerAdapter(Context context, String[] objects) {
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class binds the text, and the dark colour is applied to every view it returns,
		// whether new or reused.
		View view = super.getView(position, convertView, parent);
		
	TextView textView = (TextView) view.findViewById(android.R.id.text1);
	textView.setTextColor(getContext().getResources().getColor(R.color.text_dark));
	    return view;
	}

}
