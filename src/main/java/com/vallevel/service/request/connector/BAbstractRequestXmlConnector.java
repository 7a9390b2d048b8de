/*
 * Base for connectors whose replies are XML. It owns a BXmlParser that reports parse events back
 * to this object, and keeps the name of the open element in _current for subclasses to use.
 * initialize must run before parseResponse, since the parser is only created there. The other
 * request hooks return empty defaults (no headers, no body, a null etag, method 0, no parameters)
 * for subclasses to override.
 */
package com.vallevel.service.request.connector;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.xml.BXmlParser;
import com.vallevel.tools.xml.IXmlEvent;
import com.vallevel.tools.xml.XmlParserException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public abstract class BAbstractRequestXmlConnector extends BAbstractRequestConnector implements IXmlEvent {

  protected static final String PARAMETER_ACTION = "action";
  protected static final String PARAMETER_LOGIN = "login";
  protected static final String PARAMETER_PASSWORD = "password";
  
  /**
   * Created by initialize with this object as its event receiver, so parse events reach the
   * subclass callbacks.
   */
  protected BXmlParser _xmlParser;

  private static final String TAG = "HTTP REST - ";
  
  /**
   * Name of the element whose text is being read, or null between elements; subclass callbacks set
   * and clear it.
   */
  protected String _current;
  
  public void initialize() {
     
    this._xmlParser = new BXmlParser(this);
    this._current = null;
  }

  @Override
  public String getTAGLog() {
    
    return TAG;
  }

  /**
   * Runs the parser over the whole stream, with each event landing in the subclass callbacks. An
   * XmlParserException is logged and becomes _errorType 40000002 instead of propagating to the
   * caller.
   */
  public void parseResponse(InputStream input) {
    try {
      // Parses the response
      this._xmlParser.parse(input);
    } catch (XmlParserException e) {
      this._errorType = 40000002;
      Log.e(CoreConfig.logTag, TAG, e);
    }
  }

  public void getHeaders(Map<String, String> headers) {
  }

  public String getEtag() {
    return null;
  }

  public void setExtraEtag(String extraEtag, Map<String, String> headers) {
  }

  public String getContentType() {
    return null;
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

  public IoUtils.IStreamCopyListener getInputStreamListener() {
    return null;
  }

  public boolean onResultNotModified() {
    return true;
  }

  public IHttpResponse doExtraMethod(int requestMehtod, String urlSuffix,
      Map<String, String> paramsUrl, InputStream streamBody, long fileSize, IoUtils.IStreamCopyListener streamListener) {
    
    return null;
  }

  public void getBodyParameters(Map<String, String> body) {
  }

  public File getBodyFile(File tempFile) {
    return null;
  }

  /**
   * Defaults to true, so every response is parsed unless a subclass inspects the stream first.
   */
  public boolean hasResponseToParse(InputStream input) {
    return true;
  }

  public int getMethod() {
    return 0;
  }

  public void getRequestParameters(Map<String, String> reqParamsResult) {
  }

}
