/*
 * Requests a device key over HTTP and stores the raw response body as the user's devicekey field.
 * getRequestParameters adds an action parameter of getdevicekey and an x-vox-key value from
 * DeviceTools; parseResponse reads the whole body into responseBody; saveResponse, once checkError
 * passes, writes it through UserDirectoryTools and returns it as the response text. Most other
 * overrides return null or 0 or do nothing, so the request carries no body, extra headers or etag.
 * checkError maps HTTP 404 to system error 406 and leaves every other status to the inherited
 * check.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/* =========================================================================== */
public class BRequestGetDeviceKey extends BAbstractRequestConnector {
	/**
	 * Set by getRequestParameters on each call and read only there.
	 */
	private String voxKey;
	
	/**
	 * Null until parseResponse reads a stream successfully; saveResponse treats null as a failure.
	 */
	private String responseBody;
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getBodyParameters(Map<String, String> aHashMapRequest) {
		// nothing to do with string parameters
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getRequestParameters(Map<String, String> aHashMapRequest) {
		// The key is sent as the x-vox-key request parameter and is logged only when
		// CoreConfig.DEBUG is set.
		voxKey = DeviceTools.getXVoxKey(_context);
		// add action parameter
		aHashMapRequest.put("action", "getdevicekey");
		aHashMapRequest.put("x-vox-key", voxKey);
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "REST Http - x-vox-key : "+voxKey);
		}
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() {
		// do nothing
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public String getEtag() {
		// No etag is returned and setExtraEtag ignores its input, so this connector keeps no etag
		// state.
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getHeaders(Map<String, String> headers) {
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExtraEtag(String a_extraETag, Map<String, String> a_mapEtags) {
		// do Nothing
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMethod() {
		return 0;
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSuffixUrl() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContentType() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStringBody() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getContentLength() {
		return 0;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputStream getInputStreamBody() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IoUtils.IStreamCopyListener getInputStreamListener() {
		return null;
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IHttpResponse doExtraMethod(int a_method, String a_postBody,
			Map<String, String> a_headers, InputStream a_inputStreamBody,
			long a_contentLength, IoUtils.IStreamCopyListener a_streamCopyListener) {
		return null;
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasResponseToParse(InputStream is) throws IOException {
		// Returns true without reading from is, leaving the stream unread for parseResponse.
		return true;
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * used to parse reponse
	 * 
	 * a_Stream
	 */
	@Override
	public void parseResponse(InputStream a_Stream) {
		if (a_Stream != null) {
			try {
				// The whole body is read and decoded with the platform default charset, which is
				// UTF-8 on Android; it is kept exactly, so a trailing newline in the body becomes
				// part of the stored key.
				byte[] bytes = IoUtils.readAllBytes(a_Stream);
				responseBody = new String(bytes);
			} catch (IOException e) {
				String strError = "REST Http - parseResponse - IOException: "+e;
				// On read failure responseBody stays null, and saveResponse reports a failure
				// instead of storing a device key.
				Log.e(CoreConfig.logTag, strError);
			}
		} else {
			// With no stream, responseBody stays null and saveResponse reports a failure.
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "REST Http - parseResponse: no response to parse.");
			}
		}
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * when the resource is not modified according to etag rules
	 */
	@Override
	public boolean onResultNotModified() {
		return false;
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Stores the received device key and sets the response
	 */
	@Override
	public void saveResponse() {
    	if (!checkError()) {
	    	// Success needs a non-null body and a true result from setUserFields; an empty body is
	    	// non-null and is still written. Example: body abc123 sets devicekey to abc123 and
	    	// yields setResponse(0, abc123, 0).
	    	boolean success = responseBody != null && UserDirectoryTools.setUserFields(_context, new String[]{"devicekey"}, new String[]{responseBody});

	    	if (success) {
	    		setResponse(0 , responseBody, 0);
	    	} else {
	    		// Failure uses code -2 with 30 as the third argument, the same values the device
	    		// agent connector uses.
	    		setResponse(-2 , null, 30);
			}     		
    	}
    }
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServiceUrl() {
		String serviceUrl = null;
		// Reads _stringParameters[0], which must exist; an empty value is logged and null is
		// returned.
		if (!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			String strError = "REST Http - getServiceUrl - Error: No url";
			Log.e(CoreConfig.logTag, strError);
		}
		return serviceUrl;
	}

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTAGLog() {
		// Same prefix as the literal log messages written in this class.
		return "REST Http - ";
	}
	
	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean checkError() {
		boolean error = false;
		// 404 is checked before the inherited check, so that status becomes system error 406 and
		// returns true, and saveResponse then stores nothing; every other status is left to
		// super.checkError.
		if (_iHttpStatusCode == 404) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, "REST Http - checkError - _iHttpStatusCode = " + _iHttpStatusCode);
			}
			setSystemError(406);
			error = true;
		} else {
			error = super.checkError();
		}
		return error;
	}
}
/* =========================================================================== */
