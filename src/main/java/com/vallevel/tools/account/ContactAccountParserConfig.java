/*
 * Reads an XML description of contact accounts into a list of ContactAccount objects, plus an
 * account mode and a version number. The file is read from a file path when one works, otherwise
 * from a packaged XML resource. The file-path loader and the resource loader both feed one pull
 * parser into a shared event loop. That loop remembers the enclosing section tag in
 * mCurrentParentNode, so an account's flags depend on the section it sits in. An account is built
 * at its start tag and added to the list at its end tag, and the list is never cleared, so
 * repeated loads append to it.
 */
package com.vallevel.tools.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.minonia.syncdrive.android.nab.vox.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactAccountParserConfig {
	
	// ======================================
	// Static
	// ======================================
	private final static String TAG = "ContactAccountParserConfig - ";
	/**
	 * These three values are matched case-insensitively against the value attribute of a Mode tag.
	 */
	private final static String SINGLE_ACCOUNT = "SingleAccount";
	private final static String MULTI_ACCOUNT = "MultiAccount";
	private final static String RW_ACCOUNT = "RWAccount";
	
	// ======================================
	// Fields
	// ======================================
	protected List<ContactAccount> mContactaccount;
	/**
	 * Holds the account built at an account start tag until the matching end tag adds it to the
	 * list; it is null between accounts.
	 */
	protected ContactAccount mCurrentContactAccountComponent;
	/**
	 * Stays MULTI_ACCOUNT when there is no Mode tag or its value matches none of the three names.
	 */
	protected AccountMode mMode = AccountMode.MULTI_ACCOUNT;
	/**
	 * Stays -1 unless an accounts tag carries a non-empty version attribute, for example "2.1"
	 * gives 2.1f.
	 */
	protected float mVersion = -1;
	/**
	 * Empty outside any of the five section tags, otherwise that section's tag name as written in
	 * the file.
	 */
	private String mCurrentParentNode = "";
	
	// ======================================
	// Ctor
	// ======================================
	public ContactAccountParserConfig() {
		mContactaccount = new ArrayList<ContactAccount>();
	}
	
	/**
	 * The resource is parsed only when the path load returns false, meaning an empty path or a
	 * failure to open or set up the file. A file that opens but then fails inside the event loop
	 * still counts as loaded.
	 */
	public void loadAndParse(Context context, int resid, String absoluteFileName) {
		if (loadAndParse(context, absoluteFileName)) {
			// Loaded from the file path
		} else {
			if (CoreConfig.DEBUG) {
				Log.i(CoreConfig.logTag, TAG +"NabAccount loadAndParse with resources xml file: " + context.getResources().getResourceName(resid) + ", resID = " + resid);
			}
			
			// Zero is never a valid resource id, so it is logged and nothing is parsed.
			if(resid == 0) {
				Log.e(CoreConfig.logTag, TAG +"NabAccount loadAndParse: invalid parameter");
			} else {
				loadAndParse(context, context.getResources().getXml(resid));
			}
		}
	}
	
	public boolean loadAndParse(Context context, String xmlPath) {
		boolean isLoadAndParse = false;
		FileInputStream fis = null;
		// A null or empty path returns false, which makes the three-argument loader fall back to
		// the resource.
		if(TextUtils.isEmpty(xmlPath)) {
			if (CoreConfig.DEBUG) {
				Log.i(CoreConfig.logTag, TAG +"NabAccount loadAndParse xmlPath: invalid xmlPath");
			}
			return false;
		}
		
		try {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, TAG +"NabAccount loadAndParse xmlPath: " + xmlPath);	
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A missing file raises FileNotFoundException, an IOException, which is caught below
			// and leads to a false return.
			fis = new FileInputStream(xmlPath);
			// With namespaces off, getName returns the raw tag name, so the case-insensitive
			// comparisons see the tag exactly as written.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fis, null);
			// The event loop catches and logs its own parse errors, so reaching the next line only
			// shows that the stream opened.
			loadAndParse(context, parser);
			isLoadAndParse = true;
		} catch (XmlPullParserException e) {			
			Log.e(CoreConfig.logTag, TAG +"NabAccount loadAndParse: XmlPullParserException", e);
		} catch (IOException e) {
			Log.e(CoreConfig.logTag, TAG +"NabAccount loadAndParse: IOException", e);
		}finally {
			// Closed in finally so the stream is released whether setup succeeded or threw.
			if (fis != null) {
				try {	
					fis.close();
				} catch (IOException e) {
					Log.e(CoreConfig.logTag, TAG +"NabAccount loadAndParse: IOException close", e);
				}
			}
		}
		
		return isLoadAndParse;
	}
	
	protected void loadAndParse(Context context, XmlPullParser parser) {
		try {
			// Starts from the parser's current event, which is START_DOCUMENT for a fresh parser.
			int event = parser.getEventType();
			String name;
			String attrName;
			
			while (event != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
				
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						// A new document starts outside of any parent section
						mCurrentParentNode = "";
						break;
						
					case XmlPullParser.START_TAG:
						if(name.equalsIgnoreCase("account")) {
							mCurrentContactAccountComponent = parseContactAccount(context, parser, mCurrentParentNode);
						} else if (parser.getName().equalsIgnoreCase("Mode")) {
							attrName = parser.getAttributeValue(null, "value");
							
							if (SINGLE_ACCOUNT.equalsIgnoreCase(attrName)) {
								mMode = AccountMode.SINGLE_ACCOUNT;
							} else if (MULTI_ACCOUNT.equalsIgnoreCase(attrName)) {
								mMode = AccountMode.MULTI_ACCOUNT;
							} else if (RW_ACCOUNT.equalsIgnoreCase(attrName)) {
								mMode = AccountMode.RW_ACCOUNT;
							}
						} else if (parser.getName().equalsIgnoreCase("accounts")) {
							attrName = parser.getAttributeValue(null, "version");
							if (!TextUtils.isEmpty(attrName)) {
								// A non-numeric value makes Float.valueOf throw
								// NumberFormatException, which neither catch clause here handles.
								mVersion = Float.valueOf(attrName);
							}
						} else if (parser.getName().equalsIgnoreCase("default")
							|| parser.getName().equalsIgnoreCase("sim")
							|| parser.getName().equalsIgnoreCase("others")
							|| parser.getName().equalsIgnoreCase("direct-provider")
							|| parser.getName().equalsIgnoreCase("virtual-provider")
							) {
							// Remembering the section lets parseContactAccount give every account
							// inside it that section's flags.
							mCurrentParentNode = parser.getName();
						}
						break;
						
					case XmlPullParser.END_TAG:
						if(name.equalsIgnoreCase("account")) {
							// The account built at the start tag is only added to the list here,
							// at its end tag.
							mContactaccount.add(mCurrentContactAccountComponent);
							mCurrentContactAccountComponent = null;
						} else if (parser.getName().equalsIgnoreCase("default")
							|| parser.getName().equalsIgnoreCase("sim")
							|| parser.getName().equalsIgnoreCase("others")
							|| parser.getName().equalsIgnoreCase("direct-provider")
							|| parser.getName().equalsIgnoreCase("virtual-provider")
							) {
							// Leaving a section clears it, so later accounts outside any section
							// get no section flags.
							mCurrentParentNode = "";
						}
						break;
				}
	
				event = parser.next();
			}
		} catch (IOException e) {
			Log.e(CoreConfig.logTag, "NabAccount loadAndParse", e);
		} catch (XmlPullParserException e) {
			Log.e(CoreConfig.logTag, "NabAccount loadAndParse", e);
		}
	}

	/**
	 * Section flags are set before the attributes are read, so an attribute can override them. For
	 * example, an account under sim with excluded="false" ends with isSim true and excluded false.
	 */
	private static ContactAccount parseContactAccount(Context context, XmlPullParser parser, String parentNode) {
		String attrname;
		
		ContactAccount contactaccount = new ContactAccount(context);
		contactaccount.empty();
		contactaccount.setNameVisible(false);
		
		if(parentNode.equalsIgnoreCase("default")) {
			contactaccount.isDefault = true;
		} else if (parentNode.equalsIgnoreCase("sim")) {
			contactaccount.isSim = true;
			contactaccount.excluded = true;
		} else if (parentNode.equalsIgnoreCase("direct-provider")) {
			contactaccount.isSim = true;
			contactaccount.mSimVirtualProvider = false;
			contactaccount.excluded = true;
		} else if (parentNode.equalsIgnoreCase("virtual-provider")) {
			contactaccount.isSim = true;
			contactaccount.mSimVirtualProvider = true;
			contactaccount.excluded = true;
		}
		
		for(int idx=0; idx < parser.getAttributeCount(); ++idx) {
			attrname = parser.getAttributeName(idx);
			if (attrname.equalsIgnoreCase("displayname")) {
				String value = parser.getAttributeValue(idx);
				// Only this exact placeholder is resolved to the app string; any other value is
				// used literally as the label.
				if (TextUtils.equals(value, "@string/nab_sync_def_account_name")) {
					contactaccount.displayLabel = context.getResources().getString(R.string.nab_sync_def_account_name);
				} else {
					contactaccount.displayLabel = value;
				}
			} else if (attrname.equalsIgnoreCase("icon")) {
				String value = parser.getAttributeValue(idx);
				// Only this placeholder yields an icon; any other value sets icon to null.
				if (TextUtils.equals(value, "@drawable/nab_vox_icon")) {
					contactaccount.icon = context.getResources().getDrawable(R.drawable.nab_vox_icon);
				} else {
					contactaccount.icon = null;
				}
			} else if (attrname.equalsIgnoreCase("name")) {
				String value = parser.getAttributeValue(idx);
				if (TextUtils.equals(value, "@string/nab_sync_def_account_name")) {
					contactaccount.name = context.getResources().getString(R.string.nab_sync_def_account_name);
				} else {
					contactaccount.name = value;
				}
			} else if (attrname.equalsIgnoreCase("issim")) {
				// parseBoolean is true only for "true" in any letter case; every other value,
				// including "yes", gives false.
				contactaccount.isSim = Boolean.parseBoolean(parser.getAttributeValue(idx));
			} else if (attrname.equalsIgnoreCase("type")) {
				String value = parser.getAttributeValue(idx);
				if (TextUtils.equals(value, "@string/nab_sync_def_account_type")) {
					contactaccount.type = context.getResources().getString(R.string.nab_sync_def_account_type);
				} else {
					contactaccount.type = value;
				}
				// Runs after each type attribute, so the authority follows the resolved type.
				contactaccount.setContactAuthority();
			} else if (attrname.equalsIgnoreCase("manufacturer")) {
				contactaccount._manufacturer = parser.getAttributeValue(idx);
			} else if (attrname.equalsIgnoreCase("model")) {
				contactaccount._model = parser.getAttributeValue(idx);
			} else if (attrname.equalsIgnoreCase("hidden")) {
				contactaccount.hidden = Boolean.parseBoolean(parser.getAttributeValue(idx));
			} else if (attrname.equalsIgnoreCase("forcetotarget")) {
				// A value that is not an integer makes parseInt throw NumberFormatException, which
				// is not caught here or in the event loop.
				contactaccount.forcetotarget = Integer.parseInt(parser.getAttributeValue(idx));
			} else if (attrname.equalsIgnoreCase("default")) {
				contactaccount.isDefault = Boolean.parseBoolean(parser.getAttributeValue(idx));
			} else if (attrname.equalsIgnoreCase("excluded")) {
				contactaccount.excluded = Boolean.parseBoolean(parser.getAttributeValue(idx));
			} else if (attrname.equalsIgnoreCase("slave")) {
				contactaccount.mSlave = Boolean.parseBoolean(parser.getAttributeValue(idx));
			}
		}
		
		return contactaccount;
	}
	
	/**
	 * Returns the same list the parser fills, not a copy, so callers see later additions.
	 */
	public List<ContactAccount> getContactAccountComponents() {
		return mContactaccount;
	}
	
	public boolean isSingleAccount() {
		// RW_ACCOUNT makes both this and isMultiAccount return false.
		return (mMode == AccountMode.SINGLE_ACCOUNT) ? true : false;
	}
	
	public boolean isMultiAccount() {
		return (mMode == AccountMode.MULTI_ACCOUNT) ? true : false;
	}
	
	public AccountMode getMode() {
		return mMode;
	}
	
	public float getVersion() {
		return mVersion;
	}
	
	public enum AccountMode {
		SINGLE_ACCOUNT, MULTI_ACCOUNT, RW_ACCOUNT
	};
}
