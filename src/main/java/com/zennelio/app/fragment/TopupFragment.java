/*
 * Lists the top-up methods. It asks the server for the current user's payment methods and gives
 * each returned method id from 1 to 4 its icon. Ids 1 and 4 also open the bank-details or cash
 * top-up screen in the main container, on the back stack. The cash option is wired as soon as the
 * view is built, so it works before or without a response.
 */
package com.zennelio.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennelio.app.R;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupFragment extends Fragment {

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_topup, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.select_top_up_method);
		
		new AsyncAPI(getActivity(), AsyncAPI.Method.GETPAYMENTMETHODS, true, new AsyncAPI.ResultListener() {
			@Override
			public void OnResult(String result) {
				try {
					// The response must be a JSON array of objects, each with an "id" string; if
					// it is malformed, parsing stops there and the error is logged, but the
					// entries already applied stay.
					JSONArray parent = new JSONArray(result);
					for (int i = 0; i < parent.length(); i++) {
						JSONObject object = parent.getJSONObject(i);
						String id = object.getString("id");
						
						// Ids are compared as strings and unknown ids are skipped; for
						// [{"id":"1"},{"id":"4"}] the house and wallet icons are set and toggle1
						// and toggle4 are wired.
						if (id.equals("1")) {
							((ImageView)root.findViewById(R.id.imageMethod1)).setImageResource(R.drawable.im_house);
							
							root.findViewById(R.id.toggle1).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									getFragmentManager().beginTransaction().replace(R.id.main, new BankDetailsFragment()).addToBackStack(null).commit();
								}
							});
						} else 
						if (id.equals("2")) {
							((ImageView)root.findViewById(R.id.imageMethod2)).setImageResource(R.drawable.im_phone_dollar);
							
						} else 
						if (id.equals("3")) {
							((ImageView)root.findViewById(R.id.imageMethod3)).setImageResource(R.drawable.im_card);
							
						} else 
						if (id.equals("4")) {
							((ImageView)root.findViewById(R.id.imageMethod4)).setImageResource(R.drawable.im_wallet);
							
							root.findViewById(R.id.toggle4).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									getFragmentManager().beginTransaction().replace(R.id.main, new CashTopUpFragment()).addToBackStack(null).commit();
								}
							});
						} 
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).execute(new String[] { AppSettings.parseUser(getActivity()).id });
		
		// Wired before the request returns; a response with id 4 later sets an identical listener.
		root.findViewById(R.id.toggle4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.main, new CashTopUpFragment()).addToBackStack(null).commit();
			}
		});
		
		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
}
