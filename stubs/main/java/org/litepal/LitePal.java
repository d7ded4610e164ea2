// Stand-in for LitePal (not served by any registry): start-up that gives the stand-in its Context.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/** Holds the app's database "litepal.db"; tables are made as the row classes are first used. */
public class LitePal {

	/**
	 * The name and version 1 are fixed here, while LitePal takes both from assets/litepal.xml.
	 */
	private static final String DB_NAME = "litepal.db";
	private static SQLiteOpenHelper helper;
	private static final Set<String> tables = new HashSet<String>();

	/** Called once from the Application; a new call (a new Application) starts over with its Context. */
	public static synchronized void initialize(Context context) {
		if (helper != null) {
			helper.close();
		}
		tables.clear();
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The database, with the table for a class made by createSql when not made yet. */
	public static synchronized SQLiteDatabase getDatabase(String table, String createSql) {
		if (helper == null) {
			throw new IllegalStateException("LitePal.initialize(Context) was not called");
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		if (tables.add(table)) {
			db.execSQL(createSql);
		}
		return db;
	}
}
