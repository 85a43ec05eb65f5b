/*
 * Checks that starting the app writes the business's contact into the stub contacts provider once.
 * After start, the Data table holds exactly a name, a work phone, a work email and a photo;
 * running the driver's create-if-missing step again must leave the rows unchanged. dataRows
 * reduces each row to text that can be compared.
 */
package com.fennotix;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.fennotix.contacts.ContactsApiDriver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ContactsTest extends AppTestBase {

    private static List<String> dataRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> rows = new ArrayList<>();
        // Null projection and selection read every column of every row; sorting by _ID fixes the
        // order that the index checks rely on.
        try (Cursor cursor = resolver.query(Data.CONTENT_URI, null, null, null, Data._ID)) {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE));
                // Photo rows become their byte count; the others become DATA1, a slash and DATA2,
                // and a null DATA2 prints as "null", as for the name row.
                rows.add(mimeType.equals(Photo.CONTENT_ITEM_TYPE)
                        ? "photo of " + cursor.getBlob(cursor.getColumnIndexOrThrow(Photo.PHOTO)).length + " bytes"
                        : cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA1)) + "/"
                                + cursor.getString(cursor.getColumnIndexOrThrow(Data.DATA2)));
            }
        }
        return rows;
    }

    @Test
    public void theFirstLaunchAddsTheBusinessToTheContactsOnce() {
        host.start();
        List<String> rows = dataRows();
        assertEquals(4, rows.size());
        assertEquals("Sample Bakery/null", rows.get(0));
        assertEquals("+44 20 7946 0000/" + Phone.TYPE_WORK, rows.get(1));
        assertEquals("hello@bakery.example/" + Email.TYPE_WORK, rows.get(2));
        assertEquals(true, rows.get(3).startsWith("photo of "));

        // A second driver over the application context must add nothing: the rows read again equal
        // those read after start.
        new ContactsApiDriver.Builder(RuntimeEnvironment.getApplication()).build().createContactIfNotExists();
        assertEquals(rows, dataRows());
    }
}
