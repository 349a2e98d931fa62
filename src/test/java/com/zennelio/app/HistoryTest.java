/*
 * Drives the account's history tab end to end, using transactions and top-ups fetched for account
 * 1001 through TestSupport.call as the expected values. The list is narrowed by service type, then
 * by date, then widened back to all types for that date. Each step waits until the adapter count
 * equals a count worked out from the same JSON. A refresh must keep the filter and fill the local
 * TransactionItem table, and the first row then opens a detail screen whose report button carries
 * its id. Going back and choosing the second toggle switches the list to top-ups.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.call;
import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.openAccount;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.dialog.ReportErrorActivity;
import com.zennelio.app.fragment.TransactionDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

	/**
	 * Counts rows whose dateKey field equals date and whose service field equals type; a null for
	 * either means no filter on it, so with both null the result is items.length().
	 */
	private static int count(JSONArray items, String dateKey, String date, String type) throws Exception {
		int n = 0;
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if ((date == null || item.getString(dateKey).equals(date)) && (type == null || item.getString("service").equals(type))) n++;
		}
		return n;
	}

	@Test
	public void historyListsFiltersRefreshesAndOpensDetails() throws Exception {
		// Both arrays are read before the screen opens, so the expected counts come from the data
		// the app will load.
		JSONArray transactions = new JSONArray(call("myaccount/transactions", "1001"));
		JSONArray topups = new JSONArray(call("myaccount/topups", "1001"));
		String today = LocalDate.now().toString();
		String type = "Mobile Airtime Topup";
		MyAccountActivity activity = openAccount(TestSupport.login("0820000001", "123456"));
		activity.findViewById(R.id.tab3).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// The list fills asynchronously, so the test waits until every transaction is shown before
		// filtering.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == transactions.length());
		assertTrue(activity.menu.findItem(R.id.action_refresh).isVisible());

		TestSupport.select(activity.findViewById(R.id.main), R.id.spinnerFilter, type);
		int ofType = count(transactions, "trans_date", null, type);
		waitFor(() -> list.getAdapter().getCount() == ofType);
		activity.findViewById(R.id.calendar).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate now = LocalDate.now();
		// DatePickerDialog months run from zero, hence the minus one.
		picker.updateDate(now.getYear(), now.getMonthValue() - 1, now.getDayOfMonth());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		int ofTypeToday = count(transactions, "trans_date", today, type);
		// The date label must show today in ISO form, the same text LocalDate.toString gives.
		waitFor(() -> list.getAdapter().getCount() == ofTypeToday && ((TextView) activity.findViewById(R.id.textCalendar)).getText().toString().equals(today));
		TestSupport.select(activity.findViewById(R.id.main), R.id.spinnerFilter, "Show All");
		int ofToday = count(transactions, "trans_date", today, null);
		waitFor(() -> list.getAdapter().getCount() == ofToday);

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// After the refresh the count must still be today's rows, so the chosen date and filter
		// survive the reload.
		waitFor(() -> list.getAdapter().getCount() == ofToday);
		// The stored count is only bounded below, so rows saved earlier do not fail the check.
		waitFor(() -> DatabaseHelper.getInstance(activity).getDao(TransactionItem.class).countOf() >= transactions.length());

		TransactionItem first = (TransactionItem) list.getAdapter().getItem(0);
		list.performItemClick(null, 0, 0);
		waitFor(() -> current(activity) instanceof TransactionDetailFragment);
		// Each detail field must show the same text the selected TransactionItem holds.
		assertEquals(first.trans_id, ((TextView) activity.findViewById(R.id.textTransDetail)).getText().toString());
		assertEquals(first.trans_amount, ((TextView) activity.findViewById(R.id.textAmount)).getText().toString());
		assertEquals(first.trans_status, ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());
		activity.findViewById(R.id.buttonReportError).performClick();
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportErrorActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(first.trans_id, report.getStringExtra("trans_id"));

		activity.onBackPressed();
		// Waits for the pager to be visible again and for toggle2 to exist, since the next click
		// needs it.
		waitFor(() -> activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE && activity.findViewById(R.id.toggle2) != null);
		activity.findViewById(R.id.toggle2).performClick();
		ListView shown = (ListView) activity.findViewById(R.id.listView1);
		// The list now holds top-ups, so its count must equal the top-ups array.
		waitFor(() -> shown.getAdapter().getCount() == topups.length());
	}
}
