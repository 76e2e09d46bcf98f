package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), a part of the
 * Android host that Robolectric lacks. Contacts (_ID, DISPLAY_NAME, HAS_PHONE_NUMBER) and phone
 * numbers (CONTACT_ID, NUMBER, TYPE) live in an in-memory SQLite database, filled from the rows
 * the caller hands it; queries take the caller's projection, selection, arguments and order.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, " + Contacts.DISPLAY_NAME
				+ " TEXT, " + Contacts.HAS_PHONE_NUMBER + " INTEGER)");
		db.execSQL("CREATE TABLE phones (" + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE
				+ " INTEGER)");
		return true;
	}

	/** Adds a contact with its numbers: type, number, type, number... Returns its id. */
	public long addContact(String name, Object... typesAndNumbers) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		contact.put(Contacts.HAS_PHONE_NUMBER, typesAndNumbers.length > 0 ? 1 : 0);
		long id = db.insert("contacts", null, contact);
		for (int i = 0; i < typesAndNumbers.length; i += 2) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.TYPE, (Integer) typesAndNumbers[i]);
			phone.put(Phone.NUMBER, (String) typesAndNumbers[i + 1]);
			db.insert("phones", null, phone);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.equals(Contacts.CONTENT_URI) ? "contacts" : uri.equals(Phone.CONTENT_URI) ? "phones" : null;
		if (table == null)
			throw new IllegalArgumentException("unknown uri " + uri);
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
