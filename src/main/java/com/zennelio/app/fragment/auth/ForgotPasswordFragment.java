/*
 * Shows the forgot-password form, with day, month and year spinners for the date of birth, a
 * country spinner filled from the server, and a mobile number field. The country list is requested
 * as JSON when the view is created and parsed with Jackson into CountryItem objects, with a
 * placeholder inserted at position 0. The reset button checks that every field is set and that the
 * number matches the platform phone pattern. It then sends birth date, country and number in a
 * FORGOTPASSWORD call. On a non-null result a dialog confirms the reset, and its OK button pops
 * this fragment off the back stack.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.LoginActivity;
import com.zennelio.app.R;
import com.zennelio.app.adapter.CountrySpinnerAdapter;
import com.zennelio.app.adapter.MonthSpinnerAdapter;
import com.zennelio.app.adapter.StringSpinnerAdapter;
import com.zennelio.app.data.CountryItem;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ForgotPasswordFragment extends Fragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if(activity instanceof LoginActivity){
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_forgotpassword, null);
		
		((LoginActivity)getActivity()).getSupportActionBar().setTitle(R.string.forgot_password);
		
		// Each date spinner puts a label at position 0, so real values start at position 1; the
		// day list offers 1 to 31 for every month.
		final Spinner spinnerDay = (Spinner)root.findViewById(R.id.spinnerDay);
		ArrayList<String> listDay = new ArrayList<String>();

		listDay.add("Day");
		for(int i = 1; i <= 31; i++){
			listDay.add(String.valueOf(i));
		}
		spinnerDay.setAdapter(new StringSpinnerAdapter(getActivity(), listDay));
		
		final Spinner spinnerMonth = (Spinner)root.findViewById(R.id.spinnerMonth);
		ArrayList<String> listMonth = new ArrayList<String>();
		listMonth.add("Month");
		for(int i = 1; i <= 12; i++){
			listMonth.add(String.valueOf(i));
		}
		spinnerMonth.setAdapter(new MonthSpinnerAdapter(getActivity(), listMonth));
		
		final Spinner spinnerYear = (Spinner)root.findViewById(R.id.spinnerYear);
		ArrayList<String> listYear = new ArrayList<String>();
		listYear.add("Year");
		// Years are listed from end_year down to start_year, newest first; if start_year were
		// above end_year, only the label would remain.
		int endYear = getActivity().getResources().getInteger(R.integer.end_year);
		int startYear = getActivity().getResources().getInteger(R.integer.start_year);
		for(int i = endYear; i >= startYear; i--){
			listYear.add(String.valueOf(i));
		}
		spinnerYear.setAdapter(new StringSpinnerAdapter(getActivity(), listYear));
		
		//REQUEST COUNTRIES
		final Spinner spinnerCountry = (Spinner)root.findViewById(R.id.spinnerCountry);
		// The countries are requested as soon as the view is built; until the answer arrives the
		// spinner has no adapter.
		new AsyncAPI(getActivity(), AsyncAPI.Method.GETCOUNTRIES, true, new AsyncAPI.ResultListener() {
			@Override
			public void OnResult(String result) {
				// A null result leaves the spinner without an adapter, which the reset check
				// treats as an unset country.
				if(result == null){
					return;
				}
				ObjectMapper mapper = new ObjectMapper();
				try {
				    List<CountryItem> list = mapper.readValue(
				    	result,
				        new TypeReference<List<CountryItem>>() {}
				    );
				    
				    // The placeholder with id "-1" is inserted at index 0 so the first real
				    // country sits at position 1, matching the label convention of the date
				    // spinners.
				    CountryItem selectCountry = new CountryItem();
				    selectCountry.id = "-1";
				    selectCountry.name = "Select your country";
				    list.add(0, selectCountry);
				    
				    spinnerCountry.setAdapter(new CountrySpinnerAdapter(getActivity(), list));

				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).execute();
		
		final EditText editMobile = (EditText)root.findViewById(R.id.editMobileNo);
		root.findViewById(R.id.editMobileNo).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	// When focus leaves, a number starting with a single 0 (such as "0712345678") is
            	// tested against the phone pattern and given an icon. A number starting with "00"
            	// or any other character gets only a toast, and its icon is left unchanged.
            	if(hasFocus) return;
            	if(editMobile.getText().toString().startsWith("0") && !editMobile.getText().toString().startsWith("00")){
            		if(!editMobile.getText().toString().matches(Patterns.PHONE.pattern())){
						ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
						editMobile.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputerror,0);
					}else{
						editMobile.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_inputok,0);
					}
            	}else{
            		ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
            	}
            }
        });
		
		root.findViewById(R.id.buttonResetPassword).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Every spinner uses position 0 for its label, so position 0 means the field is
				// still unset; the country spinner has no position (-1) until the countries load.
				if(editMobile.getText().toString().length() == 0 || 
						spinnerDay.getSelectedItemPosition() == 0 ||
						spinnerMonth.getSelectedItemPosition() == 0 ||
						spinnerYear.getSelectedItemPosition() == 0 ||
						spinnerCountry.getSelectedItemPosition() <= 0){
					
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.please_fill_all_fields));
				}else if(!editMobile.getText().toString().matches(Patterns.PHONE.pattern())){
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.phone_field_have_incorrect_format_));
				}else{
					// Built as year-month-day from the spinner texts without padding; for example,
					// 1990, 3 and 7 give "1990-3-7".
					String dateOfBirth = spinnerYear.getSelectedItem().toString()+"-"+spinnerMonth.getSelectedItem().toString()+"-"+spinnerDay.getSelectedItem().toString();
					// The value sent is whatever the selected CountryItem's toString returns.
					String country = spinnerCountry.getSelectedItem().toString();
					String mobileNo = editMobile.getText().toString().trim();
					
					new AsyncAPI(getActivity(), AsyncAPI.Method.FORGOTPASSWORD, true, new AsyncAPI.ResultListener() {
						@Override
						public void OnResult(String result) {
							if(result != null){
								new AlertDialog.Builder(getActivity())
						    	.setMessage(R.string.password_was_reseted_)
							    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										getFragmentManager().popBackStack();
									}
						    	}).show();
							}
						}
					}).execute(new String[]{
							dateOfBirth,
							country,
							mobileNo
					});
				}
			}
		});
		
		// Close returns to the previous screen without sending anything.
		root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		return root;
	}
	
	@Override
	public void onDetach() {
		((LoginActivity) getActivity()).menu.findItem(R.id.action_help).setVisible(false);
		super.onDetach();
	}
	
}
