package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Extractor that create a file from device's contacts using android platform methods.
 **/
public class ContactsLegacyExtractor extends ContactsExtractor {

    // Account types that should NOT be synchronized with this client SDK
    private final String[] excludedAccountTypes = {"com.google", "com.facebook", "com.skype"};
    // Indicates if a cancel operation was invoked
    private boolean cancelled = false;
    private final Context context;
    // The output file name
    private final String fileName;
    /**
     * Reset together with the other counters at the start of each extraction.
     */
    private int skippedCount;
    // The sync name
    private final String syncName;
    // The amount of contacts extracted
    private int exportedCount;
    // The total amount of contacts
    private int totalCount;

    /**
     * Constructor of extractor class
     *
     * @param context  - android context of current app
     * @param fileName - name of the output file
     * @param syncName - sync name for which we run this extractor
     */
    public ContactsLegacyExtractor(Context context, String fileName, String syncName) {
        this.context = context;
        this.fileName = fileName;
        this.syncName = syncName;
        cancelled = false;
    }

    @Override
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public final List<File> extractFiles(final ContentProgress progress) {
        // The counters are reset so a repeated extraction does not add to the previous totals.
        exportedCount = 0;
        skippedCount = 0;
        totalCount = 0;
        BufferedOutputStream output = null;
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(fileName);
            // The stream is buffered with a 256 KiB buffer because every contact vCard is copied
            // into it one after another.
            output = new BufferedOutputStream(fileOutputStream, 256 * 1024);
            String[] projection = new String[] {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME
            };

            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

            if (cursor != null) {
                // The total is taken from the cursor before the loop, so it also counts contacts
                // not reached after a cancel.
                totalCount = cursor.getCount();

                ProgressInfo contactsProgress = new ProgressInfo(0, totalCount);

                int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int contactLookupIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                int counter = 0;
                // Cancellation is checked before each contact, so a contact already being written
                // is finished first.
                while (!cancelled && cursor.moveToNext()) {
                    if (writeContactVcard(cursor, contactIdIndex, contactLookupIndex, output)) {
                        exportedCount++;
                    }
                    else {
                        skippedCount++;
                    }

                    // Update progress bar for each 10 contacts
                    contactsProgress.setTransferred(++counter);
                    // Progress is reported every 10 contacts; for example, 25 contacts give
                    // reports at 10 and 20 only.
                    if (counter % 10 == 0) {
                        progress.onItemInfo(syncName, contactsProgress);
                    }
                }

                output.flush();
                // The cursor is closed only on this path; when an IOException is thrown the
                // finally block does not close it.
                cursor.close();
            }
        }
		catch (IOException ignored) {
			progress.onItemError(syncName, ignored);
		}
		finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(fileOutputStream);
		}

		// This runs even after an error or a cancel, and reports only the contacts actually
		// exported.
		progress.onItemProgress(syncName, exportedCount);

		// Always returns null; the vCards are written to the file named in the constructor.
		return null;
	}

	/**
	 * Method that create a vCard for a contact
	 *
	 * @param contactCursor      the cursor pointed to this contact
	 * @param contactIdIndex     the column index of ContactIds
	 * @param contactLookupIndex the column index of LookupIds
	 * @param output             - stream to write the vCard content
	 * @return true if exported
	 */
	private boolean writeContactVcard(Cursor contactCursor, int contactIdIndex, int contactLookupIndex, OutputStream output) {
		// Returns true as soon as the first raw contact whose account type is not excluded gets
		// its vCard written.
		String contactId = contactCursor.getString(contactIdIndex);

		boolean success = false, exported = false;
		String[] projection = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE};

        Cursor rawContactCursor = null;
        try {
            rawContactCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, ContactsContract.Data.CONTACT_ID + "=?", new String[] {contactId}, null);
            if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
                int rawAccountTypeColumnIndex = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);

                do {
                    // check if one of the fields is exportable
					exported = true;
                    String rawContactAccountType = rawContactCursor.getString(rawAccountTypeColumnIndex);
                    if (rawContactAccountType != null) {
                        for (String accountType : excludedAccountTypes) {
                            // Matching is a lowercase prefix test, so an account type that only
                            // begins with an excluded type is also excluded.
                            if (rawContactAccountType.toLowerCase().startsWith(accountType)) {
                                exported = false;
                                break;
                            }
                        }
                    }
                    
                    if (exported) {
                        String lookupKey = contactCursor.getString(contactLookupIndex);
                        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

                        // Read the contact's vCard through an AssetFileDescriptor
                        AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
                        InputStream input = assetFileDescriptor.createInputStream();
                        IOUtils.copy(input, output);
                        input.close();
                        assetFileDescriptor.close();
                        success = true;
                        // The vCard is requested by the contact's lookup key, so it is written at
                        // most once per contact whatever the number of raw contacts.
                        break;
                    }
                }
                while (rawContactCursor.moveToNext());
                }
        } catch (Exception e) {
            // Any error counts the contact as skipped and does not stop the extraction.
            e.printStackTrace();
        } finally {
            if (rawContactCursor != null) {
                rawContactCursor.close();
            }
        }

        return success;
    }

    @Override
    public final int getContactCount() {
        return totalCount;
    }

    @Override
    public final int getSkippedCount() {
        return skippedCount;
    }
}
