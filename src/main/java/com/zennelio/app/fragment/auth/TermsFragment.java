/*
 * Shows the terms and conditions text fetched from the server with the GETTERMS call and lets the
 * user agree or disagree. Agreeing returns through the activity's back handling to the screen that
 * pushed this fragment; disagreeing shows an error dialog and stays put. The help menu item is
 * shown on attach and hidden again on detach.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennelio.app.LoginActivity;
import com.zennelio.app.R;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;
import com.zennelio.app.network.AsyncAPI.Method;
import com.zennelio.app.network.AsyncAPI.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsFragment extends Fragment {

	public TermsFragment() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_terms, null);
	
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.terms_conditions);
	
		root.findViewById(R.id.buttonAgree).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Agreement is recorded nowhere; it only pops back to the previous screen.
				getActivity().onBackPressed();
			}
		});
		
		root.findViewById(R.id.buttonDisagree).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				ErrorDialog.show(getActivity(), getActivity().getString(R.string.you_should_agree_with_our_terms_conditions_to_continue_));
			}
		});
	
		// The request runs on every onCreateView, so coming back to this fragment fetches the text
		// again into the root captured here.
		new AsyncAPI(getActivity(), Method.GETTERMS, true, new ResultListener() {
		
			@Override
			public void OnResult(String result) {
			
				try {
					JSONObject obj = new JSONObject(result);
					TextView tv = (TextView) root.findViewById(R.id.textTerms);
					// Expects a JSON object with a content string; a parse error or missing key
					// only prints a stack trace and leaves the text view as laid out.
					tv.setText(obj.getString("content"));
				} catch (JSONException e) {
				
					e.printStackTrace();
				}
			
			
				
			}
		}).execute();
		
		return root;
	}
	@Override
	public void onDetach() {
		((LoginActivity) getActivity()).menu.findItem(R.id.action_help).setVisible(false);
		super.onDetach();
	}

}
