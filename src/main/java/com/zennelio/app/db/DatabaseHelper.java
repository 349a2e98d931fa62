/*
 * Owns the app's ORMLite SQLite database, creating one table per entity class listed in CLASS and
 * rebuilding those tables when the schema version changes. Callers get the single instance through
 * getInstance and then fetch DAOs from it.
 */
package com.zennelio.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zennelio.app.data.CountryItem;
import com.zennelio.app.data.FaqItem;
import com.zennelio.app.data.FavouriteItem;
import com.zennelio.app.data.IdValue;
import com.zennelio.app.data.MessageItem;
import com.zennelio.app.data.ReportingCommissionValue;
import com.zennelio.app.data.TopUpItem;
import com.zennelio.app.data.TransactionItem;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Created lazily from the first Context passed in; contexts given on later calls are ignored.
	 */
	private static DatabaseHelper instance;
	@SuppressWarnings("rawtypes")
	private static Class[] CLASS = new Class[]{
		MessageItem.class, 
		IdValue.class, 
		FavouriteItem.class, 
		TransactionItem.class, 
		TopUpItem.class, 
		FaqItem.class, 
		CountryItem.class,
		ReportingCommissionValue.class
	};

	private static String databaseName = "zennelio.db";
	/**
	 * A class added to CLASS gets its table only on a fresh install or through onUpgrade, so
	 * raising this number has to be matched by the handling there.
	 */
	private static int databaseVersion = 13;
	
	private DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
	}

	public static DatabaseHelper getInstance(Context context){
		if(instance == null){
			instance = new DatabaseHelper(context);
		}
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		for(int i = 0; i < CLASS.length; i++)
			try{
				// A table that fails to create has its stack trace printed, and the loop moves on
				// to the next class.
				TableUtils.createTable(getConnectionSource(), CLASS[i]);
			}
			catch(SQLException e){
				e.printStackTrace();
			}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only the exact step from 12 to 13 keeps existing rows and just adds the new table; any
		// other pair, for example 11 to 13, takes the else branch, which drops every table in
		// CLASS and recreates them empty.
		if(newVersion == 13 && oldVersion == 12){
			try{
				TableUtils.createTable(getConnectionSource(), ReportingCommissionValue.class);
			}
			catch(SQLException e){
				e.printStackTrace();
			}
		}
		else{
			for(int i = 0; i < CLASS.length; i++)
				try{
					TableUtils.dropTable(getConnectionSource(), CLASS[i], true);
				}
				catch(SQLException e){
					e.printStackTrace();
				}

			for(int i = 0; i < CLASS.length; i++)
				try{
					TableUtils.createTable(getConnectionSource(), CLASS[i]);
				}
				catch(SQLException e){
					e.printStackTrace();
				}
		}
		
	}

}
