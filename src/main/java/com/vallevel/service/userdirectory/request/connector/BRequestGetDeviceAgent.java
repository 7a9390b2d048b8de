/*
 * Parses an XML list of device agents and replaces the stored device agent rows with it. The
 * parser callbacks share the inherited _current field. startElement creates a
 * UserDirectoryDeviceAgent at each deviceAgent element, taking its uri and etag attributes, and
 * records the name of any other element; dataElement copies text into the matching field of the
 * most recently created agent; endElement clears _current. Once parsing ends, saveResponse runs
 * only if checkError finds no error, and saveDeviceAgents deletes all existing rows before
 * inserting one row per parsed agent in a single batch. The request goes to the URL passed as the
 * first string parameter, with basic authentication.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import java.util.ArrayList;
import java.util.Map;

/* =========================================================================== */
public class BRequestGetDeviceAgent extends BAbstractRequestXmlConnector {

	/**
	 * Parsed agents in document order; an agent is added as soon as its start tag is seen, so it
	 * is saved even if none of its child elements has text.
	 */
	private ArrayList<UserDirectoryDeviceAgent> agents = new ArrayList<UserDirectoryDeviceAgent>();

	/**
	 * Target of dataElement; it is replaced at each deviceAgent start tag and is not cleared by
	 * endElement, so a field element that follows a closed deviceAgent still writes into that last
	 * agent.
	 */
	private UserDirectoryDeviceAgent currentAgent;

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Simple data
	 * 
	 * a_Data
	 */
	@Override
	public void dataElement(String a_Data) {

		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetDeviceAgent - dataElement - current: " + _current + " - a_Data: " + a_Data);
		}

