/*
 * Covers account creation from the login screen's register options. One test fills the email form
 * field by field and checks that each wrong value is refused with its own message, in a fixed
 * order, before a valid form moves on to verification and an SMS code is sent. Another points the
 * auth URL at a call that returns an object instead of a country list, then checks that the
 * register and forgot-password forms cannot be submitted. The last signs a user into Session and
 * checks that the form is filled from that profile and locked.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.screen;
import static com.zennelio.app.TestSupport.select;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.zennelio.app.fragment.auth.ForgotPasswordFragment;
import com.zennelio.app.fragment.auth.RegisterFragment;
import com.zennelio.app.fragment.auth.RegisterOptionsFragment;
import com.zennelio.app.fragment.auth.VerifyAccountFragment;
import com.zennelio.app.network.API;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

	/**
	 * Set by openRegisterOptions, and also directly in one test, and read by the waits, so each
	 * check works on the activity opened last.
	 */
	private LoginActivity activity;

	/**
	 * Clears the Session sign-in after each test so a signed-in user does not carry into the next
	 * one.
	 */
	@After
	public void signOut() {
		Session.signIn(null);
	}

	/** Login screen, "create account", then one of the register options. */
	private Fragment openRegisterOptions() throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		screen(activity).findViewById(R.id.buttonCreateAccount).performClick();
		waitFor(() -> current(activity) instanceof RegisterOptionsFragment);
		return current(activity);
	}

	/**
	 * Clicks the form's create button and returns the message of the dialog then shown, for checks
	 * made without a request.
	 */
	private String submit(View form) {
		form.findViewById(R.id.buttonCreateAccount).performClick();
		return dialogMessage();
	}

	@Test
	public void theFormChecksEachFieldThenGoesToVerify() throws Exception {
		openRegisterOptions().getView().findViewById(R.id.buttonUseEmail).performClick();
		// Waits until the country spinner holds more than one entry, meaning the country list has
		// loaded.
		waitFor(() -> current(activity) instanceof RegisterFragment && ((Spinner) screen(activity).findViewById(R.id.spinnerCountry)).getCount() > 1);
		View form = screen(activity);
		// An untouched form is refused first, with the fill-all-fields message.
		assertEquals(activity.getString(R.string.please_fill_all_fields), submit(form));

		String mobile = TestSupport.newMobile();
		select(form, R.id.spinnerTitle, "Mrs");
		type(form, R.id.editFirstName, "Thandi");
		type(form, R.id.editSurname, "Nkosi");
		select(form, R.id.spinnerDay, "9");
		select(form, R.id.spinnerMonth, "3");
		select(form, R.id.spinnerYear, "2011");
		select(form, R.id.spinnerCountry, "South Africa");
		type(form, R.id.editNationalId, "9103095009087");
		type(form, R.id.editEmail, "thandi.example.com");
		type(form, R.id.editEmailConfirm, "thandi.example.com");
		type(form, R.id.editMobileNo, mobile);
		type(form, R.id.editMobileNoConfirm, mobile);
		// Both emails lack an @, so the format check fails before the match check is reached.
		assertEquals(activity.getString(R.string.email_field_have_incorrect_format_), submit(form));
		type(form, R.id.editEmail, "thandi@example.com");
		// The emails now differ, so the match check fails.
		assertEquals(activity.getString(R.string.emails_don_t_match_), submit(form));
		type(form, R.id.editEmailConfirm, "thandi@example.com");

		// Replacing the leading 0 with 00 gives a number the format check refuses, and the refusal
		// comes as a toast.
		type(form, R.id.editMobileNo, "00" + mobile.substring(1));
		form.findViewById(R.id.buttonCreateAccount).performClick();
		assertEquals(activity.getString(R.string.phone_field_have_incorrect_format_), ShadowToast.getTextOfLatestToast());
		type(form, R.id.editMobileNo, mobile);
		type(form, R.id.editMobileNoConfirm, mobile + "1");
		assertEquals(activity.getString(R.string.phones_don_t_match_), submit(form));
		type(form, R.id.editMobileNoConfirm, mobile);
		// Born in 2011 the user is under 16, and this is the last check before sending.
		assertEquals("You should be at least 16 years to continue!", submit(form));

		// With 1991 every check passes, and the form goes on to verification.
		select(form, R.id.spinnerYear, "1991");
		form.findViewById(R.id.buttonCreateAccount).performClick();
		waitFor(() -> current(activity) instanceof VerifyAccountFragment);
		assertTrue(((TextView) screen(activity).findViewById(R.id.textWeHaveSent)).getText().toString().contains(mobile));
		// The SMS sent to the new number carries a six-digit code.
		assertTrue(TestSupport.lastSmsCode(mobile).matches("\\d{6}"));
	}

	@Test
	public void withAnUnreadableCountryListTheRegisterAndForgotFormsAskForAllFields() throws Exception {
		String url = API.URL_AUTH;
		// URL_AUTH is static, so the change holds for every request until the finally block puts
		// it back.
		API.URL_AUTH = url + "/tos/get"; // the countries request gets an object, not a list
		try {
			openRegisterOptions().getView().findViewById(R.id.buttonUseEmail).performClick();
			// Waits for the form with no dialog showing.
			waitFor(() -> current(activity) instanceof RegisterFragment && dialogMessage() == null);
			View form = screen(activity);
			select(form, R.id.spinnerTitle, "Mr");
			type(form, R.id.editFirstName, "Pieter");
			type(form, R.id.editSurname, "Botha");
			select(form, R.id.spinnerDay, "2");
			select(form, R.id.spinnerMonth, "4");
			select(form, R.id.spinnerYear, "1980");
			type(form, R.id.editNationalId, "8004025009087");
			for (int id : new int[] { R.id.editEmail, R.id.editEmailConfirm }) type(form, id, "pieter@example.com");
			for (int id : new int[] { R.id.editMobileNo, R.id.editMobileNoConfirm }) type(form, id, "0721234567");
			// Without a loaded country the form is still refused as incomplete, even with every
			// other field filled.
			assertEquals(activity.getString(R.string.please_fill_all_fields), submit(form));

			// A new login activity is built to reach forgot password from the start.
			activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			screen(activity).findViewById(R.id.textForgotPassword).performClick();
			waitFor(() -> current(activity) instanceof ForgotPasswordFragment && dialogMessage() == null);
			View forgot = screen(activity);
			select(forgot, R.id.spinnerDay, "2");
			select(forgot, R.id.spinnerMonth, "4");
			select(forgot, R.id.spinnerYear, "1980");
			type(forgot, R.id.editMobileNo, "0721234567");
			forgot.findViewById(R.id.buttonResetPassword).performClick();
			// The forgot form is refused the same way while the list is missing.
			assertEquals(activity.getString(R.string.please_fill_all_fields), dialogMessage());
		} finally {
			API.URL_AUTH = url;
		}
	}

	@Test
	public void facebookFillsAndLocksTheFormOnlyWhenSignedIn() throws Exception {
		View options = openRegisterOptions().getView();
		// With no signed-in user, the Facebook button leaves the options screen in place.
		options.findViewById(R.id.buttonFacebook).performClick();
		TestSupport.waitFor(() -> true);
		assertTrue(current(activity) instanceof RegisterOptionsFragment);

		// The GraphUser stub supplies the name, birthday, gender and email; every other property
		// comes back null.
		Session.signIn(new GraphUser() {
			public String getFirstName() { return "Sipho"; }
			public String getLastName() { return "Dlamini"; }
			public String getUsername() { return "sipho.dlamini"; }
			public String getBirthday() { return "07/21/1985"; }
			public Object getProperty(String name) { return name.equals("gender") ? "male" : name.equals("email") ? "sipho@example.com" : null; }
		});
		options.findViewById(R.id.buttonFacebook).performClick();
		waitFor(() -> current(activity) instanceof RegisterFragment && current(activity).getView() != null);
		View form = screen(activity);
		TextView firstName = (TextView) form.findViewById(R.id.editFirstName);
		assertEquals("Sipho", firstName.getText().toString());
		// Fields filled from the profile are disabled.
		assertFalse(firstName.isEnabled());
		assertEquals("sipho@example.com", ((TextView) form.findViewById(R.id.editEmailConfirm)).getText().toString());
		// Gender "male" selects title position 1.
		assertEquals(1, ((Spinner) form.findViewById(R.id.spinnerTitle)).getSelectedItemPosition());
		// The year from the birthday, 1985, is chosen in the year spinner, and that spinner is
		// locked.
		assertEquals("1985", ((Spinner) form.findViewById(R.id.spinnerYear)).getSelectedItem());
		assertFalse(form.findViewById(R.id.spinnerYear).isEnabled());
	}
}
