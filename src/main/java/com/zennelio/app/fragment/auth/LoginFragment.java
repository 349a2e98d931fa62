/*
 * Shows the login form and routes to the other authentication screens. The login button sends the
 * trimmed mobile number and passcode in a LOGIN call. A parsed response is saved through
 * AppSettings, MyAccountActivity is started and the login activity is finished. The other buttons
 * replace this fragment in the main container with the registration, activation or forgot-password
 * screen, adding each change to the back stack.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennelio.app.LoginActivity;
import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login, null);
		
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.login);
		
		// The mobile number field serves as the login name, and its text is sent as the first
		// LOGIN argument.
		final EditText editLogin = (EditText)root.findViewById(R.id.editMobileNo);
		final EditText editPassword = (EditText)root.findViewById(R.id.editPasscode);
		
		// Turns on options menu participation; onCreateOptionsMenu itself adds no items.
		setHasOptionsMenu(true);
		
		root.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String login = editLogin.getText().toString().trim();
				String passcode = editPassword.getText().toString().trim();
				
				// Both values are trimmed first, so input made only of whitespace counts as empty.
				if(login.equals("") || passcode.equals("")){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.please_fill_all_fields));
				}else{
					new AsyncAPI(getActivity(), AsyncAPI.Method.LOGIN, true, new AsyncAPI.ResultListener() {
						@Override
						public void OnResult(String result) {
							// An unparsable answer reaches AsyncAPI as null and is reported there,
							// so the JSONException below is not expected.
							try {
								JSONObject user = new JSONObject(result);
								if(user != null){
									AppSettings.setUser(getActivity(),user.toString());
									
									startActivity(new Intent(getActivity(), MyAccountActivity.class));
									// Finishing the login activity means the back button leaves
									// the account screen instead of returning to this form.
									getActivity().finish();
								}
							} catch (JSONException e) {
								
							}
						}
					}).execute(login, passcode);
					
					
				}
			}
		});
		
		root.findViewById(R.id.buttonCreateAccount).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
				.replace(R.id.main, new RegisterOptionsFragment())
				.addToBackStack(null).commit();
			}
		});
		
		root.findViewById(R.id.buttonActivateAccount).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the activation screen with no user, since no pending registration exists
				// to pass along from here.
				getFragmentManager().beginTransaction()
				.replace(R.id.main, VerifyAccountFragment.getInstance(null))
				.addToBackStack(null).commit();
			}
		});
		
		root.findViewById(R.id.textForgotPassword).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Forgot-password is pushed on the back stack, which lets its close button and its
				// confirmation dialog pop back to this form.
				getFragmentManager().beginTransaction()
				.replace(R.id.main, new ForgotPasswordFragment())
				.addToBackStack(null).commit();
			}
		});
		
		return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
}
