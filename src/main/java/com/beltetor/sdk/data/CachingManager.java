/*
 * Persists named string values, with an ETag, source URI, TTL and write time, in an SQLite
 * database named after the cache. SQLiteOpenHelper creates the table on first open. Writes replace
 * rows by name and stamp the current time. Reads map cursor rows to CacheEntry objects, and the
 * unexpired read filters in SQL by comparing age with TTL. Each database access runs inside a
 * method synchronized on the instance.
 */
package com.beltetor.sdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltetor.sdk.exceptions.CachingException;
import com.beltetor.sdk.utilities.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named cache on the device, kept in its own SQLite database so that it survives a restart. Each
 * entry lives for its TTL (milliseconds) from when it was last written.
 */
public class CachingManager {
	private static final String _Table = "cache_entries";
	/**
	 * The order matches cursor indices 0 to 3 in getEntries. ttl and created are used only in
	 * queries, never read back.
	 */
	private static final String[] _Columns = new String[] { "name", "value", "etag", "uri" };

	private final SQLiteOpenHelper _dbHelper;

	public CachingManager(Context androidContext, String name) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' cannot be NULL");
		} else if (StringUtility.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("'name' cannot be NULL or empty");
		}

		// The file is "<name>.db" at schema version 1; onCreate makes the table on first open.
		_dbHelper = new SQLiteOpenHelper(androidContext, name + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + _Table + " (name TEXT PRIMARY KEY, value TEXT, "
						+ "ttl INTEGER, created INTEGER NOT NULL, etag TEXT, uri TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized void updateCache(String name, String value, Long ttl, String etag, URI uri) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// A null TTL is stored as NULL. The unexpired query then never matches, because comparing
		// with NULL is not true.
		values.put("ttl", ttl);
		// The write time is reset on every write, so rewriting an entry restarts its TTL.
		values.put("created", System.currentTimeMillis());
		values.put("etag", etag);
		values.put("uri", uri != null ? uri.toString() : null);

		// name is the primary key, so a second write under the same name replaces the row.
		_dbHelper.getWritableDatabase().insertWithOnConflict(_Table, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public CacheEntry getCacheEntry(String name) {
		return getFirstEntry("name = ?", new String[] { name });
	}

	/**
	 * The entry, unless more than its TTL has passed since it was written. The age is compared with
	 * the TTL, so a Long.MAX_VALUE TTL never expires.
	 */
	public CacheEntry getUnexpiredCacheEntry(String name) {
		// Example: written at 1000 with ttl 1 and read at 1005, 1005 - 1000 = 5 is not below 1, so
		// null comes back. The time is bound as text, and SQLite converts it to a number for the
		// subtraction.
		return getFirstEntry("name = ? AND ? - created < ttl",
				new String[] { name, String.valueOf(System.currentTimeMillis()) });
	}

	public List<CacheEntry> getAllCacheEntries() throws URISyntaxException {
		return getEntries(null, null);
	}

	public synchronized void removeCacheEntry(String name) {
		_dbHelper.getWritableDatabase().delete(_Table, "name = ?", new String[] { name });
	}

	public synchronized void removeCacheEntries() {
		_dbHelper.getWritableDatabase().delete(_Table, null, null);
	}

	/**
	 * Converts URISyntaxException to the unchecked CachingException. Because name is unique, at
	 * most one row matches by name.
	 */
	private CacheEntry getFirstEntry(String selection, String[] selectionArgs) {
		List<CacheEntry> entries = null;

		try {
			entries = getEntries(selection, selectionArgs);
		} catch (URISyntaxException e) {
			throw new CachingException(e);
		}

		return entries.isEmpty() ? null : entries.get(0);
	}

	private synchronized List<CacheEntry> getEntries(String selection, String[] selectionArgs)
			throws URISyntaxException {
		List<CacheEntry> entries = new ArrayList<CacheEntry>();
		Cursor cursor = _dbHelper.getReadableDatabase().query(_Table, _Columns, selection,
				selectionArgs, null, null, null);

		try {
			while (cursor.moveToNext()) {
				// A NULL uri column gives a null URI; a stored string that does not parse throws
				// URISyntaxException.
				entries.add(new CacheEntry(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.isNull(3) ? null : new URI(cursor.getString(3))));
			}
		} finally {
			cursor.close();
		}

		return entries;
	}
}
