/*
 * Shows the account verification screen, where the user enters a verification code (typed or
 * filled in from an SMS), chooses a six-digit passcode and confirms it. The UserInfo arrives in
 * the arguments bundle set by getInstance, and onCreateView reads it back to wire the field checks
 * and buttons. A successful VERIFY call triggers a LOGIN call with the username and the new
 * passcode. The login result is stored through AppSettings before WelcomeFragment takes over. The
 * inner SmsListener is registered in onAttach and unregistered in onDetach, so those two calls
 * must stay paired.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zennelio.app.LoginActivity;
import com.zennelio.app.R;
import com.zennelio.app.data.UserInfo;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateAccountFragment extends Fragment {

	/**
	 * Kept in a field so the exact instance registered in onAttach can be passed to
	 * unregisterReceiver in onDetach.
	 */
	SmsListener smsListener;
	
	/**
	 * The user is serialized under the "user" key, which onCreateView reads back; passing null
	 * shows the resend button and makes activation stop at the missing-account error.
	 */
	public static ActivateAccountFragment getInstance(UserInfo user){	
		ActivateAccountFragment fragment = new ActivateAccountFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The help item stays visible only while this fragment is attached; onDetach hides it
		// again.
		if(activity instanceof LoginActivity){
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(true);
		}
		
		// Registered on the host activity so incoming SMS can fill the code field; without the
		// matching unregister in onDetach the activity would keep delivering broadcasts to a
		// detached fragment.
		smsListener = new SmsListener();
		getActivity().registerReceiver(smsListener,   
		         new IntentFilter("android.provider.Telephony.SMS_RECEIVED" ));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_verify, null);
		
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.verify_account);
		
		// Null when opened without a user; the activate handler reads user.id and
		// user.passcode, so without a user it only says that there is no account to verify.
		final UserInfo user = (UserInfo) getArguments().getSerializable("user");
		
		TextView textVerify = (TextView)root.findViewById(R.id.textWeHaveSent);
		if(user != null){
			textVerify.setText(Html.fromHtml(getString(R.string.we_have_sent_verify,user.username)));
		}
		
		final EditText editVerifyCode = (EditText)root.findViewById(R.id.editVerifyCode);
		final EditText editPasscode = (EditText)root.findViewById(R.id.editPasscode);
		final EditText editPasscodeConfirm = (EditText)root.findViewById(R.id.editPasscodeConfirm);
		
		// The resend button is offered only when there is no user to verify.
		if(user == null){
			root.findViewById(R.id.buttonResend).setVisibility(View.VISIBLE);
		}else{
			root.findViewById(R.id.buttonResend).setVisibility(View.GONE);
		}
		root.findViewById(R.id.buttonResend).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		});
		
			// When focus leaves the field, only the trimmed length is tested: " 123456 " gets the
			// OK icon, while "12345" gets the error icon and a toast.
			editPasscode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	            	if(!hasFocus){
	            		if(editPasscode.getText().toString().trim().length() == 6){
	            			editPasscode.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputok,0);
	            		}else{
							editPasscode.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputerror,0);
							ErrorDialog.showToast(getActivity(), getActivity().getString(R.string.passcode_should_have_6_digits_lenght_));
						}
	            	}
	            }
	        });
			
			// Compares the raw texts without trimming, so "123456 " and "123456" count as
			// different here even though the length check above trims.
			editPasscodeConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
	            		if(editPasscode.getText().toString().equals(editPasscodeConfirm.getText().toString())){
	            			editPasscodeConfirm.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputok,0);
	            		}else{
							editPasscodeConfirm.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputerror,0);
							ErrorDialog.showToast(getActivity(), getActivity().getString(R.string.passcode_confirm_don_t_match_));
						}
	            	}
				}
	        });
		
		// Opens the terms screen on the back stack and hides the keyboard, using the confirm
		// field's token because all the fields share one window.
		root.findViewById(R.id.buttonTerms).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction()
				.replace(R.id.main, new TermsFragment())
				.addToBackStack(null).commit();
				
				((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editPasscodeConfirm.getWindowToken(), 0);
			}
		});
		
		root.findViewById(R.id.buttonActivate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: empty code, passcode length,
				// mismatch, then missing user. Only when all pass does any network call start.
				if(editVerifyCode.getText().toString().trim().length() == 0){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.verify_field_should_not_be_empty_));
				}else if(editPasscode.getText().toString().trim().length() != 6){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.passcode_should_have_6_digits_lenght_));
				}else if(!editPasscode.getText().toString().equals(editPasscodeConfirm.getText().toString())){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.passcode_confirm_don_t_match_));
				}else if(user == null){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.no_account_to_verify_));
				}else{
					// The trimmed passcode is stored on the user so the LOGIN call made after
					// verification can send it along with the username.
					user.passcode = editPasscode.getText().toString().trim();
					
					// VERIFY receives the user id, the trimmed code and the trimmed passcode; a
					// null result ends the flow without logging in.
					new AsyncAPI(getActivity(), AsyncAPI.Method.VERIFY, true, new AsyncAPI.ResultListener() {
						@Override
						public void OnResult(String result) {
							if(result != null){
								// Login starts only once VERIFY has returned a non-null result,
								// and it uses the username and the passcode just set.
								new AsyncAPI(getActivity(), AsyncAPI.Method.LOGIN, true, new AsyncAPI.ResultListener() {
									@Override
									public void OnResult(String result) {
										try {
											// An unparsable login response is reported by
											// AsyncAPI and never reaches here.
											JSONObject user = new JSONObject(result);
											// This local user is the parsed login response, which
											// shadows the outer UserInfo; it is saved as the
											// current user before the welcome screen replaces this
											// one.
											AppSettings.setUser(getActivity(),user.toString());
											
											getFragmentManager().beginTransaction()
											.replace(R.id.main, new WelcomeFragment())
											.addToBackStack(null).commit();
										} catch (JSONException e) {
											
										}
									}
								}).execute(new String[]{user.username,user.passcode});
							}
						}
					}).execute(new String[]{ 
							user.id, 
							editVerifyCode.getText().toString().trim(), 
							editPasscode.getText().toString().trim() 
					});
				}
			}
		});
		
		return root;
	}
	
	@Override
	public void onDetach() {
		((LoginActivity) getActivity()).menu.findItem(R.id.action_help).setVisible(false);
		getActivity().unregisterReceiver(smsListener);
		super.onDetach();
	}
	
	public class SmsListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the SMS_RECEIVED action is handled, matching the filter passed at registration.
			if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
            	Bundle bundle=intent.getExtras();
                SmsMessage[] msgs = null;
                try {
                   if(bundle!=null){
                      // The raw PDUs are read from the "pdus" extra and each is decoded into an
                      // SmsMessage; any failure, including a missing extra, falls to the outer
                      // catch and is ignored.
                      Object[] pdus=(Object[]) bundle.get("pdus");
                      msgs=new SmsMessage[pdus.length];
                      for(int i=0;i<msgs.length;i++){
                         msgs[i]=SmsMessage.createFromPdu((byte[])pdus[i]);
                         final String msgBody=msgs[i].getMessageBody();
                         // Only messages with this exact prefix are treated as verification texts;
                         // all other SMS are skipped.
                         if(msgBody.startsWith("Your Zennelio")){
                        	 // The field is found through the activity's view tree, so the verify
                        	 // layout must be on screen for the code to appear.
                        	 getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									try{
										// the verification code is the last word of the SMS
										String[] words = msgBody.split(" ");
										// Example: "Your Zennelio code is 4821" gives "4821".
										String code = words[words.length - 1];
										((EditText) getActivity().findViewById(R.id.editVerifyCode)).setText(code);
									}catch(Exception ex){
										
									}
								}
                        	 });
                         }
                      }
                   }
                } catch(Exception ex){
                	
                }
            }
		}
		
	}
	
}
