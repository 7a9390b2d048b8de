/*
 * Queues Android contacts-provider insert operations into a BatchModeCollector without applying
 * them, so rows are written only when the collector flushes or commits. addRawContact queues a raw
 * contact row and then its name, phone and email data rows, linking each data row to the raw
 * contact by its position in the same batch. addContactFields queues only phone and email rows for
 * a raw contact that already has a stored id. Both methods catch and log any exception, so after a
 * failure the rows queued before it stay in the collector.
 */
package com.vallevel.tools.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.List;

/** Tool class to manage Contact entry list. */
public class ContactTools {
    /**
     * Both branches of the condition give false, so the start logs below are not written.
     */
    private static boolean localDebug = CoreConfig.DEBUG ? false : false;

    /**
     * block_index_id must be the batch position the raw contact insert will take, such as
     * getNextOperationPosition() read just before this call; the data rows use it as a back
     * reference, so the provider fills RAW_CONTACT_ID from that operation's result. Inside an open
     * set the collector does not flush between adds, so this position stays valid.
     */
    public static void addRawContact(ContactAccount account,
                                     BatchModeCollector ops,
                                     int block_index_id,
                                     String name,
                                     String work,
                                     int type_work,
                                     List<String> mails,
                                     int type_mails) {
        if (localDebug) {
            Log.d(CoreConfig.logTag, "ContactTools - _add - start");
        }

        try {
            // A null or empty account writes null for both account type and account name.
            ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                            account == null || account.isEmpty() ? null : account.type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                            account == null || account.isEmpty() ? null : account.name)
                    .build());
            // Only the given-name column is filled; a null or empty name adds no row.
            if (!TextUtils.isEmpty(name)) {
                ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, block_index_id)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name)
                        .build());
            }

            if (!TextUtils.isEmpty(work)) {
                ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, block_index_id)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type_work)
                        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, work)
                        .build());
            }

            // Each list entry becomes its own email row with the same type, and entries are not
            // checked for emptiness.
            if (mails != null) {
                for (String mail : mails) {
                    ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, block_index_id)
                            .withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, mail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type_mails)
                            .build());
                }
            }
        }
        catch (Exception e) {
            Log.e(CoreConfig.logTag, "ContactTools - add: exception: ", e);
        }
    }

    /**
     * Unlike addRawContact, block_index_id is written directly as RAW_CONTACT_ID, so it must be
     * the stored id of an existing raw contact, not a batch position.
     */
    public static void addContactFields(BatchModeCollector ops,
                                     int block_index_id,
                                     String work,
                                     int type_work,
                                     List<String> mails,
                                     int type_mails) {
        if (localDebug) {
            Log.d(CoreConfig.logTag, "ContactTools - addContactField - start");
        }

        try {
            // A null or empty work string adds no phone row; type_work is stored as the phone
            // type.
            if (!TextUtils.isEmpty(work)) {
                ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, block_index_id)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type_work)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, work)
                        .build());
            }

            if (mails != null) {
                for (String mail : mails) {
                    ops.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, block_index_id)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type_mails)
                            .withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, mail)
                            .build());
                }
            }
        }
        catch (Exception e) {
            Log.e(CoreConfig.logTag, "ContactTools - addContactField: exception: ", e);
        }
    }

}
