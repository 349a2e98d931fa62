/*
 * Shows a static profile layout under the transaction-details title; its close button leaves by
 * popping the back stack.
 */
package com.zennelio.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennelio.app.R;

public class RequestCreditFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_myprofile, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.transaction_details);
		
		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popBackStack only schedules the pop; the fragment goes when the manager runs its
				// pending work.
				getFragmentManager().popBackStack();
			}
		});
		
		return view;
	}
}
