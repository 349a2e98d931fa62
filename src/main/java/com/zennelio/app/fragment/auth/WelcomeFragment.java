/*
 * Final screen after activation: it hides the help item, shows the share item and offers two ways
 * into MyAccountActivity. Skip opens it plainly, while Top Up adds the extra_topup flag; both
 * finish the host activity so Back does not return to the login flow. onDetach hides the share
 * item again.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.zennelio.app.LoginActivity;
import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;

public class WelcomeFragment extends Fragment {

	public WelcomeFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Menu changes happen only for a LoginActivity host, though onCreateView and onDetach cast
		// to it regardless.
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(false);
			((LoginActivity) activity).menu.findItem(R.id.action_share).setVisible(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_welcome, null);
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.done);
		root.findViewById(R.id.buttonSkip).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyAccountActivity.class));
				getActivity().finish();
				
			}
		});
		root.findViewById(R.id.buttonTopUp).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyAccountActivity.class);
				// The boolean extra tells MyAccountActivity to start with top-up; Skip sends no
				// extra at all.
				intent.putExtra("extra_topup", true);
				startActivity(intent);
				getActivity().finish();				
			}
		});
		return root;
	}
	@Override
	public void onDetach() {
		((LoginActivity) getActivity()).menu.findItem(R.id.action_share).setVisible(false);
		super.onDetach();
	}

}
