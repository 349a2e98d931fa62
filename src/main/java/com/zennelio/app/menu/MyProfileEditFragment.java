/*
 * Shows an editable form for the user's email, national ID and mobile number. The form is filled
 * first from the profile cached in AppSettings, then again when a GETPROFILE request returns and
 * refreshes that cache. Close pops the back stack. Proceed validates the email and mobile fields
 * and, once they pass, sends an UPDATEPROFILE request; it pops back to the previous screen when
 * the user dismisses the confirmation.
 */
package com.zennelio.app.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennelio.app.R;
import com.zennelio.app.data.ProfileItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import org.json.JSONArray;
import org.json.JSONException;

public class MyProfileEditFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_myprofile_edit, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.my_profile);
		
		final EditText editEmail = (EditText) root.findViewById(R.id.editEmail);
		final EditText editNationalID = (EditText) root.findViewById(R.id.editNationalID);
		final EditText editMobileNo = (EditText) root.findViewById(R.id.editMobileNo);
		
		// Cached values appear at once, so the form is not blank while the network request runs. A
		// null profile leaves the fields empty.
		ProfileItem item = AppSettings.parseProfile(getActivity());
		if (item != null) {
			editEmail.setText(item.email_address);
			editNationalID.setText(item.national_id_no);
			editMobileNo.setText(item.mobile_no);
		}
		
        new AsyncAPI(getActivity(), AsyncAPI.Method.GETPROFILE, false, new AsyncAPI.ResultListener() {

            @Override
            public void OnResult(String result) {
            	try {
                    // The response is a JSON array whose first object is stored as the new cached
                    // profile and parsed back, so the fields show exactly what was stored. If the
                    // response is not such an array, the JSONException is swallowed and the cached
                    // values stay on screen.
                    AppSettings.setProfile(getActivity(), new JSONArray(result).getJSONObject(0).toString());
                    ProfileItem item = AppSettings.parseProfile(getActivity());
                    if (item != null) {
            			editEmail.setText(item.email_address);
            			editNationalID.setText(item.national_id_no);
            			editMobileNo.setText(item.mobile_no);
            		}
				} catch (JSONException e) {
				}
            }
        }).execute(new String[] {AppSettings.parseUser(getActivity()).id});
		
		root.findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});

		root.findViewById(R.id.buttonProceed).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in order and stop at the first failure: blank email or mobile
						// after trimming, then the email pattern, the mobile prefix, and finally
						// the platform phone pattern. The national ID is neither checked nor sent.
						if (editEmail.getText().toString().trim().length() == 0 || editMobileNo.getText().toString().trim().length() == 0) {
							ErrorDialog.show(getActivity(), getActivity().getString(R.string.please_fill_all_fields));
						} else {
							if (!editEmail.getText().toString().matches(android.util.Patterns.EMAIL_ADDRESS.pattern())) {
								ErrorDialog.show(getActivity(), getActivity().getString(R.string.email_field_have_incorrect_format_));
							} else if (!editMobileNo.getText().toString().startsWith("0") || editMobileNo.getText().toString().startsWith("00")) {
								ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
							} else if (!editMobileNo.getText().toString().matches(android.util.Patterns.PHONE.pattern())) {
								ErrorDialog.show(getActivity(), getActivity().getString(R.string.phone_field_have_incorrect_format_));
							} else {
								// The request receives the user id, the email and the mobile
								// number in that order, read from the fields as typed, without
								// trimming.
								new AsyncAPI(getActivity(), AsyncAPI.Method.UPDATEPROFILE, true, new AsyncAPI.ResultListener() {

						            @Override
						            public void OnResult(String result) {
						            	// A null result skips the confirmation, so the form stays
						            	// open with what the user typed.
						            	if (result != null) {
											new AlertDialog.Builder(getActivity()).setMessage(R.string.profile_has_been_updated_).setPositiveButton("OK", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													getFragmentManager().popBackStack();
												}
											}).show();
										}
						            }
						        }).execute(new String[]{AppSettings.parseUser(getActivity()).id, editEmail.getText().toString(), editMobileNo.getText().toString()});
							}
						}
					}
				});

		return root;
	}

}
