/*
 * Restores contacts from ez-vcard VCard objects into the Android contacts provider. The
 * constructor reads an XML mapping that supplies the target account and per-field entry budgets.
 * insertContact then turns one VCard into a single batch: one RawContacts insert, followed by Data
 * inserts that point back at it. Phones, emails, addresses and IM extended properties are capped
 * by the working budget copy remainingFields, which is refilled from fieldFlags once each
 * contact's batch is built. The outcome is reported through ContactsRestoreCallback, not through
 * the return value.
 */
package com.minonia.mct.sdk.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.minonia.util.Log;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The suppression silences the lint warning about SimpleDateFormat instances built without an
 * explicit Locale; every formatter here uses the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ContactOperations {

    private static final String TAG = ContactOperations.class.getSimpleName();
    /**
     * Kept so loadFieldMappings can parse the mapping again after the constructor has taken the
     * account data from it.
     */
    final DBMappingXmlParser mappingParser;
    /**
     * Written by loadAccounts; insertContact turns an empty value into null before using it for
     * the raw contact.
     */
    String accountName = null;
    String accountType = null;
    /**
     * Date format name from the mapping; any value containing "samsung" leaves vCard birthday text
     * as it is, and any other value makes addBirthday reformat it.
     */
    String birthdayFormat = "Date_samsung";
    private final Context context;
    private final Log log;
    /**
     * Configured budget per field key: defaults from VcardContactUtil overridden by the mapping's
     * "fields" entries. It is never decremented.
     */
    private SparseIntArray fieldFlags;
    /**
     * Working copy of fieldFlags that the add methods decrement while building one contact; a key
     * with no entry reads as 0, so that field is skipped.
     */
    private SparseIntArray remainingFields;
    /**
     * Display names whose contacts are skipped; matched exactly with List.contains.
     */
    private List<String> excludedNames = new ArrayList<>();
    private final Map<String, Object> mapping;
    /**
     * Name of the contact currently being built, used only in log messages.
     */
    private String displayName = "";

    /**
     * Constructor for ContactOperations
     *
     * @param context Context
     * @param log     Log
     */
    public ContactOperations(Context context, Log log) {

        // The order matters: the mapping must be ready before loadAccounts reads "accounts" from
        // it. loadFieldMappings must run before any insert because every capped add method reads
        // remainingFields.
        this.context = context;
        this.log = log;
        mappingParser = new DBMappingXmlParser(context, log);
        // An already parsed, non-empty mapping on the parser is reused; otherwise the XML is
        // parsed now.
        mapping = mappingParser.parsedMapping == null || mappingParser.parsedMapping.isEmpty() ? mappingParser.parse() :
                mappingParser.parsedMapping;
        loadAccounts();
        loadFieldMappings();
    }

    /**
     * Set excluded contact names
     *
     * @param excludedNames - List of excluded names
     */
    public final void setExcludedNames(List<String> excludedNames) {

        // Replaces the list rather than copying it, so later changes the caller makes to the list
        // affect which contacts are skipped.
        this.excludedNames = excludedNames;
    }

    /**
     * Method to insert a contact
     *
     * @param vcard    Vcard Object containing the contacts information
     * @param callback ContactsRestoreCallback expects success or error message
     * @return always 0
     */
    public final int insertContact(VCard vcard, final ContactOperations$ContactsRestoreCallback callback) {

        // All operations for one contact go into this list and are applied together by one
        // applyBatch call.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Always 0, because the list is still empty: the RawContacts insert added below lands at
        // index 0. Each Data row's back reference therefore takes the new raw contact ID from that
        // operation's result.
        int preparedVcardBackReference = ops.size();

        // A null vcard or an excluded display name still ends in onComplete, so callers cannot
        // tell a skipped contact from an inserted one.
        if ((vcard != null) && !excludedNames.contains(VcardContactUtil.getDisplayName(vcard))) {
            displayName = VcardContactUtil.getDisplayName(vcard);
            // Empty account strings are passed as null rather than as empty values, and a warning
            // is logged if either is missing.
            String prepeAccountName = TextUtils.isEmpty(accountName) ? null : accountName;
            String prepeAccountType = TextUtils.isEmpty(accountType) ? null : accountType;
            if (TextUtils.isEmpty(prepeAccountName) || TextUtils.isEmpty(prepeAccountType)) {
                log.warn(TAG, "---Possible problem with account name or type for display" +
                        ".name=%s", displayName);
            }
            ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                    prepeAccountType)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                                    prepeAccountName)
                            .build());
            // The name row is optional: when no structured name values come back, only a warning
            // is logged and the contact is still inserted.
            ContentValues values = VcardContactUtil.getStructuredNameValues(vcard);
            if (values != null) {
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds
                                        .StructuredName.RAW_CONTACT_ID,
                                preparedVcardBackReference)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName
                                        .CONTENT_ITEM_TYPE)
                        .withValues(values)
                        .build());
            } else {
                log.warn(TAG, "---Possible problem with structured name for display.name=%s",
                        displayName);
            }
            // Each helper appends its rows to ops and uses the shared back-reference index.
            // Helpers that use field budgets consume remainingFields in this order, so an earlier
            // helper cannot use up a later helper's budget only if the two use different field
            // keys.
            addNicknames(vcard, ops, preparedVcardBackReference);
            addPhones(vcard, ops, preparedVcardBackReference);
            addEmails(vcard, ops, preparedVcardBackReference);
            addAddresses(vcard, ops, preparedVcardBackReference);
            // Extended properties are read once. The IM names found among them go to
            // addImProperties, and the full name list lets addCustomProperties check for
            // X-ANDROID-CUSTOM.
            List<RawProperty> rp = vcard.getExtendedProperties();
            List<String> allImPrpopertiesNames = VcardContactUtil.getRawPropertyNames(rp);
            List<String> allImNames = VcardContactUtil.getMatchingNames(allImPrpopertiesNames, VcardContactUtil
                    .IM_PROPERTY_NAMES);
            addImProperties(vcard, ops, preparedVcardBackReference, allImNames);
            addInstantMessages(vcard, ops, preparedVcardBackReference);
            addCustomProperties(ops, preparedVcardBackReference, rp, allImPrpopertiesNames);
            addGroupedProperties(ops, preparedVcardBackReference, rp);
            addBirthdays(vcard, ops, preparedVcardBackReference);
            addBirthdaysFromRaw(ops, preparedVcardBackReference, rp);
            addUrls(vcard, ops, preparedVcardBackReference);
            addNotes(vcard, ops, preparedVcardBackReference);
            addPhotos(vcard, ops, preparedVcardBackReference);
            List<Organization> organizations = vcard.getProperties(Organization.class);
            List<Title> titles = vcard.getTitles();
            // Only the first ORG and the first TITLE are used, and they are merged into a single
            // Organization row; either one may be null.
            if ((organizations.size() > 0) || (titles.size() > 0)) {
                Organization org = null;
                Title title = null;
                if (organizations.size() > 0) {
                    org = organizations.get(0);
                }
                if (titles.size() > 0) {
                    title = titles.get(0);
                }
                values = VcardContactUtil.getOrganizationValues(org, title);
                if (values != null) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Organization
                                            .CONTENT_ITEM_TYPE)
                            .withValues(values).build());
                } else {
                    log.warn(TAG, "---Possible problem with org or title for display.name=%s",
                            displayName);
                }
            }
            // This runs after all rows are built, so it refills the budgets the helpers just used
            // up, ready for the next call; this contact was already limited by the counts left
            // from the previous refill.
            copyFieldCounts();
            try {
                // The provider applies the whole list as one batch. Any exception, including
                // runtime failures while applying it, is handed to onError instead of being thrown
                // to the caller.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                callback.onComplete();
            } catch (RemoteException e) {
                callback.onError(e);
            } catch (OperationApplicationException e) {
                callback.onError(e);
            } catch (Exception e) {
                callback.onError(e);
            }
        } else {
            log.info(TAG,
                    "The vcard is null or It must be a duplicate Contact hence we could not " +
                            "insert the contact");
            callback.onComplete();
        }
        // The result is reported only through the callback; this value carries no status.
        return 0;
    }

    /**
     * Add a birthday event. Unless the configured birthday format is a Samsung one, the date is
     * reformatted from yyyy-MM-dd to the configured format.
     *
     * @param preparedVcardBackReference int reference for vcard
     * @param birthday                   Birthday v card field
     * @param ops                        List to store content provider operations
     */
    private void addBirthday(int preparedVcardBackReference, Birthday birthday,
            ArrayList<ContentProviderOperation> ops) {

        // data1 keeps the vCard birthday text unchanged, while data becomes the possibly
        // reformatted text.
        if (birthday != null) {
            String data1 = VcardContactUtil.getBirthdayText(birthday);
            // 7 is the birthday field key
            if (remainingFields.get(7) > 0) {
                String data = VcardContactUtil.getBirthdayText(birthday);
                // The default "Date_samsung" skips this block. With another format, a value of
                // "1990-05-17" and a pattern of "dd.MM.yyyy", for example, the date is parsed as
                // yyyy-MM-dd and rewritten as "17.05.1990".
                if (!birthdayFormat.contains("samsung")) {
                    String pattern = VcardContactUtil.getDatePattern(birthdayFormat);
                    SimpleDateFormat vcardFormat = new SimpleDateFormat("yyyy-MM-dd");
                    log.debug(TAG, "Bday Format %sF ", birthday.getText());
                    Date d = null;
                    try {
                        // If parsing fails, d stays null and data keeps the original text, so the
                        // row is still written, just not reformatted.
                        d = vcardFormat.parse(data);
                    } catch (ParseException e) {
                        log.debug(TAG, "---Possible problem with updated birthday for "
                                + "display" + ".name=%s", displayName);
                    }
                    SimpleDateFormat cpFormat = new SimpleDateFormat(pattern);
                    if (d != null) {
                        data = cpFormat.format(d);
                    }
                    log.debug(TAG, "Bday Formatd %sF %s c %s", birthday, cpFormat, data);
                }
                // Both texts must be non-empty for a row to be built; otherwise only a warning is
                // logged.
                if (!TextUtils.isEmpty(data1) && !TextUtils.isEmpty(data)) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data
                            .CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValue(ContactsContract.CommonDataKinds.Event.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                    data1)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                    data)
                            .build());
                } else {
                    log.warn(TAG, "---Possible problem with BDays for display.name=%s",
                            displayName);
                }
            }
        }
    }

    /**
     * Add birthdays to DATA table
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference for vcard
     */
    private void addBirthdays(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // Each BDAY property that ez-vcard parsed goes through addBirthday, so format conversion
        // and the key-7 budget check apply to each one.
        List<Birthday> birthdays = vcard.getProperties(Birthday.class);
        for (Birthday birthday : birthdays) {
            if (birthday != null) {
                addBirthday(preparedVcardBackReference, birthday, ops);
            }
        }
    }

    /**
     * Add birthdays found in raw BDAY properties
     *
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference for vcard
     * @param rp                         List of raw properties
     */
    private void addBirthdaysFromRaw(ArrayList<ContentProviderOperation> ops, int
            preparedVcardBackReference, List<RawProperty> rp) {

        // The name check ignores case, and only values that parse as yyyy-MM-dd are used. A value
        // such as "19900517" throws ParseException and is skipped after the stack trace is
        // printed.
        for (RawProperty rawProperty : rp) {
            if (rawProperty.getPropertyName().equalsIgnoreCase("BDAY")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = sdf.parse(rawProperty.getValue());
                    // Wrapping the parsed Date in a Birthday sends it through the same formatting
                    // and budget path as typed birthdays.
                    addBirthday(preparedVcardBackReference, new Birthday(date), ops);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Add grouped properties
     *
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference for vcard
     * @param rp                         List of rawProperty for operations
     */
    private void addGroupedProperties(ArrayList<ContentProviderOperation> ops, int
            preparedVcardBackReference, List<RawProperty> rp) {

        // Groups raw properties by their vCard group prefix. For example, item1.X-ABDATE and
        // item1.X-ABLabel both land under "item1" and are read together as one labelled value.
        Map<String, List<VcardItemGroupProperties>> groups = new HashMap<String,
                List<VcardItemGroupProperties>>();
        for (RawProperty rawProperty : rp) {
            String name = rawProperty.getGroup();
            if (!TextUtils.isEmpty(name)) {
                List<VcardItemGroupProperties> vgp = groups.get(name);
                // A missing group gets a new list, and the put below stores it; putting an
                // existing list back changes nothing.
                if (vgp == null) {
                    vgp = new ArrayList<VcardItemGroupProperties>();
                }
                VcardItemGroupProperties vigp = new VcardItemGroupProperties();
                vigp.setName(rawProperty.getPropertyName());
                vigp.setValue(rawProperty.getValue());
                vgp.add(vigp);
                groups.put(name, vgp);
            }
        }
        // HashMap iteration order is unspecified, so rows from different groups are appended in no
        // fixed order.
        for (Map.Entry<String, List<VcardItemGroupProperties>> group : groups.entrySet()) {
            List<VcardItemGroupProperties> vigps = group.getValue();
            // Groups with a single property are ignored because a date or related name needs its
            // X-ABLabel partner in the same group.
            if (vigps != null && (vigps.size() >= 2)) {
                String date = null;
                String relation = null;
                String relationType = null;
                int propertyType = 0;
                // Names are compared case-sensitively. If a group holds both X-ABDATE and
                // X-ABRELATEDNAMES, whichever comes later in the list decides propertyType.
                for (VcardItemGroupProperties gp : vigps) {
                    if (gp.getName().equals("X-ABDATE")) {
                        propertyType = 1;
                        date = gp.getValue();
                    } else if (gp.getName().equals("X-ABRELATEDNAMES")) {
                        propertyType = 2;
                        relation = gp.getValue();
                    } else if (gp.getName().equals("X-ABLabel")) {
                        relationType = gp.getValue();
                    }
                }
                switch (propertyType) {
                    case 1:
                        // An event row needs both a date and a label; the label is turned into an
                        // Event type by getEventType.
                        if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(relationType)) {
                            int type = VcardContactUtil.getEventType(relationType);
                            ops.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                                            preparedVcardBackReference)
                                    .withValue(ContactsContract.CommonDataKinds.Event.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Event
                                                    .CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                                            date)
                                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                                            type)
                                    .build());
                        }
                        break;
                    case 2:
                        // A related name without a label produces no row. The label "Nickname"
                        // turns the value into a Nickname row instead of a Relation.
                        if (relationType != null) {
                            if (relationType.equals("Nickname")) {
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract
                                                        .CommonDataKinds
                                                        .Nickname
                                                        .RAW_CONTACT_ID,
                                                preparedVcardBackReference)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Nickname
                                                        .MIMETYPE,
                                                ContactsContract.CommonDataKinds.Nickname
                                                        .CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Nickname.NAME,
                                                relation)
                                        .build());
                            } else {
                                int type = VcardContactUtil.getRelationType(relationType);
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.Relation
                                                        .RAW_CONTACT_ID,
                                                preparedVcardBackReference)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation
                                                        .MIMETYPE,
                                                ContactsContract.CommonDataKinds.Relation
                                                        .CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation.NAME,
                                                relation)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation
                                                        .TYPE,
                                                type)
                                        .build());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Add instant messages
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private static void addInstantMessages(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // IMPP properties are not limited by field budgets; each one with a non-empty handle
        // becomes a row, with the protocol taken from the property's protocol.
        List<Impp> instantMessages = vcard.getProperties(Impp.class);
        for (Impp instantMessage : instantMessages) {
            if (instantMessage != null && !TextUtils.isEmpty(instantMessage.getHandle())) {
                String data1 = instantMessage.getHandle();
                int type = VcardContactUtil.getImProtocol(instantMessage.getProtocol());
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                preparedVcardBackReference)
                        .withValue(ContactsContract.CommonDataKinds.Im.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA1, data1)
                        .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, type)
                        .build());
            }
        }
    }

    /**
     * Add IM addresses from extended properties
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     * @param allImNames                 List of IM property names
     */
    private void addImProperties(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference, List<String> allImNames) {

        // Looks up each extended property whose name was matched as an IM name, using the vCard's
        // getExtendedProperty lookup by that name.
        for (String imName : allImNames) {
            if (imName != null) {
                RawProperty rp = vcard.getExtendedProperty(imName);
                if (rp != null) {
                    String address = rp.getValue();
                    // An empty address is skipped before the budget check, so it uses up no entry.
                    if (TextUtils.isEmpty(address)) {
                        log.warn(TAG, "---Possible problem with an IM address for " +
                                "display" + ".name=%s", displayName);
                        continue;
                    }
                    // The protocol derived from the property name selects the budget key. Once
                    // that key's count reaches 0, further addresses of that protocol are dropped
                    // without a warning.
                    int type = VcardContactUtil.getImProtocol(imName);
                    int field = VcardContactUtil.getImField(type);
                    if (remainingFields.get(field) > 0) {
                        decrementCount(field);
                    } else {
                        continue;
                    }
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValue(ContactsContract.CommonDataKinds.Im.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA1, address)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, type)
                            .build());
                }
            }
        }
    }

    /**
     * Add addresses
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private void addAddresses(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // Each address is counted against the budget for its type. An address with no TYPE
        // parameter is treated as TYPE_OTHER and counted under that type's field key.
        List<Address> addr = vcard.getAddresses();
        for (Address address : addr) {
            if (address != null) {
                String subQualities = address.getParameters().getType();
                ContentValues values = VcardContactUtil.getAddressValues(address);
                // No MIMETYPE is set on this builder, so the row's kind and content come entirely
                // from the values returned by getAddressValues. Null values only produce a warning
                // and use up no budget.
                if (values != null) {
                    int type = subQualities != null ? VcardContactUtil.getAddressType(subQualities) :
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                    int field = VcardContactUtil.getAddressField(type);
                    if (remainingFields.get(field) > 0) {
                        decrementCount(field);
                    } else {
                        continue;
                    }
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.StructuredPostal
                                            .RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValues(values)
                            .build());
                } else {
                    log.warn(TAG, "---Possible problem with structural address for display" +
                            ".name=%s", displayName);
                }
            }
        }
    }

    /**
     * Add custom properties
     *
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     * @param rp                         List of rawproperty object
     * @param allPropertyNames           List of names of the raw properties
     */
    private static void addCustomProperties(ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference, List<RawProperty> rp, List<String> allPropertyNames) {

        // Nothing happens unless at least one raw property is named exactly X-ANDROID-CUSTOM.
        if (allPropertyNames.contains("X-ANDROID-CUSTOM")) {
            for (String custom : VcardContactUtil.getCustomValues(rp)) {
                // Each value is split on ';'. For example, "vnd.android.cursor.item/nickname;Bob"
                // gives the kind URI followed by "Bob". String.split drops trailing empty strings,
                // so "…/nickname;" yields one element and adds no row.
                List<String> values = new ArrayList<String>(Arrays.asList(custom.split(";")));
                if (values.size() > 0 && values.get(0).contains("vnd.android.cursor")) {
                    // If this is a recognized type
                    String type = VcardContactUtil.getDataKind(Uri.parse(values.get(0)));
                    if (type != null) {
                        if (type.equals("nickname")) {
                            if (values.size() > 1) {
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.Nickname
                                                        .RAW_CONTACT_ID,
                                                preparedVcardBackReference)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Nickname
                                                        .MIMETYPE,
                                                ContactsContract.CommonDataKinds.Nickname
                                                        .CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Nickname.NAME,
                                                values.get(1))
                                        .build());
                            }
                        } else if (type.equals("contact_event")) {
                            // An event needs both a date and a type, so at least three parts; the
                            // type is stored as the raw string from the third part.
                            if (values.size() > 2) {
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.Event
                                                        .RAW_CONTACT_ID,
                                                preparedVcardBackReference)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Event
                                                        .CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event
                                                        .START_DATE,
                                                values.get(1))
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.TYPE,
                                                values.get(2))
                                        .build());
                            }
                        } else if (type.equals("relation")) {
                            // A relation likewise needs a name and a type string, so fewer than
                            // three parts adds no row.
                            if (values.size() > 2) {
                                ops.add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(
                                                ContactsContract.CommonDataKinds.Relation
                                                        .RAW_CONTACT_ID,
                                                preparedVcardBackReference)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation
                                                        .MIMETYPE,
                                                ContactsContract.CommonDataKinds.Relation
                                                        .CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation.NAME,
                                                values.get(1))
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Relation.TYPE,
                                                values.get(2))
                                        .build());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Add Email Addresses
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private void addEmails(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // The email type chooses the budget key. For example, with a budget of 2 for that key, the
        // first two non-empty emails of that type are inserted and the third is dropped.
        List<Email> emails = vcard.getProperties(Email.class);
        for (Email email : emails) {
            if (email != null) {
                int type = VcardContactUtil.getEmailType(email.getTypes());
                int field = VcardContactUtil.getEmailField(type);
                // The budget is checked before the empty-address test, but it is only decremented
                // for a non-empty address, so blank emails never use up entries.
                if (remainingFields.get(field) > 0) {
                    String address = email.getValue();
                    if (TextUtils.isEmpty(address)) {
                        log.warn(TAG, "---Possible problem with one of emails for " +
                                "display" + ".name=%s", displayName);
                        continue;
                    }
                    decrementCount(field);
                } else {
                    continue;
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                preparedVcardBackReference)
                        .withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA1, email.getValue())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                        .build());
            }
        }
    }

    /**
     * Add Telephone information
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private void addPhones(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // Works like addEmails: the phone type picks the budget key, blank numbers are skipped
        // without using up an entry, and numbers past the budget are dropped silently.
        List<Telephone> telephones = vcard.getProperties(Telephone.class);
        for (Telephone telephone : telephones) {
            if (telephone != null) {
                int type = VcardContactUtil.getPhoneType(telephone.getTypes());
                int field = VcardContactUtil.getPhoneField(type);
                if (remainingFields.get(field) > 0) {
                    String number = telephone.getText();
                    if (TextUtils.isEmpty(number)) {
                        log.warn(TAG, "---Possible problem with one of a phone numbers for " +
                                "display.name=%s", displayName);
                        continue;
                    }
                    decrementCount(field);
                } else {
                    continue;
                }
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                preparedVcardBackReference)
                        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, telephone.getText())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                type)
                        .build());
            }
        }
    }

    /**
     * Decrement field count. Limits how many entries of each field are restored to the DB.
     *
     * @param field - Key of the field being restored
     */
    private void decrementCount(int field) {

        // SparseIntArray.get returns 0 for a missing key. The callers only decrement after seeing
        // a positive count, so stored counts never drop below 0.
        int count = remainingFields.get(field);
        count = count - 1;
        remainingFields.put(field, count);
    }

    /**
     * Add Urls to DATA table
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private static void addUrls(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // Websites are not limited; each non-empty URL becomes a row, with its type derived from
        // the URL's TYPE value.
        List<Url> urls = vcard.getProperties(Url.class);
        for (Url url : urls) {
            if (url != null && !TextUtils.isEmpty(url.getValue())) {
                String data1 = url.getValue();
                int type = VcardContactUtil.getWebsiteType(url.getType());
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                preparedVcardBackReference)
                        .withValue(ContactsContract.CommonDataKinds.Website.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, data1)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                        .build());
            }
        }
    }

    /**
     * Add photo to raw contacts
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private void addPhotos(VCard vcard, ArrayList<ContentProviderOperation> ops, int
            preparedVcardBackReference) {

        List<Photo> photos = vcard.getProperties(Photo.class);
        for (Photo photo : photos) {
            if (photo != null) {
                // Only photos with inline bytes are stored; a photo without binary data is logged
                // and skipped. No budget applies, so every photo with data is inserted.
                byte[] data = photo.getData();
                if (data != null) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo
                                            .CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data)
                            .build());
                } else {
                    log.warn(TAG, "---Possible problem actual photo for display" +
                            ".name=%s", displayName);
                }
            }
        }
    }

    /**
     * Load account information.
     * For the Amazon account type the account name is taken from the AccountManager.
     */
    private void loadAccounts() {

        // Any failure here, such as a missing "accounts" entry or a wrong element type, is caught
        // and logged. The account fields then keep their values from before the failure, which is
        // null if nothing was set.
        try {
            List<DBMappingXmlParser.Account> accounts = (List<DBMappingXmlParser.Account>) mapping
                    .get("accounts");
            // Every entry is visited, so when several write accounts qualify, the last one decides
            // accountType and accountName.
            for (DBMappingXmlParser.Account ac : accounts) {
                log.info(TAG, "Amazon Issue The Account name for Inserting Contacts is %s", ac
                        .type);
                // Only WriteAccount entries with both a type and a name set are used; other
                // account entries are only logged.
                if (ac instanceof DBMappingXmlParser.WriteAccount) {

                    if (!TextUtils.isEmpty(ac.type) && !TextUtils.isEmpty(((DBMappingXmlParser.WriteAccount) ac)
                            .name)) {
                        accountType = ac.type;
                        // For this one account type, matched by string ignoring case, the
                        // mapping's name is not used. Instead the name of the first device account
                        // of that type becomes accountName; if no such account exists, accountName
                        // keeps its earlier value.
                        if (ac.type.toString().equalsIgnoreCase("com.amazon.account")) {
                            try {
                                for (Account account : AccountManager.get(context).getAccounts()) {
                                    if (account.type.toString().equalsIgnoreCase("com.amazon.account")) {
                                        accountName = account.name.toString();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                log.info(TAG, "Amazon account Name exception " + e);
                            }
                            log.info(TAG, " This is Amazon device, account Name..." +
                                    accountName);
                        } else {
                            accountName = ((DBMappingXmlParser.WriteAccount) ac).name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(TAG, "Could not find the right accounts. Hence skip to default ones");
        }
    }

    /**
     * Add NickNames
     *
     * @param vcard                      - Vcard object
     * @param ops                        - List to store content provider operations
     * @param preparedVcardBackReference - int reference to vcard
     */
    private void addNicknames(VCard vcard, ArrayList<ContentProviderOperation> ops,
            int preparedVcardBackReference) {

        // Only the first value of each NICKNAME property is used; any further comma-separated
        // values in the same property are ignored.
        List<Nickname> nicknames = vcard.getProperties(Nickname.class);
        for (Nickname nickname : nicknames) {
            if (nickname != null && nickname.getValues().size() > 0) {
                String data1 = nickname.getValues().get(0);
                // Blank nicknames are logged and skipped; nicknames have no budget.
                if (TextUtils.isEmpty(data1)) {
                    log.warn(TAG, "---Possible problem with one of a nicknames for " +
                            "display" + ".name=%s", displayName);
                    continue;
                }
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Nickname
                                .RAW_CONTACT_ID, preparedVcardBackReference)
                        .withValue(ContactsContract.CommonDataKinds.Nickname.MIMETYPE,
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, data1)
                        .build());
            }
        }
    }

    /**
     * Add (Notes) to the DATA table
     *
     * @param vcard                      Vcard object
     * @param ops                        List to store content provider operations
     * @param preparedVcardBackReference int reference to vcard
     */
    private static void addNotes(VCard vcard, ArrayList<ContentProviderOperation> ops, int
            preparedVcardBackReference) {

        // The list is null-checked, and then each note with non-empty text becomes its own Note
        // row.
        List<Note> notes = vcard.getNotes();
        if (notes != null) {
            for (Note note : notes) {
                if (note != null && !TextUtils.isEmpty(note.getValue())) {
                    String data1 = note.getValue();
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                                    preparedVcardBackReference)
                            .withValue(ContactsContract.CommonDataKinds.Note.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE, data1)
                            .build());
                }
            }
        }
    }

    /**
     * Copy fieldFlags to the active remainingFields SparseArray
     */
    private void copyFieldCounts() {

        // A fresh array is built each time, so decrements during a contact never change
        // fieldFlags, and any key that is not configured reads as 0.
        remainingFields = new SparseIntArray();
        // With no configured fields the copy stays empty, which drops every phone, email, address
        // and IM extended property.
        if (fieldFlags.size() != 0) {
            for (int i = 0; i < fieldFlags.size(); i++) {
                remainingFields.put(fieldFlags.keyAt(i), fieldFlags.valueAt(i));
            }
        }
        log.verbose(TAG, "size of sparse Array %d %d", remainingFields.size(), fieldFlags.size());
    }

    /**
     * Load field mappings
     */
    private void loadFieldMappings() {

        // Reads the mapping and starts from the default counts, then lets each "fields" entry
        // override the count for its key.
        Map<String, Object> object = mappingParser.parse();
        fieldFlags = VcardContactUtil.getDefaultFieldCounts();
        if (object != null) {
            Set<Map.Entry<String, Object>> set = object.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                if (entry.getKey().equals("fields")) {
                    List<DBMappingXmlParser.Field> fields = (List<DBMappingXmlParser.Field>) entry
                            .getValue();
                    // Every entry of the list is applied.
                    for (int i = 0; i < fields.size(); i++) {
                        int field = fields.get(i).key;
                        log.info(TAG, "Before Updating.... %d = %d %d %d", i, fields.get(i).key,
                                fields.get(i).count, fieldFlags.get(fields.get(i).key));
                        // A key listed more than once keeps the last count given for it.
                        fieldFlags.put(field, fields.get(i).count);
                        // field keys 7 and 12 carry the birthday date format
                        if (field == 7 ||
                                field == 12) {
                            if (fields.get(i) != null) {
                                birthdayFormat = fields.get(i).format;
                            }
                        }
                        log.info(TAG, "After Updating.... %d = %d %d %s", i, fields.get(i)
                                .key, fields.get(i).count, birthdayFormat);
                    }
                }
            }
        }
        // Fills remainingFields for the first contact; after that, insertContact refills it after
        // each contact's rows are built.
        copyFieldCounts();
    }
}
