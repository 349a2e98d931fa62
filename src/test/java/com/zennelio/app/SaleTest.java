/*
 * Runs sales from the VEND page against the server, most of them on a fresh vendor so that
 * balances start from the same point. Helpers tap a tile, pick a provider and a product by name,
 * then either confirm through ConfirmTransactionDialog or, for sales prepared by a lookup, proceed
 * straight to the success screen. ConfirmTransactionDialog starts the result screen and hands its
 * outcome back to the account screen. After each sale the balance is read back from the server;
 * the refused sale leaves 500.00, and the other figures fall from that. Further tests check the
 * amount field's input, the sale screen's checks, a denied account, favourites and the phone's
 * contacts served by the provider below.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.call;
import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.openAccount;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.app.data.IdValue;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.dialog.ConfirmTransactionDialog;
import com.zennelio.app.dialog.ErrorTransactionDialog;
import com.zennelio.app.dialog.FavouritesDialog;
import com.zennelio.app.dialog.NewFavouriteActivity;
import com.zennelio.app.dialog.ReportErrorActivity;
import com.zennelio.app.dialog.SuccessPinDialog;
import com.zennelio.app.dialog.SuccessTransactionDialog;
import com.zennelio.app.fragment.UpgradePlanFragment;
import com.zennelio.app.fragment.vend.NewSaleFragment;
import com.zennelio.app.fragment.vend.VendDirectRechargeFragment;
import com.zennelio.app.fragment.vend.VendElectricityFragment;
import com.zennelio.app.fragment.vend.VendPaymePaymentsFragment;
import com.zennelio.app.fragment.vend.VendProductFragment;
import com.zennelio.app.fragment.vend.VendServiceFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class SaleTest extends AppTest {

	/**
	 * Set by openSaleScreen or by the test itself, and read by the helpers below.
	 */
	private MyAccountActivity activity;
	private JSONObject vendor;

	/**
	 * The fragment now in the container view, where the vend screens are swapped.
	 */
	private Fragment container() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private View screen() {
		return container().getView();
	}

	/** VEND page: a tile, then the provider and product of those names; ends on the product's screen. */
	private void choose(int tile, String provider, String product) throws Exception {
		// Waits for the tile to exist, then taps tab1 so the vend page is shown before the tile is
		// tapped.
		waitFor(() -> activity.findViewById(tile) != null);
		activity.findViewById(R.id.tab1).performClick();
		activity.findViewById(tile).performClick();
		pick(VendServiceFragment.class, provider);
		pick(VendProductFragment.class, product);
	}

	/**
	 * Waits for a screen of the given class whose list has rows, then taps the first row whose
	 * IdValue value equals name; if no row matches it fails with an AssertionError naming it.
	 */
	private void pick(Class<?> screen, String name) throws Exception {
		waitFor(() -> screen.isInstance(container()) && ((ListView) screen().findViewById(R.id.listVend)).getCount() > 0);
		ListView list = (ListView) screen().findViewById(R.id.listVend);
		for (int i = 0; i < list.getCount(); i++) {
			if (((IdValue) list.getItemAtPosition(i)).getValue().equals(name)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	/**
	 * For sales that open the sale screen straight from a mobile product.
	 */
	private void openSale(String provider, String product) throws Exception {
		openSaleScreen(R.id.layoutMobile, provider, product);
		waitFor(() -> container() instanceof NewSaleFragment);
	}

	private void openSaleScreen(int tile, String provider, String product) throws Exception {
		// A new vendor on each call, so each sale test starts from its own balance.
		vendor = TestSupport.newVendor("505050");
		activity = openAccount(vendor);
		choose(tile, provider, product);
	}

	/** Proceeds on the sale screen and confirms; gives the result screen the confirm dialog starts. */
	private Intent proceedAndConfirm(String mobile) throws Exception {
		type(screen(), R.id.editMobile, mobile);
		screen().findViewById(R.id.buttonProceed).performClick();
		ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
		// 102 is the request code the account screen uses for the confirm dialog.
		assertEquals(102, confirm.requestCode);
		// The confirm dialog is built from the intent the account screen started.
		ConfirmTransactionDialog dialog = Robolectric.buildActivity(ConfirmTransactionDialog.class, confirm.intent).setup().get();
		dialog.findViewById(R.id.buttonConfirm).performClick();
		// The result screen starts only after the confirm is handled, so the test waits for it.
		waitFor(() -> shadowOf(dialog).peekNextStartedActivityForResult() != null);
		// The result screen's OK travels back through the confirm dialog to the account screen.
		Intent result = shadowOf(dialog).getNextStartedActivityForResult().intent;
		shadowOf(dialog).receiveResult(result, Activity.RESULT_OK, null);
		assertTrue(dialog.isFinishing());
		// Passes the confirm dialog's own result code back to the account screen, completing the
		// chain.
		shadowOf(activity).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), null);
		return result;
	}

	/** Proceeds on the sale screen that a lookup opened; the sale is confirmed by its confirmation number. */
	private void confirmLookedUpSale() throws Exception {
		// The lookup put the prepared sale in the fragment's arguments under "transaction".
		TransactionItem sale = (TransactionItem) container().getArguments().getSerializable("transaction");
		// Its time must lie within a minute of now, so it was stamped when the lookup ran.
		assertTrue(Math.abs(Duration.between(LocalTime.parse(sale.trans_time), LocalTime.now()).getSeconds()) < 60);
		screen().findViewById(R.id.buttonProceed).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// No confirm dialog here: proceeding starts the success screen directly.
		assertEquals(SuccessTransactionDialog.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Reads vending_balance from the server's account row for the current vendor.
	 */
	private double balance() throws Exception {
		return Double.parseDouble(new JSONArray(call("myaccount", vendor.getString("id"))).getJSONObject(0).getString("vending_balance"));
	}

	@Test
	public void airtimeSaleTakesTheAmountAndReturnsToVend() throws Exception {
		openSale("Vodacom", "Vodacom Direct Airtime");
		TextView amount = (TextView) screen().findViewById(R.id.editAmount);
		// Digits enter from the right as cents, so "100000" typed key by key is 100000 cents,
		// shown as 1000.00.
		for (char key : "100000".toCharArray()) amount.append(String.valueOf(key));
		assertEquals("1000.00", amount.getText().toString());
		amount.setText("");
		amount.append("5");
		amount.append("7");
		// After clearing, 5 then 7 give 57 cents; one more 5 makes 575 cents, shown as 5.75.
		assertEquals("0.57", amount.getText().toString());
		amount.append("5");
		assertEquals("5.75", amount.getText().toString());

		Intent success = proceedAndConfirm("0831234567");
		assertEquals(SuccessTransactionDialog.class.getName(), success.getComponent().getClassName());
		assertEquals("0831234567", success.getStringExtra("mobile_no"));
		// 494.25 is 500.00 less the 5.75 sale.
		assertEquals(494.25, balance(), 0.001);
		waitFor(() -> container() instanceof VendProductFragment);
		// back on the products: the cached ones show at once, and the new answer replaces them
		int cached = ((ListView) screen().findViewById(R.id.listVend)).getCount();
		assertTrue(cached > 0);
		// Gives the new product request time to answer, and idle then runs its callbacks on the
		// main thread.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// The list count equals the stored products, so the answer replaced the cache rather than
		// adding to it.
		assertEquals(cached, DatabaseHelper.getInstance(activity).getDao(IdValue.class).queryForEq("idType", IdValue.TYPE_PRODUCT).size());

		// The success screen is built from the intent that proceedAndConfirm returned.
		SuccessTransactionDialog result = Robolectric.buildActivity(SuccessTransactionDialog.class, success).setup().get();
		assertEquals("R5.75", ((TextView) result.findViewById(R.id.textTransactionAmount)).getText().toString());
		result.findViewById(R.id.buttonReportError).performClick();
		Intent report = shadowOf(result).getNextStartedActivity();
		ReportErrorActivity reportScreen = Robolectric.buildActivity(ReportErrorActivity.class, report).setup().get();
		reportScreen.findViewById(R.id.buttonSubmit).performClick();
		// An empty report is refused with the fill-all-fields message.
		assertEquals(reportScreen.getString(R.string.please_fill_all_fields), dialogMessage());
		// Chooses whatever the category spinner holds at position 1.
		TestSupport.select(reportScreen.getWindow().getDecorView(), R.id.spinnerCategory,
				(String) ((android.widget.Spinner) reportScreen.findViewById(R.id.spinnerCategory)).getItemAtPosition(1));
		type(reportScreen.getWindow().getDecorView(), R.id.editEmail, "vendor@example.com");
		type(reportScreen.getWindow().getDecorView(), R.id.editMessage, "Customer did not receive the airtime");
		reportScreen.findViewById(R.id.buttonSubmit).performClick();
		// A sent report closes the screen and shows "Report sent".
		waitFor(reportScreen::isFinishing);
		assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voucherSuccessShowsThePin() throws Exception {
		openSale("Vodacom", "Vodacom R10 Airtime Voucher");
		// The voucher product fixes the amount at 10.00.
		assertEquals("10.00", ((TextView) screen().findViewById(R.id.editAmount)).getText().toString());
		Intent success = proceedAndConfirm("0821112222");
		assertEquals(SuccessPinDialog.class.getName(), success.getComponent().getClassName());
		SuccessPinDialog result = Robolectric.buildActivity(SuccessPinDialog.class, success).setup().get();
		// The PIN shown is sixteen digits.
		assertTrue(((TextView) result.findViewById(R.id.textPin)).getText().toString().matches("\\d{16}"));
		// 490.0 is 500.00 less the 10.00 voucher.
		assertEquals(490.0, balance(), 0.001);
	}

	@Test
	public void aSalePastTheBalanceShowsTheErrorAndRetries() throws Exception {
		openSale("MTN", "MTN Direct Airtime");
		// 600.00 is more than the 500.00 balance, so the server refuses the sale.
		type(screen(), R.id.editAmount, "600.00");
		Intent error = proceedAndConfirm("0831234567");
		assertEquals(ErrorTransactionDialog.class.getName(), error.getComponent().getClassName());
		ErrorTransactionDialog errorScreen = Robolectric.buildActivity(ErrorTransactionDialog.class, error).setup().get();
		assertEquals("Insufficient vending balance", ((TextView) errorScreen.findViewById(R.id.textDesc)).getText().toString());
		assertTrue(((TextView) errorScreen.findViewById(R.id.textReference)).getText().length() > 0);
		errorScreen.findViewById(R.id.buttonRetry).performClick();
		waitFor(() -> shadowOf(errorScreen).peekNextStartedActivityForResult() != null);
		// Retry starts a screen carrying the same description in its "desc" extra.
		assertEquals("Insufficient vending balance", shadowOf(errorScreen).getNextStartedActivityForResult().intent.getStringExtra("desc"));
		// A refused sale leaves the balance at 500.00.
		assertEquals(500.0, balance(), 0.001);
	}

	@Test
	public void theSaleScreenChecksAmountAndMobile() throws Exception {
		openSale("Vodacom", "Vodacom Direct Airtime");
		View sale = screen();
		type(sale, R.id.editMobile, "0831234567");
		sale.findViewById(R.id.buttonProceed).performClick();
		// An empty amount is refused by toast.
		assertEquals("Amount can't be empty!", ShadowToast.getTextOfLatestToast());
		type(sale, R.id.editAmount, "10.00");
		// A nine-digit number is refused by toast.
		type(sale, R.id.editMobile, "831234567");
		sale.findViewById(R.id.buttonProceed).performClick();
		assertEquals(activity.getString(R.string.phone_field_have_incorrect_format_), ShadowToast.getTextOfLatestToast());
		type(sale, R.id.editMobile, "08312#4567");
		sale.findViewById(R.id.buttonProceed).performClick();
		// A number with a non-digit is refused by a dialog instead.
		assertEquals(activity.getString(R.string.phone_field_have_incorrect_format_), dialogMessage());
		// None of these checks started the confirm dialog.
		assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);

		// an amount given whole is shown as it is, with two decimals
		TransactionItem preset = (TransactionItem) container().getArguments().getSerializable("transaction");
		preset.trans_amount = "5";
		// A new sale screen holding the same transaction, now with amount "5", replaces the old
		// one.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, NewSaleFragment.getInstance(preset, "1", null)).commit();
		// Runs the replacement now, so the new screen's views can be read at once.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals("5.00", ((TextView) screen().findViewById(R.id.editAmount)).getText().toString());
	}

	@Test
	public void aDataBundleIsLookedUpThenConfirmed() throws Exception {
		openSaleScreen(R.id.layoutMobile, "Vodacom", "Vodacom 1GB Data Bundle");
		waitFor(() -> container() instanceof VendDirectRechargeFragment);
		View lookup = screen();
		type(lookup, R.id.editCustomerMobile, "0831230000");
		lookup.findViewById(R.id.buttonProceedStep1).performClick();
		// An unknown number gets the account-ref-not-found dialog.
		waitFor(() -> activity.getString(R.string.account_ref_not_found_).equals(dialogMessage()));
		type(lookup, R.id.editCustomerMobile, "0831234567");
		lookup.findViewById(R.id.buttonProceedStep1).performClick();
		waitFor(() -> lookup.findViewById(R.id.layoutDetails).getVisibility() == View.VISIBLE);
		assertEquals("Vodacom", ((TextView) lookup.findViewById(R.id.textServiceProvider)).getText().toString());
		// The lookup shows the bundle's price, R99.00, and the balance stays put until the sale is
		// confirmed.
		assertEquals("R99.00", ((TextView) lookup.findViewById(R.id.textAmount)).getText().toString());
		assertEquals("Vodacom 1GB Data Bundle", ((TextView) lookup.findViewById(R.id.textBundle)).getText().toString());
		assertEquals(500.0, balance(), 0.001);

		lookup.findViewById(R.id.buttonProceed).performClick();
		waitFor(() -> container() instanceof NewSaleFragment);
		TransactionItem sale = (TransactionItem) container().getArguments().getSerializable("transaction");
		// The commission is 9.9, a tenth of 99, and the cost of 108.9 is 99 plus that commission.
		assertEquals("9.9", sale.commission);
		assertEquals("108.9", sale.trans_cost);
		confirmLookedUpSale();
		// 401.0 is 500.00 less 99.00, so the balance falls by the price and not by the 108.9 cost.
		assertEquals(401.0, balance(), 0.001);
	}

	@Test
	public void electricityIsLookedUpByAccountThenConfirmed() throws Exception {
		openSaleScreen(R.id.layoutBillpay, "Eskom Prepaid", "Eskom Prepaid Electricity");
		waitFor(() -> container() instanceof VendElectricityFragment);
		View lookup = screen();
		// The account reference and the amount are both given before the lookup.
		type(lookup, R.id.editAccountRef, "04040404040");
		type(lookup, R.id.editAmount, "150.00");
		lookup.findViewById(R.id.buttonProceedStep1).performClick();
		waitFor(() -> lookup.findViewById(R.id.layoutDetails).getVisibility() == View.VISIBLE);
		assertEquals("04040404040", ((TextView) lookup.findViewById(R.id.textAccountRef)).getText().toString());
		assertTrue(((TextView) lookup.findViewById(R.id.textAccName)).getText().length() > 0);

		lookup.findViewById(R.id.buttonProceed).performClick();
		waitFor(() -> container() instanceof NewSaleFragment);
		// The electricity sale still needs a mobile number before proceeding.
		type(screen(), R.id.editMobile, "0831234567");
		confirmLookedUpSale();
		// 350.0 is 500.00 less the 150.00 bought.
		assertEquals(350.0, balance(), 0.001);
	}

	@Test
	public void paymeOpensAndADeniedAccountIsAskedToSubscribe() throws Exception {
		vendor = TestSupport.newVendor("707070");
		activity = openAccount(vendor);
		// Waits for both the tile and the stored account before tapping.
		waitFor(() -> activity.findViewById(R.id.layoutTickets) != null && com.zennelio.app.db.AppSettings.parseAccount(activity) != null);
		activity.findViewById(R.id.layoutTickets).performClick();
		waitFor(() -> container() instanceof VendPaymePaymentsFragment);
		// Proceeding with nothing filled keeps the payments screen.
		screen().findViewById(R.id.buttonProceedStep1).performClick();
		assertTrue(container() instanceof VendPaymePaymentsFragment);

		activity = openAccount(TestSupport.login("0820000002", "123456"));
		// Waits until the stored account for this login shows trans_status "deny".
		waitFor(() -> "deny".equals(com.zennelio.app.db.AppSettings.parseAccount(activity).trans_status) && activity.findViewById(R.id.layoutMobile) != null);
		activity.findViewById(R.id.layoutMobile).performClick();
		// A denied account tapping a tile gets the max-number dialog, and its OK leads to
		// UpgradePlanFragment.
		assertEquals(activity.getString(R.string.you_reached_max_number), dialogMessage());
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current(activity) instanceof UpgradePlanFragment);
	}

	@Test
	public void favouritesAndContactsFillTheMobileNumber() throws Exception {
		openSale("MTN", "MTN Direct Airtime");
		screen().findViewById(R.id.buttonFindFavourites).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		FavouritesDialog favourites = Robolectric.buildActivity(FavouritesDialog.class, picker.intent).setup().get();
		JSONArray known = new JSONArray(call("favourites/details/all"));
		ListView list = (ListView) favourites.findViewById(R.id.listFavourites);
		// Waits until the favourites list shows every favourite the server holds.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == known.length());
		// Clicking row 1's own view marks it, and select then returns it as the result.
		list.getAdapter().getView(1, null, list).performClick();
		favourites.findViewById(R.id.buttonSelect).performClick();
		// Hands the favourites screen's result code and intent to the account screen.
		shadowOf(activity).receiveResult(picker.intent, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
		assertEquals(known.getJSONObject(1).getString("fav_mobile_tel"), ((TextView) screen().findViewById(R.id.editMobile)).getText().toString());

		// A second favourites screen, opened on the same request, is used to add a new favourite.
		favourites = Robolectric.buildActivity(FavouritesDialog.class, picker.intent).setup().get();
		favourites.findViewById(R.id.buttonNewFavourite).performClick();
		NewFavouriteActivity add = Robolectric.buildActivity(NewFavouriteActivity.class, shadowOf(favourites).getNextStartedActivity()).setup().get();
		View form = add.getWindow().getDecorView();
		add.findViewById(R.id.buttonProceed).performClick();
		assertEquals(add.getString(R.string.please_fill_all_fields), dialogMessage());
		TestSupport.select(form, R.id.spinnerTitle, "Ms");
		type(form, R.id.editFirstName, "Naledi");
		type(form, R.id.editSurname, "Mahlangu");
		// A nine-digit number is refused by toast.
		type(form, R.id.editMobileNo, "721234567");
		add.findViewById(R.id.buttonProceed).performClick();
		assertEquals(add.getString(R.string.phone_field_have_incorrect_format_), ShadowToast.getTextOfLatestToast());
		type(form, R.id.editMobileNo, "0721234567");
		add.findViewById(R.id.buttonProceed).performClick();
		waitFor(add::isFinishing);
		// The server now holds one more favourite.
		assertEquals(known.length() + 1, new JSONArray(call("favourites/details/all")).length());

		// Registers the Contacts provider below under the contacts authority, so the app's contact
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		screen().findViewById(R.id.buttonFindContacts).performClick();
		ShadowActivity.IntentForResult contacts = shadowOf(activity).getNextStartedActivityForResult();
		// The picked contact's Uri ends in 7, the id the provider answers for.
		shadowOf(activity).receiveResult(contacts.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The contact's number fills the mobile field.
		assertEquals("0845556666", ((TextView) screen().findViewById(R.id.editMobile)).getText().toString());
	}

	/** The device's contacts: one contact, id 7, with one phone number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Nothing to set up; returning true reports the provider as loaded.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Phone Uris get a cursor that has a number row only when selection ends in "= 7", and is
		 * empty otherwise; every other Uri gets one contact row whose id is the Uri's last
		 * segment, marked as having a phone.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER });
				if (selection.endsWith("= 7")) phones.addRow(new Object[] { 7, "0845556666" });
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			contact.addRow(new Object[] { uri.getLastPathSegment(), "1", "Zanele" });
			return contact;
		}

		/**
		 * No type, insert, delete or update is served: each returns null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
