/*
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not have.
 * It keeps raw contacts and their data rows in an in-memory SQLite database; a contact's display
 * name is its structured name row. Only what the app asks for is served: inserts into raw_contacts
 * and data, and queries of contacts, raw_contacts and data.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class DeviceContactsProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data15 BLOB)");
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data") && !table.equals("contacts")) {
            throw new IllegalArgumentException("Not served: " + uri);
        }
        return table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insertOrThrow(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Unlike the real provider, no raw contacts are aggregated: each raw contact with a
        // structured name row is a contact whose _id is the raw contact's id, and projection and
        // sortOrder are ignored.
        if (table.equals("contacts")) {
            String[] arguments = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            arguments[0] = StructuredName.CONTENT_ITEM_TYPE;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, arguments, 1, selectionArgs.length);
            }
            return database.rawQuery("SELECT * FROM (SELECT raw_contact_id AS _id, data1 AS display_name FROM data"
                    + " WHERE mimetype = ?)" + (selection == null ? "" : " WHERE " + selection), arguments);
        }
        return database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the real provider gives a MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not served: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not served: " + uri);
    }
}
