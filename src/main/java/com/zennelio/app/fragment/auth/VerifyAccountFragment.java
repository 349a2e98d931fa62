/*
 * Lets a new user enter a verification code, choose a six-character passcode and activate the
 * account, then logs in and moves to WelcomeFragment. The user may arrive through getInstance as a
 * serialized UserInfo; without one, the screen asks for a mobile number and identifies the account
 * by it instead. Activation calls VERIFY and, on a non-null result, LOGIN with the username and
 * passcode, storing the returned user JSON in AppSettings. An SMS receiver registered in onAttach
 * and unregistered in onDetach fills the code field from a matching incoming message.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.zennelio.app.network.AsyncAPI.Method;
import com.zennelio.app.network.AsyncAPI.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountFragment extends Fragment {

	/**
	 * Stays null when no user argument was given; each handler below branches on it to choose
	 * between the stored username or id and the typed mobile number.
	 */
	UserInfo user = null;
	
	/**
	 * A new receiver is created and registered on each attach; onDetach must unregister this same
	 * instance.
	 */
	SmsListener smsListener;
	public VerifyAccountFragment() {
		
	}
	
	
	public static VerifyAccountFragment getInstance(UserInfo user) {
		VerifyAccountFragment fragment = new VerifyAccountFragment();
		Bundle args = new Bundle();
		// A null user leaves the arguments empty, which onCreateView treats as the mobile-number
		// flow.
		if (user != null) {
			args.putSerializable("user", user);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(true);
		}
		smsListener = new SmsListener();
		  // Registered on the activity, so messages arrive while the fragment is attached, even
		  // before its view exists.
		  getActivity().registerReceiver(smsListener, 
		           new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_verify, null);
		
		
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.verify_account);
		if (getArguments() != null && getArguments().containsKey("user")) {
			user = (UserInfo) getArguments().getSerializable("user");
		} 
	
	
		TextView textVerify = (TextView) root.findViewById(R.id.textWeHaveSent);
		if (user == null) {
			textVerify.setText(R.string.we_have_sent_verify_usernull);
		} else {
			// The string resource takes the username as a format argument and is parsed as HTML
			// for styling.
			textVerify.setText(Html.fromHtml(getString(R.string.we_have_sent_verify, user.username)));
		}
		final EditText editVerifyCode = (EditText) root.findViewById(R.id.editVerifyCode);
		final EditText editPasscode = (EditText) root.findViewById(R.id.editPasscode);
		final EditText editPasscodeConfirm = (EditText) root.findViewById(R.id.editPasscodeConfirm);
		final EditText editUsername = (EditText) root.findViewById(R.id.editUsername);
		// The resend button is visible in both branches; only the username field depends on
		// whether a user was passed in.
		if (user == null) {
			root.findViewById(R.id.buttonResend).setVisibility(View.VISIBLE);
			editUsername.setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.buttonResend).setVisibility(View.VISIBLE);
			editUsername.setVisibility(View.GONE);
		}
	
		root.findViewById(R.id.buttonResend).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String username;
				if (user == null) {
					if (editUsername.getText().toString().trim().length() == 0) {
						ErrorDialog.show(getActivity(), getString(R.string.you_should_fill_mobile_no_field_first_));
						return;
					}
					// The typed number must start with 0: "0123" passes while "123" is rejected
					// before any request is sent.
					if (!editUsername.getText().toString().trim().startsWith("0")) {
					ErrorDialog.show(getActivity(), getString(R.string.phone_number_should_start_from_one_of_prefixes_predefined_in_your_country_));
					return;
				}
				username = editUsername.getText().toString().trim();
				}else {
					username = user.username;
				}
				
				// RESENDCODE gets only the username, and any non-null result counts as success and
				// shows a toast.
				new AsyncAPI(getActivity(), Method.RESENDCODE, true, new ResultListener() {
				
					@Override
					public void OnResult(String result) {
						if (result != null) {
							ErrorDialog.showToast(getActivity(), getString(R.string.we_have_sent_verify_usernull));
						}
					}
				}).execute(username);
			}
		});
	
		editPasscode.setOnFocusChangeListener(new OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Only the trimmed length is tested, so any six characters pass and the input
					// gets the ok icon.
					if (editPasscode.getText().toString().trim().length() == 6) {
						editPasscode.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_inputok, 0);
					} else {
						editPasscode.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_inputerror, 0);
						ErrorDialog.showToast(getActivity(), getActivity().getString(R.string.passcode_should_have_6_digits_lenght_));
					}
				}
			}
		});
	
		editPasscodeConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The two texts are compared untrimmed, unlike the trimmed length check above.
					if (editPasscode.getText().toString().equals(editPasscodeConfirm.getText().toString())) {
						editPasscodeConfirm.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_inputok, 0);
					} else {
						editPasscodeConfirm.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_inputerror, 0);
						ErrorDialog.showToast(getActivity(), getActivity().getString(R.string.passcode_confirm_don_t_match_));
					}
				}
			}
		});
	
		root.findViewById(R.id.buttonTerms).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.main, new TermsFragment()).addToBackStack(null).commit();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard so it does not stay open over the terms screen.
						imm.hideSoftInputFromWindow(editPasscodeConfirm.getWindowToken(), 0);
			}
		});
	
		root.findViewById(R.id.buttonActivate).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Checks run in order (code present, passcode length, confirmation match, then the
				// number for the no-user flow), and only the first failure is shown.
				if (editVerifyCode.getText().toString().trim().length() == 0) {
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.verify_field_should_not_be_empty_));
				} else if  (editPasscode.getText().toString().trim().length() != 6) {
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.passcode_should_have_6_digits_lenght_));
				} else if (!editPasscode.getText().toString().equals(editPasscodeConfirm.getText().toString())) {
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.passcode_confirm_don_t_match_));
				} else {
					if (user == null) {
						if (editUsername.getText().toString().trim().length() == 0) {
							ErrorDialog.show(getActivity(), getString(R.string.you_should_fill_mobile_no_field_first_));
							return;
						}
						if (!editUsername.getText().toString().trim().startsWith("0")) {
						ErrorDialog.show(getActivity(), getString(R.string.phone_number_should_start_from_one_of_prefixes_predefined_in_your_country_));
						return;
					}
					}
					// Held in a final local so the nested LOGIN callback can send it after VERIFY
					// completes.
					final String passcode = editPasscode.getText().toString().trim();
					String[] params;
					// VERIFY's parameters differ by flow: four values, the marker "byusername"
					// then number, code and passcode; or three values, user id, code and passcode.
					if (user == null) {
						params = new String[]{"byusername", editUsername.getText().toString().trim(), editVerifyCode.getText().toString().trim(), editPasscode.getText().toString().trim()};
					} else {
						params = new String[]{user.id, editVerifyCode.getText().toString().trim(), editPasscode.getText().toString().trim()};
					}
					new AsyncAPI(getActivity(), Method.VERIFY, true, new ResultListener() {
					
						@Override
						public void OnResult(String result) {
						
							if (result != null) {
								String username;
								// The number is read from the field again at callback time, so an
								// edit made while VERIFY ran changes the login username.
								if (user == null) {
									if (editUsername.getText().toString().trim().length() == 0) {
										ErrorDialog.show(getActivity(), getString(R.string.you_should_fill_mobile_no_field_first_));
										return;
									}
								 username = editUsername.getText().toString().trim();
								} else {
									username = user.username;
								}
								new AsyncAPI(getActivity(), Method.LOGIN, true, new ResultListener() {

									public void OnResult(String result) {
										try {
											
											// A parse failure is caught and ignored, so the screen
											// stays on verification with no message.
											JSONObject userObj = new JSONObject(result);
											AppSettings.setUser(getActivity(), userObj.toString());
		
			                                // The welcome screen goes on the back stack above this
			                                // one.
			                                getFragmentManager().beginTransaction().replace(R.id.main, new WelcomeFragment()).addToBackStack(null).commit();
											
											
										} catch (JSONException e) {

											
										}
									}
								}).execute(username, passcode);
							}
						}
					}).execute(params);
				}
			}
		});
	
	
	
		return root;
	}
	@Override
	public void onDetach() {
		((LoginActivity) getActivity()).menu.findItem(R.id.action_help).setVisible(false);
		// Unregisters the receiver added in onAttach; without this it would stay registered on the
		// activity after the fragment leaves.
		getActivity().unregisterReceiver(smsListener);
		super.onDetach();
	}

	/**
	 * Fills the code field from an incoming SMS whose body starts with "Your Zennelio".
	 */
	public class SmsListener extends BroadcastReceiver 
	{

	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
	            Bundle bundle = intent.getExtras();
	            SmsMessage[] msgs = null;
	            
	            try {
	                if (bundle != null){
	                    // pdus holds one raw PDU per message part, and each part is decoded and
	                    // checked separately.
	                    Object[] pdus = (Object[]) bundle.get("pdus");
	                    msgs = new SmsMessage[pdus.length];
	                    for (int i=0; i<msgs.length; i++){
	                                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
	                                final String msgBody = msgs[i].getMessageBody();
	                                // Only bodies starting with the fixed prefix are used; all
	                                // other messages are ignored.
	                                if (msgBody.startsWith("Your Zennelio")) {
	                                	// The verification code is the last word of the SMS
	 	                              	getActivity().runOnUiThread(new Runnable() {
	 	                                    public void run() {
	 	                                    	 try {
		 	                                    String[] words = msgBody.split(" ");
		 	                                    // For example, "Your Zennelio code is 4821" gives
		 	                                    // "4821".
		 	                                    String code = words[words.length-1];
		 	                                    // The field is looked up through the activity rather
		 	                                    // than a stored view, and the surrounding catch
		 	                                    // swallows any failure such as the view being gone.
		 	                                    EditText editCode = (EditText) getActivity().findViewById(R.id.editVerifyCode);
		 	                                    editCode.setText(code);
		 	                                    		 	                                    	 
	 	                                    	 } catch (Exception e) {
	 	                                    		 
	 	                                    	 }

	 	                                    }
	 	                                });
	 	                                }
	                                
	                    }
	                }
	            }catch(Exception e){
	            }
	        }
	    }
	}
}
