/*
 * Owns the app's SQLite file, with an accounts table and a call log table. Each adapter has its
 * own helper; open must come before any query and close after, since every method uses the db
 * field set by open. Accounts map to SipProfile field by field through accountValues and
 * readAccount, which follow ACCOUNT_COLUMNS. Call logs come back as a raw cursor that the caller
 * reads by index and must close.
 */
package pt.collab.onepbx.mobileextensions.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.api.SipProfile;

/**
 * The app's SQLite database: the SIP accounts and the local call log. Open it before use and
 * close it after.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "nubitalk.db";
	/**
	 * onUpgrade does nothing, so raising this version would leave the existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String ACCOUNTS_TABLE = "accounts";
	private static final String CALLLOGS_TABLE = "calllogs";

	// Proxies are stored as one text joined by this
	private static final String PROXIES_SEPARATOR = "|";

	/**
	 * Call log columns in the order getAllCallLogs returns them, which ContactHelper reads by
	 * index: 0 id, 1 cached name, 2 account id, 3 codec, 4 duration (seconds), 5 date (epoch ms),
	 * 6 new (1 for a missed call not seen yet), 7 number (SIP URI or plain), 8 type (1 incoming,
	 * 2 outgoing, 3 missed).
	 */
	private static final String[] CALLLOG_COLUMNS = {"_id", "name", "account_id", "codec", "duration",
			"date", "new", "number", "type"};

	/**
	 * Stored in the type column; only CALL_TYPE_MISSED sets the new flag on insert.
	 */
	public static final int CALL_TYPE_INCOMING = 1;
	public static final int CALL_TYPE_OUTGOING = 2;
	public static final int CALL_TYPE_MISSED = 3;

	/**
	 * readAccount reads these by index 0 to 10, so any reordering here needs the same change
	 * there.
	 */
	private static final String[] ACCOUNT_COLUMNS = {"id", "display_name", "acc_id", "reg_uri", "realm",
			"username", "data", "scheme", "datatype", "transport", "proxies"};

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These column names must equal the keys used in accountValues and insertCallLog,
			// which are written there as literals rather than shared constants.
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "display_name TEXT, acc_id TEXT, reg_uri TEXT, realm TEXT, username TEXT, data TEXT, "
					+ "scheme TEXT, datatype INTEGER, transport INTEGER, proxies TEXT)");
			db.execSQL("CREATE TABLE " + CALLLOGS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, account_id INTEGER, codec TEXT, duration INTEGER, date INTEGER, "
					+ "new INTEGER, number TEXT, type INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
		db = null;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * The stored account with that id, null for an unknown id, and a new blank account for -1.
	 */
	public SipProfile getAccount(long id) {
		// -1 is the id of an unsaved SipProfile, so asking for it returns a blank account, ready
		// to fill and insert, without running a query.
		if (id == -1) {
			return new SipProfile();
		}
		SipProfile account = null;
		Cursor c = db.query(ACCOUNTS_TABLE, ACCOUNT_COLUMNS, "id = ?", new String[]{String.valueOf(id)},
				null, null, null);
		// Ids are unique, so at most one row matches; the cursor is closed on both paths.
		if (c.moveToFirst()) {
			account = readAccount(c);
		}
		c.close();
		return account;
	}

	public ArrayList<SipProfile> getAllAccounts() {
		ArrayList<SipProfile> accounts = new ArrayList<SipProfile>();
		// Ordered by id, so accounts come back in the order they were inserted.
		Cursor c = db.query(ACCOUNTS_TABLE, ACCOUNT_COLUMNS, null, null, null, null, "id");
		while (c.moveToNext()) {
			accounts.add(readAccount(c));
		}
		c.close();
		return accounts;
	}

	/**
	 * Returns the new account's id (-1 on failure).
	 */
	public long insertAccount(SipProfile account) {
		return db.insert(ACCOUNTS_TABLE, null, accountValues(account));
	}

	/**
	 * Saves the account under its id; returns the number of rows changed.
	 */
	public int updateAccount(SipProfile account) {
		// A profile whose id is not in the table changes 0 rows and is not inserted.
		return db.update(ACCOUNTS_TABLE, accountValues(account), "id = ?",
				new String[]{String.valueOf(account.id)});
	}

	public void removeAllAccounts() {
		// A null where clause deletes every account row; call logs are kept.
		db.delete(ACCOUNTS_TABLE, null, null);
	}

	/**
	 * Every call, newest first, in the column order of CALLLOG_COLUMNS.
	 */
	public Cursor getAllCallLogs() {
		// The caller owns the cursor and must close it; ties on date list the higher _id first.
		return db.query(CALLLOGS_TABLE, CALLLOG_COLUMNS, null, null, null, null, "date DESC, _id DESC");
	}

	/**
	 * Adds a call to the log; duration in seconds, date in epoch ms. Returns the row id.
	 */
	public long insertCallLog(String number, String name, int type, long date, long duration, int accountId,
			String codec) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("type", type);
		values.put("date", date);
		values.put("duration", duration);
		values.put("account_id", accountId);
		values.put("codec", codec);
		// A missed call starts as new (1); every other type starts at 0.
		values.put("new", type == CALL_TYPE_MISSED ? 1 : 0);
		return db.insert(CALLLOGS_TABLE, null, values);
	}

	private static ContentValues accountValues(SipProfile account) {
		ContentValues values = new ContentValues();
		values.put("display_name", account.display_name);
		values.put("acc_id", account.acc_id);
		values.put("reg_uri", account.reg_uri);
		values.put("realm", account.realm);
		values.put("username", account.username);
		values.put("data", account.data);
		values.put("scheme", account.scheme);
		values.put("datatype", account.datatype);
		values.put("transport", account.transport);
		// Proxies are joined with |, so {"a", "b"} becomes "a|b"; a null or empty array stores an
		// empty string.
		StringBuilder proxies = new StringBuilder();
		if (account.proxies != null) {
			for (String proxy : account.proxies) {
				if (proxies.length() > 0) {
					proxies.append(PROXIES_SEPARATOR);
				}
				proxies.append(proxy);
			}
		}
		values.put("proxies", proxies.toString());
		return values;
	}

	private static SipProfile readAccount(Cursor c) {
		SipProfile account = new SipProfile();
		account.id = c.getInt(0);
		account.display_name = c.getString(1);
		account.acc_id = c.getString(2);
		account.reg_uri = c.getString(3);
		account.realm = c.getString(4);
		account.username = c.getString(5);
		account.data = c.getString(6);
		account.scheme = c.getString(7);
		account.datatype = c.getInt(8);
		account.transport = c.getInt(9);
		String proxies = c.getString(10);
		// The separator is quoted because | means alternation in a regex; an empty string maps
		// back to an empty array rather than to one holding "".
		account.proxies = (proxies == null || proxies.length() == 0) ? new String[0]
				: proxies.split(java.util.regex.Pattern.quote(PROXIES_SEPARATOR));
		return account;
	}
}
