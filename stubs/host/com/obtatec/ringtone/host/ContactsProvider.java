// Host stand-in: the phone's contacts provider (authority "com.android.contacts"), which Robolectric
// lacks. It keeps raw contacts, their data rows and one aggregate contact per raw contact on SQLite,
// and serves insert and query on content://com.android.contacts/{contacts,raw_contacts,data}. A
// contact's display_name and sort_key follow its structured-name row, and has_phone_number its
// phone rows, as the real aggregation does for a contact of one raw contact.
package com.obtatec.ringtone.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {
    private static ContactsProvider sInstalled;
    private SQLiteOpenHelper mHelper;

    /** Registers a new, empty contacts provider for this run, as a phone has one (closing the last run's). */
    public static ContactsProvider install() {
        if (sInstalled != null) {
            sInstalled.mHelper.close();
        }
        sInstalled = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return sInstalled;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, sort_key TEXT, has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!table.equals("contacts") && !table.equals("raw_contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /** A raw contact gets its own aggregate contact; a data row updates that contact's name or phone flag. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = table(uri);
        ContentValues v = new ContentValues(values);
        if (table.equals("raw_contacts")) {
            v.put(ContactsContract.RawContacts.CONTACT_ID, db.insert("contacts", "display_name", new ContentValues()));
        } else if (table.equals("data")) {
            ContentValues contact = new ContentValues();
            String mimetype = v.getAsString(ContactsContract.Data.MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.put(ContactsContract.Contacts.DISPLAY_NAME, v.getAsString(StructuredName.DISPLAY_NAME));
                // sort_key is the display name as given here; the platform's provider derives it
                // per locale, for Chinese names from their pinyin.
                contact.put(ContactsContract.Contacts.SORT_KEY_PRIMARY, v.getAsString(StructuredName.DISPLAY_NAME));
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
            }
            if (contact.size() > 0) {
                db.update("contacts", contact, "_id IN (SELECT contact_id FROM raw_contacts WHERE _id=?)",
                        new String[] { v.getAsString(ContactsContract.Data.RAW_CONTACT_ID) });
            }
        } else {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        long id = db.insert(table, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, while the platform's contacts provider updates rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, while the platform's provider deletes contacts, raw
        // contacts and data rows.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the platform's provider answers MIME types for its contact,
        // raw-contact and data URIs.
        return null;
    }
}
