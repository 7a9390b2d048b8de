/*
 * Base class for one queued HTTP operation, run on a worker thread. Callers first set the context,
 * operation id, service URL, request mode, status code and the shared request-manager object.
 * run() then builds the URL and body from subclass hooks, gets a client from the shared object and
 * sends the request. It follows redirects and retries once on 401, and maps each outcome to a
 * status and error code. Errors are persisted through RequestTools.setRequestResponse; successful
 * results are stored by the subclass's saveResponse, and the shared object is told when the
 * operation ends.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.tools.IoUtils.IStreamCopyListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Runnable so the request can run on a thread; IStreamCopyListener so it can be handed to the
 * client as an upload listener, where onStreamCopyStart marks the stored request with status 2.
 */
public abstract class BAbstractRequestConnector implements IStreamCopyListener, Runnable {
	protected static final boolean LOCAL_DEBUG = false;
	protected static boolean LOCAL_DEBUG_ELEMENT = CoreConfig.DEBUG && false;

	/**
	 * getMethod returns one of these; each value indexes METHODS, so METHOD_PUT = 2 maps to "PUT".
	 * run hands any other value to doExtraMethod.
	 */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;
	public static final int METHOD_SIMULATE = 4;

	public static final String PARAM_ERROR_TYPE = "errortype";
	public static final String PARAM_ITEM_URL = "itemURL";
	public static final String PARAM_ITEM_NAME = "itemName";
	public static final String PARAM_FILE_TYPE = "filetype";
	public static final String PARAM_CURRENT_SIZE = "currentSize";
	public static final String PARAM_FILESIZE = "fileSize";
	public static final String PARAM_FILENAME = "fileName";
	public static final String PARAM_OPERATION_ID = "operationId";
	public static final String PARAM_TOKEN = "token";
	public static final String HEADER_FIELD_LOCATION = "Location";

	/**
	 * Order must match the METHOD_* values above.
	 */
	public static final String[] METHODS = new String[] {"GET", "POST", "PUT", "DELETE", "SIMULATE"};

	/**
	 * redirectCount++ < MAX_REDIRECTS lets redirects with counts 0 to 19 through, so 20 are
	 * followed and the 21st ends the loop.
	 */
	private static final int MAX_REDIRECTS = 20;

	public static final String INVALID_TOKEN_VALUE = null;

	/**
	 * Key of the stored request row in RequestTools and of the callbacks to the shared
	 * request-manager object.
	 */
	protected int _operationId;
	protected String _serviceUrl = null;
	/**
	 * Passed to the shared object to choose which HTTP client run uses.
	 */
	protected int _requestType;
	protected int _requestMode;

	/**
	 * Only logged in this class; subclasses read these to build URLs and bodies.
	 */
	protected int[] _integerParameters;
	public String[] _stringParameters;
	protected long[] _longParameters;
	protected Bundle _bundleParameter;

	protected IHttpClient _client = null;
	protected RequestManager$RequestManagerShareObject _requestManagerShareObject = null;

	protected int _errorType;

	/**
	 * Stays -1 until a response with a status arrives, and is reset at the start of each run.
	 */
	protected int _iHttpStatusCode = -1;
	/**
	 * Must be 1 for run to send anything; setResponse overwrites it with the reported status.
	 */
	protected int _statusCode;

	/**
	 * Set only for 204 and for responses that reach the generic body branch, so other outcomes
	 * leave the previous value.
	 */
	protected Map<String, String> _responseHeaders;

	/**
	 * Incremented in run's finally each time operationEnded returns true, then reported with any
	 * error.
	 */
	protected int _retried = 0;

	protected Context _context = null;
	protected String _username;
	protected String _password;
	protected String _msisdn;
	protected String _authToken;

	/**
	 * Passed as the upload length to post and put; buildBody sets it to the body's byte count,
	 * otherwise it stays -1.
	 */
	protected long _inputSize = -1;

	protected int getThreadPoolClass() {
		return 0;
	}

	public String getServiceUrl() {
		return _serviceUrl;
	}

