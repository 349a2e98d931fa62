/*
 * Checks the account screen's layout and navigation. The first test stores a user directly, builds
 * the activity, and checks the starting fragment, the pager page, the tabs and a six-row side menu
 * that shows only after the home button. The second test logs in through the server and moves
 * between pager pages to see the refresh item follow the history page. It then opens menu rows one
 * to five in turn and uses row zero to get back.
 */
package com.zennelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.MyAccountFragment;
import com.zennelio.app.fragment.help.HelpSupportFragment;
import com.zennelio.app.menu.MyProfileFragment;
import com.zennelio.app.menu.NotificationsFragment;
import com.zennelio.app.menu.ReportingCommissionFragment;
import com.zennelio.app.menu.ReportingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest extends AppTest {

	@Test
	public void opensOnTheAccountPageWithTabsAndMenuList() {
		// The user is stored before the activity is built, so it is already there when setup runs.
		AppSettings.setUser(RuntimeEnvironment.getApplication(), "{\"id\":\"1\",\"username\":\"0820000001\",\"referral_code\":\"ZEN1\"}");
		MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertTrue(TestSupport.current(activity) instanceof MyAccountFragment);
		// The pager starts on its middle page, index 1.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(activity.findViewById(R.id.tab1));
		assertNotNull(activity.findViewById(R.id.tab3));

		ListView menuList = (ListView) activity.findViewById(R.id.listMenu);
		assertEquals(6, menuList.getAdapter().getCount());
		// The menu list starts hidden, and the home item shows it.
		assertEquals(View.GONE, menuList.getVisibility());
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menuList.getVisibility());
	}

	@Test
	public void menuRowsOpenTheirScreensAndTabsSwitchPages() throws Exception {
		MyAccountActivity activity = TestSupport.openAccount(TestSupport.login("0820000001", "123456"));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		activity.findViewById(R.id.tab1).performClick();
		assertEquals(0, pager.getCurrentItem());
		// Refresh is hidden on page 0 and appears on page 2.
		assertFalse(activity.menu.findItem(R.id.action_refresh).isVisible());
		activity.findViewById(R.id.tab3).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(activity.menu.findItem(R.id.action_refresh).isVisible());

		// Rows 1 to 5 map in order to these screens; row 0 is the account page.
		Class<?>[] screens = { MyProfileFragment.class, ReportingFragment.class, ReportingCommissionFragment.class,
				HelpSupportFragment.class, NotificationsFragment.class };
		for (int row = 1; row <= screens.length; row++) {
			TestSupport.openMenuRow(activity, row);
			Class<?> screen = screens[row - 1];
			TestSupport.waitFor(() -> screen.isInstance(TestSupport.current(activity)));
		}
		// Each of the five rows pushed one back stack entry.
		assertEquals(5, activity.getSupportFragmentManager().getBackStackEntryCount());
		TestSupport.openMenuRow(activity, 0);
		TestSupport.waitFor(() -> TestSupport.current(activity) instanceof MyAccountFragment);
		// Row 0 clears the whole back stack.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
