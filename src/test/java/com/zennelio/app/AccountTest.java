package com.zennelio.app;

import static com.zennelio.app.TestSupport.call;
import static com.zennelio.app.TestSupport.clickDialogButton;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.openAccount;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.app.adapter.NavigationDrawerAdapter;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.BankDetailsFragment;
import com.zennelio.app.fragment.CashTopUpFragment;
import com.zennelio.app.fragment.FindOutletFragment;
import com.zennelio.app.fragment.TopupFragment;
import com.zennelio.app.fragment.UpgradePlanFragment;
import com.zennelio.app.menu.NotificationsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	private MyAccountActivity activity;

	private Fragment in(int container) {
		return activity.getSupportFragmentManager().findFragmentById(container);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void overviewShowsBalancesStarsAndUnreadCount() throws Exception {
		activity = openAccount(TestSupport.login("0820000001", "123456"));
		waitFor(() -> text(R.id.textVendingBalance).length() > 0 && activity.findViewById(R.id.layoutNotify).getVisibility() == View.VISIBLE);
		assertEquals("R1,000.00", text(R.id.textVendingBalance));
		assertEquals("R26.71", text(R.id.textCommission));
		assertEquals("Free", text(R.id.textMySubscription));
		assertEquals("2", text(R.id.textNotificationCount));
		assertEquals("2", NavigationDrawerAdapter.notifyCount);
		int rating = Integer.parseInt(AppSettings.parseAccount(activity).rating);
		assertEquals(R.drawable.ic_star_red, shadowOf(((ImageView) activity.findViewById(R.id.star1)).getDrawable()).getCreatedFromResId());
		assertEquals(rating >= 5 ? R.drawable.ic_star_red : R.drawable.ic_star_grey,
				shadowOf(((ImageView) activity.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.buttonRequestCredit).performClick();
		assertEquals(activity.getString(R.string.you_do_not_currently_qualify_for_a_credit_facility_please_try_again_later_), dialogMessage());

		// a stored account with no rating still opens, showing what it can
		JSONObject stored = new JSONObject(AppSettings.getAccount(activity)).put("rating", "");
		AppSettings.setAccount(activity, stored.toString());
		activity = openAccount(TestSupport.login("0820000001", "123456"));
		assertEquals("R1,000.00", text(R.id.textVendingBalance));
	}

	@Test
	public void aNewerServerVersionPromptsAnUpdateAndNoUserLeadsToLogin() throws Exception {
		activity = openAccount(TestSupport.login("0820000003", "123456"));
		waitFor(() -> "You need to update this application to continue using it.".equals(dialogMessage()));

		AppSettings.setUser(RuntimeEnvironment.getApplication(), null);
		activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		waitFor(() -> "You are not logged in. Please log in again!".equals(dialogMessage()));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void subscribingTakesTheFeeAndActivatesThePlan() throws Exception {
		LoginActivity noAccount = Robolectric.buildActivity(LoginActivity.class).setup().get();
		noAccount.getSupportFragmentManager().beginTransaction().replace(R.id.main, new UpgradePlanFragment()).commit();
		noAccount.getSupportFragmentManager().executePendingTransactions();
		assertFalse(noAccount.findViewById(R.id.buttonPayNow).isEnabled());

		JSONObject vendor = TestSupport.newVendor("101010");
		activity = openAccount(vendor);
		waitFor(() -> AppSettings.parseAccount(activity) != null && text(R.id.textVendingBalance).equals("R500.00"));
		activity.findViewById(R.id.buttonCashUp).performClick();
		waitFor(() -> in(R.id.main) instanceof UpgradePlanFragment);
		assertEquals("R99.00", text(R.id.textCost));
		activity.findViewById(R.id.buttonRedeem).performClick();
		assertTrue(dialogMessage().contains("has not been recognised"));

		activity.findViewById(R.id.buttonPayNow).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> activity.getString(R.string.your_zennelio_plan_has_been_successfully_upgraded_to_the_standard_plan_).equals(dialogMessage()));

		activity = openAccount(vendor);
		waitFor(() -> text(R.id.textVendingBalance).equals("R401.00"));
		assertEquals("Standard", text(R.id.textMySubscription));
		assertTrue(text(R.id.buttonCashUp).startsWith("Subscription valid until"));
		assertFalse(activity.findViewById(R.id.buttonCashUp).isEnabled());
	}

	@Test
	public void notificationsAreMarkedReadAndDeletedOnTheServer() throws Exception {
		JSONObject vendor = TestSupport.newVendor("202020");
		String id = vendor.getString("id");
		call("subscription/monthly", id, "9001", "9900");
		activity = openAccount(vendor);
		TestSupport.openMenuRow(activity, 5);
		waitFor(() -> in(R.id.main) instanceof NotificationsFragment
				&& ((ListView) activity.findViewById(R.id.listLiveChat)).getAdapter().getCount() == 2);
		ListView list = (ListView) activity.findViewById(R.id.listLiveChat);

		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> new JSONArray(call("notification", id)).getJSONObject(0).getString("status").equals("2"));
		assertEquals("1", new JSONArray(call("notification", id)).getJSONObject(1).getString("status"));

		list.performItemClick(null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> new JSONArray(call("notification", id)).length() == 1);
	}

	@Test
	public void topUpShowsMethodsBankDetailsCashReferenceAndOutlets() throws Exception {
		JSONObject vendor = TestSupport.newVendor("303030");
		activity = openAccount(vendor);
		waitFor(() -> AppSettings.parseAccount(activity) != null);
		activity.findViewById(R.id.buttonTopUp).performClick();
		waitFor(() -> in(R.id.container) instanceof TopupFragment && in(R.id.container).getView().findViewById(R.id.toggle1).hasOnClickListeners());
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

		// bank details closed before their reply arrives
		in(R.id.container).getView().findViewById(R.id.toggle1).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.findViewById(R.id.buttonClose).performClick();
		Thread.sleep(1000);
		waitFor(() -> in(R.id.container) instanceof TopupFragment && in(R.id.container).getView() != null);

		in(R.id.container).getView().findViewById(R.id.toggle1).performClick();
		waitFor(() -> in(R.id.main) instanceof BankDetailsFragment
				&& ((LinearLayout) activity.findViewById(R.id.layoutBankDetails)).getChildCount() == 2);
		assertEquals("ZEN" + vendor.getString("id"), text(R.id.textAccountReference));
		assertEquals(activity.getString(R.string.please_make_a_cash_deposit, "R" + AppSettings.parseAccount(activity).minimum_deposit), text(R.id.textTop));
		activity.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> in(R.id.container) instanceof TopupFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());

		in(R.id.container).getView().findViewById(R.id.toggle4).performClick();
		waitFor(() -> in(R.id.main) instanceof CashTopUpFragment && text(R.id.textAccountReference).equals("ZEN" + vendor.getString("id")));
		activity.findViewById(R.id.buttonFindOutlet).performClick();
		waitFor(() -> in(R.id.main) instanceof FindOutletFragment);
		LinearLayout outlets = (LinearLayout) activity.findViewById(R.id.layoutOutlets);
		assertEquals(6, outlets.getChildCount());
		TestSupport.select(activity.findViewById(R.id.main), R.id.spinnerSelectTown, "Johannesburg");
		waitFor(() -> outlets.getChildCount() == 2);
		activity.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> in(R.id.main) instanceof CashTopUpFragment);
	}
}
