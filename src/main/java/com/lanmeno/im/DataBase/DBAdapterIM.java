/*
 * Stores IM conversations and their messages in two SQLite tables of their own database, keyed by
 * the user's number and the contact's number. A caller builds an adapter, calls open, runs queries
 * and inserts through the shared db field, then calls close. Every other method dereferences db,
 * so calling them before open or after close throws. A conversation is found by contact and user,
 * and its id then links its messages through id_conversation. The unread flag and the last-message
 * date live on the conversation row and are changed by the update methods as messages arrive or
 * are sent.
 */
package com.lanmeno.im.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.MessageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * DBAdapterIM
 * SQLite store of the IM conversations (one per user and contact) and of their messages.
 * Each instance has its own helper, so closing one adapter does not close another.
 */
public class DBAdapterIM {

	/**
	 * The name and version fix the file on disk; raising the version makes onUpgrade drop and
	 * recreate both tables, losing every stored message.
	 */
	private static final String DATABASE_NAME = "im_conversations.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CONVERSATIONS = "conversations";
	private static final String TABLE_MESSAGES = "messages";

	// conversations
	private static final String C_ID = "_id";
	private static final String C_USER_NUMBER = "user_number";
	private static final String C_USER_CONTACT_NUMBER = "user_contact_number";
	private static final String C_TO_NUMBER = "to_number";
	private static final String C_TO_NAME = "to_name";
	private static final String C_UNREAD = "unread";
	/**
	 * Epoch milliseconds of the latest message; SelectAllConversation sorts on it.
	 */
	private static final String C_DATE = "date_last_message";

	// messages
	private static final String M_ID = "_id";
	/**
	 * Holds a conversation's _id. No foreign key is declared, so DeleteConversation removes the
	 * messages itself.
	 */
	private static final String M_ID_CONVERSATION = "id_conversation";
	private static final String M_TEXT = "text";
	private static final String M_DATE = "date";
	/**
	 * Stored as 1 for a received message and 0 for a sent one; reads treat only 1 as incoming.
	 */
	private static final String M_INCOMING = "incoming";

	/**
	 * ReadConversation reads these by index, so this order must match the arguments it passes: id,
	 * number, name, unread, date.
	 */
	private static final String[] CONVERSATION_COLUMNS = { C_ID, C_TO_NUMBER, C_TO_NAME, C_UNREAD, C_DATE };

	// The contact is matched on either of the two numbers given, the user on his number.
	private static final String WHERE_CONTACT_OF_USER = "(" + C_TO_NUMBER + "=? OR " + C_TO_NUMBER + "=?) AND "
			+ C_USER_NUMBER + "=?";

