/*
 * Parses an XML summary of per-category counts and used-space figures, then replaces the rows of
 * the storage table with one row per category. The parser callbacks work as a set: startElement
 * records in _current which known element is open, dataElement parses that element's text into the
 * matching long field, and endElement clears _current. saveResponse runs after parsing, deletes
 * every storage row, then inserts thirteen category rows in one batch and reports whether the used
 * space is above zero. The same instance holds the parsed figures between the parsing and saving
 * phases.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is a request connector fetching the storage summary of the user and saving it in the storage table.<br>
 */
public class BRequestGetSummary extends BAbstractRequestXmlConnector {

    // XML TAGS Constants
    private static final String TAG_HTML = "html";

    /**
     * Element names holding item counts. Matching against them ignores case, so "AUDIONB" selects
     * the same field as "audioNb".
     */
    private static final String TAG_AUDIO_NB = "audioNb";
    private static final String TAG_CALLLOG_NB = "calllogNb";
    private static final String TAG_CONTACT_NB = "contactNb";
    private static final String TAG_CONTACT_COMBINED_NB = "contactCombinedNb";
    private static final String TAG_CONTACT_IN_TRASH_NB = "contactInTrashNb";
    private static final String TAG_CONTACT_NA_NB = "contactNoAccountNb";
    private static final String TAG_CONTACT_NA_IN_TRASH_NB = "contactNoAccountInTrashNb";
    private static final String TAG_EVENT_NB = "eventNb";
    private static final String TAG_IMAGE_NB = "imageNb";
    private static final String TAG_MMS_NB = "mmsNb";
    private static final String TAG_SMS_NB = "smsNb";
    private static final String TAG_VIDEO_NB = "videoNb";

    /**
     * Element names holding space figures. They are parsed as long values and stored in the fields
     * below with no unit conversion.
     */
    private static final String TAG_IMAGE_USED_SPACE = "imageUsedSpace";
    private static final String TAG_AUDIO_USED_SPACE = "audioUsedSpace";
    private static final String TAG_VIDEO_USED_SPACE = "videoUsedSpace";
    private static final String TAG_AVAILABLE_SPACE = "availableSpace";
    private static final String TAG_USED_SPACE = "usedSpace";
    private static final String TAG_DOC_USED_SPACE = "docUsedSpace";
    private static final String TAG_MULTIMEDIA_USED_SPACE = "multimediaUsedSpace";
    private static final String TAG_TRASH_USED_SPACE = "trashUsedSpace";

    /**
     * Parsed counts. An element absent from the response leaves its field at the default 0, and
     * saveResponse writes that 0.
     */
    private long audioCount;
    private long calllogCount;
    private long contactCount;
    private long contactCombinedCount;
    private long contactInTrashCount;
    private long contactNoAccountCount;
    private long contactNoAccountInTrashCount;
    private long eventCount;
    private long imageCount;
    private long mmsCount;
    private long smsCount;
    private long videoCount;

    /**
     * Parsed space figures. availableSpace is copied into every inserted row, while each of the
     * others feeds one row.
     */
    private long imageUsedSpace;
    private long audioUsedSpace;
    private long videoUsedSpace;
    private long availableSpace;
    private long usedSpace;
    private long docUsedSpace;
    private long multimediaUsedSpace;
    private long trashUsedSpace;

