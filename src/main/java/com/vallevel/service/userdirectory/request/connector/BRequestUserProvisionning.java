/*
 * Provisions a user in one of two modes, chosen in getServiceUrl by whether the bundle holds a
 * "token" URL. Without a token, the request goes to the stored create-user URL; the Location
 * header becomes the returned object URL, and the names from the bundle are saved to the stored
 * user infos. With a token, the form carries smscode, locale, time zone and the stored identity
 * fields, and the Location header is saved as "prefurluser". getServiceUrl sets hasToken and
 * packageName, so it must run before getBodyParameters and saveResponse.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

/**
 * Request used to provision a user on the server: creates the user or, with a token URL, submits the text code.
 */
public class BRequestUserProvisionning extends BAbstractRequestOnMobileConnector
{
	public static String userResponseTag = "userResponse";
	
	/**
	 * These default to "" when missing from the bundle, so they are never null once
	 * getBodyParameters has run.
	 */
	protected String locale;
	protected String smsCode;
	protected String timeZone;
	
	private String packageName 	= null;
	private String objectUrl;
	
	private String firstName;
	private String lastName;
	private String middleName;
	private String email;
	
	private boolean useStandardPort = false;
	private String text 		= null;
	/**
	 * Set only by getServiceUrl; until then it stays false, and the non-token branch is taken
	 * everywhere.
	 */
	private boolean  hasToken 	= false;
	private String userUri;
	
	@Override
	public void startElement(String a_Tag, Map<String, String> a_tAttributes)
	{
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestUserProvisionning - startElement");
		}
		
