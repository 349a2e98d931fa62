package com.zennelio.app;

import com.zennelio.app.adapter.NavigationDrawerAdapter;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.fragment.MyAccountFragment;
import com.zennelio.app.network.XMPP;

import org.junit.Before;

import java.lang.reflect.Field;

/** Each test starts as a new app process would: the app's static state as at class load. */
public abstract class AppTest {

	@Before
	public void newProcess() throws Exception {
		setStatic(DatabaseHelper.class, "instance", null);
		setStatic(MyAccountFragment.class, "lastUsedPage", 1);
		setStatic(XMPP.class, "instance", null);
		NavigationDrawerAdapter.notifyCount = "0";
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