    @Override
    public void startElement(String a_Name, Map<String, String> a_Attributes) {
        // Empty or null names are ignored, so the comparisons below never run on them.
        if (TextUtils.isEmpty(a_Name)) {
            return;
        }
        // An html element means a page came back instead of the summary XML. The error flag set
        // here is checked by checkError in saveResponse, which then stops before touching the
        // table.
        if (a_Name.equalsIgnoreCase(TAG_HTML)) {
            _errorType = 1;
        } else if (TAG_AUDIO_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_AUDIO_NB;
        } else if (TAG_CALLLOG_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CALLLOG_NB;
        } else if (TAG_CONTACT_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CONTACT_NB;
        } else if (TAG_CONTACT_COMBINED_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CONTACT_COMBINED_NB;
        } else if (TAG_CONTACT_IN_TRASH_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CONTACT_IN_TRASH_NB;
        } else if (TAG_CONTACT_NA_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CONTACT_NA_NB;
        } else if (TAG_CONTACT_NA_IN_TRASH_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_CONTACT_NA_IN_TRASH_NB;
        } else if (TAG_EVENT_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_EVENT_NB;
        } else if (TAG_IMAGE_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_IMAGE_NB;
        } else if (TAG_MMS_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_MMS_NB;
        } else if (TAG_SMS_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_SMS_NB;
        } else if (TAG_VIDEO_NB.equalsIgnoreCase(a_Name)) {
            _current = TAG_VIDEO_NB;
        } else if (TAG_IMAGE_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_IMAGE_USED_SPACE;
        } else if (TAG_AUDIO_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_AUDIO_USED_SPACE;
        } else if (TAG_VIDEO_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_VIDEO_USED_SPACE;
        } else if (TAG_AVAILABLE_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_AVAILABLE_SPACE;
        } else if (TAG_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_USED_SPACE;
        } else if (TAG_DOC_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_DOC_USED_SPACE;
        } else if (TAG_MULTIMEDIA_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_MULTIMEDIA_USED_SPACE;
        } else if (TAG_TRASH_USED_SPACE.equalsIgnoreCase(a_Name)) {
            _current = TAG_TRASH_USED_SPACE;
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Clearing _current on every close means text after an element ends, such as whitespace
        // between siblings, is not parsed into the last field.
        _current = null;
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetSummary - endElement - current: " + a_Name);
        }
    }

