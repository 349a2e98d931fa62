/*
 * Checks the login screen in three cases: the first screen and its fields, a blank passcode caught
 * before any request, and a server round trip that first rejects a wrong passcode and then stores
 * the user and opens the account. Each test builds a fresh LoginActivity through Robolectric and
 * reads the visible fragment through TestSupport.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.screen;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.auth.LoginFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

	/**
	 * The activity must open straight on LoginFragment, with both input fields, a "Login" title
	 * and a help item in its menu.
	 */
	@Test
	public void startsOnTheLoginScreen() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Fragment fragment = current(activity);
		assertTrue(fragment instanceof LoginFragment);
		View root = fragment.getView();
		assertNotNull(root.findViewById(R.id.editMobileNo));
		assertNotNull(root.findViewById(R.id.editPasscode));
		assertEquals("Login", activity.getActionBar().getTitle().toString());
		assertNotNull(activity.menu.findItem(R.id.action_help));
	}

	@Test
	public void loginWithAnEmptyFieldAsksForAllFieldsAndSendsNothing() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = screen(activity);
		type(root, R.id.editMobileNo, "0820000001");
		// Three spaces count as an empty field, so the passcode is treated as unfilled.
		type(root, R.id.editPasscode, "   ");
		root.findViewById(R.id.buttonLogin).performClick();
		// A request would put its wait dialog on top of the error.
		assertEquals(activity.getString(R.string.please_fill_all_fields), dialogMessage());
	}

	@Test
	public void loginShowsTheServersMessageOrStoresTheUserAndOpensTheAccount() throws Exception {
		// A fresh vendor with passcode 246810 gives an account that the wrong passcode 111111
		// cannot open.
		final JSONObject vendor = TestSupport.newVendor("246810");
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = screen(activity);
		type(root, R.id.editMobileNo, vendor.getString("mobile_no"));
		type(root, R.id.editPasscode, "111111");
		root.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> "Mobile number or passcode incorrect".equals(dialogMessage()));
		// A failed login must leave no stored user.
		assertNull(AppSettings.parseUser(activity));

		type(root, R.id.editPasscode, "246810");
		root.findViewById(R.id.buttonLogin).performClick();
		// Success finishes the login screen and starts MyAccountActivity, and the stored user's id
		// matches the vendor's.
		waitFor(activity::isFinishing);
		assertEquals(vendor.getString("id"), AppSettings.parseUser(activity).id);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyAccountActivity.class.getName(), next.getComponent().getClassName());
	}
}
