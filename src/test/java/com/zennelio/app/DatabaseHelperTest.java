package com.zennelio.app;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.zennelio.app.data.ReportingCommissionValue;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest extends AppTest {

	@Test
	public void upgradeFrom12KeepsRowsAndAddsCommissionsWhileOthersRebuild() throws Exception {
		DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		Dao<TransactionItem, ?> transactions = helper.getDao(TransactionItem.class);
		TransactionItem item = new TransactionItem();
		item.id = "upgrade-test";
		item.trans_amount = "12.00";
		transactions.createOrUpdate(item);
		// A version 12 database had no commission table.
		TableUtils.dropTable(helper.getConnectionSource(), ReportingCommissionValue.class, true);

		helper.onUpgrade(db, helper.getConnectionSource(), 12, 13);
		assertEquals("12.00", transactions.queryForEq("id", "upgrade-test").get(0).trans_amount);
		assertEquals(0, helper.getDao(ReportingCommissionValue.class).countOf());

		helper.onUpgrade(db, helper.getConnectionSource(), 11, 13);
		assertEquals(0, transactions.countOf());
	}
}
