package com.minonia.mct.sdk.contacts;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.SparseIntArray;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * vCard to contacts-provider mapping used by ContactOperations: names, kinds and types, and the
 * field keys whose counts the mapping file (contacts_db_mapping) caps.
 */
final class VcardContactUtil {

    /** Field keys of the per-contact caps. */
    static final int FIELD_PHONE_MOBILE = 1;
    static final int FIELD_PHONE_HOME = 2;
    static final int FIELD_PHONE_WORK = 3;
    static final int FIELD_PHONE_OTHER = 4;
    static final int FIELD_EMAIL_HOME = 5;
    static final int FIELD_EMAIL_WORK = 6;
    static final int FIELD_BIRTHDAY = 7;
    static final int FIELD_EMAIL_OTHER = 8;
    static final int FIELD_ADDRESS_HOME = 9;
    static final int FIELD_ADDRESS_WORK = 10;
    static final int FIELD_ADDRESS_OTHER = 11;
    static final int FIELD_ANNIVERSARY = 12;
    static final int FIELD_IM = 13;

    /** Extended properties that carry IM addresses. */
    static final List<String> IM_PROPERTY_NAMES = Arrays.asList("X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME",
            "X-QQ", "X-GOOGLE-TALK", "X-ICQ", "X-JABBER");

    private VcardContactUtil() {
    }

    static SparseIntArray getDefaultFieldCounts() {
        SparseIntArray counts = new SparseIntArray();
        for (int field = FIELD_PHONE_MOBILE; field <= FIELD_IM; field++) {
            counts.put(field, 10);
        }
        counts.put(FIELD_BIRTHDAY, 1);
        counts.put(FIELD_ANNIVERSARY, 1);
        return counts;
    }

    static String getDisplayName(VCard vcard) {
        FormattedName fn = vcard.getFormattedName();
        if (fn != null && !TextUtils.isEmpty(fn.getValue())) {
            return fn.getValue();
        }
        StructuredName n = vcard.getStructuredName();
        if (n == null) {
            return "";
        }
        return join(" ", n.getGiven(), n.getFamily());
    }