	// Override if needed
	public void logRequest() {
		// Logs each non-null string parameter with its index, every int and long, and only whether
		// the bundle is present.
		Log.v(CoreConfig.logTag, getTAGLog() + "operationId = " + _operationId);
		if (_stringParameters != null) {
			for (int i = 0; i < _stringParameters.length; ++i) {
				if (_stringParameters[i] != null) {
					Log.v(CoreConfig.logTag, getTAGLog() + "stringParameter" + i + " = " + _stringParameters[i]);
				}
			}
		}
		if (_integerParameters != null) {
			for (int i = 0; i < _integerParameters.length; ++i) {
				Log.v(CoreConfig.logTag, getTAGLog() + "integerParameter" + i + " = " + _integerParameters[i]);
			}
		}
		if (_longParameters != null) {
			for (int i = 0; i < _longParameters.length; ++i) {
				Log.v(CoreConfig.logTag, getTAGLog() + "longParameter" + i + " = " + _longParameters[i]);
			}
		}
		if (_bundleParameter != null) {
			Log.v(CoreConfig.logTag, getTAGLog() + "bundleParameter not null");
		}
	}

	public void setStatusCode(int statusCode) {
		_statusCode = statusCode;
	}

	public int getStatusCode() {
		return _statusCode;
	}

	protected boolean isBasicAuthenticationRequired() {
		return false;
	}

	public void setErrorType(int errorType) {
		_errorType = errorType;
	}

	public void setRetried(int retried) {
		_retried = retried;
	}

	public void setCredentials(String username, String password) {
		_username = username;
		_password = password;
	}

	public boolean isAuthByToken() {
		return TextUtils.isEmpty(_authToken);
	}

	public void setMsisdn(String msisdn) {
		_msisdn = msisdn;
	}

	public void setAuthtoken(String authtoken) {
		_authToken = authtoken;
	}

	public void setContext(Context pContext) {
		_context = pContext;
	}

	public void setRequestManager(RequestManager$RequestManagerShareObject pRequestManagerShareObject) {
		_requestManagerShareObject = pRequestManagerShareObject;
	}

	public void setServiceUrl(String pServiceUrl) {
		_serviceUrl = pServiceUrl;
	}

	public void setOperationId(int pOperationId) {
		_operationId = pOperationId;
	}

	public void setRequestType(int pRequestType) {
		_requestType = pRequestType;
	}

	public void setRequestMode(int pRequestMode) {
		_requestMode = pRequestMode;
	}

