package com.vallevel.sync.client.connector.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.SparseArray;

import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A contact of BContactList, backed by one raw contact of the contacts provider and its data rows.
 * Fields (as AndroidDevice registers them for vCards): 105 FN, 106 N (last, first, middle, prefix,
 * suffix), 107 nickname, 122-124 phonetic names, 101 birthday, 118 anniversary, 116 title, 109 ORG
 * (company, department), 1315 favorite, 100 ADR (7 parts), 114 TEL, 103 EMAIL, 117 URL, 108 NOTE,
 * 110 PHOTO, 1100 IMPP, 125 related name, 126 other date. Attributes are the vCard type bits.
 */
public class BContact implements Contact {

	/** Raw contact columns read with a contact: id, starred, version, account name and type. */
	public static final String[] PROJECTION = { RawContacts._ID, RawContacts.STARRED, RawContacts.VERSION,
			RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };

	public static final int[] SUPPORTED_FIELDS = { 105, 106, 107, 122, 123, 124, 101, 118, 116, 1315, 109,
			100, 114, 103, 117, 108, 110, 1100, 125, 126, 1410 };

	/** vCard type bit of a phone, and the provider's phone type, side by side. */
	private static final int[][] PHONE_TYPES = { { 8, CommonDataKinds.Phone.TYPE_HOME },
			{ 12, CommonDataKinds.Phone.TYPE_FAX_HOME }, { 512, CommonDataKinds.Phone.TYPE_WORK },
			{ 516, CommonDataKinds.Phone.TYPE_FAX_WORK }, { 528, CommonDataKinds.Phone.TYPE_WORK_MOBILE },
			{ 576, CommonDataKinds.Phone.TYPE_WORK_PAGER }, { 4608, CommonDataKinds.Phone.TYPE_COMPANY_MAIN },
			{ 32, CommonDataKinds.Phone.TYPE_OTHER }, { 36, CommonDataKinds.Phone.TYPE_OTHER_FAX },
			{ 131072, CommonDataKinds.Phone.TYPE_CUSTOM }, { 1, CommonDataKinds.Phone.TYPE_ASSISTANT },
			{ 2, CommonDataKinds.Phone.TYPE_CAR }, { 16, CommonDataKinds.Phone.TYPE_MOBILE },
			{ 64, CommonDataKinds.Phone.TYPE_PAGER }, { 1024, CommonDataKinds.Phone.TYPE_ISDN },
			{ 2048, CommonDataKinds.Phone.TYPE_CALLBACK }, { 4096, CommonDataKinds.Phone.TYPE_MAIN },
			{ 8192, CommonDataKinds.Phone.TYPE_RADIO }, { 16384, CommonDataKinds.Phone.TYPE_TELEX },
			{ 32768, CommonDataKinds.Phone.TYPE_TTY_TDD }, { 65536, CommonDataKinds.Phone.TYPE_MMS } };

	/** Kinds of data rows that a commit writes, and so replaces, for an existing contact. */
	private static final String[] WRITTEN_KINDS = { CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
			CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
			CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
			CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE,
			CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE,
			CommonDataKinds.Relation.CONTENT_ITEM_TYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE,
			CommonDataKinds.Photo.CONTENT_ITEM_TYPE };

	/** Type bits shared by e-mails, addresses and web sites: home, work, other, mobile, custom. */
	private static final int[][] GENERIC_TYPES = { { 8, 1 }, { 512, 2 }, { 32, 3 }, { 16, 4 }, { 131072, 0 } };

	/** A value of a field with its attributes. */
	private static final class TValue {
		Object value;
		int attributes;

		TValue(Object value, int attributes) {
			this.value = value;
			this.attributes = attributes;
		}
	}

	private final Context context;
	private final BContactList contactList;
	public long rawContactId;
	private final SparseArray<ArrayList<TValue>> values = new SparseArray<ArrayList<TValue>>();
	private String accountServerId;
	private boolean loadOnDemand;
	private boolean loaded;
	private boolean modified;
	/** Raw contact version, which with the starred flag makes the hash that the sync engine compares. */
	private int version;
	/** Position of the raw contact's insert in the list's batch while a new contact is written. */
	private int rawContactOp = -1;

