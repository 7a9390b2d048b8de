package com.minonia.mct.sdk.contacts;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.minonia.mct.sdk.R;
import com.minonia.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads res/xml/contacts_db_mapping: the accounts contacts are read from and written to
 * ("accounts": Account / WriteAccount) and the per-field counts and formats ("fields": Field).
 */
public class DBMappingXmlParser {

    private static final String TAG = "DBMappingXmlParser";

    private final Context context;
    private final Log log;
    public Map<String, Object> parsedMapping;

    public DBMappingXmlParser(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    /** Parses the mapping again; an unreadable file gives an empty map. */
    public final Map<String, Object> parse() {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Account> accounts = new ArrayList<Account>();
        List<Field> fields = new ArrayList<Field>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(R.xml.contacts_db_mapping);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("read".equals(tag)) {
                    Account account = new Account();
                    account.type = parser.getAttributeValue(null, "type");
                    accounts.add(account);
                } else if ("write".equals(tag)) {
                    WriteAccount account = new WriteAccount();
                    account.type = parser.getAttributeValue(null, "type");
                    account.name = parser.getAttributeValue(null, "name");
                    accounts.add(account);
                } else if ("field".equals(tag)) {
                    Field field = new Field();
                    field.key = parser.getAttributeIntValue(null, "key", 0);
                    field.count = parser.getAttributeIntValue(null, "count", 0);
                    field.format = parser.getAttributeValue(null, "format");
                    fields.add(field);
                }
            }
            result.put("accounts", accounts);
            result.put("fields", fields);
        } catch (Exception e) {
            log.error(TAG, "Could not parse the contacts mapping", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        parsedMapping = result;
        return result;
    }

    /**
     * An account type that contacts are read from.
     */
    public static class Account {
        public String type;
    }

    /**
     * How many values of a contact field (by key) are written, and its date format if any.
     */
    public static class Field {
        public int key;
        public int count;
        public String format;
    }

    /**
     * The account (type and name) that restored contacts are written to.
     */
    public static class WriteAccount extends Account {
        public String name;
    }
}