	/**
	 * _client is assigned only inside run, so calling this before run starts just logs in debug
	 * builds.
	 */
	public void cancel() {
		if (_client != null) {
			_client.cancel();
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, getTAGLog() + "cancel() no connection to cancel.");
			}
		}
	}

	public void setParameters(String[] stringParameters, int[] integerParameters, long[] longParameters, Bundle bundleParameter) {
		_stringParameters = stringParameters;
		_integerParameters = integerParameters;
		_longParameters = longParameters;
		_bundleParameter = bundleParameter;
	}

	protected long getInputSize() {
		return _inputSize;
	}

	@Override
	public void run() {
		Thread.yield();

		// Reset so a repeated run does not report the code from an earlier attempt.
		_iHttpStatusCode = -1;

		boolean hasError = false;
		int status = -1;

		// buildUrl returns null for an empty service URL, so the empty check below covers that
		// case too.
		String url = buildUrl();

		if (TextUtils.isEmpty(url)) {
			Log.e(CoreConfig.logTag, getTAGLog() + "Request URL is empty.");
			// Reported with status -2 and a retry count of -1, and the operation is removed from
			// the shared object without operationEnded being called.
			_errorType = 10;
			setResponse(-2, null, _errorType, -1);

			if (_requestManagerShareObject != null) {
				_requestManagerShareObject.operationRemoved(_operationId);
			}

			return;
		}

		long timeStart = 0;
		long requestDuration = 0;

		// Only a pending request (status 1) is launched
		if (_statusCode != 1) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.logTag, getTAGLog() + "could not launch request, status code: " + _statusCode);
			}
			// Stores the current status unchanged so the row reflects why the request did not go
			// out.
			setResponse(_statusCode, null, _errorType, _retried);

			if (_requestManagerShareObject != null) {
				_requestManagerShareObject.operationRemoved(_operationId);
			}

			return;
		}

		// Cleared so that a non-zero value later (for example in checkError) comes only from this
		// run.
		_errorType = 0;
		String redirectUrl = null;

		try {
			// The shared object is dereferenced without a null check from here on, so it must be
			// set before a request with status 1 runs.
			_client = _requestManagerShareObject.getHttpClient(_requestMode);
			IHttpResponse response = null;
			int retry = 0;
			Map<String, String> headers = new HashMap<String, String>();

			// Merge order matters: subclass headers, then Authorization, If-None-Match and extra
			// etag headers, then shared headers through putAll, which replace any key already
			// present.
			getHeaders(headers);

			if (TextUtils.isEmpty(_authToken) == false) {
				headers.put("Authorization", "NWB token=\"" + _authToken + "\" " + "authVersion=\"1.0\"");
			}

			String etag = getEtag();
			if (etag != null) {
				headers.put("If-None-Match", etag);
			}
			setExtraEtag(etag, headers);

			if ((_requestManagerShareObject.getHeaders() != null) && (_requestManagerShareObject.getHeaders().size() > 0)) {
				headers.putAll(_requestManagerShareObject.getHeaders());
			}

			_client.setCredentials(_username, _password);

			// Credentials go out with the first request only on https or when the shared object
			// forces it, and only if the subclass requires basic authentication.
			if (!isAuthByToken()) {
				_client.setSendFirstBasicAuthentication((url.startsWith("https://") || _requestManagerShareObject.isBasicAuthenticationForced()) && isBasicAuthenticationRequired());
			}

			// Set to 1 by a 401 retry and by each redirect, so a 401 after either one is reported
			// instead of retried.
			int retryAuthenticate = 0;
			int redirectCount = 0;
			// Each pass sends one request; a redirect or the first 401 sets retry to 1 to send
			// again.
			do {
				retry = 0;

				try {
					// Rebuilt on every pass because the previous pass may have consumed the
					// stream; this also refreshes _inputSize.
					InputStream inputStream = buildBody();
					if (!TextUtils.isEmpty(redirectUrl)) {
						url = redirectUrl;
					}

					// requestDuration below covers only the client call, not body building or
					// parsing.
					timeStart = System.currentTimeMillis();
					int method = getMethod();
					// Decide which method to use to send information to the server
					switch (method) {
						case METHOD_POST:
							if (CoreConfig.DEBUG) {
								String networkType = (CoreConfig.DEBUG == true && _requestManagerShareObject != null) ? ("network: " + _requestManagerShareObject.getNetWorkType()) : "";
								Log.d(CoreConfig.logTag, getTAGLog() + networkType + " METHOD_POST url: " + url + " size: " + getInputSize() + " operationId = " + _operationId);
							}

							response = _client.post(url, headers, inputStream, getInputSize(), getInputStreamListener());
							break;
						case METHOD_PUT:
							if (CoreConfig.DEBUG) {
								String networkType = (CoreConfig.DEBUG == true && _requestManagerShareObject != null) ? ("network: " + _requestManagerShareObject.getNetWorkType()) : "";
								Log.d(CoreConfig.logTag, getTAGLog() + networkType + " METHOD_PUT url: " + url + " size: " + getInputSize() + " operationId = " + _operationId);
							}

							response = _client.put(url, headers, inputStream, getInputSize(), getInputStreamListener());
							break;
						case METHOD_DELETE:
							if (CoreConfig.DEBUG) {
								String networkType = (CoreConfig.DEBUG == true && _requestManagerShareObject != null) ? ("network: " + _requestManagerShareObject.getNetWorkType()) : "";
								Log.d(CoreConfig.logTag, getTAGLog() + networkType + " METHOD_DELETE url: " + url + " size: " + getInputSize() + " operationId = " + _operationId);
							}

							response = _client.delete(url, headers);
							break;
						case METHOD_SIMULATE:
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.logTag, getTAGLog() + "METHOD_SIMULATE");
							}
							response = null;
							break;
						case METHOD_GET:
							if (CoreConfig.DEBUG) {
								String networkType = (CoreConfig.DEBUG == true && _requestManagerShareObject != null) ? ("network: " + _requestManagerShareObject.getNetWorkType()) : "";
								Log.d(CoreConfig.logTag, getTAGLog() + networkType + " METHOD_GET url: " + url + " size: " + getInputSize() + " operationId = " + _operationId);
							}

							response = _client.get(url, headers);
							break;
						default:
							if (CoreConfig.DEBUG) {
								String networkType = (CoreConfig.DEBUG == true && _requestManagerShareObject != null) ? ("network: " + _requestManagerShareObject.getNetWorkType()) : "";
								Log.d(CoreConfig.logTag, getTAGLog() + networkType + " doExtraMethod url: " + url + " size: " + getInputSize() + " operationId = " + _operationId);
							}
							response = doExtraMethod(method, url, headers, inputStream, getInputSize(), getInputStreamListener());
					}
					requestDuration = System.currentTimeMillis() - timeStart;
					// A null response is expected only for METHOD_SIMULATE, which parses and saves
					// the subclass's simulated stream; otherwise error 20 with status -2. Both
					// paths ask the shared object to recheck reachability.
					if (response == null) {
						if (method == METHOD_SIMULATE) {
							InputStream is = getSimulatedResponse();
							parseResponse(is);
							saveResponse();
						} else {
							_errorType = 20;
							hasError = true;
							status = -2;
							_iHttpStatusCode = -1;
						}
						if (_requestManagerShareObject != null) {
							_requestManagerShareObject.checkNetworkReachability();
						}
					} else {
						_iHttpStatusCode = response.getStatusCode();
						// 0 and -1 both mean the client got no status line.
						if ((_iHttpStatusCode != 0) && (_iHttpStatusCode != -1)) {
							// 204 carries no body, so only headers are kept before saveResponse.
							if (_iHttpStatusCode == 204) {
								status = 0;
								_responseHeaders = response.getResponseHeaders();
								saveResponse();
							} else if (_iHttpStatusCode == 304) {
								status = 5;
								_errorType = 0;
								// The subclass's return value decides whether a 304 counts as an
								// error; status 5 is reported only in that case.
								hasError = onResultNotModified();
							} else if ((_iHttpStatusCode == 301) || (_iHttpStatusCode == 302)) {
								// A 301/302 with no usable Location, or past the redirect limit,
								// ends the loop with no response stored and no error flagged.
								if (response.getResponseHeaders().containsKey(HEADER_FIELD_LOCATION)) {
									redirectUrl = response.getResponseHeaders().get(HEADER_FIELD_LOCATION);

									// Example: the first redirect checks 0 < 20 and raises
									// redirectCount to 1. A Location value that is empty never
									// updates the count.
									if (!TextUtils.isEmpty(redirectUrl) && (redirectCount++ < MAX_REDIRECTS)) {
										URL urlObject = new URL(url);
										if (!redirectUrl.toLowerCase().startsWith("http")) {
											redirectUrl = new URL(urlObject, redirectUrl).toString();
										}

										if (CoreConfig.DEBUG) {
											Log.d(CoreConfig.logTag, getTAGLog() + "process redirect url is " + redirectUrl);
										}

										retryAuthenticate = 1;
										retry = 1;
										URL redirectUrlObject = new URL(redirectUrl);
										boolean sameHost = redirectUrlObject.getHost().equalsIgnoreCase(urlObject.getHost());
										boolean downgraded = "https".equalsIgnoreCase(urlObject.getProtocol()) && !"https".equalsIgnoreCase(redirectUrlObject.getProtocol());
										if (sameHost && !downgraded) {
											_client.setSendFirstBasicAuthentication(("https".equalsIgnoreCase(redirectUrlObject.getProtocol()) || _requestManagerShareObject.isBasicAuthenticationForced()) && isBasicAuthenticationRequired());
										} else {
											_client.setSendFirstBasicAuthentication(false);
											_client.setCredentials(null, null);
											headers.remove("Authorization");
										}
									}
								}
							} else if (_iHttpStatusCode == 401) {
								// Only one retry, with credentials sent up front, and only when
								// basic authentication is required and a username is set; any
								// other 401 becomes error 401.
								if ((retryAuthenticate == 0) && isBasicAuthenticationRequired() && !TextUtils.isEmpty(_username)) {
									retryAuthenticate++;
									retry = 1;
									_client.setSendFirstBasicAuthentication(true);
								} else {
									_errorType = 401;
									hasError = true;
									status = -2;
								}
							} else if (_iHttpStatusCode == 403) {
								_errorType = 403;
								hasError = true;
								status = -2;
							} else if (_iHttpStatusCode >= 500) {
								_errorType = 503;
								hasError = true;
								status = -2;
							} else {
								// Reached by 200 and every status not handled above, including
								// other 3xx and 4xx codes. The stream is closed and saveResponse
								// called even when hasResponseToParse declines to parse.
								_responseHeaders = response.getResponseHeaders();
								InputStream is = response.getContent();
								if (is != null) {
									if (hasResponseToParse(is)) {
										parseResponse(is);
									}
									is.close();
									saveResponse();
								} else {
									// A response without content is error 24 with status -2.
									hasError = true;
									status = -2;
									_errorType = 24;
								}
							}
						} else {
							Log.e(CoreConfig.logTag, getTAGLog() + "No status code received: communication error.");
							// With a network connection, error 26 is set but not flagged yet; the
							// finally block below turns it into error 20 unless operationEnded
							// returns true.
							if ((_requestManagerShareObject != null) && _requestManagerShareObject.isNetworkConnected()) {
								_errorType = 26;
								hasError = false;
							} else {
								_errorType = 20;
								hasError = true;

								if (_requestManagerShareObject != null) {
									_requestManagerShareObject.checkNetworkReachability();
								}
							}
							status = -2;
						}
					}

					if (CoreConfig.DEBUG) {
						if ((_responseHeaders != null) && _responseHeaders.containsKey("Content-Length")) {
							Log.i(CoreConfig.logTag, getTAGLog() + " status code = " + _iHttpStatusCode + " size: " + _responseHeaders.get("Content-Length") + " request duration = " + requestDuration + " ms operationId = " + _operationId);
						} else {
							Log.i(CoreConfig.logTag, getTAGLog() + " status code = " + _iHttpStatusCode + " request duration = " + requestDuration + " ms operationId = " + _operationId);
						}
					}
				} catch (IOException e1) {
					Log.e(CoreConfig.logTag, getTAGLog(), e1);
					_errorType = 20;
					hasError = true;
					status = -2;
				} catch (Exception e2) {
					Log.e(CoreConfig.logTag, getTAGLog(), e2);
					_errorType = 10;
					hasError = true;
					status = -2;
				} finally {
					// Each pass closes its own response before the next one starts.
					if (response != null) {
						response.close();
					}
				}
			} while (retry != 0);
		} finally {
			if (_requestManagerShareObject != null) {
				// When operationEnded returns true, the retry count grows and the deferred 26
				// stays unflagged; otherwise a deferred 26 is reported as error 20.
				if (_requestManagerShareObject.operationEnded(_operationId, _errorType)) {
					_retried++;
				} else if (!hasError && _errorType == 26) {
					_errorType = 20;
					hasError = true;
				}
			}

			// Only failures are written here; successful outcomes are stored by the subclass's
			// saveResponse.
			if (hasError) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, getTAGLog() + " set response with error " + _errorType + " status" + status);
				}
				try {
					// Guarded so that a failure while storing the error cannot escape run.
					setResponse(status, null, _errorType, _retried);
				} catch (Exception e) {
					Log.e(CoreConfig.logTag, getTAGLog() + " exception while calling setResponse()", e);
				}
			}
		}
	}

	public String buildUrl() {
		StringBuilder stringBuilder = new StringBuilder();

		String serviceUrl = getServiceUrl();
		if (TextUtils.isEmpty(serviceUrl)) {
			Log.e(CoreConfig.logTag, getTAGLog() + "buildUrl: empty service URL.");
			return null;
		}

		// Tracked so parameters are joined with "&" when the service URL or suffix already has a
		// query.
		boolean hasParams = (serviceUrl.indexOf("?") != -1);
		stringBuilder.append(serviceUrl);

		String suffixUrl = getSuffixUrl();
		if (!TextUtils.isEmpty(suffixUrl)) {
			if (!serviceUrl.endsWith("/")) {
				stringBuilder.append("/");
			}
			stringBuilder.append(suffixUrl);
			if (!hasParams) {
				hasParams = (suffixUrl.indexOf("?") != -1);
			}
		}

		// GET method parameters
		int method = getMethod();
		// POST and PUT send their parameters in the body instead; SIMULATE puts them in both
		// places.
		if ((method == METHOD_GET) || (method == METHOD_DELETE) || (method == METHOD_SIMULATE)) {
			// Build the parameters to send to the server
			HashMap<String, String> requestParameters = new HashMap<String, String>();
			getRequestParameters(requestParameters);

			if (requestParameters.size() > 0) {
				if (hasParams) {
					stringBuilder.append("&");
				} else {
					stringBuilder.append("?");
				}

				stringBuilder.append(getUrlEncoded(requestParameters, false).toString());
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Returns null for GET, DELETE and extra methods. For POST, PUT and SIMULATE, a stream from
	 * getInputStreamBody takes precedence over body parameters.
	 */
	public InputStream buildBody() {
		InputStream inputStream = null;

		// Parameters body
		// getInputStreamBody allows to use a different body
		if ((getMethod() == METHOD_POST) || (getMethod() == METHOD_PUT) || (getMethod() == METHOD_SIMULATE)) {
			inputStream = getInputStreamBody();
			if (inputStream == null) {
				// Build the body to send to the server
				HashMap<String, String> bodyParameters = new HashMap<String, String>();
				getBodyParameters(bodyParameters);

				// Values are joined unencoded through getParam, unlike the URL query.
				String stringBody = getParam(bodyParameters, false).toString();
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.logTag, getTAGLog() + "Body - size : " + stringBody.length() + " Value : " + stringBody);
				}

				// An empty body yields a null stream and leaves _inputSize unchanged.
				if (!TextUtils.isEmpty(stringBody)) {
					// _inputSize is the byte count in the platform charset: "é" is one char but
					// two bytes in UTF-8.
					byte[] bodyBytes = stringBody.getBytes();
					_inputSize = bodyBytes.length;
					inputStream = new ByteArrayInputStream(bodyBytes);
				}
			}
		}

		return inputStream;
	}

	// List a string of paramater like param1=value1&parameter2=value2...
	// withQuestionMark = true to add a ? in front of the first parameter
	protected StringBuilder getUrlEncoded(Map<String, String> parameters, boolean withQuestionMark) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		String param = null;
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry != null && entry.getKey() != null && entry.getValue() != null) {
				if (first) {
					if (withQuestionMark) {
						stringBuilder.append("?");
					}
					first = false;
				} else {
					stringBuilder.append("&");
				}
				stringBuilder.append(entry.getKey().toString());
				stringBuilder.append("=");
				param = entry.getValue().toString();
				// Single-argument URLEncoder.encode uses the platform charset and turns a space
				// into "+".
				stringBuilder.append(URLEncoder.encode(param));
			} else {
				Log.w(CoreConfig.logTag, getTAGLog() + "getUrlEncoded - error: some parameters are null");
			}
		}
		return stringBuilder;
	}

	/**
	 * Same joining and null skipping as getUrlEncoded, but values are appended without encoding.
	 */
	protected StringBuilder getParam(Map<String, String> parameters, boolean withQuestionMark) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		String param = null;
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry != null && entry.getKey() != null && entry.getValue() != null) {
				if (first) {
					if (withQuestionMark) {
						stringBuilder.append("?");
					}
					first = false;
				} else {
					stringBuilder.append("&");
				}
				stringBuilder.append(entry.getKey().toString());
				stringBuilder.append("=");
				param = entry.getValue().toString();
				stringBuilder.append(param);
			} else {
				Log.w(CoreConfig.logTag, getTAGLog() + "getParam - error: some parameters are null");
			}
		}
		return stringBuilder;
	}

	/**
	 * Returns null until run has stored response headers, and for any header name that is absent.
	 */
	protected String getResponseHeader(String name) {
		String ret = null;

		if (_responseHeaders != null) {
			ret = _responseHeaders.get(name);
		}

		return ret;
	}

	/**
	 * checkError passes the HTTP status itself as the error code, so a 404 is stored as status -2
	 * with error 404.
	 */
	protected void setSystemError(int errorCode) {
		setResponse(-2, null, errorCode);
	}

	/**
	 * Application errors are stored with status 30.
	 */
	protected void setApplicationError(int errorCode) {
		setResponse(30, null, errorCode);
	}

	/**
	 * A plain success: status 0 and error -1.
	 */
	protected void setResponse(String jsonResponse) {
		setResponse(0, jsonResponse, -1);
	}

	protected void setResponse(int httpStatusCode, int errorCode) {
		setResponse(httpStatusCode, null, errorCode, 0);
	}

	protected void setResponse(int httpStatusCode, String jsonResponse, int errorCode) {
		setResponse(httpStatusCode, jsonResponse, errorCode, 0);
	}

	/**
	 * The fields are updated before persisting, so they stay changed even if the store update
	 * fails, which is only logged.
	 */
	protected void setResponse(int httpStatusCode, String jsonResponse, int errorCode, int retryCount) {
		_statusCode = httpStatusCode;
		_errorType = errorCode;

		if (!RequestTools.setRequestResponse(_context, _operationId, httpStatusCode, jsonResponse, errorCode, retryCount)) {
			Log.e(CoreConfig.logTag, getTAGLog() + "setResponse - operationId = " + _operationId + " error update response");
		}
	}

	/**
	 * Same as the three-argument setResponse: the retry count stored is always 0.
	 */
	protected void setResponseIntermediate(int httpStatusCode, String jsonResponse, int errorCode) {
		_statusCode = httpStatusCode;
		_errorType = errorCode;

		if (!RequestTools.setRequestResponse(_context, _operationId, httpStatusCode, jsonResponse, errorCode, 0)) {
			Log.e(CoreConfig.logTag, getTAGLog() + "setResponse - operationId = " + _operationId + " error update response");
		}
	}

	// IStreamCopyListener
	@Override
	public void onStreamCopyStart(String logTag) {
		// Marks the stored request with status 2 when the client starts copying the body; the
		// other listener callbacks do nothing.
		if (!RequestTools.updateRequestStatus(_context, _operationId, 2)) {
			Log.e(CoreConfig.logTag, getTAGLog() + "onStreamCopyStart - updating request status failed");
		}
	}

	@Override
	public void onStreamCopyProgress(long copiedSize, String logTag) {
	}

	@Override
	public void onStreamCopyEnd(String logTag) {
	}

	@Override
	public void onStreamCopyError(String logTag) {
	}

	/**
	 * The default returns null, so METHOD_SIMULATE subclasses override this to give parseResponse
	 * a stream.
	 */
	protected InputStream getSimulatedResponse() {
		return null;
	}

	/**
	 * Skipped for METHOD_SIMULATE. A 2xx with a non-zero _errorType becomes an application error;
	 * any status outside 200 to 299 becomes a system error.
	 */
	protected boolean checkError() {
		boolean hasError = false;

		if (getMethod() != METHOD_SIMULATE) {
			if ((_iHttpStatusCode >= 200) && (_iHttpStatusCode < 300)) {
				if (_errorType != 0) {
					setApplicationError(_errorType);
					hasError = true;
				}
			} else {
				// Server error
				setSystemError(_iHttpStatusCode);
				hasError = true;
			}
		}

		return hasError;
	}

	public String removeSlashServiceUrl() {
		if (TextUtils.isEmpty(_serviceUrl) == false) {
			if (_serviceUrl.endsWith("/")) {
				int len = _serviceUrl.length();
				_serviceUrl = _serviceUrl.substring(0, len - 1);
			}
		}

		return _serviceUrl;
	}

	// Mandatory implementation
	public abstract InputStream getInputStreamBody();

	public abstract String getStringBody();

	/**
	 * Read separately by buildUrl, buildBody and run, so it must return the same value for the
	 * whole request.
	 */
	public abstract int getMethod();

	public abstract String getSuffixUrl();

	/**
	 * Called once per run, before the authorization and shared headers are added, so any of those
	 * can override keys set here.
	 */
	public abstract void getHeaders(Map<String, String> headers);

	public abstract void getBodyParameters(Map<String, String> bodyParameters);

	public abstract void getRequestParameters(Map<String, String> requestParameters);

	public abstract void parseResponse(InputStream is);

	public abstract void saveResponse();

	public abstract String getTAGLog();

	public abstract void initialize();

	/**
	 * An IOException thrown here is caught by run and stored as error 20.
	 */
	public abstract boolean hasResponseToParse(InputStream is) throws IOException;

	/**
	 * The return value becomes run's error flag for a 304.
	 */
	public abstract boolean onResultNotModified();

	public abstract int getContentLength();

	public abstract String getContentType();

	public abstract String getEtag();

	/**
	 * Called even when getEtag returned null, with the same header map that is sent.
	 */
	public abstract void setExtraEtag(String etag, Map<String, String> headers);

	public abstract IStreamCopyListener getInputStreamListener();

	/**
	 * Called for method codes outside 0 to 4; returning null is reported as error 20.
	 */
	public abstract IHttpResponse doExtraMethod(int method, String url, Map<String, String> headers, InputStream inputStream, long inputSize, IStreamCopyListener listener);

}
