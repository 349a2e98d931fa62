/*
 * Spinner adapter whose items are month numbers as text, with 1 for January, shown as short month
 * names in the default locale. Position 0 is left as the base adapter shows it, so it can hold
 * prompt text; every later item must parse as an int. getView and getDropDownView both turn the
 * number into a name through one shared Calendar and one formatter.
 */
package com.zennelio.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennelio.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MonthSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	Calendar calendar;
	SimpleDateFormat format;

	public MonthSpinnerAdapter(Context context, List<String> months) {
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1, months);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// One shared Calendar is changed on each bind, so this adapter must only be used on the UI
		// thread. It stays on day 1, so that every month keeps its own name.
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// "MMM" gives the short month name in the default locale, for example "Mar" for item "3"
		// in English.
		format = new SimpleDateFormat("MMM");
	}

	public MonthSpinnerAdapter(Context context, String[] months) {
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1, months);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// This constructor sets up the same calendar and formatter as the list constructor.
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		format = new SimpleDateFormat("MMM");
	}


	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View altView = super.getView(pos, convertView, parent);

		TextView textView = (TextView) altView.findViewById(android.R.id.text1);
		if (pos > 0) {
			// Calendar months count from 0, so item "3" sets MONTH 2, which is March. An item past
			// position 0 that is not a number throws NumberFormatException.
			calendar.set(Calendar.MONTH, Integer.parseInt(getItem(pos)) - 1);
			textView.setText(format.format(calendar.getTime()));
		}
		// Only the closed spinner gets the dark colour; the drop-down rows below keep the platform
		// colour.
		textView.setTextColor(getContext().getResources().getColor(R.color.text_dark));
		return altView;
	}

	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		View altView = super.getDropDownView(pos, convertView, parent);
		TextView textView = (TextView) altView.findViewById(android.R.id.text1);
		if (pos > 0) {
			calendar.set(Calendar.MONTH, Integer.parseInt(getItem(pos)) - 1);
			// Uses the same conversion as getView, so the drop-down list and the closed spinner
			// show the same names.
			textView.setText(format.format(calendar.getTime()));
		}
		return altView;
	}

}
