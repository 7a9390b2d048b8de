/*
 * Base connector for requests whose replies are XML, declaring form-urlencoded content and reading
 * a small reply of result, error and cause elements. initialize resolves the device id and then
 * lets the parent build the parser. The parser's callbacks then arrive here in turn: startElement
 * records the open element in the shared _current field, dataElement copies that element's text
 * into fields such as _result, _description and _errorType, and endElement clears _current.
 * getRequestParameters and addDeviceParameters fill the outgoing parameter maps, and isResultOK
 * judges the parsed _result.
 */
package com.vallevel.service.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.device.DeviceTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

@SuppressWarnings("serial")
public abstract class BAbstractRequestOnMobileConnector extends BAbstractRequestXmlConnector {

  public static final int ERROR_TYPE_CONNECTOR = 400000;
  protected static final String PARAMETER_APPID = "appId";
  protected static final String PARAMETER_DEVICEID = "deviceId";
  protected static final String PARAMETER_DEVICEAGENTID = "deviceAgentId";
  protected static final String PARAMETER_DATASOURCE = "datasource";
  private static final String PARAMETER_DEVICE_AGENT_URI = "deviceAgent-uri";
  protected static final String API_ATTRIBUTE = "api";
  protected static final String CALL_ATTRIBUTE = "call";
  protected static final String ERROR_ELEMENT = "Error";
  protected static final String ERROR_CODE_ELEMENT = "errorCode";
  protected static final String ERROR_MESSAGE_ELEMENT = "errorMessage";
  protected static final String RESULT_ELEMENT = "result";
  private static final String DESCRIPTION_ELEMENT = "description";
  private static final String CAUSES_ELEMENT = "causes";
  protected static final String CAUSE_ELEMENT = "cause";
  protected static final String CAUSE_TYPE_ELEMENT = "type";
  protected static final String CAUSE_MESSAGE_ELEMENT = "message";
  protected static final String FIELDS_ELEMENT = "fields";
  protected static final String FIELD_ELEMENT = "field";
  protected static final String NAME_ELEMENT = "name";
  protected static final String MIME_TYPE_ELEMENT = "mime-type";
  protected static final String USER_FOUND_ELEMENT = "user-found";
  protected static final String VALUE_ELEMENT = "value";
  protected static final String CARD_ID_ELEMENT = "cardid";

  /**
   * Device id read once in initialize; addDeviceParameters sends it only when no device agent id
   * is given.
   */
  protected String _deviceid;

  /**
   * Text of the last result element; initialize resets it to an empty string, so isResultOK stays
   * false until a result element arrives.
   */
  protected String _result;
  protected String _description;
  protected String _causeType;
  protected String _causeMessage;
  protected String _fieldName;
  protected String _value;

  /**
   * Sets _result and _deviceid before calling the parent, which creates the XML parser and clears
   * _current, so this must run before any response is parsed.
   */
  public void initialize() {
    this._result = "";

    // Get the deviceId
    this._deviceid = DeviceTools.getDeviceId(this._context);

    super.initialize();
  }

  protected boolean isSessionSupported() {
    return false;
  }

  /**
   * Receives the element name as nsURI and matches it without regard to case. An element named
   * html sets _errorType to 1 and returns with _current unchanged. Any name not listed is stored
   * as it stands, so dataElement finds no branch for it and drops its text. Empty or null names
   * are ignored.
   */
  public void startElement(String nsURI, Map<String, String> attributes) {
    if (TextUtils.isEmpty(nsURI)) {
      return;
    }
    if (nsURI.equalsIgnoreCase("html")) {
      this._errorType = 1;
      return;
    } else if (RESULT_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = RESULT_ELEMENT;
    } else if (ERROR_CODE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = ERROR_CODE_ELEMENT;
    } else if (ERROR_MESSAGE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = ERROR_MESSAGE_ELEMENT;
    } else if (DESCRIPTION_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = DESCRIPTION_ELEMENT;
    } else if (CAUSES_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = CAUSES_ELEMENT;
    } else if (CAUSE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = CAUSE_ELEMENT;
    } else if (FIELDS_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = FIELDS_ELEMENT;
    } else if (FIELD_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = FIELD_ELEMENT;
    } else if (CAUSE_TYPE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = CAUSE_TYPE_ELEMENT;
    } else if (CAUSE_MESSAGE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = CAUSE_MESSAGE_ELEMENT;
    } else if (NAME_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = NAME_ELEMENT;
    } else if (USER_FOUND_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = USER_FOUND_ELEMENT;
    } else if(MIME_TYPE_ELEMENT.equalsIgnoreCase(nsURI)) {
      this._current = MIME_TYPE_ELEMENT;
    } else if (CARD_ID_ELEMENT.equalsIgnoreCase(nsURI)) {
        this._current = CARD_ID_ELEMENT;
    } else {
      this._current = nsURI;
    }

    if(LOCAL_DEBUG_ELEMENT) {
	    Log.d(CoreConfig.logTag, getTAGLog() + "startElement - current: " + nsURI);
    }
  }

  /**
   * Clearing _current means text after a closing tag is dropped by dataElement, including the rest
   * of a parent element once a nested child has closed.
   */
  public void endElement(String qualifiedName) {
    this._current = null;
  }

