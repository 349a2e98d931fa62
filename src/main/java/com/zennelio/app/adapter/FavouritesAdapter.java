/*
 * Lists favourite contacts and lets the user pick one. Tapping a row stores its position as the
 * selected item and redraws the list, and each row's toggle is checked only for that position.
 * Each row carries its current position in its tag, so the click handler, attached once per new
 * row, finds the right item even after the row is reused.
 */
package com.zennelio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennelio.app.R;
import com.zennelio.app.data.FavouriteItem;

import java.util.List;

public class FavouritesAdapter extends BaseAdapter {

	private List<FavouriteItem> items;
	private Context context;
	/**
	 * -1 means nothing is selected, since no list position is negative.
	 */
	private int selectedItem = -1;

	public FavouritesAdapter(Context context, List<FavouriteItem> items) {
		super();
		this.items = items;

		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FavouriteItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getSelectedItem() {
		return selectedItem;
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		if (view == null ) {
			view = LayoutInflater.from(context).inflate(R.layout.item_favourite, null);
			// The listener is attached only when a row is first inflated. It reads the tag set
			// further down, so it stays correct when the row is reused for another position.
			view.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							setSelectedItem((Integer)view.getTag());
						}
					}
					);


		}


		((TextView)view.findViewById(R.id.text1)).setText(getItem(pos).fav_title + " " + getItem(pos).fav_first_name + " " + getItem(pos).fav_surname);
		((TextView)view.findViewById(R.id.text2)).setText(context.getString(R.string.mobile_no_param, getItem(pos).fav_mobile_tel));
		((TextView)view.findViewById(R.id.text3)).setText("Reference: " + getItem(pos).fav_acc_ref);
		((TextView)view.findViewById(R.id.text4)).setText("");


		// The tag must be set on every bind; otherwise a reused row would report its old position
		// when tapped.
		view.setTag(pos);

		ToggleButton cbFav = (ToggleButton) view.findViewById(R.id.cbChecked);
		// The toggle is bound on every call so that a recycled row does not keep an earlier check
		// state.
		cbFav.setChecked(pos == selectedItem);

		return view;
	}

	/**
	 * Redrawing the whole list clears the old check and sets the new one. Tapping the already
	 * selected row keeps it selected.
	 */
	protected void setSelectedItem(int item) {
		this.selectedItem = item;
		notifyDataSetChanged();
	}

}
