/*
 * Drives the sign-up screens of LoginActivity under Robolectric against the backend that the app's
 * network client reaches. It covers registering through the form, verifying with the SMS code
 * (typed, resent or read from an incoming SMS broadcast), activating by mobile number, the terms
 * screen, the welcome screen's actions and the forgotten-passcode form. registerThroughForm leaves
 * the verify screen showing in the shared activity field, and most tests start from there. Results
 * that arrive later are awaited with TestSupport.waitFor, while dialogs that a click shows at once
 * are read straight away. SMS codes are read back through TestSupport.lastSmsCode.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.screen;
import static com.zennelio.app.TestSupport.select;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.TopupFragment;
import com.zennelio.app.fragment.auth.ActivateAccountFragment;
import com.zennelio.app.fragment.auth.LoginFragment;
import com.zennelio.app.fragment.auth.RegisterFragment;
import com.zennelio.app.fragment.auth.TermsFragment;
import com.zennelio.app.fragment.auth.VerifyAccountFragment;
import com.zennelio.app.fragment.auth.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest extends AppTest {

	/**
	 * Set by registerThroughForm and reassigned by tests that need a fresh LoginActivity; the
	 * lambdas given to waitFor read this field anew at each poll.
	 */
	private LoginActivity activity;

	/** Registers a new vendor through the form and lands on the verify screen; gives the mobile number. */
	private String registerThroughForm() throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.main, new RegisterFragment()).commit();
		// Until the commit has run and the view exists, screen(...) or the cast throws a
		// RuntimeException, which waitFor swallows and retries. It also waits for more than one
		// country entry, so that select can find South Africa.
		waitFor(() -> ((Spinner) screen(activity).findViewById(R.id.spinnerCountry)).getCount() > 1);
		View form = screen(activity);
		String mobile = TestSupport.newMobile();
		select(form, R.id.spinnerTitle, "Mr");
		type(form, R.id.editFirstName, "Lebo");
		type(form, R.id.editSurname, "Mokoena");
		select(form, R.id.spinnerDay, "1");
		select(form, R.id.spinnerMonth, "12");
		select(form, R.id.spinnerYear, "1988");
		select(form, R.id.spinnerCountry, "South Africa");
		type(form, R.id.editNationalId, "8812015009087");
		// Each field and its confirmation field get the same value.
		for (int id : new int[] { R.id.editEmail, R.id.editEmailConfirm }) type(form, id, "lebo@example.com");
		for (int id : new int[] { R.id.editMobileNo, R.id.editMobileNoConfirm }) type(form, id, mobile);
		form.findViewById(R.id.buttonCreateAccount).performClick();
		// The switch to the verify screen is awaited rather than checked right after the click.
		waitFor(() -> current(activity) instanceof VerifyAccountFragment);
		return mobile;
	}

	/**
	 * Fills the code and the passcode into both passcode fields, then presses activate. It does
	 * not wait, so callers wait for the dialog or screen that follows.
	 */
	private void activate(View verify, String code, String passcode) {
		type(verify, R.id.editVerifyCode, code);
		type(verify, R.id.editPasscode, passcode);
		type(verify, R.id.editPasscodeConfirm, passcode);
		verify.findViewById(R.id.buttonActivate).performClick();
	}

	/** An SMS-DELIVER PDU (GSM 7-bit) from the given sender. */
	private static byte[] deliverPdu(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// An empty service-centre address length, then the first octet, the sender's length in
		// digits and its type-of-address byte, in the order the SMS-DELIVER layout gives them.
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits go in swapped pairs and are padded with F when their count is odd: 27820001234
		// has 11 digits, becomes 27820001234F, and its first pair 27 is written as 0x72.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier and data coding scheme; a zero scheme selects the GSM default 7-bit
		// alphabet that stringToGsm7BitPacked produces.
		pdu.write(0x00);
		pdu.write(0x00);
		// Seven octets fill the service-centre timestamp.
		for (int i = 0; i < 7; i++) pdu.write(0x10);
		// The packed result begins with the septet count, which serves as the PDU's user-data
		// length.
		byte[] userData = GsmAlphabet.stringToGsm7BitPacked(body);
		pdu.write(userData, 0, userData.length);
		return pdu.toByteArray();
	}

	@Test
	public void aNewUserVerifiesWithTheSmsCodeAndIsWelcomed() throws Exception {
		String mobile = registerThroughForm();
		View verify = screen(activity);
		String code = TestSupport.lastSmsCode(mobile);
		// Sends a code that is certain to be wrong: 000000, or 111111 when the real code is
		// 000000. The dialog is then matched on the word code, ignoring case.
		activate(verify, code.equals("000000") ? "111111" : "000000", "135790");
		waitFor(() -> dialogMessage() != null && dialogMessage().toLowerCase().contains("code"));

		// Resend issues a new code; the wait ends once the latest outbox line for this number
		// carries a different code.
		verify.findViewById(R.id.buttonResend).performClick();
		waitFor(() -> !code.equals(TestSupport.lastSmsCode(mobile)));
		String resent = TestSupport.lastSmsCode(mobile);
		// Delivers the resent code as an incoming SMS; the wait below passes only once the app
		// itself puts that code into the code field.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu("27820001234", "Your Zennelio verification code is " + resent) })
				.putExtra("format", "3gpp");
		activity.sendBroadcast(sms);
		waitFor(() -> resent.equals(((TextView) verify.findViewById(R.id.editVerifyCode)).getText().toString()));

		// Activating with the right code stores the user, whose mobile_no must be the registered
		// number.
		activate(verify, resent, "135790");
		waitFor(() -> current(activity) instanceof WelcomeFragment);
		assertEquals(mobile, AppSettings.parseUser(activity).mobile_no);
	}

	@Test
	public void activateAccountVerifiesByMobileNumber() throws Exception {
		String mobile = registerThroughForm();
		// A fresh LoginActivity reaches the verify screen through the activate-account button;
		// there the username field is visible and takes the mobile number.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		screen(activity).findViewById(R.id.buttonActivateAccount).performClick();
		waitFor(() -> current(activity) instanceof VerifyAccountFragment);
		View verify = screen(activity);
		assertEquals(View.VISIBLE, verify.findViewById(R.id.editUsername).getVisibility());
		type(verify, R.id.editUsername, mobile);
		activate(verify, TestSupport.lastSmsCode(mobile), "975310");
		waitFor(() -> current(activity) instanceof WelcomeFragment);
		// No username was entered on the form, yet the stored username is expected to equal the
		// mobile number.
		assertEquals(mobile, AppSettings.parseUser(activity).username);
	}

	@Test
	public void theActivateScreenWithoutAUserSaysThereIsNoAccount() throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// getInstance(null) opens the activate screen with no user. The dialog is read right after
		// the click, with no wait.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.main, ActivateAccountFragment.getInstance(null)).commit();
		waitFor(() -> current(activity) instanceof ActivateAccountFragment);
		activate(screen(activity), "123456", "246810");
		assertEquals(activity.getString(R.string.no_account_to_verify_), dialogMessage());
	}

	@Test
	public void termsLoadAndMustBeAgreed() throws Exception {
		registerThroughForm();
		screen(activity).findViewById(R.id.buttonTerms).performClick();
		// The wait also needs the terms text to be non-empty, because the text can arrive after
		// the fragment is shown.
		waitFor(() -> current(activity) instanceof TermsFragment
				&& ((TextView) screen(activity).findViewById(R.id.textTerms)).getText().length() > 0);
		// Disagreeing shows its dialog at once and keeps the terms screen, so the agree button is
		// still there to click.
		screen(activity).findViewById(R.id.buttonDisagree).performClick();
		assertEquals(activity.getString(R.string.you_should_agree_with_our_terms_conditions_to_continue_), dialogMessage());
		screen(activity).findViewById(R.id.buttonAgree).performClick();
		waitFor(() -> current(activity) instanceof VerifyAccountFragment);
	}

	@Test
	public void welcomeSkipsTopsUpOrShares() throws Exception {
		String mobile = registerThroughForm();
		activate(screen(activity), TestSupport.lastSmsCode(mobile), "112233");
		waitFor(() -> current(activity) instanceof WelcomeFragment);

		// activity.menu is the options menu that the activity keeps; the share item must be
		// visible on the welcome screen.
		assertTrue(activity.menu.findItem(R.id.action_share).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// The share action starts a chooser. The share intent itself is the chooser's
		// EXTRA_INTENT, and its text is share_message filled in with the user's referral code.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_message, AppSettings.parseUser(activity).referral_code),
				share.getStringExtra(Intent.EXTRA_TEXT));

		screen(activity).findViewById(R.id.buttonSkip).performClick();
		// getNextStartedActivity takes started intents in order, so the skip intent must be read
		// before top-up is clicked.
		Intent skip = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyAccountActivity.class.getName(), skip.getComponent().getClassName());
		// Skip also finishes LoginActivity, yet its view still takes the top-up click below.
		assertTrue(activity.isFinishing());
		screen(activity).findViewById(R.id.buttonTopUp).performClick();
		// The top-up intent is handed to a new MyAccountActivity, which must show TopupFragment in
		// its container.
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TopupFragment);
	}

	@Test
	public void forgotPasswordSendsANewPasscodeOnlyWhenDetailsMatch() throws Exception {
		// newVendor registers through the backend with date of birth 1990-5-17 and passcode
		// 123123, and returns the signed-in user's JSON.
		String mobile = TestSupport.newVendor("123123").getString("mobile_no");
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		screen(activity).findViewById(R.id.textForgotPassword).performClick();
		waitFor(() -> ((Spinner) screen(activity).findViewById(R.id.spinnerCountry)).getCount() > 1);
		View form = screen(activity);
		// The first attempt selects 17/5/1991, so its date differs from the registered 1990-5-17
		// only in the year.
		select(form, R.id.spinnerDay, "17");
		select(form, R.id.spinnerMonth, "5");
		select(form, R.id.spinnerYear, "1991");
		select(form, R.id.spinnerCountry, "South Africa");
		type(form, R.id.editMobileNo, mobile);
		form.findViewById(R.id.buttonResetPassword).performClick();
		// The wait passes over a dialog reading please wait, so it ends on the reply's dialog;
		// that reply must not be the reset message.
		waitFor(() -> dialogMessage() != null && !dialogMessage().equals(activity.getString(R.string.please_wait_)));
		assertNotEquals(activity.getString(R.string.password_was_reseted_), dialogMessage());

		// Holds the latest SMS code before the retry; after a successful reset, a newer SMS must
		// be there.
		String code = TestSupport.lastSmsCode(mobile);
		// The year 1990 now matches the registered date of birth.
		select(form, R.id.spinnerYear, "1990");
		form.findViewById(R.id.buttonResetPassword).performClick();
		waitFor(() -> activity.getString(R.string.password_was_reseted_).equals(dialogMessage()));
		assertNotEquals(code, TestSupport.lastSmsCode(mobile));
		// Pressing the dialog's positive button leads back to the login screen.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> current(activity) instanceof LoginFragment);
	}
}