  /**
   * Copies text into the field chosen by _current: result goes to _result, errorCode to
   * _errorType, description, type and message to their fields, and name to _fieldName. Error
   * messages are only logged in debug builds. Empty text, or text with no open element, is
   * skipped.
   */
  public void dataElement(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }

    if (TextUtils.isEmpty(_current)) {
      return;
    }
    if (_current.equalsIgnoreCase(RESULT_ELEMENT)) {
      this._result = data;
    } else if (_current.equalsIgnoreCase(ERROR_CODE_ELEMENT)) {
      // For errorCode 12, _errorType becomes 12; non-numeric text makes Integer.parseInt throw
      // NumberFormatException out of this callback.
      this._errorType = Integer.parseInt(data);
    } else if (_current.equalsIgnoreCase(ERROR_MESSAGE_ELEMENT)) {
      if (!TextUtils.isEmpty(data) && CoreConfig.DEBUG)
        Log.w(CoreConfig.logTag, getTAGLog() + "dataElement - ERROR_MESSAGE_ELEMENT: " + data);
    } else if (_current.equalsIgnoreCase(DESCRIPTION_ELEMENT)) {
      this._description = data;
    } else if (_current.equalsIgnoreCase(CAUSES_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(CAUSE_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(FIELDS_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(FIELD_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(MIME_TYPE_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(USER_FOUND_ELEMENT)) {

    } else if(_current.equalsIgnoreCase(CARD_ID_ELEMENT)) {

    } else if (_current.equalsIgnoreCase(CAUSE_TYPE_ELEMENT)) {
      this._causeType = data;
    } else if (_current.equalsIgnoreCase(CAUSE_MESSAGE_ELEMENT)) {
      this._causeMessage = data;
    } else if (_current.equalsIgnoreCase(NAME_ELEMENT)) {
      this._fieldName = data;
    }
  }

  /**
   * Replaces the parent's empty header hook, so requests from this connector carry the
   * form-urlencoded Content-Type from getContentType.
   */
  public void getHeaders(Map<String, String> headers) {
    headers.put("Content-Type", getContentType());
  }

  public String getContentType() {
    return "application/x-www-form-urlencoded";
  }

  public String getStringBody() {
    return null;
  }

  public int getContentLength() {
    return 0;
  }

  public InputStream getInputStreamBody() {
    return null;
  }

  /**
   * Starts from an empty map. With a non-empty _username it adds action=login plus the login and
   * password values; otherwise it leaves the map empty and logs an error.
   */
  @Override
  public void getRequestParameters(Map<String, String> parameters) {
    parameters.clear();

    if (!TextUtils.isEmpty(this._username)) {
      Log.w(CoreConfig.logTag, "getRequestParameters - connector is using credentials to request the server");
      parameters.put(PARAMETER_ACTION, PARAMETER_LOGIN);
      parameters.put(PARAMETER_LOGIN, this._username);
      parameters.put(PARAMETER_PASSWORD, this._password);
    } else {
      Log.e(CoreConfig.logTag, "getRequestParameters - _username is null, ");
    }
  }

  /**
   * Clears the given body parameters map.
   * @param parameters
   */
  public void getBodyParameters(Map<String, String> parameters) {
    parameters.clear();
  }

  /**
   * Adds only deviceAgentId when one is given. Otherwise it adds deviceId when _deviceid is known,
   * and adds appId set to the application's package name in either case. Example: with an empty
   * deviceAgentId and _deviceid X, the map gains deviceId=X and appId set to the package name.
   */
  protected void addDeviceParameters(Map<String, String> parameters, String deviceAgentId) {
    if (!TextUtils.isEmpty(deviceAgentId)) {
      parameters.put(BAbstractRequestOnMobileConnector.PARAMETER_DEVICEAGENTID, deviceAgentId);
    } else {
      if (!TextUtils.isEmpty(_deviceid)) {
        parameters.put(BAbstractRequestOnMobileConnector.PARAMETER_DEVICEID, _deviceid);
      }
     
      parameters.put(BAbstractRequestOnMobileConnector.PARAMETER_APPID, _context.getPackageName());

      if (CoreConfig.DEBUG) {
        Log.d(CoreConfig.logTag, getTAGLog() + PARAMETER_DEVICEID + " : " + _deviceid + " " + PARAMETER_APPID + " : " + _context.getPackageName());
      }
    }
  }

  public String getEtag() {
    return null;
  }

  public String getSuffixUrl() {
    return null;
  }

  /**
   * Returns true only when the stream reports bytes readable without blocking. A null stream, or
   * an IOException from available(), gives false, so a stream whose data has not arrived yet also
   * reads as empty.
   */
  public boolean hasResponseToParse(InputStream input) {
    try {
      if (input != null) {
        return input.available() > 0;
      }
    } catch (IOException e) {
      Log.e(CoreConfig.logTag, getTAGLog() + "Exception error: " + e.getMessage());
    }
    return false;
  }

  /**
   * Only a result of 0, compared as text without regard to case, counts as success: "0" gives
   * true, while "1", "" and null give false.
   */
  protected boolean isResultOK() {
    return this._result != null ? this._result.equalsIgnoreCase("0") : false;
  }

  /**
   * Prefixes the raw result text, so a result of 0 yields "Operation OK: 0".
   */
  protected String getResultToDisplay() {
    return "Operation OK: " + this._result;
  }

  @Override
  protected void setResponse(String response) {
    super.setResponse(response);
  }
}
