/*
 * Drives the sign-up form of the login flow: onCreateView inflates the form, fills the date, title
 * and country pickers, wires inline checks on the email and mobile fields, and hooks up the
 * create-account button. Country choices arrive asynchronously from AsyncAPI's GETCOUNTRIES call
 * and are placed behind a placeholder entry. On click, the form is validated in a fixed order, the
 * age is computed with getDiffYears, and a REGISTER request is sent; a positive id in the reply
 * moves on to VerifyAccountFragment with the filled UserInfo. A RegisterItem handed to getInstance
 * prefills and locks the matching fields, while onAttach and onDetach toggle the help menu item
 * and Up navigation on the host LoginActivity.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.zennelio.app.data.RegisterItem;
import com.zennelio.app.data.UserInfo;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by LoginActivity: onCreateView, onAttach and onDetach cast the host to it
 * to reach its action bar and menu.
 */
public class RegisterFragment extends Fragment {

	/**
	 * Wraps a Date in a Calendar built with Locale.US so getDiffYears can read year, month and day
	 * fields from it.
	 */
	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	/**
	 * Counts whole years from last up to first: the year difference drops by one when last's month
	 * and day fall later in the year than first's. For example, with first in March and last in
	 * May sixteen years earlier, diff starts at 16 and drops to 15 because May's month index is
	 * higher than March's. The create button passes the current time as first and the birth date
	 * as last, so the result is the age.
	 */
	public static int getDiffYears(Date first, Date last) {
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = a.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (b.get(Calendar.MONTH) > a.get(Calendar.MONTH)
				|| (b.get(Calendar.MONTH) == a.get(Calendar.MONTH) && b
						.get(Calendar.DATE) > a.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	/**
	 * Stores the optional prefill data under the "reg" key, which onCreateView reads back; reg may
	 * be null, and then no fields are prefilled.
	 */
	public static RegisterFragment getInstance(RegisterItem reg) {
		RegisterFragment f = new RegisterFragment();
		Bundle b = new Bundle();
		b.putSerializable("reg", reg);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_register, null);

		((LoginActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.create_new_account);

		// Null when no arguments or no "reg" entry were given, which skips the whole prefill block
		// at the end of this method.
		final RegisterItem reg = getArguments() != null
				&& getArguments().getSerializable("reg") != null ? (RegisterItem) getArguments()
				.getSerializable("reg") : null;

		final EditText editFirstName = (EditText) view
				.findViewById(R.id.editFirstName);
		final EditText editSurname = (EditText) view
				.findViewById(R.id.editSurname);
		final EditText editEmail = (EditText) view.findViewById(R.id.editEmail);
		final EditText editEmailConfirm = (EditText) view
				.findViewById(R.id.editEmailConfirm);
		final EditText editMobile = (EditText) view
				.findViewById(R.id.editMobileNo);
		final EditText editMobileConfirm = (EditText) view
				.findViewById(R.id.editMobileNoConfirm);
		final EditText editReferalCode = (EditText) view
				.findViewById(R.id.editReferalCode);
		final EditText editNationalID = (EditText) view
				.findViewById(R.id.editNationalId);

		// list of days
		final Spinner spinnerDay = (Spinner) view
				.findViewById(R.id.spinnerDay);
		// Position 0 holds a label; the create button treats position 0 as no choice made, and the
		// prefill search compares the entries "1" to "31" against the parsed day.
		ArrayList<String> listDay = new ArrayList<String>();
		listDay.add("Day");
		for (int i = 1; i <= 31; i++) {
			listDay.add(String.valueOf(i));
		}

		spinnerDay.setAdapter(new StringSpinnerAdapter(getActivity(), listDay));

		// list of months
		final Spinner spinnerMonth = (Spinner) view
				.findViewById(R.id.spinnerMonth);
		// Same layout as the day list: a label at position 0 followed by "1" to "12", so the list
		// position equals the month number.
		ArrayList<String> listMonth = new ArrayList<String>();
		listMonth.add("Month");
		for (int i = 1; i <= 12; i++) {
			listMonth.add(String.valueOf(i));
		}

		spinnerMonth.setAdapter(new MonthSpinnerAdapter(getActivity(),
				listMonth));

		// list of years
		final Spinner spinnerYear = (Spinner) view
				.findViewById(R.id.spinnerYear);
		// Years run downward from end_year to start_year after the label, so the newest year sits
		// right under it; a birth year outside this range can be neither selected nor prefilled.
		ArrayList<String> listYear = new ArrayList<String>();
		listYear.add("Year");

		for (int i = getActivity().getResources().getInteger(R.integer.end_year); i >= getActivity()
				.getResources().getInteger(R.integer.start_year); i--) {
			listYear.add(String.valueOf(i));
		}

		spinnerYear.setAdapter(new StringSpinnerAdapter(getActivity(),
				listYear));

		// list of country
		final Spinner spinnerCountry = (Spinner) view
				.findViewById(R.id.spinnerCountry);
		// Neither callback does anything; the chosen country is read straight from the spinner
		// when the create button is clicked.
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
			
		});
		
		new AsyncAPI(this.getActivity(), AsyncAPI.Method.GETCOUNTRIES, true,
				new AsyncAPI.ResultListener() {
					@Override
					public void OnResult(String result) {
						// A null or unreadable result leaves the country spinner without an adapter. In
						// that case the create-account click finds no position (-1) and asks for all fields.
						if (result == null) {
							return;
						}
						// The reply is parsed as a JSON array of CountryItem; a parse or mapping
						// failure is only logged.
						ObjectMapper mapper = new ObjectMapper();
						try {
							List<CountryItem> data = mapper.readValue(result,
									new TypeReference<List<CountryItem>>() {
									});
							// The placeholder with id "-1" goes in at position 0, matching the
							// other spinners' label convention, so the create button's position
							// check rejects it.
							CountryItem selectCountry = new CountryItem();
							selectCountry.id = "-1";
							selectCountry.name = "Select your country";
							data.add(0, selectCountry);
							spinnerCountry.setAdapter(new CountrySpinnerAdapter(
									RegisterFragment.this.getActivity(), data));
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).execute();

		// title list
		final Spinner spinnerTitle = (Spinner) view
				.findViewById(R.id.spinnerTitle);
		// Title choices come from the list_title array; the create button treats position 0 as
		// unchosen, and the prefill block selects position 1 or 2 from the gender.
		spinnerTitle.setAdapter(new StringSpinnerAdapter(this.getActivity(),
				this.getResources().getStringArray(R.array.list_title)));

		// Checks run only when the field loses focus with some text in it: a bad format gets the
		// error icon, and a well-formed address is compared with the confirmation field only if
		// that field already has text.
		editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !editEmail.getText().toString().equals("")) {
					if (!editEmail
							.getText()
							.toString()
							.matches(
									android.util.Patterns.EMAIL_ADDRESS
											.pattern())) {
						ErrorDialog
								.showToast(
										RegisterFragment.this.getActivity(),
										getString(R.string.email_field_have_incorrect_format_));
						editEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.ic_inputerror, 0);
					} else {
						// On a mismatch both fields get the error icon; otherwise only this field
						// is marked ok, leaving the confirmation field's icon to its own listener.
						if (!editEmail
								.getText()
								.toString()
								.equals(editEmailConfirm.getText().toString())
								&& editEmailConfirm.getText().toString()
										.length() > 0) {
							ErrorDialog.showToast(
									RegisterFragment.this.getActivity(),
									getString(R.string.emails_don_t_match_));
							editEmail.setCompoundDrawablesWithIntrinsicBounds(
									0, 0, R.drawable.ic_inputerror, 0);
							editEmailConfirm
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, R.drawable.ic_inputerror, 0);
						} else {
							editEmail.setCompoundDrawablesWithIntrinsicBounds(
									0, 0, R.drawable.ic_inputok, 0);
						}
					}
				}
			}
		});

		// Compares on every focus loss, even when both fields are empty; two empty fields are
		// equal and so get the ok icon.
		editEmailConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!editEmail
							.getText()
							.toString()
							.equals(editEmailConfirm.getText().toString())) {
						ErrorDialog.showToast(
								RegisterFragment.this.getActivity(),
								getString(R.string.emails_don_t_match_));
						editEmailConfirm
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_inputerror, 0);
					} else {
						editEmailConfirm
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_inputok, 0);
					}
				}
			}
		});

		// The number must start with exactly one leading zero: a number beginning "07" goes on to
		// the pattern check, while one beginning "00" or "+" falls to the else branch, which shows
		// a toast without changing the icon.
		editMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !editMobile.getText().toString().equals("")) {
					if (editMobile.getText().toString().startsWith("0")
							&& !editMobile.getText().toString()
									.startsWith("00")) {

						if (!editMobile
								.getText()
								.toString()
								.matches(android.util.Patterns.PHONE.pattern())) {
							ErrorDialog
									.showToast(
											RegisterFragment.this.getActivity(),
											getString(R.string.phone_field_have_incorrect_format_));
							editMobile
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, R.drawable.ic_inputerror, 0);
						} else {
							// Same pairing rule as the email field: a mismatch is flagged only
							// when the confirmation already has text, and then both fields get the
							// error icon.
							if (!editMobile
									.getText()
									.toString()
									.equals(editMobileConfirm.getText()
											.toString())
									&& editMobileConfirm.getText().toString()
											.length() > 0) {
								ErrorDialog
										.showToast(
												RegisterFragment.this
														.getActivity(),
												getString(R.string.phones_don_t_match_));
								editMobile
										.setCompoundDrawablesWithIntrinsicBounds(
												0, 0, R.drawable.ic_inputerror,
												0);
								editMobileConfirm
										.setCompoundDrawablesWithIntrinsicBounds(
												0, 0, R.drawable.ic_inputerror,
												0);
							} else {
								editMobile
										.setCompoundDrawablesWithIntrinsicBounds(
												0, 0, R.drawable.ic_inputok, 0);
							}
						}

					} else {
						ErrorDialog
								.showToast(
										RegisterFragment.this.getActivity(),
										getString(R.string.phone_field_have_incorrect_format_));
					}
				}
			}
		});

		editMobileConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// All three conditions must hold for the error; the else branch also runs when the
				// field gains focus, when it is empty, or when the numbers match, and each of
				// those cases sets the ok icon.
				if (!hasFocus
						&& !editMobile
								.getText()
								.toString()
								.equals(editMobileConfirm.getText().toString())
						&& editMobileConfirm.getText().toString().length() > 0) {
					ErrorDialog.showToast(
							RegisterFragment.this.getActivity(),
							getString(R.string.phones_don_t_match_));
					editMobile
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.ic_inputerror, 0);
					editMobileConfirm
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.ic_inputerror, 0);
				} else {
					editMobileConfirm
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.ic_inputok, 0);
				}
			}
		});

		view.findViewById(R.id.buttonCreateAccount).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// If the button takes focus, the edit field that had it loses focus and
						// its listener above runs before the checks below.
						v.requestFocus();

						// The checks stop at the first failure, in this order: required choices
						// and national ID, email format, email match, mobile prefix and pattern,
						// mobile match, then age. First name and surname are not checked for
						// emptiness.
						if (spinnerDay.getSelectedItemPosition() == 0
								|| spinnerMonth.getSelectedItemPosition() == 0
								|| spinnerYear.getSelectedItemPosition() == 0
								|| spinnerCountry.getSelectedItemPosition() <= 0
								|| spinnerTitle.getSelectedItemPosition() == 0
								|| editNationalID.getText().toString().trim()
										.length() == 0) {
							ErrorDialog
									.show(RegisterFragment.this.getActivity(),
											RegisterFragment.this
													.getActivity()
													.getString(
															R.string.please_fill_all_fields));
							return;
						}

						// The format check uses the untrimmed text, while the match check below
						// compares trimmed values, so an address with a trailing space fails here
						// first.
						if (!editEmail
								.getText()
								.toString()
								.matches(
										android.util.Patterns.EMAIL_ADDRESS
												.pattern())) {
							ErrorDialog.show(
									RegisterFragment.this.getActivity(),
									RegisterFragment.this
											.getActivity()
											.getString(
													R.string.email_field_have_incorrect_format_));
							return;
						}

						if (!editEmail
								.getText()
								.toString()
								.trim()
								.equals(editEmailConfirm.getText().toString()
										.trim())) {
							ErrorDialog.show(
									RegisterFragment.this.getActivity(),
									RegisterFragment.this.getActivity()
											.getString(
													R.string.emails_don_t_match_));
							return;
						}

						// The same single-leading-zero rule as the focus listener; a failed prefix
						// is reported as a toast, while a failed pattern opens an error dialog.
						if (editMobile.getText().toString().startsWith("0")
								&& !editMobile.getText().toString()
										.startsWith("00")) {
							if (!editMobile
									.getText()
									.toString()
									.matches(
											android.util.Patterns.PHONE
													.pattern())) {
								ErrorDialog
										.show(RegisterFragment.this
												.getActivity(),
												RegisterFragment.this
														.getActivity()
														.getString(
																R.string.phone_field_have_incorrect_format_));
								return;
							}
						} else {
							ErrorDialog
									.showToast(
											RegisterFragment.this.getActivity(),
											getString(R.string.phone_field_have_incorrect_format_));
							return;
						}

						if (!editMobile
								.getText()
								.toString()
								.trim()
								.equals(editMobileConfirm.getText().toString()
										.trim())) {
							ErrorDialog.show(
									RegisterFragment.this.getActivity(),
									RegisterFragment.this
											.getActivity()
											.getString(
													R.string.phones_don_t_match_));
							return;
						}

						final String title = spinnerTitle.getSelectedItem()
								.toString();
						final String firstname = editFirstName.getText()
								.toString().trim();
						final String surname = editSurname.getText()
								.toString().trim();
						// Joins the selected items' text as year-month-day with no zero padding,
						// so month 7 and day 4 appear as "7" and "4", and the string is sent to
						// the server in that form.
						final String date_of_birth = spinnerYear
								.getSelectedItem().toString()
								+ "-"
								+ spinnerMonth.getSelectedItem().toString()
								+ "-"
								+ spinnerDay.getSelectedItem().toString();
						// locale keeps the selected CountryItem's toString text for UserInfo,
						// while the REGISTER request sends the item's id instead.
						final String locale = spinnerCountry.getSelectedItem()
								.toString();
						final String email = editEmail.getText().toString()
								.trim();
						final String mobile_no = editMobile.getText()
								.toString().trim();

						Date now = new Date();
						Date birthdate = null;
						try {
							// The "yyyy-MM-dd" pattern also parses the unpadded month and day
							// built above.
							birthdate = new SimpleDateFormat("yyyy-MM-dd")
									.parse(date_of_birth);
						} catch (ParseException e) {
						}

						// Now goes first so the count runs up from the birth date; the result is
						// compared with the min_age resource below.
						int age = getDiffYears(now, birthdate);

						if (age < getActivity().getResources().getInteger(
								R.integer.min_age)) {
							ErrorDialog.show(
									RegisterFragment.this.getActivity(),
									"You should be at least 16 years to continue!");
							return;
						}

						final UserInfo user = new UserInfo();
						user.title = title;
						user.firstname = firstname;
						user.surname = surname;
						user.date_of_birth = date_of_birth;
						user.mobile_no = mobile_no;
						user.locale = locale;
						user.email = email;
						// rating and status are fixed for every new account, and username reuses
						// the trimmed mobile number.
						user.rating = "1";
						user.status = "Active";
						user.username = mobile_no;
						user.referral_code = editReferalCode.getText()
								.toString();
						// An empty referral code is sent as "0"; the code is not trimmed, so
						// whitespace alone is kept as typed.
						if (user.referral_code.length() == 0)
							user.referral_code = "0";

						user.national_id = editNationalID.getText().toString()
								.trim();

						// The request arguments are positional, so reordering them changes which
						// value AsyncAPI receives at each position; the country is sent as the
						// selected CountryItem's id.
						new AsyncAPI(RegisterFragment.this.getActivity(),
								AsyncAPI.Method.REGISTER, true, new AsyncAPI.ResultListener() {

									@Override
									public void OnResult(String result) {
										// A null reply still opens the error dialog before
										// stopping.
										if (result == null) {
											ErrorDialog
													.show(RegisterFragment.this
															.getActivity(),
															result);
											return;
										}

										try {
											JSONObject json = new JSONObject(
													result);
											// optInt gives 0 when "id" is missing or not numeric,
											// so only a positive id counts as success; any other
											// reply ends here with no message and no navigation.
											int id = json.optInt("id");
											if (id > 0) {
												user.id = json.getString("id");
												// Replacing R.id.main and adding to the back stack
												// lets Back return to this form; the user object
												// carries the new id into VerifyAccountFragment.
												RegisterFragment.this
														.getFragmentManager()
														.beginTransaction()
														.replace(
																R.id.main,
																VerifyAccountFragment
																		.getInstance(user))
														.addToBackStack(null)
														.commit();
											}
										} catch (JSONException e) {
											// A reply that is not a JSON object is shown to the
											// user as raw text.
											ErrorDialog.show(
													RegisterFragment.this
															.getActivity(),
													result);
										}
									}
								}).execute(user.title, user.firstname,
								user.surname, user.date_of_birth,
								((CountryItem) spinnerCountry.getSelectedItem()).id,
								user.mobile_no, user.email, user.rating,
								user.username, user.referral_code, user.national_id);
					}
				});

		// Each non-null prefill value is written into its field, and the field is disabled so it
		// can't be edited; null values leave the field open.
		if (reg != null) {
			if (reg.firstName != null) {
				editFirstName.setText(reg.firstName);
				editFirstName.setEnabled(false);
			}

			if (reg.lastName != null) {
				editSurname.setText(reg.lastName);
				editSurname.setEnabled(false);
			}

			if (reg.gender != null) {
				// Any gender other than "male" selects position 2.
				spinnerTitle.setSelection(reg.gender.equals("male") ? 1 : 2);
				spinnerTitle.setEnabled(false);
			}

			if (reg.email != null) {
				editEmail.setText(reg.email);
				// Both email fields get the same value, so the match checks on click pass.
				editEmailConfirm.setText(reg.email);
				editEmail.setEnabled(false);
				editEmailConfirm.setEnabled(false);
			}

			if (reg.dob != null) {
				// The prefill date uses month/day/year order, unlike the year-month-day string
				// built for the request.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				try {
					Date dob = sdf.parse(reg.dob);
					if (dob != null) {
						// Date's getters give the year minus 1900 and a month counted from 0,
						// hence the adjustments.
						int d = dob.getDate();
						int m = dob.getMonth() + 1;
						int y = dob.getYear() + 1900;

						// Each loop looks for the spinner entry whose text equals the number and
						// locks that spinner; with no match, such as a year outside the list, the
						// spinner stays at its label and stays enabled.
						for (int i = 0; i < spinnerDay.getCount(); i++) {
							if (spinnerDay.getItemAtPosition(i).equals(
									String.valueOf(d))) {
								spinnerDay.setSelection(i);
								spinnerDay.setEnabled(false);
								break;
							}
						}

						for (int i = 0; i < spinnerMonth.getCount(); i++) {
							if (spinnerMonth.getItemAtPosition(i).equals(
									String.valueOf(m))) {
								spinnerMonth.setSelection(i);
								spinnerMonth.setEnabled(false);
								break;
							}
						}

						for (int i = 0; i < spinnerYear.getCount(); i++) {
							if (spinnerYear.getItemAtPosition(i).equals(
									String.valueOf(y))) {
								spinnerYear.setSelection(i);
								spinnerYear.setEnabled(false);
								break;
							}
						}
					}
				} catch (ParseException e) {
				}
			}
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The help menu item is shown while this form is attached, and Up navigation is turned on;
		// onDetach turns both off again.
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).menu.findItem(R.id.action_help)
					.setVisible(true);
		}

		((LoginActivity) activity).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Undoes onAttach's changes to the host's menu and action bar.
	 */
	@Override
	public void onDetach() {
		((LoginActivity) this.getActivity()).menu.findItem(R.id.action_help)
				.setVisible(false);
		((LoginActivity) this.getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(false);
		super.onDetach();
	}
}