	public BContact(Context context, long rawContactId, BContactList contactList) {
		this.context = context;
		this.rawContactId = rawContactId;
		this.contactList = contactList;
		this.loaded = rawContactId < 0;
	}

	/** Builds the contact of the raw contact row under the cursor and loads its fields. */
	public static BContact createFromCursor(Context context, BContactList list, Cursor cursor, IFields fields) throws PIMException {
		BContact contact = new BContact(context, cursor.getLong(0), list);
		contact.loadFields(fields);
		return contact;
	}

	public static BContact fromCursor(Context context, BContactList list, Cursor cursor, IFields fields) throws PIMException {
		return createFromCursor(context, list, cursor, fields);
	}

	public final void setAccountServerId(String serverId) {
		this.accountServerId = serverId;
	}

	public final String getAccountServerId() {
		return accountServerId;
	}

	public final void setLoadOnDemand(boolean onDemand) {
		this.loadOnDemand = onDemand;
	}

	private void ensureLoaded() {
		if (!loaded && loadOnDemand) {
			try {
				loadFields(null);
			} catch (PIMException e) {
				android.util.Log.e("SYNC", "BContact - load", e);
			}
		}
	}

	/** Reads the raw contact's data rows into the fields. */
	public final void loadFields(IFields fields) throws PIMException {
		values.clear();
		loaded = true;
		if (rawContactId < 0) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.STARRED, RawContacts.VERSION },
				RawContacts._ID + "=?", new String[] { Long.toString(rawContactId) }, null);
		if (raw == null) {
			throw new PIMException("raw contact not readable", 7, Long.toString(rawContactId));
		}
		try {
			if (raw.moveToFirst() && raw.getInt(0) != 0) {
				put(1315, Boolean.TRUE, 0);
			}
			version = raw.getCount() > 0 ? raw.getInt(1) : 0;
		} finally {
			raw.close();
		}
		Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
				new String[] { Long.toString(rawContactId) }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				readRow(c);
			}
		} finally {
			c.close();
		}
	}

	private static String str(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i >= 0 ? c.getString(i) : null;
	}

	private static int integer(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i >= 0 && !c.isNull(i) ? c.getInt(i) : 0;
	}

	private void readRow(Cursor c) {
		String mime = str(c, Data.MIMETYPE);
		if (mime == null) {
			return;
		}
		if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			String[] n = { str(c, CommonDataKinds.StructuredName.FAMILY_NAME), str(c, CommonDataKinds.StructuredName.GIVEN_NAME),
					str(c, CommonDataKinds.StructuredName.MIDDLE_NAME), str(c, CommonDataKinds.StructuredName.PREFIX),
					str(c, CommonDataKinds.StructuredName.SUFFIX) };
			put(106, n, 0);
			putString(105, str(c, CommonDataKinds.StructuredName.DISPLAY_NAME), 0);
			putString(122, str(c, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME), 0);
			putString(123, str(c, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME), 0);
			putString(124, str(c, CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME), 0);
		} else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
			putString(107, str(c, CommonDataKinds.Nickname.NAME), 0);
		} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
			put(114, new String[] { str(c, CommonDataKinds.Phone.NUMBER) }, toBits(PHONE_TYPES, integer(c, CommonDataKinds.Phone.TYPE)));
		} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
			put(103, new String[] { str(c, CommonDataKinds.Email.ADDRESS) }, toBits(GENERIC_TYPES, integer(c, CommonDataKinds.Email.TYPE)));
		} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
			String[] a = { str(c, CommonDataKinds.StructuredPostal.POBOX), str(c, CommonDataKinds.StructuredPostal.NEIGHBORHOOD),
					str(c, CommonDataKinds.StructuredPostal.STREET), str(c, CommonDataKinds.StructuredPostal.CITY),
					str(c, CommonDataKinds.StructuredPostal.REGION), str(c, CommonDataKinds.StructuredPostal.POSTCODE),
					str(c, CommonDataKinds.StructuredPostal.COUNTRY) };
			put(100, a, toBits(GENERIC_TYPES, integer(c, CommonDataKinds.StructuredPostal.TYPE)));
		} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
			put(109, new String[] { str(c, CommonDataKinds.Organization.COMPANY), str(c, CommonDataKinds.Organization.DEPARTMENT) }, 0);
			putString(116, str(c, CommonDataKinds.Organization.TITLE), 0);
		} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mime)) {
			putString(117, str(c, CommonDataKinds.Website.URL), toBits(GENERIC_TYPES, integer(c, CommonDataKinds.Website.TYPE)));
		} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)) {
			putString(108, str(c, CommonDataKinds.Note.NOTE), 0);
		} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mime)) {
			put(1100, new String[] { str(c, CommonDataKinds.Im.DATA) }, 0);
		} else if (CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mime)) {
			put(125, new String[] { str(c, CommonDataKinds.Relation.NAME) }, 0);
		} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mime)) {
			int type = integer(c, CommonDataKinds.Event.TYPE);
			String date = str(c, CommonDataKinds.Event.START_DATE);
			if (type == CommonDataKinds.Event.TYPE_BIRTHDAY || type == CommonDataKinds.Event.TYPE_ANNIVERSARY) {
				long time = parseDay(date);
				if (time != Long.MIN_VALUE) {
					put(type == CommonDataKinds.Event.TYPE_BIRTHDAY ? 101 : 118, Long.valueOf(time), 0);
				}
			} else if (date != null) {
				put(126, new String[] { date }, 0);
			}
		} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
			int i = c.getColumnIndex(CommonDataKinds.Photo.PHOTO);
			byte[] photo = i >= 0 ? c.getBlob(i) : null;
			if (photo != null) {
				put(110, photo, 0);
			}
		}
	}

	private static int toBits(int[][] table, int type) {
		for (int[] t : table) {
			if (t[1] == type) {
				return t[0];
			}
		}
		return 0;
	}

	private static int toType(int[][] table, int bits, int defaultType) {
		for (int[] t : table) {
			if (t[0] == bits) {
				return t[1];
			}
		}
		return defaultType;
	}

	private static SimpleDateFormat dayFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static long parseDay(String date) {
		if (date == null) {
			return Long.MIN_VALUE;
		}
		try {
			return dayFormat().parse(date).getTime();
		} catch (ParseException e) {
			return Long.MIN_VALUE;
		}
	}

	private void putString(int field, String value, int attributes) {
		if (value != null && value.length() > 0) {
			put(field, value, attributes);
		}
	}

	private void put(int field, Object value, int attributes) {
		ArrayList<TValue> list = values.get(field);
		if (list == null) {
			list = new ArrayList<TValue>();
			values.put(field, list);
		}
		list.add(new TValue(value, attributes));
	}

	private TValue value(int field, int index) {
		ensureLoaded();
		ArrayList<TValue> list = values.get(field);
		return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
	}

	private void set(int field, int index, int attributes, Object value) {
		ensureLoaded();
		modified = true;
		ArrayList<TValue> list = values.get(field);
		if (list == null || index >= list.size()) {
			put(field, value, attributes);
		} else {
			list.set(index, new TValue(value, attributes));
		}
	}

	private void add(int field, int attributes, Object value) {
		ensureLoaded();
		modified = true;
		put(field, value, attributes);
	}

	// ------------------------------------------------------------ PIMItem

	@Override
	public PIMList getPIMList() {
		return contactList;
	}

	@Override
	public String getId() {
		return Long.toString(rawContactId);
	}

	@Override
	public long getAccountId() {
		return 0;
	}

	/**
	 * Writes the contact: a new raw contact with its data rows, or, for an existing one, its data
	 * rows of the kinds it writes replaced.
	 */
	@Override
	public void commit(IFields fields, boolean flag) throws PIMException {
		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean starred = getBoolean(1315, 0);
		com.vallevel.sync.client.engine.engineclient.IBatchModeCollector batch = contactList.getBatchModeCollector();
		try {
			if (rawContactId < 0) {
				ContentValues cv = new ContentValues();
				cv.putNull(RawContacts.ACCOUNT_NAME);
				cv.putNull(RawContacts.ACCOUNT_TYPE);
				cv.put(RawContacts.STARRED, starred ? 1 : 0);
				// Through the list's batch: the raw contact gets a virtual id that the batch's result
				// maps to the new row, as the sync engine's batch mode expects.
				rawContactOp = batch.startSet();
				rawContactId = batch.addInsert(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(cv).build());
			} else {
				String[] args = new String[WRITTEN_KINDS.length + 4];
				args[0] = Long.toString(rawContactId);
				System.arraycopy(WRITTEN_KINDS, 0, args, 1, WRITTEN_KINDS.length);
				args[WRITTEN_KINDS.length + 1] = CommonDataKinds.Event.CONTENT_ITEM_TYPE;
				// A yearless row is kept only while no date of its type is written in its place.
				args[WRITTEN_KINDS.length + 2] = Integer.toString(countValues(101) == 0 ? CommonDataKinds.Event.TYPE_BIRTHDAY : -1);
				args[WRITTEN_KINDS.length + 3] = Integer.toString(countValues(118) == 0 ? CommonDataKinds.Event.TYPE_ANNIVERSARY : -1);
				ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
						.withSelection(writtenRowsSelection(), args).build());
				ContentValues cv = new ContentValues();
				cv.put(RawContacts.STARRED, starred ? 1 : 0);
				ops.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
						.withSelection(RawContacts._ID + "=?", new String[] { Long.toString(rawContactId) })
						.withValues(cv).build());
			}
			addDataRows(ops);
			if (rawContactOp >= 0) {
				for (ContentProviderOperation op : ops) {
					batch.addInsert(op);
				}
				batch.endSet();
				// Written at once like an existing contact's rows; the batch's result keeps the new row's id.
				((com.vallevel.tools.database.BatchModeCollector) batch).flushOps();
				rawContactOp = -1;
			} else if (!ops.isEmpty()) {
				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			}
			modified = false;
		} catch (Exception e) {
			throw new PIMException("contact not saved: " + e.getMessage(), 1, getId());
		}
	}

	/** Rows of the raw contact of the written kinds, but not birthdays or anniversaries kept without a year. */
	private static String writtenRowsSelection() {
		StringBuilder s = new StringBuilder(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (");
		for (int i = 0; i < WRITTEN_KINDS.length; i++) {
			s.append(i == 0 ? "?" : ",?");
		}
		return s.append(") AND NOT (" + Data.MIMETYPE + "=? AND " + CommonDataKinds.Event.TYPE + " IN (?,?) AND "
				+ CommonDataKinds.Event.START_DATE + " LIKE '--%')").toString();
	}

	private ContentProviderOperation.Builder row(String mime) {
		ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.MIMETYPE, mime);
		return rawContactOp >= 0 ? row.withValueBackReference(Data.RAW_CONTACT_ID, rawContactOp) : row.withValue(Data.RAW_CONTACT_ID, rawContactId);
	}

	private static String part(String[] a, int i) {
		return a != null && i < a.length ? a[i] : null;
	}

	private void addDataRows(ArrayList<ContentProviderOperation> ops) {
		String[] n = getStringArray(106, 0);
		String fn = getString(105, 0);
		if (n != null || fn != null) {
			ops.add(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, part(n, 0))
					.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, part(n, 1))
					.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, part(n, 2))
					.withValue(CommonDataKinds.StructuredName.PREFIX, part(n, 3))
					.withValue(CommonDataKinds.StructuredName.SUFFIX, part(n, 4))
					.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, fn)
					.withValue(CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, getString(122, 0))
					.withValue(CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, getString(123, 0))
					.withValue(CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, getString(124, 0)).build());
		}
		if (getString(107, 0) != null) {
			ops.add(row(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Nickname.NAME, getString(107, 0)).build());
		}
		for (int i = 0; i < countValues(114); i++) {
			ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Phone.NUMBER, part(getStringArray(114, i), 0))
					.withValue(CommonDataKinds.Phone.TYPE, toType(PHONE_TYPES, getAttributes(114, i), CommonDataKinds.Phone.TYPE_MOBILE)).build());
		}
		for (int i = 0; i < countValues(103); i++) {
			ops.add(row(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Email.ADDRESS, part(getStringArray(103, i), 0))
					.withValue(CommonDataKinds.Email.TYPE, toType(GENERIC_TYPES, getAttributes(103, i), CommonDataKinds.Email.TYPE_HOME)).build());
		}
		for (int i = 0; i < countValues(100); i++) {
			String[] a = getStringArray(100, i);
			ops.add(row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.StructuredPostal.POBOX, part(a, 0))
					.withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, part(a, 1))
					.withValue(CommonDataKinds.StructuredPostal.STREET, part(a, 2))
					.withValue(CommonDataKinds.StructuredPostal.CITY, part(a, 3))
					.withValue(CommonDataKinds.StructuredPostal.REGION, part(a, 4))
					.withValue(CommonDataKinds.StructuredPostal.POSTCODE, part(a, 5))
					.withValue(CommonDataKinds.StructuredPostal.COUNTRY, part(a, 6))
					.withValue(CommonDataKinds.StructuredPostal.TYPE, toType(GENERIC_TYPES, getAttributes(100, i), CommonDataKinds.StructuredPostal.TYPE_HOME)).build());
		}
		String[] org = getStringArray(109, 0);
		if (org != null || getString(116, 0) != null) {
			ops.add(row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Organization.COMPANY, part(org, 0))
					.withValue(CommonDataKinds.Organization.DEPARTMENT, part(org, 1))
					.withValue(CommonDataKinds.Organization.TITLE, getString(116, 0)).build());
		}
		for (int i = 0; i < countValues(117); i++) {
			ops.add(row(CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Website.URL, getString(117, i))
					.withValue(CommonDataKinds.Website.TYPE, toType(GENERIC_TYPES, getAttributes(117, i), CommonDataKinds.Website.TYPE_OTHER)).build());
		}
		if (getString(108, 0) != null) {
			ops.add(row(CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Note.NOTE, getString(108, 0)).build());
		}
		for (int i = 0; i < countValues(1100); i++) {
			ops.add(row(CommonDataKinds.Im.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Im.DATA, part(getStringArray(1100, i), 0)).build());
		}
		for (int i = 0; i < countValues(125); i++) {
			ops.add(row(CommonDataKinds.Relation.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Relation.NAME, part(getStringArray(125, i), 0)).build());
		}
		addDay(ops, 101, CommonDataKinds.Event.TYPE_BIRTHDAY);
		addDay(ops, 118, CommonDataKinds.Event.TYPE_ANNIVERSARY);
		for (int i = 0; i < countValues(126); i++) {
			ops.add(row(CommonDataKinds.Event.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Event.START_DATE, part(getStringArray(126, i), 0))
					.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_OTHER).build());
		}
		if (getBinary(110, 0) != null) {
			ops.add(row(CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Photo.PHOTO, getBinary(110, 0)).build());
		}
	}

	private void addDay(ArrayList<ContentProviderOperation> ops, int field, int type) {
		if (countValues(field) > 0) {
			ops.add(row(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Event.START_DATE, dayFormat().format(new java.util.Date(getDate(field, 0))))
					.withValue(CommonDataKinds.Event.TYPE, type).build());
		}
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public int[] getFields() {
		ensureLoaded();
		int[] f = new int[values.size()];
		int n = 0;
		for (int i = 0; i < values.size(); i++) {
			if (!values.valueAt(i).isEmpty()) {
				f[n++] = values.keyAt(i);
			}
		}
		return Arrays.copyOf(f, n);
	}

	@Override
	public int countValues(int field) {
		ensureLoaded();
		ArrayList<TValue> list = values.get(field);
		return list != null ? list.size() : 0;
	}

	@Override
	public int getAttributes(int field, int index) {
		TValue v = value(field, index);
		return v != null ? v.attributes : 0;
	}

	@Override
	public void removeValue(int field, int index) {
		ensureLoaded();
		ArrayList<TValue> list = values.get(field);
		if (list != null && index >= 0 && index < list.size()) {
			list.remove(index);
			modified = true;
		}
	}

	@Override
	public byte[] getBinary(int field, int index) {
		TValue v = value(field, index);
		return v != null && v.value instanceof byte[] ? (byte[]) v.value : null;
	}

	@Override
	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
		add(field, attributes, Arrays.copyOfRange(value, offset, offset + length));
	}

	@Override
	public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {
		set(field, index, attributes, Arrays.copyOfRange(value, offset, offset + length));
	}

	@Override
	public long getDate(int field, int index) {
		TValue v = value(field, index);
		return v != null && v.value instanceof Long ? ((Long) v.value).longValue() : 0L;
	}

	@Override
	public void addDate(int field, int attributes, long value) {
		add(field, attributes, Long.valueOf(value));
	}

	@Override
	public void setDate(int field, int index, int attributes, long value) {
		set(field, index, attributes, Long.valueOf(value));
	}

	@Override
	public int getInt(int field, int index) {
		TValue v = value(field, index);
		return v != null && v.value instanceof Integer ? ((Integer) v.value).intValue() : 0;
	}

	@Override
	public void addInt(int field, int attributes, int value) {
		add(field, attributes, Integer.valueOf(value));
	}

	@Override
	public void setInt(int field, int index, int attributes, int value) {
		set(field, index, attributes, Integer.valueOf(value));
	}

	@Override
	public String getString(int field, int index) {
		TValue v = value(field, index);
		if (v == null) {
			return null;
		}
		if (v.value instanceof String[]) {
			return part((String[]) v.value, 0);
		}
		return v.value instanceof String ? (String) v.value : null;
	}

	@Override
	public void addString(int field, int attributes, String value) {
		add(field, attributes, value);
	}

	@Override
	public void setString(int field, int index, int attributes, String value) {
		set(field, index, attributes, value);
	}

	@Override
	public boolean getBoolean(int field, int index) {
		TValue v = value(field, index);
		return v != null && Boolean.TRUE.equals(v.value);
	}

	@Override
	public void addBoolean(int field, int attributes, boolean value) {
		add(field, attributes, Boolean.valueOf(value));
	}

	@Override
	public void setBoolean(int field, int index, int attributes, boolean value) {
		set(field, index, attributes, Boolean.valueOf(value));
	}

	@Override
	public String[] getStringArray(int field, int index) {
		TValue v = value(field, index);
		if (v == null) {
			return null;
		}
		if (v.value instanceof String) {
			return new String[] { (String) v.value };
		}
		return v.value instanceof String[] ? (String[]) v.value : null;
	}

	@Override
	public void addStringArray(int field, int attributes, String[] value) {
		add(field, attributes, value);
	}

	@Override
	public void setStringArray(int field, int index, int attributes, String[] value) {
		set(field, index, attributes, value);
	}

	@Override
	public String[] getCategories() {
		return new String[0];
	}

	@Override
	public int maxCategories() {
		return 0;
	}

	@Override
	public void addToCategory(String category) {
	}

	@Override
	public void removeFromCategory(String category) {
	}

	/** Hash of the raw contact's version and starred flag, as BContactList.getVersionAndId makes it. */
	@Override
	public int hashCode() {
		ensureLoaded();
		return com.vallevel.tools.BUtils.mixHashBits(version, getBoolean(1315, 0) ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	/**
	 * Holds one data row's id, type and preferred flag for the owning contact.
	 */
	static class TDataId
	{
		final BContact owner;
		public long dataId;
		public int dataType;
		public boolean preferred;

		public TDataId(final BContact owner,
			final long dataId, final int dataType,
			final boolean preferred)
		{
			this.owner = owner;
			this.dataId = dataId;
			this.dataType = dataType;
			this.preferred = preferred;
		}
	}

	/**
	 * One instant-messaging entry of a contact: service, address and type.
	 */
	static class TImData
	{
		final BContact contact;
		String service;
		String address;
		int type;

		TImData(final BContact owner, final String aService)
		{
			this.contact = owner;
			this.service = aService;
		}
	}
}
