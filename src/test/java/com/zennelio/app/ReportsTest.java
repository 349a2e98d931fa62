/*
 * Checks the reports reached from the account menu for account 1001, comparing what each screen
 * lists with the server's answer fetched through TestSupport.call. The daily report is checked row
 * by row, including each row's colour swatch, and again after a date two days back is picked. The
 * weekly report must list the recent weeks and load seven chart items. The commission schedule
 * must show header rows grouping its entries by service, while every entry is stored locally.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.call;
import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.openAccount;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennelio.app.data.ReportValue;
import com.zennelio.app.data.ReportingCommissionValue;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.menu.ReportingCommissionFragment;
import com.zennelio.app.menu.ReportingDailyFragment;
import com.zennelio.app.menu.ReportingFragment;
import com.zennelio.app.menu.ReportingWeeklyFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTest {

	/**
	 * Set by each test before list() is used.
	 */
	private MyAccountActivity activity;

	/**
	 * Adapter of the current report list, or null before one is set.
	 */
	private ListAdapter list() {
		return ((ListView) activity.findViewById(R.id.listReport)).getAdapter();
	}

	@Test
	public void dailyAndWeeklyReportsFollowTheVendorsSales() throws Exception {
		activity = openAccount(TestSupport.login("0820000001", "123456"));
		TestSupport.openMenuRow(activity, 2);
		waitFor(() -> current(activity) instanceof ReportingFragment);
		activity.findViewById(R.id.layoutDaily).performClick();
		JSONArray today = new JSONArray(call("report/daily", "1001", LocalDate.now().toString()));
		waitFor(() -> current(activity) instanceof ReportingDailyFragment && list() != null && list().getCount() == today.length());
		for (int i = 0; i < today.length(); i++) {
			ReportValue row = (ReportValue) list().getItem(i);
			assertEquals(today.getJSONObject(i).getString("provider"), row.provider);
			// sumFloat must be the parsed form of the sum text, within 0.001.
			assertEquals(Float.parseFloat(row.sum), row.sumFloat, 0.001);
			int swatch = ((ColorDrawable) ((ListView) activity.findViewById(R.id.listReport)).getAdapter()
					.getView(i, null, null).findViewById(R.id.viewColor).getBackground()).getColor();
			// Swatches take colours from ReportingView.COLORS in turn and start over after the
			// last, so with n colours row index n reuses colour 0.
			assertEquals(ReportingView.COLORS[i % ReportingView.COLORS.length], swatch);
		}

		LocalDate day = LocalDate.now().minusDays(2);
		JSONArray earlier = new JSONArray(call("report/daily", "1001", day.toString()));
		activity.findViewById(R.id.calendar).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at zero.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// For an empty day only the count is compared; otherwise the first row's sum must match
		// the server's, which shows the new date's data loaded.
		waitFor(() -> list().getCount() == earlier.length() && (earlier.length() == 0
				|| ((ReportValue) list().getItem(0)).sum.equals(earlier.getJSONObject(0).getString("sum"))));

		activity.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> current(activity) instanceof ReportingFragment);
		activity.findViewById(R.id.layoutWeekly).performClick();
		JSONArray weeks = new JSONArray(call("report/recent_weeks", "1001", "20"));
		// items is private in WeeklyReportingView, so it is read through reflection.
		Field items = WeeklyReportingView.class.getDeclaredField("items");
		items.setAccessible(true);
		// Waits until the chart view holds seven items and the list matches the weeks.
		waitFor(() -> current(activity) instanceof ReportingWeeklyFragment && list() != null && list().getCount() == weeks.length()
				&& ((List<?>) items.get(activity.findViewById(R.id.reportingView1))).size() == 7);
		assertTrue(weeks.length() > 0);
		activity.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> current(activity) instanceof ReportingFragment);
		// Two closes are needed: the first leaves the weekly report, the second leaves the
		// reporting menu.
		activity.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> !(current(activity) instanceof ReportingFragment));
	}

	@Test
	public void commissionScheduleIsGroupedByServiceAndCached() throws Exception {
		activity = openAccount(TestSupport.login("0820000001", "123456"));
		TestSupport.openMenuRow(activity, 3);
		JSONArray schedule = new JSONArray(call("report/commission_schedule", "1001"));
		// The list has more rows than the schedule has entries because it adds a header row per
		// service.
		waitFor(() -> current(activity) instanceof ReportingCommissionFragment && list() != null && list().getCount() > schedule.length());
		String service = null;
		for (int i = 0; i < list().getCount(); i++) {
			ReportingCommissionValue row = (ReportingCommissionValue) list().getItem(i);
			// Each header sets the service that the entries after it must carry.
			if (row.header) {
				service = row.name;
			} else {
				assertEquals(service, row.service);
			}
		}
		// The local table holds exactly the schedule's entries, without the headers.
		assertEquals(schedule.length(), DatabaseHelper.getInstance(activity).getDao(ReportingCommissionValue.class).countOf());
	}
}