		// Text is dropped when it is null or empty, when no element is open because endElement set
		// _current to null, or when it sits directly under deviceAgent. Tag names compare
		// case-insensitively, so text in DeviceId fills deviceId; text in any element not matched
		// below is ignored.
		if (TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current) || _current.equalsIgnoreCase("deviceAgent")) {
			return;		
		} else if (_current.equalsIgnoreCase("label")) {
			currentAgent.label = a_Data;
		} else if (_current.equalsIgnoreCase("deviceId")) {
			currentAgent.deviceId = a_Data;
		} else if (_current.equalsIgnoreCase("appId")) {
			currentAgent.appId = a_Data;
		} else if (_current.equalsIgnoreCase("deviceType")) {
			currentAgent.deviceType = a_Data;
		} else if (_current.equalsIgnoreCase("addressTokenStatus")) {
			currentAgent.addressTokenStatus = a_Data;
		} else if (_current.equalsIgnoreCase("addressMsisdnStatus")) {
			currentAgent.addressMsisdnStatus = a_Data;
		} else if (_current.equalsIgnoreCase("addressMsisdn")) {
			currentAgent.addressMsisdn = a_Data;
		} else if (_current.equalsIgnoreCase("addressPreference")) {
			currentAgent.addressPreference = a_Data;
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * new Element detected
	 * 
	 * a_TagName
	 * a_Attributes
	 */
	@Override
	public void startElement(String a_TagName, Map<String, String> a_Attributes) {
		if (TextUtils.isEmpty(a_TagName)) {
			Log.e(CoreConfig.logTag, "BRequestGetDeviceAgent - startElement - empty response");	
		} else if (a_TagName.equalsIgnoreCase("html")) {
			_errorType = 1;
		} else {
			// Only a deviceAgent element with a non-null attribute map starts a new agent; without
			// one it falls to the last branch, _current becomes the tag name, and later field text
			// goes to the previous agent.
			if ("deviceAgent".equalsIgnoreCase(a_TagName) && a_Attributes != null) {
				currentAgent = new UserDirectoryDeviceAgent();
				agents.add(currentAgent);
				// A missing uri or etag attribute comes back from Map.get as null and is stored as
				// null.
				currentAgent.physicalDeviceUri = a_Attributes.get("uri");
				_current = "deviceAgent";
				currentAgent.etag = a_Attributes.get("etag");
			} else if ("label".equalsIgnoreCase(a_TagName)) {
				_current = "label";
			} else if ("deviceId".equalsIgnoreCase(a_TagName)) {
				_current = "deviceId";
			} else if ("deviceType".equalsIgnoreCase(a_TagName)) {
				_current = "deviceType";
			} else if ("addressTokenStatus".equalsIgnoreCase(a_TagName)) {
				_current = "addressTokenStatus";
			} else if ("addressMsisdnStatus".equalsIgnoreCase(a_TagName)) {
				_current = "addressMsisdnStatus";
			} else if ("addressMsisdn".equalsIgnoreCase(a_TagName)) {
				_current = "addressMsisdn";
			} else if ("addressPreference".equalsIgnoreCase(a_TagName)) {
				_current = "addressPreference";
			} else if ("appId".equalsIgnoreCase(a_TagName)) {
				_current = "appId";
			} else {
				// Unknown tags are kept as they are, so dataElement finds no matching branch and
				// ignores their text.
				_current = a_TagName;
			}
			if (LOCAL_DEBUG_ELEMENT) {
				Log.d(CoreConfig.logTag, "BRequestGetDeviceAgent - startElement - current: " + a_TagName);
			}
		}	
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * end Element detected
	 *  a_TagName
	 */
	@Override
	public void endElement(String a_TagName) {
		// Clearing on every closing tag keeps text that follows a field element, such as
		// whitespace after a closing label tag, from overwriting that field.
		_current = null;
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.logTag, "BRequestGetDeviceAgent - endElement - current: " + a_TagName);
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getRequestParameters(Map<String, String> aHashMapRequest) {
		// nothing to do with default parameters
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#isBasicAuthenticationRequired()
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#getSuffixUrl()
	 */
	@Override
	public String getSuffixUrl() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#getServiceUrl()
	 */
	@Override
	public String getServiceUrl() {
		String serviceUrl = null;
		// _stringParameters must hold at least one element or this index throws; an empty first
		// entry is logged and null is returned as the URL.
		if (!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			String strError = "BRequestGetDeviceAgent - getServiceUrl - Error: No deviceagents url";
			Log.e(CoreConfig.logTag, strError);
		}
		return serviceUrl;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * @see com.vallevel.service.request.connector.BAbstractRequestXmlConnector#saveResponse()
	 */
	@Override
	public void saveResponse() {
		// When checkError reports an error, nothing is saved and no response is set here.
		if(!checkError()) {
			boolean success = false;
			if (agents != null) {
				success = saveDeviceAgents();
			}

			// Success gives code 0; a save failure gives -2 with 30 as the third argument. An
			// empty agent list counts as success, because saveDeviceAgents then only deletes and
			// returns true.
			if (success) {
				setResponse(0, null, 0);
			} else {
				setResponse(-2,null, 30);
			}
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * save DeviceAgents, replacing the stored ones
	 * 
	 * @return true if saved with no error
	 */
	private boolean saveDeviceAgents() {
		// Starts true so that the delete-only path for an empty list reports success; only a null
		// batch result or a caught exception sets it false.
		boolean ok = true;
		ContentResolver cr = _context.getContentResolver();
		// All rows are deleted first, outside the batch, so the table holds exactly the latest
		// response; if the batch then fails, the old rows are already gone and the table is left
		// empty.
		cr.delete(UserDirectoryTables.DeviceAgents.CONTENT_URI, null, null);

		if (agents.isEmpty()) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "BRequestGetDeviceAgent - saveDeviceAgents - no deviceagents to save.");
			}
		} else {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			for (UserDirectoryDeviceAgent agent : agents) {
				// Column keys are the lowercased field names; fields that parsing left null are
				// put as null values.
				ContentValues cv = new ContentValues();
				cv.put("label", agent.label);		
				cv.put("appid", agent.appId);
				cv.put("deviceid", agent.deviceId);
				cv.put("devicetype", agent.deviceType);
				cv.put("addresstoken", agent.addressToken);		
				cv.put("addresstokenstatus", agent.addressTokenStatus);		
				cv.put("addressmsisdn", agent.addressMsisdn);
				cv.put("addressmsisdnstatus", agent.addressMsisdnStatus);		
				cv.put("addresspreference", agent.addressPreference);
				cv.put("physicaldeviceuri", agent.physicalDeviceUri);		
				cv.put("etag", agent.etag);
					
				operations.add(ContentProviderOperation.newInsert(UserDirectoryTables.DeviceAgents.CONTENT_URI).withValues(cv).build());
			}

			if (!operations.isEmpty()) {
				try {
					// The batch goes to the authority given by UserDirectoryProvider; a null
					// result array is treated as a failure.
					ContentProviderResult[] results = cr.applyBatch(UserDirectoryProvider.getProviderAuthorities(), operations);
					if (results == null) {
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.logTag, "BRequestGetDeviceAgent - saveInDatabase - Error during insertion in database.");	
						}
						ok = false;	
					}	
				} catch (RemoteException e) {
					String strError = "BRequestGetDeviceAgent - saveInDatabase - RemoteException: "+e;
					Log.e(CoreConfig.logTag, strError);	
					ok = false;
				} catch (OperationApplicationException e) {
					String strError = "BRequestGetDeviceAgent - saveInDatabase - OperationApplicationException: "+e;
					Log.e(CoreConfig.logTag, strError);	
					ok = false;
				}	
			}
		}
		return ok;
	}
}
/* =========================================================================== */
