/*
 * Menu screen for reports. It sets the action bar title and puts the daily or weekly report
 * fragment in place of the one in the main container. Each opened screen is added to the back
 * stack, so its Close button can return here by popping it.
 */
package com.zennelio.app.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennelio.app.R;

public class ReportingFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root=inflater.inflate(R.layout.fragment_reporting, null);
		
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.reporting);
		root.findViewById(R.id.layoutDaily).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new fragment is created on every tap, so a report screen always starts from
				// today's date.
				getFragmentManager().beginTransaction().replace(R.id.main, new ReportingDailyFragment()).addToBackStack(null).commit();
			}});
		
		root.findViewById(R.id.layoutWeekly).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.main, new ReportingWeeklyFragment()).addToBackStack(null).commit();
			}});
		
		root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		return root;
	}

}