		// Only the two tags handled here are tracked by this class; all other tags, and their
		// text, go to the parent connector.
		if ("userResponse".equalsIgnoreCase(a_Tag))
		{
			_current = "userResponse";
		}
		else if ("object".equalsIgnoreCase(a_Tag))
		{
			_current = "object";
		}
		else
		{
			super.startElement(a_Tag, a_tAttributes);
		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestUserProvisionning - endElement");
		}
		super.endElement(a_Tag);
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestUserProvisionning - dataElement - current: "
							+ _current + " - a_Data: " + a_Data);
		}

		if (a_Data != null && _current != null)
		{
			if (_current.equalsIgnoreCase("userResponse"))
			{

			}
			else if (_current.equalsIgnoreCase("object"))
			{
				// Object text that is not an http or https URL is dropped, so objectUrl keeps its
				// earlier value.
				if (!(a_Data.contains("http://") || a_Data.contains("https://")))
				{
					return;
				}
				if (LOCAL_DEBUG_ELEMENT)
				{
					Log.d(CoreConfig.logTag,
							"BRequestUserProvisionning - dataElement - url: "
									+ a_Data);
				}
				objectUrl = a_Data;
			}
			else
			{
				super.dataElement(a_Data);
			}
		}
	}

	
	@Override
	public void saveResponse()
	{
		if(checkError())
		{
			// the error was already reported by checkError()
		}
		else
		{	
			// In non-token mode, the Location header replaces any object URL parsed from the body;
			// in token mode, objectUrl stays whatever the "object" element gave.
			if(!hasToken)
			{
				objectUrl = getResponseHeader("Location");
			}
			else
			{
				userUri = getResponseHeader("Location");
			}
			
			if(CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag,"BRequestUserProvisionning - saveInDatabase");
			}
			
			if(!hasToken)
			{
				// The bundle names are copied over the stored record; a name missing from the
				// bundle overwrites the stored value with null.
				UserDirectoryInfos userInfos = UserDirectoryInfos.load(_context);
				
				userInfos.firstName = firstName;
				userInfos.lastName = lastName;
				userInfos.middleName = middleName;
				userInfos.email = email;
				
				userInfos.save(_context);
				
				// The cookie stores the login, password and msisdn that getBodyParameters read
				// from the bundle.
				_requestManagerShareObject.setAuthenticatorCookie(_username,_password,_msisdn,_authToken);
			}
			else
			{
				SharedPreferencesManager preferencesManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
				preferencesManager.putString("prefurluser", userUri);
				
				preferencesManager.commit();
			}
			
			// Both modes report 0 with objectUrl, which may be null if neither the header nor the
			// body provided one.
			setResponse(0,objectUrl,-1);
		}
	}
	
	@Override
	public String getServiceUrl()
	{
		String url = null;
		// The package name is captured here, so getBodyParameters adds appId only after this
		// method has run.
		packageName = _context.getPackageName();
		
		//recuperation de l'url
		if(_bundleParameter.containsKey("token"))
		{
			// The token value is itself the URL to post to, which is what switches the request
			// into token mode.
			url = _bundleParameter.getString("token");
			hasToken = true;
		}
		else
		{
			SharedPreferencesManager preferencesManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			// Defaults to "", so a missing create-user URL returns "" and is only logged.
			url = preferencesManager.getString("prefurlcreateuser", "");
			hasToken = false;
		}
		
		if(TextUtils.isEmpty(url))
		{
			Log.e(CoreConfig.logTag, "BRequestUserProvisionning - getServiceUrl: no user-provisioning URL.");
		}

		return url;
	}

	@Override
	public int getMethod()
	{
		return 1;
	}
	
	@Override
	public void getBodyParameters(Map<String, String> a_Parameters)
	{
		// Parent parameters are added first; the entries put here replace any with the same key.
		super.getBodyParameters(a_Parameters);
		
		if(_bundleParameter != null)
		{
			//Login and password
			if(_bundleParameter.containsKey("login"))
			{
				_username = _bundleParameter.getString("login");
			}
			
			if(_bundleParameter.containsKey("password"))
			{
				_password = _bundleParameter.getString("password");
			}
			
			if(_bundleParameter.containsKey("email"))
			{
				email = _bundleParameter.getString("email");
			}
			
			if(_bundleParameter.containsKey("firstName"))
			{
				firstName = _bundleParameter.getString("firstName");
			}
			
			if(_bundleParameter.containsKey("middleName"))
			{
				middleName = _bundleParameter.getString("middleName");
			}
			
			if(_bundleParameter.containsKey("lastName"))
			{
				lastName = _bundleParameter.getString("lastName");
			}
			
			// msisdn goes into the form in both modes, and _msisdn is kept for the cookie and for
			// the token-mode body.
			if(_bundleParameter.containsKey("msisdn"))
			{
				_msisdn = _bundleParameter.getString("msisdn");
				a_Parameters.put("msisdn",_msisdn);
			}
			
			if(_bundleParameter.containsKey("smscode"))
			{
				smsCode = _bundleParameter.getString("smscode");
			}
			else
			{
				smsCode = "";
			}
			
			if(_bundleParameter.containsKey("locale"))
			{
				locale = _bundleParameter.getString("locale");
			}
			else
			{
				locale = "";
			}
			
			if(_bundleParameter.containsKey("timeZone"))
			{
				timeZone = _bundleParameter.getString("timeZone");
			}
			else
			{
				timeZone = "";
			}
			
			if(_bundleParameter.containsKey("useStandardPort"))
			{
				useStandardPort = _bundleParameter.getBoolean("useStandardPort");
				// The flag is sent only when false, so true and absent produce the same form.
				if(!useStandardPort)
				{
					a_Parameters.put("useStandardPort","false");
				}
			}
			
			if(_bundleParameter.containsKey("text"))
			{
				text = _bundleParameter.getString("text");
				if(!TextUtils.isEmpty(text))
				{
					a_Parameters.put("text",text);
				}
			}
		}
		
		// In token mode smscode is always sent, even when empty. locale falls back to the device
		// configuration locale, for example "fr_FR".
		if(hasToken)
		{
			a_Parameters.put("smscode",smsCode);
			if(!TextUtils.isEmpty(locale))
			{
				a_Parameters.put("locale",locale);
			}
			else
			{
				Configuration c = _context.getResources().getConfiguration();
				
				if(c != null && c.locale != null)
				{
					a_Parameters.put("locale",c.locale.toString());
				}
			}
			
			if(!TextUtils.isEmpty(timeZone))
			{
				a_Parameters.put("timeZone",timeZone);
			}
			
			// The identity fields come from the record stored by the earlier non-token call, not
			// from this bundle, except login, password and msisdn.
			UserDirectoryInfos userDirectoryInfos = UserDirectoryInfos.load(_context);
			if( userDirectoryInfos != null)
			{
				a_Parameters.put("login",_username);
				a_Parameters.put("password",_password);
				a_Parameters.put("email",userDirectoryInfos.email);
				a_Parameters.put("firstName",userDirectoryInfos.firstName);
				a_Parameters.put("middleName",userDirectoryInfos.middleName);
				a_Parameters.put("lastName",userDirectoryInfos.lastName);
				a_Parameters.put("msisdn",_msisdn);
			}
			else
			{
				Log.w(CoreConfig.logTag, "BRequestUserProvisionning - getBodyParameters: UserDirectoryInfos is null.");
			}
		}
		
		if(!TextUtils.isEmpty(packageName))
		{
			a_Parameters.put("appId", packageName);
		}
	}
	
	@Override
	public void getHeaders(Map<String, String> a_tHeaders) {
		// The header matches getContentType, which the body encoding in getParam relies on.
		a_tHeaders.put("Content-Type", getContentType());
		super.getHeaders(a_tHeaders);
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	/** The form body is URL-encoded, as its content type says (a "+" of an MSISDN stays a "+"). */
	@Override
	protected StringBuilder getParam(Map<String, String> a_pParams, boolean a_bIsForUrl) {
		return super.getUrlEncoded(a_pParams, a_bIsForUrl);
	}
	
	@Override
	protected boolean checkError()
	{
		// Assumed to be an error until a 2xx status with no connector error is seen.
		boolean isError = true;
		
		if(_errorType != 0)
		{
			// map connector error codes to the codes reported to the application
			if (_errorType == 1007)
			{
				// A connector error of 1007 reaches setApplicationError as 35, and 1002 as 409;
				// other codes pass unchanged.
				_errorType = 35;
			}
			if (_errorType == 1002)
			{
				_errorType = 409;
			}
			
			setApplicationError(_errorType);
		}
		else if(_iHttpStatusCode == 409)
		{
			// conflict: reported differently when a token URL was used
			if(hasToken)
			{
				setSystemError(35);
			}
			else
			{
				setSystemError(409);
			}
		}
		else if(_iHttpStatusCode < 200 || _iHttpStatusCode >= 300)
		{
			// Any other status outside 200–299 is reported as is; for example, 404 calls
			// setSystemError(404).
			setSystemError(_iHttpStatusCode);
		}
		else
		{
			isError = false;
		}
		
		return isError;
	}

}