    @Override
    public void dataElement(String a_Data) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.logTag, "BRequestGetSummary - dataElement - current: " + _current + " - a_Data: " + a_Data);
        }
        // Skips text that arrives when no known element is open, and skips empty text, which
        // Long.parseLong would reject.
        if (TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current)) {
            return;
        }
        // Each branch parses the text as a decimal long. Non-numeric text throws
        // NumberFormatException from here, as nothing in this method catches it. A repeated
        // element overwrites the earlier value.
        if (_current.equalsIgnoreCase(TAG_AUDIO_NB)) {
            audioCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CALLLOG_NB)) {
            calllogCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CONTACT_NB)) {
            contactCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CONTACT_COMBINED_NB)) {
            contactCombinedCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CONTACT_IN_TRASH_NB)) {
            contactInTrashCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CONTACT_NA_NB)) {
            contactNoAccountCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_CONTACT_NA_IN_TRASH_NB)) {
            contactNoAccountInTrashCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_EVENT_NB)) {
            eventCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_IMAGE_NB)) {
            imageCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_MMS_NB)) {
            mmsCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_SMS_NB)) {
            smsCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_VIDEO_NB)) {
            videoCount = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_IMAGE_USED_SPACE)) {
            imageUsedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_AUDIO_USED_SPACE)) {
            audioUsedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_VIDEO_USED_SPACE)) {
            videoUsedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_AVAILABLE_SPACE)) {
            availableSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_USED_SPACE)) {
            usedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_DOC_USED_SPACE)) {
            docUsedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_MULTIMEDIA_USED_SPACE)) {
            multimediaUsedSpace = Long.parseLong(a_Data);
        } else if (_current.equalsIgnoreCase(TAG_TRASH_USED_SPACE)) {
            trashUsedSpace = Long.parseLong(a_Data);
        } else {
            Log.w(CoreConfig.logTag, "BRequestGetSummary - dataElement - unknown tag in xml file: " + _current);
        }
    }

    @Override
    public String getSuffixUrl() {
        // No suffix is added, so the full address comes from getServiceUrl.
        return null;
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    public void getRequestParameters(Map<String, String> parameters) {
        // Asks the service for the detailed summary by adding detail=true to the request
        // parameters.
        parameters.put("detail", "true");
    }

    @Override
    public void saveResponse() {
        // On a parsing error nothing is deleted or written, and no response is set here.
        if (checkError()) {
            return;
        }
        // The delete runs directly, apart from the batch, so the table is already empty when the
        // batch is applied. If the batch then fails, the table stays empty.
        _context.getContentResolver().delete(UserDirectoryTables.Storage.CONTENT_URI, null, null);
        ArrayList<ContentProviderOperation> a_Ops = new ArrayList<ContentProviderOperation>();
        // The total sums eight counts and leaves out the combined, trash and no-account contact
        // counts. For example, audio 3, calllog 10, contact 50, event 5, image 20, mms 2, sms 40
        // and video 4 give 134.
        long totalCount = audioCount + calllogCount + contactCount + eventCount + imageCount + mmsCount + smsCount + videoCount;

        // One ContentValues is refilled for every row, and clear() after each insert ensures no
        // key carries over from the previous row.
        ContentValues values = new ContentValues(4);

        values.put("type", 2);
        values.put("availablespace", availableSpace);
        // This first row takes the overall usedSpace as its occupied space and totalCount as its
        // number.
        values.put("occupiedspace", usedSpace);
        values.put("number", totalCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 16);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", audioUsedSpace);
        values.put("number", audioCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 32);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", imageUsedSpace);
        values.put("number", imageCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 64);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", videoUsedSpace);
        values.put("number", videoCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 4);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        // This contact row counts combined contacts minus those in trash, so 120 combined and 20
        // in trash give 100. Its occupied space is fixed at 0.
        values.put("number", contactCombinedCount - contactInTrashCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 8192);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        // Contacts in trash are subtracted from the no-account count, as for the combined count.
        values.put("number", contactNoAccountCount - contactNoAccountInTrashCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 8);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        values.put("number", eventCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 1024);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        values.put("number", smsCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 2048);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        values.put("number", mmsCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 4096);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", 0);
        values.put("number", calllogCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 256);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", docUsedSpace);
        // This row carries docUsedSpace with a number of 0, as no document count is parsed.
        values.put("number", 0);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 512);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", multimediaUsedSpace);
        // This row pairs multimediaUsedSpace with the sum of the image and video counts, so 20
        // images and 4 videos give 24. The audio count is not included.
        values.put("number", imageCount + videoCount);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());
        values.clear();
        values.put("type", 128);
        values.put("availablespace", availableSpace);
        values.put("occupiedspace", trashUsedSpace);
        // This row carries trashUsedSpace and stores -1 as its number rather than a parsed count.
        values.put("number", -1);
        a_Ops.add(ContentProviderOperation.newInsert(UserDirectoryTables.Storage.CONTENT_URI).withValues(values).build());

        if (!a_Ops.isEmpty()) {
            try {
                // applyBatch runs all inserts against the provider's authority. A RemoteException
                // or OperationApplicationException is only logged, and a null result is logged
                // only when CoreConfig.DEBUG is set.
                ContentProviderResult[] a_Result = _context.getContentResolver().applyBatch(UserDirectoryProvider.getProviderAuthorities(), a_Ops);
                if (a_Result == null) {
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.logTag, "BRequestGetSummary - saveInDatabase - Error during insertion in database.");
                    }
                }
            } catch (RemoteException e) {
                Log.e(CoreConfig.logTag, "BRequestGetSummary - saveInDatabase - RemoteException: " + e);
            } catch (OperationApplicationException e) {
                Log.e(CoreConfig.logTag, "BRequestGetSummary - saveInDatabase - OperationApplicationException: " + e);
            }
        }
        // Every path that reaches here, including a failed batch, reports code 0. The message is
        // "true" when usedSpace is above zero and "false" otherwise, so a usedSpace of 0 gives
        // "false".
        String deviceAlert = String.valueOf(usedSpace > 0);
        setResponse(0, deviceAlert, 0);
    }

    @Override
    public String getServiceUrl() {
        String result = null;
        // The first string parameter must hold the service address. When it is null or empty, an
        // error is logged and null is returned.
        if (!TextUtils.isEmpty(_stringParameters[0])) {
            result = _stringParameters[0];
        } else {
            Log.e(CoreConfig.logTag, "BRequestGetSummary - getServiceUrl - Error: No deviceagents url");
        }
        return result;
    }

}
