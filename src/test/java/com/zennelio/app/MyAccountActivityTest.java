package com.zennelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.MyAccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {

	@Test
	public void opensOnTheAccountPageWithTabsAndMenuList() {
		AppSettings.setUser(RuntimeEnvironment.getApplication(), "{\"id\":\"1\",\"username\":\"0820000001\",\"referral_code\":\"ZEN1\"}");
		MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof MyAccountFragment);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(activity.findViewById(R.id.tab1));
		assertNotNull(activity.findViewById(R.id.tab3));

		ListView menuList = (ListView) activity.findViewById(R.id.listMenu);
		assertEquals(6, menuList.getAdapter().getCount());
		assertEquals(View.GONE, menuList.getVisibility());
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menuList.getVisibility());
	}
}