    static ContentValues getStructuredNameValues(VCard vcard) {
        StructuredName n = vcard.getStructuredName();
        String display = getDisplayName(vcard);
        if (n == null && TextUtils.isEmpty(display)) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, display);
        if (n != null) {
            values.put(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGiven());
            values.put(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamily());
            values.put(CommonDataKinds.StructuredName.MIDDLE_NAME, join(" ", n.getAdditionalNames().toArray(new String[0])));
            values.put(CommonDataKinds.StructuredName.PREFIX, join(" ", n.getPrefixes().toArray(new String[0])));
            values.put(CommonDataKinds.StructuredName.SUFFIX, join(" ", n.getSuffixes().toArray(new String[0])));
        }
        return values;
    }

    static ContentValues getOrganizationValues(Organization org, Title title) {
        if (org == null && title == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        if (org != null && !org.getValues().isEmpty()) {
            values.put(CommonDataKinds.Organization.COMPANY, org.getValues().get(0));
            if (org.getValues().size() > 1) {
                values.put(CommonDataKinds.Organization.DEPARTMENT, org.getValues().get(1));
            }
        }
        if (title != null) {
            values.put(CommonDataKinds.Organization.TITLE, title.getValue());
        }
        values.put(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
        return values;
    }

    static ContentValues getAddressValues(Address address) {
        ContentValues values = new ContentValues();
        values.put(CommonDataKinds.StructuredPostal.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox());
        values.put(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getExtendedAddress());
        values.put(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
        values.put(CommonDataKinds.StructuredPostal.CITY, address.getLocality());
        values.put(CommonDataKinds.StructuredPostal.REGION, address.getRegion());
        values.put(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
        values.put(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
        String type = address.getParameters().getType();
        values.put(CommonDataKinds.StructuredPostal.TYPE, type == null ? CommonDataKinds.StructuredPostal.TYPE_OTHER : getAddressType(type));
        return values;
    }

    static int getAddressType(String type) {
        String t = type.toLowerCase(Locale.US);
        if (t.contains("home")) {
            return CommonDataKinds.StructuredPostal.TYPE_HOME;
        }
        if (t.contains("work")) {
            return CommonDataKinds.StructuredPostal.TYPE_WORK;
        }
        return CommonDataKinds.StructuredPostal.TYPE_OTHER;
    }

    static int getAddressField(int type) {
        return type == CommonDataKinds.StructuredPostal.TYPE_HOME ? FIELD_ADDRESS_HOME
                : type == CommonDataKinds.StructuredPostal.TYPE_WORK ? FIELD_ADDRESS_WORK : FIELD_ADDRESS_OTHER;
    }

    static int getPhoneType(List<TelephoneType> types) {
        if (types.contains(TelephoneType.FAX)) {
            return types.contains(TelephoneType.HOME) ? CommonDataKinds.Phone.TYPE_FAX_HOME
                    : types.contains(TelephoneType.WORK) ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_OTHER_FAX;
        }
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        }
        if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        if (types.contains(TelephoneType.WORK)) {
            return CommonDataKinds.Phone.TYPE_WORK;
        }
        if (types.contains(TelephoneType.PREF)) {
            return CommonDataKinds.Phone.TYPE_MAIN;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    static int getPhoneField(int type) {
        switch (type) {
            case CommonDataKinds.Phone.TYPE_MOBILE:
                return FIELD_PHONE_MOBILE;
            case CommonDataKinds.Phone.TYPE_HOME:
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                return FIELD_PHONE_HOME;
            case CommonDataKinds.Phone.TYPE_WORK:
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                return FIELD_PHONE_WORK;
            default:
                return FIELD_PHONE_OTHER;
        }
    }

    static int getEmailType(List<EmailType> types) {
        if (types.contains(EmailType.HOME)) {
            return CommonDataKinds.Email.TYPE_HOME;
        }
        if (types.contains(EmailType.WORK)) {
            return CommonDataKinds.Email.TYPE_WORK;
        }
        return CommonDataKinds.Email.TYPE_OTHER;
    }

    static int getEmailField(int type) {
        return type == CommonDataKinds.Email.TYPE_HOME ? FIELD_EMAIL_HOME
                : type == CommonDataKinds.Email.TYPE_WORK ? FIELD_EMAIL_WORK : FIELD_EMAIL_OTHER;
    }

    static int getWebsiteType(String type) {
        if (type == null) {
            return CommonDataKinds.Website.TYPE_OTHER;
        }
        String t = type.toLowerCase(Locale.US);
        return t.contains("home") ? CommonDataKinds.Website.TYPE_HOME
                : t.contains("work") ? CommonDataKinds.Website.TYPE_WORK : CommonDataKinds.Website.TYPE_OTHER;
    }

    /** IM protocol from an X- property name or an IMPP protocol ("aim", "xmpp" ...). */
    static int getImProtocol(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if (n.contains("aim")) return CommonDataKinds.Im.PROTOCOL_AIM;
        if (n.contains("msn")) return CommonDataKinds.Im.PROTOCOL_MSN;
        if (n.contains("yahoo") || n.contains("ymsgr")) return CommonDataKinds.Im.PROTOCOL_YAHOO;
        if (n.contains("skype")) return CommonDataKinds.Im.PROTOCOL_SKYPE;
        if (n.contains("qq")) return CommonDataKinds.Im.PROTOCOL_QQ;
        if (n.contains("google") || n.contains("gtalk")) return CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
        if (n.contains("icq")) return CommonDataKinds.Im.PROTOCOL_ICQ;
        if (n.contains("jabber") || n.contains("xmpp")) return CommonDataKinds.Im.PROTOCOL_JABBER;
        return CommonDataKinds.Im.PROTOCOL_CUSTOM;
    }

    static int getImField(int protocol) {
        return FIELD_IM;
    }

    static int getEventType(String label) {
        String l = label == null ? "" : label.toLowerCase(Locale.US);
        if (l.contains("anniversary")) return CommonDataKinds.Event.TYPE_ANNIVERSARY;
        if (l.contains("birthday")) return CommonDataKinds.Event.TYPE_BIRTHDAY;
        return CommonDataKinds.Event.TYPE_OTHER;
    }

    static int getRelationType(String label) {
        String l = label == null ? "" : label.replace("_$!<", "").replace(">!$_", "").toLowerCase(Locale.US);
        if (l.equals("father")) return CommonDataKinds.Relation.TYPE_FATHER;
        if (l.equals("mother")) return CommonDataKinds.Relation.TYPE_MOTHER;
        if (l.equals("parent")) return CommonDataKinds.Relation.TYPE_PARENT;
        if (l.equals("brother")) return CommonDataKinds.Relation.TYPE_BROTHER;
        if (l.equals("sister")) return CommonDataKinds.Relation.TYPE_SISTER;
        if (l.equals("child")) return CommonDataKinds.Relation.TYPE_CHILD;
        if (l.equals("friend")) return CommonDataKinds.Relation.TYPE_FRIEND;
        if (l.equals("spouse")) return CommonDataKinds.Relation.TYPE_SPOUSE;
        if (l.equals("partner")) return CommonDataKinds.Relation.TYPE_PARTNER;
        if (l.equals("assistant")) return CommonDataKinds.Relation.TYPE_ASSISTANT;
        if (l.equals("manager")) return CommonDataKinds.Relation.TYPE_MANAGER;
        return CommonDataKinds.Relation.TYPE_CUSTOM;
    }

    /** yyyy-MM-dd text of the birthday, or null. */
    static String getBirthdayText(Birthday birthday) {
        Date date = birthday.getDate();
        if (date != null) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        }
        return birthday.getText();
    }

    /** Date pattern from the mapping file; defaults to yyyy-MM-dd. */
    static String getDatePattern(String format) {
        return TextUtils.isEmpty(format) ? "yyyy-MM-dd" : format;
    }

    static List<String> getRawPropertyNames(List<RawProperty> properties) {
        List<String> names = new ArrayList<String>();
        for (RawProperty property : properties) {
            names.add(property.getPropertyName());
        }
        return names;
    }

    static List<String> getMatchingNames(List<String> names, List<String> wanted) {
        List<String> matching = new ArrayList<String>();
        for (String name : names) {
            if (wanted.contains(name) && !matching.contains(name)) {
                matching.add(name);
            }
        }
        return matching;
    }

    /** Values of the X-ANDROID-CUSTOM properties. */
    static List<String> getCustomValues(List<RawProperty> properties) {
        List<String> values = new ArrayList<String>();
        for (RawProperty property : properties) {
            if ("X-ANDROID-CUSTOM".equals(property.getPropertyName()) && property.getValue() != null) {
                values.add(property.getValue());
            }
        }
        return values;
    }

    /** Last path segment of a data kind (vnd.android.cursor.item/nickname gives nickname). */
    static String getDataKind(Uri uri) {
        return uri == null ? null : uri.getLastPathSegment();
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
