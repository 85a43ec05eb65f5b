/*
 * Adds the app's own contact to the device address book through the legacy People provider.
 * createContactIfNotExists first calls contactExists, which scans People rows until it finds an
 * exact display-name match. Only when there is no match does it insert a person into the My
 * Contacts group. It then attaches a work phone, a work email and a photo from a bundled asset,
 * with the text read from string resources. Failures during insertion are logged, not thrown.
 */
package com.fennotix.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;

import com.fennotix.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Contacts API calls for Android API level 4, using the legacy {@link Contacts} provider.
 * 
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ContactsApiDriver4 implements ContactsApiDriver {
	/**
	 * Logs under the interface's simple name, ContactsApiDriver, not under this class's name.
	 */
	private static final String TAG = ContactsApiDriver.class.getSimpleName();
	private Context context = null;
	
	public ContactsApiDriver4(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean contactExists(String contactName) {

		ContentResolver cr = context.getContentResolver();

		// Fetches every column of every person with no filter, so the name matching happens in the
		// loop below.
		Cursor cur = cr.query(People.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String mobileName = cur.getString(cur.getColumnIndex(People.DISPLAY_NAME));
				// The match is exact and case-sensitive, and contactName must not be null because
				// equals is called on it.
				if (contactName.equals(mobileName)) {
					cur.close();
					return true;
				}
			}
		}
		cur.close();
		return false;
	}

	@Override
	public void createContactIfNotExists() {
		String name = context.getString(R.string.data_name);
		if (!contactExists(name)) {
			try {
				/* Create Bytes Of The Default Avatar */
				InputStream ins = context.getAssets().open("web/avatar.png");
				// The PNG asset is decoded and re-encoded as JPEG at quality 100; the resulting
				// bytes become the contact photo at the end.
				Bitmap bitmapOrg = BitmapFactory.decodeStream(ins);
				ins.close();

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, stream);

				/* Add a new Person */
				ContentValues values = new ContentValues();
				values.put(People.NAME, context.getString(R.string.data_name));
				values.put(People.STARRED, 0);
				Uri uri = People.createPersonInMyContactsGroup(context.getContentResolver(), values);
				// If the person URI is null, the phone, email and photo steps are all skipped.
				if (uri != null) {
					// Insert the phone number
					Uri phoneUri = null;
					Uri phoneUpdate = null;
					ContentValues phoneValues = new ContentValues();

					// Phone and email rows are inserted under sub-directories of the new person's
					// URI, which ties them to that person; a failed insert is only logged, and the
					// next step still runs.
					phoneUri = Uri.withAppendedPath(uri, People.Phones.CONTENT_DIRECTORY);
					phoneValues.put(People.Phones.NUMBER, context.getString(R.string.phone_number));
					phoneValues.put(People.Phones.TYPE, People.Phones.TYPE_WORK);
					phoneUpdate = context.getContentResolver().insert(phoneUri, phoneValues);
					if (phoneUpdate == null) {
						Log.e(TAG, "Failed to insert work number");
					}
					// Insert an email address
					Uri emailUri = null;
					Uri emailUpdate = null;
					ContentValues emailValues = new ContentValues();

					emailUri = Uri.withAppendedPath(uri, People.ContactMethods.CONTENT_DIRECTORY);
					emailValues.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
					emailValues.put(People.ContactMethods.TYPE,
							People.ContactMethods.TYPE_WORK);

					emailValues.put(People.ContactMethods.DATA, context.getString(R.string.email));
					emailUpdate = context.getContentResolver().insert(emailUri, emailValues);
					if (emailUpdate == null) {
						Log.e(TAG, "Failed to insert email");
					}
					People.setPhotoData(context.getContentResolver(), uri, stream.toByteArray());
				}
			} catch (Throwable t) {
				Log.e(TAG, "Failed to add contact.", t);
			}
		}
	}

}
