package com.zennelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zennelio.app.fragment.auth.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void startsOnTheLoginScreen() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main);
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
		View root = activity.getSupportFragmentManager().findFragmentById(R.id.main).getView();
		TestSupport.type(root, R.id.editMobileNo, "0820000001");
		TestSupport.type(root, R.id.editPasscode, "   ");
		root.findViewById(R.id.buttonLogin).performClick();
		// A request would put its wait dialog on top of the error.
		assertEquals(activity.getString(R.string.please_fill_all_fields), TestSupport.dialogMessage());
	}
}
