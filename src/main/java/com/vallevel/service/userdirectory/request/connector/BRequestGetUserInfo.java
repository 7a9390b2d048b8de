/*
 * Parses an XML user-information response and stores it locally, in shared preferences and in the
 * user-directory database. startElement records the open tag in _current, dataElement stores the
 * text according to that tag, and endElement resets it, so the three callbacks act as one state
 * machine. setParameters must run first: it sets usingCache when string parameters 0 and 1 are
 * both null. That flag decides whether getEtag sends an etag, whether getRequestParameters sets
 * any credentials, and whether saveResponse compares the result with the stored user infos before
 * saving.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryService;
import com.vallevel.service.userdirectory.UserDirectoryTables;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.Map;

public class BRequestGetUserInfo extends BAbstractRequestXmlConnector
{

	/**
	 * Service entry most recently opened by a "service" tag; its serviceStatus and serviceType
	 * text is written into it, and it stays set after the tag closes.
	 */
	private UserDirectoryService currentService;
	/**
	 * True when no credential or token was given, so the request is conditional on the stored
	 * etag; set only in setParameters.
	 */
	private boolean usingCache 		= false;
	/**
	 * True between the opening and closing "services" tags, so endElement of a child tag inside it
	 * returns _current to "services" instead of null.
	 */
	private boolean inServices 		= false;
	
	private String syncHistory		= null;
	private String deviceAgent 		= null;
	private String summary 			= null;
	private String account   		= null;
	
	/**
	 * Login and msisdn read from the response; they are used only by saveInPreferences, and only
	 * when the request has no full credentials and no auth token.
	 */
	private String msisdn;
	private String login;
	
	/**
	 * Per-type service URLs taken from the matching service entry's etag field when its
	 * serviceType text is read; saveUserInfos writes them to preferences even when they are still
	 * null.
	 */
	private String smsUrl 			= null;
	private String mmsUrl 			= null;
	
	private String callLogUrl 		= null;
	private String filerUrl 		= null;
	private String addressBookUrl 	= null;
	
	/**
	 * Parsed user data, filled during parsing and compared with the stored copy in saveResponse
	 * when usingCache is set.
	 */
	private UserDirectoryInfos userInfos = new UserDirectoryInfos();

	/**
	 * Maps each known tag, matched without regard to case, to the _current value that dataElement
	 * switches on; any unknown tag becomes _current as written, and dataElement then only logs it.
	 */
	@Override
	public void startElement(String a_Tag, Map<String, String> a_tAttributes)
	{

		// A null or empty tag leaves _current unchanged, so the following text is stored as if it
		// belonged to the previous tag.
		if (!TextUtils.isEmpty(a_Tag))
		{

			if (a_Tag.equalsIgnoreCase("html"))
			{
				// An "html" tag means the server sent a page instead of XML; _errorType makes
				// checkError report it, and _current is not updated.
				_errorType = 1;
			}
			else
			{

				if ("User".equalsIgnoreCase(a_Tag))
				{

					_current = "User";
					
					if (a_tAttributes != null)
					{
						// The etag attribute of "User" is saved with the user infos and compared
						// with the stored etag to detect a change.
						userInfos.etag = a_tAttributes.get("etag");
					}
				}
				else if ("cosId"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "cosId";
				}
				else if ("userStatus"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "userStatus";
				}
				else if ("userUris"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "userUris";
				}
				else if ("syncHistory".equalsIgnoreCase(a_Tag))
				{
					_current = "syncHistory";
				}
				else if ("email"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "email";
				}
				else if ("firstName"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "firstName";
				}
				else if ("lastName"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "lastName";
				}
				else if ("middleName"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "middleName";
				}
				else if ("locale"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "locale";
				}
				else if ("msisdn"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "msisdn";
				}
				else if ("login"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "login";
				}
				else if ("deviceAgent"
						.equalsIgnoreCase(a_Tag))
				{
					_current = "deviceAgent";
				}
				else if ("services".equalsIgnoreCase(a_Tag))
				{
					// Each "service" tag that follows adds one entry to userInfos.services, so the
					// list follows document order and may hold duplicates.
					inServices = true;
					_current = "services";
				}
				else if ("service".equalsIgnoreCase(a_Tag))
				{
					// The entry is added to the list before its attributes are read, so an entry
					// is kept even when the tag carries no attributes.
					currentService = new UserDirectoryService();
					userInfos.services.add(currentService);
					
					if (a_tAttributes != null)
					{
						currentService.uri = a_tAttributes.get("uri");
						currentService.dataUri = a_tAttributes.get("etag");
						currentService.etag = a_tAttributes.get("data-uri");
					}
					
					_current = "service";
				}
				else if ("serviceStatus".equalsIgnoreCase(a_Tag))
				{
					_current = "serviceStatus";
				}
				else if ("serviceType".equalsIgnoreCase(a_Tag))
				{
					_current = "serviceType";
				}
				else if ("dataSummary".equalsIgnoreCase(a_Tag))
				{
					_current = "dataSummary";
				}
				else if ("summary".equalsIgnoreCase(a_Tag))
				{
					_current = "summary";
				}
				else if ("account".equalsIgnoreCase(a_Tag))
				{
					_current = "account";
				}
				else
				{
					// Unknown tags still replace _current, so their text cannot land in the field
					// of an earlier tag.
					_current = a_Tag;
				}
				if (LOCAL_DEBUG_ELEMENT)
				{
					Log.d(CoreConfig.logTag,
							"BRequestGetUserInfo - startElement - current: "
									+ a_Tag);
				}
			}
		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		// Closing a service, or any tag inside "services", returns to "services"; dataElement
		// ignores that state, so the whitespace between service tags is not stored.
		if ("service".equalsIgnoreCase(a_Tag))
		{
			_current = "services";
		}
		else if ("services".equalsIgnoreCase(a_Tag))
		{
			inServices = false;
			_current = null;
		}
		else if (inServices)
		{
			_current = "services";
		}
		else
		{
			_current = null;
		}

		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestGetUserInfo - endElement - current: " + a_Tag);
		}
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestGetUserInfo - dataElement - current: " + _current
							+ " - a_Data: " + a_Data);
		}

		// Empty text is skipped, so an empty tag leaves the field at its earlier value or its
		// default.
		if (!(TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current)))
		{
			if (_current
					.equalsIgnoreCase("cosId"))
			{
				// cosId text must be a decimal integer; any other text makes Integer.parseInt
				// throw NumberFormatException out of the parse.
				userInfos.classOfService = Integer.parseInt(a_Data);
			}
			else if (_current.equalsIgnoreCase("userStatus"))
			{
				userInfos.userStatus = a_Data;
			}
			else if (_current.equalsIgnoreCase("syncHistory"))
			{
				syncHistory = a_Data;
			}
			else if (_current.equalsIgnoreCase("email"))
			{
				userInfos.email = a_Data;
			}
			else if (_current.equalsIgnoreCase("firstName"))
			{
				userInfos.firstName = a_Data;
			}
			else if (_current.equalsIgnoreCase("lastName"))
			{
				userInfos.lastName = a_Data;
			}
			else if (_current.equalsIgnoreCase("middleName"))
			{
				userInfos.middleName = a_Data;
			}
			else if (_current.equalsIgnoreCase("locale"))
			{
				userInfos.locate = a_Data;
			}
			else if (_current.equalsIgnoreCase("msisdn"))
			{
				msisdn = a_Data;
			}
			else if (_current.equalsIgnoreCase("login"))
			{
				login = a_Data;
			}
			else if (_current.equalsIgnoreCase("deviceAgent"))
			{
				deviceAgent = a_Data;
			}
			else if (_current
					.equalsIgnoreCase("serviceStatus"))
			{
				currentService.type = a_Data;
			}
			else if (_current
					.equalsIgnoreCase("serviceType"))
			{

				// Matches the exact upper-case type names only. The URL recorded is the value
				// startElement put in currentService.etag; for example, serviceType "SMS" copies
				// that entry's value into smsUrl.
				currentService.status = a_Data;
				
				if (a_Data.equals("SMS")) {
					smsUrl = currentService.etag;
				}
				else if (a_Data.equals("MMS"))
				{
					mmsUrl = currentService.etag;
				}
				else if (a_Data.equals("CALL_LOG"))
				{
					callLogUrl = currentService.etag;
				}
				else if (a_Data.equals("FILER"))
				{
					filerUrl = currentService.etag;
				}
				else if (a_Data.equals("ADDRESSBOOK"))
				{
					addressBookUrl = currentService.etag;
				}
			}	
			else if (_current
					.equalsIgnoreCase("dataSummary"))
			{
				// "dataSummary" and "summary" both write the same field, so whichever of the two
				// appears last in the response is the one saved.
				summary = a_Data;
			}	
			else if (_current
					.equalsIgnoreCase("summary"))
			{
				summary = a_Data;
			}
			else if (_current.equalsIgnoreCase("account"))
			{
				account = a_Data;
			}
			else
			{
				if (LOCAL_DEBUG_ELEMENT)
				{
					Log.d(CoreConfig.logTag,
							"BRequestGetUserInfo - dataElement - tag not managed: "
									+ _current);
				}
			}
		}
	}

	@Override
	public String getSuffixUrl()
	{
		return null;
	}

	@Override
	protected boolean isBasicAuthenticationRequired()
	{
		return true;
	}

	@Override
	public void saveResponse()
	{
		// content not modified since the cached etag
		if (usingCache && _iHttpStatusCode == 304)
		{
			// A 304 with an etag means the stored data is current, so nothing is parsed or saved
			// and the response reports 0 with no URI.
			setResponse(0, null,
					0);
		}
		else if (!checkError())
		{
			// etag used
			if (usingCache)
			{

				// Cache mode needs an earlier stored copy to compare against; without one the
				// request fails with -2/30 and no preferences are written.
				UserDirectoryInfos oldInfos = UserDirectoryTools.getUserInfos(_context);
				if( oldInfos != null)
				{
					boolean isBlacklist = false,
							isSyncMlStatusChange = false,
							isCampStatusChange = false,
							isEmailChange = false,
							isFirstNameChange = false,
							isLastNameChange = false,
							isMiddleNameChange = false,
							isLocaleChange = false,
							isEtagChange = false;

					//Check change
					if(oldInfos.blacklisted != userInfos.blacklisted)
					{
						isBlacklist = true;
					}

					if(oldInfos.classOfService != userInfos.classOfService)
					{
						isCampStatusChange = true;
					}

					// These String fields are compared by content, so equal text held in
					// different objects does not count as a change.
					if(!TextUtils.equals(oldInfos.userStatus, userInfos.userStatus))
					{
						isSyncMlStatusChange = true;
					}

					if(!TextUtils.equals(oldInfos.email, userInfos.email))
					{
						isEmailChange =true;
					}

					if(!TextUtils.equals(oldInfos.firstName, userInfos.firstName))
					{
						isFirstNameChange = true;
					}
					if(!TextUtils.equals(oldInfos.lastName, userInfos.lastName))
					{
						isLastNameChange = true;

					}

					if(!TextUtils.equals(oldInfos.middleName, userInfos.middleName))
					{
						isMiddleNameChange = true;
					}

					if(!TextUtils.equals(oldInfos.locate, userInfos.locate))
					{
						isLocaleChange = true;
					}
					if(!TextUtils.equals(oldInfos.etag, userInfos.etag))
					{
						isEtagChange = true;
					}

					// Only two changes raise a notification code, and a user-status change takes
					// precedence: if both userStatus and cosId changed, the code is 40000010.
					int nErrorCode = 0;

					if (isSyncMlStatusChange)
					{
						nErrorCode = 40000010;
					}
					else if (isCampStatusChange)
					{
						nErrorCode = 40000011;
					}

					// Preferences are written on every successful response in cache mode, even
					// when nothing changed in the user infos.
					saveInPreferences();

					// Any change among the nine compared fields rewrites the whole user record and
					// every service entry. For example, a new email alone saves everything and
					// reports 0 with code 0.
					if(isBlacklist || isCampStatusChange || isSyncMlStatusChange || isEmailChange || isFirstNameChange || isLastNameChange || isMiddleNameChange || isLocaleChange || isEtagChange)
					{
						boolean bIsSaved = saveUserInfos();
						if (bIsSaved)
						{
							setResponse(0,getRemoteHandsetUri(), nErrorCode);
						}
						else
						{
							setResponse(-2, null, 30);
						}
					}
					else
					{
						// When no compared field differs, nothing is written to the database and
						// status 5 is reported.
						setResponse(5,null, 0);						
					}
				}
				else
				{		
					Log.e(CoreConfig.logTag,"BRequestGetUserInfo - saveResponse - error: database users is empty.");
					setResponse(-2, null, 30);
				}
			}
			else
			{
				// Without a cached etag there is nothing to compare, so preferences and user infos
				// are always saved.
				saveInPreferences();
				boolean bIsSaved = saveUserInfos();
				if (bIsSaved)
				{
					setResponse(0,getRemoteHandsetUri(), 0);
				}
				else
				{
					setResponse(-2, null, 30);
				}
			}
		}
	}

	@Override
	public String getServiceUrl()
	{
		String url = null;
		// The URL comes from string parameter 3. An empty value returns null and only logs an
		// error.
		if ( !TextUtils.isEmpty(_stringParameters[3]))
		{
			url = _stringParameters[3];
		}
		else
		{
			Log.e(CoreConfig.logTag, "BRequestGetUserInfo - getServiceUrl - Error: No url");
		}
		
		return url;
	}

	@Override
	public String getEtag()
	{
		String etag = null;
		// An etag is sent only in cache mode, from string parameter 4, which allows the server's
		// 304 answer that saveResponse handles.
		if (usingCache)
		{
			if (!TextUtils.isEmpty(_stringParameters[4]))
			{
				etag = _stringParameters[4];
			}
			else if (CoreConfig.DEBUG)
			{
				Log.w(CoreConfig.logTag, "BRequestGetUserInfo - getEtag - no etag");
			}
		}
		return etag;	
	}

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters)
	{
		// In cache mode no credentials, auth token or msisdn are set here.
		if (!usingCache)
		{
			// Set credential
			if (_stringParameters[0] != null && _stringParameters[1] != null)
			{
				// Both parameters 0 and 1 present means login and password; parameter 0 alone is
				// used as an auth token. Because cache mode is off only when at least one is
				// non-null, parameter 1 alone sets neither.
				setCredentials(_stringParameters[0], _stringParameters[1]);
			}
			// Set auth Token
			else if (_stringParameters[0] != null)
			{
				setAuthtoken(_stringParameters[0]);
			}
			// Set msisdn
			
			if (_stringParameters[2] != null)
			{
				// Parameter 2 is set as the msisdn independently of which authentication branch
				// ran.
				setMsisdn(_stringParameters[2]);
			}
		}
	}

	/**
	 * Saves the user infos and services to the database and the service URLs to shared preferences.
	 * @return {@code true} if settings saved successfully, {@code false} otherwise.
	 */
	
	private boolean saveUserInfos()
	{
		boolean isSave = false;
		if (userInfos != null)
		{
			// The field names and value arrays are matched by index, so both must keep the same
			// order, including middlename before lastname.
			String[] userInfoFields = {
					"blacklisted",
					"classofservice",
					"userstatus",
					"email",
					"firstname",
					"middlename",
					"lastname",
					"locate",
					"etag" };
			
			String[] userInfoValues = {
					String.valueOf(userInfos.blacklisted),
					String.valueOf(userInfos.classOfService),
					userInfos.userStatus,
					userInfos.email,
					userInfos.firstName,
					userInfos.middleName,
					userInfos.lastName,
					userInfos.locate,
					userInfos.etag};

			// The result starts from setUserFields; a null entry in the service list later turns
			// it false, but the remaining services are still written.
			isSave = UserDirectoryTools.setUserFields(_context, userInfoFields, userInfoValues);

			for (UserDirectoryService service : userInfos.services)
			{
				if (service != null)
				{
					ContentValues values = new ContentValues();
					values.put("uri", service.uri);
					values.put("servicestatus", service.type);
					values.put("servicetype", service.status);
					
					// A null etag or dataUri is left out of the values, so an update keeps the
					// column's existing value rather than clearing it.
					if (service.etag != null)
					{
						values.put("datauri",
								service.etag);
					}
					
					if (service.dataUri != null)
					{
						values.put("etag",
								service.dataUri);
					}
					// Upsert keyed on uri: update the matching row and insert a new one only when
					// no row was updated.
					int affected = _context.getContentResolver().update(
							UserDirectoryTables.Services.CONTENT_URI,
							values,
							"uri=?",
							new String[] { service.uri });
					if (affected == 0)
					{
						_context.getContentResolver().insert(
								UserDirectoryTables.Services.CONTENT_URI,
								values);
					}
					isSave &= true;
				}
				else
				{
					Log.e(CoreConfig.logTag, "BRequestGetUserInfo - saveUserInfos - service is null");
					isSave = false;
				}
			}
		}
		else
		{
			Log.e(CoreConfig.logTag, "BRequestGetUserInfo - saveUserInfos - user info is null");
			isSave = false;
		}
		
		// The service URLs are written to preferences whether or not the database save succeeded.
		SharedPreferencesManager preferencesManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
		preferencesManager.putString("prefurlsms", smsUrl);
		preferencesManager.putString("prefurlmms", mmsUrl);
		preferencesManager.putString("prefurlcalllog", callLogUrl);
		preferencesManager.putString("prefurlfiler", filerUrl);
		preferencesManager.putString("prefurladdressbook", addressBookUrl);

		preferencesManager.commit();
		
		return isSave;
	}
	
	/**
	 * Search for remote handset service.
	 * @return URI of the remote handset service, <code>null</code> if not found.
	 */
	private String getRemoteHandsetUri()
	{
		String remoteHandset = null;
		// Every service is checked and the last REMOTE_HANDSET_MANAGEMENT entry wins; with two
		// such entries, the second one's etag is returned.
		for (UserDirectoryService service : userInfos.services)
		{
			remoteHandset = service.status
					.equalsIgnoreCase("REMOTE_HANDSET_MANAGEMENT") ? service.etag
					: remoteHandset;
		}
		return remoteHandset;
	}

	@Override
	public void setParameters(String[] parameters, int[] intParameters,
			long[] longParameters, Bundle bundleParameters)
	{
		super.setParameters(parameters, intParameters, longParameters,
				bundleParameters);
		// Cache mode is chosen only when both login and token slots are null; a value in either
		// one forces a full, unconditional request.
		if (_stringParameters[0] == null && _stringParameters[1] == null)
		{
			usingCache = true;
		}
		else
		{
			usingCache = false;
		}
	}
	
	/**
	 * Saves initial data connection settings to shared preferences.
	 */
	private void saveInPreferences()
	{
		// The service-root URLs parsed from the response are stored under the same preferences
		// file that saveUserInfos and the other connectors use.
		SharedPreferencesManager preferencesManager = new SharedPreferencesManager(
				_context, "userdirectorymanagerprefsfile");
		preferencesManager.putString("prefurlsynchistory", syncHistory);
		preferencesManager.putString("prefurldeviceagent", deviceAgent);
		preferencesManager.putString("prefurlsummary", summary);
		preferencesManager.putString("prefurlaccount", account);
		preferencesManager.commit();

		// without full credentials or auth token, store the parsed login and msisdn in the cookie
		if ((TextUtils.isEmpty(_username) || TextUtils.isEmpty(_msisdn)) && TextUtils.isEmpty(_authToken))
		{
			// The cookie pairs the login and msisdn parsed from the response with the password and
			// auth token the request holds.
			_requestManagerShareObject.setAuthenticatorCookie(
					login,
					_password, 
					msisdn,
					_authToken);
		}
	}
}
