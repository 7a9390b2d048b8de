/*
 * Fetches the user root document and extracts the uri attribute of its "user" element, which
 * saveResponse stores in shared preferences under "prefurluser" and returns as the response URI.
 * Text content is never stored; only that attribute matters. String parameter 0 is the request
 * URL, parameters 1 and 2 give credentials or a token, and parameter 3 the msisdn.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetUserRoot extends BAbstractRequestXmlConnector
{
	/**
	 * Set from a "user" tag's uri attribute; if several such tags appear, the last one that has
	 * attributes wins.
	 */
	private String userUri;
	
	@Override
	public void startElement(String a_Tag, Map<String, String> a_tAttributes)
	{

		if (!TextUtils.isEmpty(a_Tag))
		{
			if (a_Tag.equalsIgnoreCase("html"))
			{
				// An "html" tag means a page was returned instead of XML; _errorType makes
				// checkError report it.
				_errorType = 1;
			}
			else
			{
				if("userResponse".equalsIgnoreCase(a_Tag))
				{
					_current = "userResponse";
				}
				else if("user".equalsIgnoreCase(a_Tag))
				{
					_current = "user";
					
					if(a_tAttributes != null)
					{
						userUri = a_tAttributes.get("uri");
					}
				}
				else
				{
					_current = a_Tag;
				}

				if (LOCAL_DEBUG_ELEMENT)
				{
					Log.d(CoreConfig.logTag,
							"BRequestGetUserRoot - startElement - current: " + a_Tag);
				}
	
			}

		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		// Any closing tag clears _current, because no state has to persist between sibling tags in
		// this response.
		_current = null;
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestGetUserRoot - endElement - current: " + a_Tag);
		}
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
		{
			Log.d(CoreConfig.logTag,
					"BRequestGetUserRoot - dataElement - current: " + _current
							+ " - a_Data: " + a_Data);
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
	public String getServiceUrl()
	{
		String url = null;
		if (!TextUtils.isEmpty(_stringParameters[0]))
		{
			url = _stringParameters[0];
		}
		else
		{
			Log.e(CoreConfig.logTag, "BRequestGetUserRoot - getServiceUrl - Error: No url");
		}
		
		return url;
	}

	@Override
	public void saveResponse()
	{
		if(!checkError())
		{
			// A response without a "user" uri fails with -2/30, as does a failed preferences
			// commit, so the URI is returned only after it has been persisted.
			if(userUri != null)
			{
				SharedPreferencesManager preferencesManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
				preferencesManager.putString("prefurluser", userUri);
				
				boolean isCommited = preferencesManager.commit();
				if(isCommited)
				{
					setResponse(0, userUri,0);
				}
				else
				{
					setResponse(-2, null, 30);
				}
			}
			else
			{
				setResponse(-2, null, 30);
			}
		}
	}

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters)
	{
		// Set credential
		if (_stringParameters[1] != null && _stringParameters[2] != null)
		{
			 // Parameters 1 and 2 both present mean login and password; parameter 1 alone is used
			 // as an auth token.
			 setCredentials(_stringParameters[1], _stringParameters[2]);
		}
		// Set auth Token
		else if (_stringParameters[1] != null)
		{
			 setAuthtoken(_stringParameters[1]);
		}
		
		// Set msisdn
		if (_stringParameters[3] != null)
		{
			 setMsisdn(_stringParameters[3]);
		}
	}

}
