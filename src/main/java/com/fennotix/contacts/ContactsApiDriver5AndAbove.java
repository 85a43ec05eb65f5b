/*
 * Adds one device contact, filled from string resources and a bundled avatar image, when no
 * contact with its name exists. contactExists queries contacts by exact display name.
 * createContactIfNotExists builds one batch of provider operations, a raw contact followed by data
 * rows that point back to it through newDataInsert, and applies the batch at once. Any failure is
 * logged and swallowed, so the caller carries on.
 */
package com.fennotix.contacts;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.fennotix.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Contacts API calls for Android API level 5 and above, using {@link ContactsContract}.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ContactsApiDriver5AndAbove implements ContactsApiDriver {
	/**
	 * The tag is taken from the interface name, not from this class.
	 */
	private static final String TAG = ContactsApiDriver.class.getSimpleName();
	private Context context = null;

	public ContactsApiDriver5AndAbove(Context context) {
		this.context = context;
	}

	@Override
	public boolean contactExists(String contactName) {
		ContentResolver cr = context.getContentResolver();
		// Only the _ID column is requested, since only the row count matters; the name is passed
		// as a selection argument, not joined into the SQL.
		Cursor cur = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.DISPLAY_NAME + " = ?",
				new String[] { contactName }, null);
		// A null cursor counts as no such contact.
		if (cur == null) {
			return false;
		}
		try {
			return cur.getCount() > 0;
		} finally {
			cur.close();
		}
	}

	@Override
	public void createContactIfNotExists() {
		// Deduplication is by name only, as in ContactsApiDriver4.
		String name = context.getString(R.string.data_name);
		if (!contactExists(name)) {
			try {
				/* Create Bytes Of The Default Avatar */
				InputStream ins = context.getAssets().open("web/avatar.png");
				Bitmap bitmapOrg = BitmapFactory.decodeStream(ins);
				ins.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The PNG avatar is re-encoded as JPEG at quality 100, the highest, before being
				// stored as the photo.
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, stream);

				/* One raw contact, then its name, work phone, work email and photo */
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// This insert must stay first, because every data row refers to its result as
				// operation 0. A null account type and name create a contact tied to no account.
				operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
				operations.add(newDataInsert(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
						.build());
				operations.add(newDataInsert(Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, context.getString(R.string.phone_number)).withValue(Phone.TYPE, Phone.TYPE_WORK)
						.build());
				operations.add(newDataInsert(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, context.getString(R.string.email))
						.withValue(Email.TYPE, Email.TYPE_WORK).build());
				operations.add(newDataInsert(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, stream.toByteArray()).build());
				// The five operations run in order as one batch, with the back references resolved
				// against earlier results.
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			} catch (Throwable t) {
				Log.e(TAG, "Failed to add contact.", t);
			}
		}
	}

	/**
	 * A data row of the given kind for the raw contact inserted first in the batch.
	 */
	private static ContentProviderOperation.Builder newDataInsert(String mimeType) {
		// The back reference takes the new raw contact id from the result of operation 0, the raw
		// contact insert.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
