package com.fennotix.contacts;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * The Api to the device contacts. Can be used to add the app's contact to the device contacts.
 * 
 */
public interface ContactsApiDriver {

	public static class Builder {
		private static final String TAG = Builder.class.getName();
		private Context context;
		
		public Builder(Context context) {
			if(context == null) {
				Log.e(TAG, "Context is null.");
			}
			this.context = context;
		}
		
		/**
		 * A null context is only logged; the driver is still built with it.
		 */
		public ContactsApiDriver build() {
			if(context == null) {
				Log.e(TAG, "The context is null.");
			}
			ContactsApiDriver driver;
			// API level 5 introduced ContactsContract; older devices get the legacy Contacts
			// provider driver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				driver = new ContactsApiDriver5AndAbove(context);
			} else {
				driver = new ContactsApiDriver4(context);
			}
			return driver;
		}
	}

	/**
	 * Creates a contact in the device contacts with the details from the app's string resources. This does not
	 * require the contact to be checked to see if they already exist, it will check and run if the contact is not yet
	 * in the database.
	 */
	public void createContactIfNotExists();
	
	/**
	 * True when a contact with exactly this display name is already stored.
	 */
	public boolean contactExists(String contactName);
	
}
