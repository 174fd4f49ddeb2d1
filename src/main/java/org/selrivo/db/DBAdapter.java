/*
 * Opens the app's SQLite database and builds its tables from an asset script whenever the file's
 * user_version is below 1. open() only checks or creates the schema on a short-lived connection,
 * which it closes again. getDB() opens and caches the connection lazily, and execQuery and
 * execRawQuery both go through it, logging failures instead of throwing. close() drops the cached
 * connection so the next getDB reopens the file.
 */
package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elvorio.sqms.items.Macro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class DBAdapter {
	public static final String SCHEMA_ASSET = "wsy.sql";
	private static final String TAG = "DBAdapter";

	private Context context;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		Context app = ctx.getApplicationContext();
		// The application context is kept so a long-lived adapter does not hold on to an activity;
		// when it is null the given context is used as is.
		context = (app != null) ? app : ctx;
	}

	// Makes sure wsy.db (the file splashActivity.copyDB() copies from assets) has its tables: a new
	// or schema-less file gets them and the region data from assets/wsy.sql (user_version 0 -> 1).
	// The connection itself is opened on first use, so an adapter that is only kept open (as
	// myglobal.dbAdp) holds no connection while copyDB() replaces the file.
	public DBAdapter open() {
		if (db == null) {
			SQLiteDatabase d = openDatabase();
			try {
				// Nothing in this class sets user_version, so the script itself must raise it to
				// 1, or it runs again on every open.
				if (d.getVersion() < 1) {
					createSchema(d);
				}
			} finally {
				d.close();
			}
		}
		return this;
	}

	// No WAL, for the same reason.
	private SQLiteDatabase openDatabase() {
		// API 27 and later open the file with explicit parameters: created if missing, with
		// TRUNCATE journal mode set at open time.
		if (Build.VERSION.SDK_INT >= 27) {
			File file = context.getDatabasePath(Macro.DB_NAME);
			file.getParentFile().mkdirs();
			return SQLiteDatabase.openDatabase(file, new SQLiteDatabase.OpenParams.Builder()
					.addOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY).setJournalMode("TRUNCATE").build());
		}
		return context.openOrCreateDatabase(Macro.DB_NAME, Context.MODE_PRIVATE, null);
	}

	private void createSchema(SQLiteDatabase db) {
		String script;
		try {
			InputStream is = context.getAssets().open(SCHEMA_ASSET);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The whole script is collected before decoding, so a multi-byte UTF-8 character split
			// across two reads still decodes correctly.
			while ((n = is.read(buf)) > 0) {
				bo.write(buf, 0, n);
			}
			is.close();
			script = bo.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + SCHEMA_ASSET, e);
			// With an unreadable asset nothing is created and user_version stays below 1, so the
			// next open or getDB tries again.
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (String line : script.replace("\r", "").split("\n")) {
			// Whole lines whose first non-blank text is "--" are dropped; a "--" later in a line
			// is kept.
			if (!line.trim().startsWith("--")) {
				sb.append(line).append('\n');
			}
		}
		db.beginTransaction();
		try {
			// Statements split where a semicolon is followed by optional whitespace and a newline,
			// e.g. "CREATE TABLE a(x);\nINSERT INTO a VALUES(1);\n" gives two statements; blank
			// pieces are skipped.
			for (String sql : sb.toString().split(";\\s*\n")) {
				if (sql.trim().length() > 0) {
					db.execSQL(sql);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// If an execSQL threw, the transaction was never marked successful, so endTransaction
			// rolls back every statement and the exception goes on to the caller.
			db.endTransaction();
		}
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
		// Cleared even when the connection was already closed, so getDB always opens a fresh one
		// next time.
		db = null;
	}

	public SQLiteDatabase getDB() {
		// A connection closed elsewhere is reopened too, and the schema check repeats on every
		// reopen.
		if (db == null || !db.isOpen()) {
			db = openDatabase();
			if (db.getVersion() < 1) {
				createSchema(db);
			}
		}
		return db;
	}

	// SELECT; null when the statement fails (getCount runs it here, not in the caller)
	public Cursor execQuery(String sql) {
		Cursor cursor = null;
		try {
			cursor = getDB().rawQuery(sql, null);
			cursor.getCount();
			return cursor;
		} catch (Exception e) {
			Log.e(TAG, "query failed: " + sql, e);
			// A cursor created before the failure is closed here; callers must check for null.
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	// UPDATE / DELETE / INSERT without a result
	public void execRawQuery(String sql) {
		try {
			getDB().execSQL(sql);
		} catch (Exception e) {
			// Errors are only logged, so the caller cannot tell whether the statement ran.
			Log.e(TAG, "exec failed: " + sql, e);
		}
	}
}