	/**
	 * One helper per adapter; db is null until open and again after close.
	 */
	private final DatabaseHelper databaseHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet. unread and incoming default to
			// 0, so an insert that leaves them out still yields a valid row.
			db.execSQL("CREATE TABLE " + TABLE_CONVERSATIONS + " (" + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ C_USER_NUMBER + " TEXT, " + C_USER_CONTACT_NUMBER + " TEXT, " + C_TO_NUMBER + " TEXT, "
					+ C_TO_NAME + " TEXT, " + C_UNREAD + " INTEGER NOT NULL DEFAULT 0, " + C_DATE + " INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + M_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ M_ID_CONVERSATION + " INTEGER NOT NULL, " + M_TEXT + " TEXT, " + M_DATE + " INTEGER, "
					+ M_INCOMING + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards both tables and all their rows, then rebuilds them
			// through onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
			onCreate(db);
		}
	}

	public DBAdapterIM(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public DBAdapterIM open() {
		// getWritableDatabase creates or upgrades the file on first use, so open can take disk
		// time and throws if the database cannot be opened for writing.
		db = databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes the database it handed out; nulling db makes isOpen
		// report false.
		databaseHelper.close();
		db = null;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Number of the user's conversations flagged unread.
	 */
	public int SelectNumberUnReadConversations(String userNumber) {
		// COUNT(*) always yields one row, so the 0 fallback covers only an empty cursor; a
		// conversation counts only when unread is exactly 1.
		Cursor c = db.query(TABLE_CONVERSATIONS, new String[] { "COUNT(*)" }, C_USER_NUMBER + "=? AND " + C_UNREAD
				+ "=1", new String[] { userNumber }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * @return the id of the user's conversation with the contact, or -1 if there is none.
	 */
	public long SelectIDConversation(String toNumber, String toNumber2, String userNumber) {
		// Delegates to SelectConversation and keeps only the id, so an unknown contact maps to -1
		// rather than null.
		ConversationModel conversationModel = SelectConversation(toNumber, toNumber2, userNumber);
		return conversationModel != null ? conversationModel.getmID() : -1;
	}

	/**
	 * @return the user's conversation with the contact, or null if there is none.
	 */
	public ConversationModel SelectConversation(String toNumber, String toNumber2, String userNumber) {
		// Ordered by _id, so if several rows match, the oldest conversation is returned;
		// FirstConversation closes the cursor.
		return FirstConversation(db.query(TABLE_CONVERSATIONS, CONVERSATION_COLUMNS, WHERE_CONTACT_OF_USER,
				new String[] { toNumber, toNumber2, userNumber }, null, null, C_ID));
	}

	/**
	 * @return the conversation with this id, or null if there is none.
	 */
	public ConversationModel SelectConversation(long id) {
		// The id is passed as a string because query binds only string arguments.
		return FirstConversation(db.query(TABLE_CONVERSATIONS, CONVERSATION_COLUMNS, C_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null));
	}

	/**
	 * The user's conversations, latest activity first.
	 */
	public List<ConversationModel> SelectAllConversation(String userNumber) {
		List<ConversationModel> list = new ArrayList<ConversationModel>();
		Cursor c = db.query(TABLE_CONVERSATIONS, CONVERSATION_COLUMNS, C_USER_NUMBER + "=?",
				new String[] { userNumber }, null, null, C_DATE + " DESC, " + C_ID + " DESC");
		try {
			while (c.moveToNext()) {
				list.add(ReadConversation(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * @param onlyLast
	 *            true: the last message only (element 0); false: the whole conversation, oldest
	 *            first.
	 */
	public List<MessageModel> SelectAllMessages(long idConversation, boolean onlyLast) {
		List<MessageModel> list = new ArrayList<MessageModel>();
		// DESC with LIMIT 1 picks the newest message; ASC with no limit lists every message oldest
		// first.
		String order = onlyLast ? " DESC" : " ASC";
		// LEFT JOIN keeps messages whose conversation row is gone, giving them a null to_number.
		// The _id tie-break keeps messages sent in the same millisecond in insertion order.
		Cursor c = db.rawQuery("SELECT m." + M_ID + ", c." + C_TO_NUMBER + ", m." + M_TEXT + ", m." + M_DATE
				+ ", m." + M_ID_CONVERSATION + ", m." + M_INCOMING + " FROM " + TABLE_MESSAGES + " m LEFT JOIN "
				+ TABLE_CONVERSATIONS + " c ON c." + C_ID + " = m." + M_ID_CONVERSATION + " WHERE m."
				+ M_ID_CONVERSATION + "=? ORDER BY m." + M_DATE + order + ", m." + M_ID + order
				+ (onlyLast ? " LIMIT 1" : ""), new String[] { String.valueOf(idConversation) });
		try {
			while (c.moveToNext()) {
				// Column 3, the epoch-ms date, becomes a decimal string, so 1700 becomes "1700";
				// incoming is true only for a stored 1.
				list.add(new MessageModel(c.getString(0), c.getString(1), c.getString(2), String.valueOf(c
						.getLong(3)), c.getLong(4), c.getInt(5) == 1));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * @return the id of the new message, or -1 on failure.
	 */
	public long InsertMessage(String text, String dateMillis, long idConversation, boolean incoming) {
		ContentValues values = new ContentValues();
		values.put(M_ID_CONVERSATION, idConversation);
		values.put(M_TEXT, text);
		// The date arrives as text and is stored as an integer; text that is not a decimal long
		// makes Long.parseLong throw before anything is inserted.
		values.put(M_DATE, Long.parseLong(dateMillis));
		values.put(M_INCOMING, incoming ? 1 : 0);
		return db.insert(TABLE_MESSAGES, null, values);
	}

	/**
	 * A new conversation starts flagged unread; sending clears the flag right after.
	 * 
	 * @return the id of the new conversation, or -1 on failure.
	 */
	public long InsertConversation(String userNumber, String userContactNumber, String toNumber, String toName,
			long dateMillis) {
		ContentValues values = new ContentValues();
		values.put(C_USER_NUMBER, userNumber);
		values.put(C_USER_CONTACT_NUMBER, userContactNumber);
		values.put(C_TO_NUMBER, toNumber);
		values.put(C_TO_NAME, toName);
		values.put(C_UNREAD, 1);
		values.put(C_DATE, dateMillis);
		return db.insert(TABLE_CONVERSATIONS, null, values);
	}

	/**
	 * Sets the unread flag; a date of -1 keeps the conversation's date.
	 */
	public void UpdateStateNewMessageConversation(long id, boolean unread, long dateMillis) {
		ContentValues values = new ContentValues();
		values.put(C_UNREAD, unread ? 1 : 0);
		// -1 is the keep-date sentinel, so a real date of -1 cannot be stored through this method.
		if (dateMillis != -1) {
			values.put(C_DATE, dateMillis);
		}
		db.update(TABLE_CONVERSATIONS, values, C_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Renames the user's conversations with the contact (user number first here).
	 */
	public void UpdateNameConversations(String userNumber, String toNumber, String toNumber2, String name) {
		ContentValues values = new ContentValues();
		values.put(C_TO_NAME, name);
		// Arguments are reordered to fit WHERE_CONTACT_OF_USER, which takes both contact numbers
		// before the user's.
		db.update(TABLE_CONVERSATIONS, values, WHERE_CONTACT_OF_USER, new String[] { toNumber, toNumber2,
				userNumber });
	}

	/**
	 * Deletes the conversation and its messages.
	 */
	public void DeleteConversation(long id) {
		String[] args = new String[] { String.valueOf(id) };
		// Messages go first, and both deletes bind the same single id argument.
		db.delete(TABLE_MESSAGES, M_ID_CONVERSATION + "=?", args);
		db.delete(TABLE_CONVERSATIONS, C_ID + "=?", args);
	}

	private ConversationModel FirstConversation(Cursor c) {
		try {
			// Reads only the first row and always closes the cursor, even when reading throws.
			return c.moveToFirst() ? ReadConversation(c) : null;
		} finally {
			c.close();
		}
	}

	private ConversationModel ReadConversation(Cursor c) {
		// Indexes follow CONVERSATION_COLUMNS; unread is true only when stored as 1.
		return new ConversationModel(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getLong(4));
	}
}
