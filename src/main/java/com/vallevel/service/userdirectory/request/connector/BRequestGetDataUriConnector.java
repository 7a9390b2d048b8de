/*
 * Sends a single batch request asking the server for the collection URIs of the SMS, MMS, call log
 * and filer stores, plus the address book when its URL is given, then saves each URI returned. In
 * the string parameters, index 0 is the base URL and indexes 1 to 4 are the store URIs placed in
 * the batch body. startElement, dataElement and endElement walk the XML answer: they track the
 * open tag in _current, collect query statuses and per-store services, and copy each store's uri
 * attribute into a field. saveResponse then writes every non-empty URI to the
 * userdirectorymanagerprefsfile preferences.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to get collection uri for address book, FILER, CALLLOG, SMS and MMS
 */
public class BRequestGetDataUriConnector extends BAbstractRequestOnMobileConnector {
  /**
   * Shared by all instances. getMethod returns 4 when it is true and 1 when it is false.
   */
  private static boolean usePut = false;

  /**
   * The store and the query being built. Each is created on its opening tag, put into services or
   * queries on its closing tag, and then reset to null.
   */
  private TRemoteService currentService;
  private TRemoteQuery currentQuery;

  /**
   * Both are recreated at each queries tag. services is keyed by storeType, so a later body with
   * the same type replaces the earlier one; queries is keyed by query name.
   */
  private SparseArray<TRemoteService> services;
  private HashMap<String, TRemoteQuery> queries;

  /**
   * These fields hold the last uri attribute seen for each store. In saveResponse a null or empty
   * value leaves the stored preference as it was.
   */
  private String smsUri = null;
  private String mmsUri = null;
  
  private String callLogUri = null;
  
  private String albumRootUri = null;
  
  private String contactsUri = null;
  private String aggContactsUri = null;
  private String combinedListUri = null;
  private String groupsUri = null;

  @Override
  protected boolean isBasicAuthenticationRequired() {
    return true;
  }

  @Override
  public void initialize() {
    super.initialize();
  }

  @Override
  public String getServiceUrl() {
    if (_stringParameters != null){
      // The batch endpoint is the base URL plus /batch, so base api/v1 gives api/v1/batch. Without
      // string parameters, the existing _serviceUrl is returned unchanged.
      _serviceUrl = _stringParameters[0] + "/batch";
    }
    return _serviceUrl;
  }

  @Override
  public void getRequestParameters(Map<String, String> a_pParams) {
    // no parameters
  }

  @Override
  public void saveResponse() {

    boolean specificError = false;

    // _errorType is reset to 0 before checkError and set to -1 once no error is found, and -1 is
    // the value passed to setResponse with the OK result.
    _errorType = 0;

    specificError = checkError();

    // Always check if an error has been detected int xml stream
    if (!specificError) {

      _errorType = -1;

      //saves data on preferences manager
      final SharedPreferencesManager prefsmgr = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");

      // Each URI is written only when non-empty, so a store that is absent from the answer keeps
      // the URI saved by an earlier run.
      if (!TextUtils.isEmpty(smsUri)) {
          prefsmgr.putString("preffullurlsms", smsUri);
      }

      if (!TextUtils.isEmpty(mmsUri)) {
          prefsmgr.putString("preffullurlmms", mmsUri);
      }

      if (!TextUtils.isEmpty(callLogUri)) {
          prefsmgr.putString("preffullurlcalllog", callLogUri);
      }

      if (!TextUtils.isEmpty(albumRootUri)) {
          prefsmgr.putString("preffullurlalbumroot", albumRootUri);
      }

      if (!TextUtils.isEmpty(aggContactsUri)) {
          prefsmgr.putString("preffullurladdressbookaggcontacts", aggContactsUri);
      }

      if (!TextUtils.isEmpty(combinedListUri)) {
          prefsmgr.putString("preffullurladdressbookcombinedlist", combinedListUri);
      }

      if (!TextUtils.isEmpty(contactsUri)) {
          prefsmgr.putString("preffullurladdressbookcontacts", contactsUri);
      }

      if (!TextUtils.isEmpty(groupsUri)) {
          prefsmgr.putString("preffullurladdressbookgroups", groupsUri);
      }

      // One commit writes all the puts. OK is reported even if no URI was found.
      prefsmgr.commit();

      setResponse(0, "OK", _errorType);
    }

  }

  @Override
  public int getMethod() {
    return usePut ? 4 : 1;
  }

  @Override
  public void startElement(String a_Name, Map<String, String> a_pAttrs) {

    if (LOCAL_DEBUG_ELEMENT) {
      Log.d(CoreConfig.logTag, "BRequestGetDataUriConnector - startElement" + " - current: " + a_Name);
    }

    // Each recognised tag becomes _current, and only unlisted tags reach the parent's
    // startElement.
    if (TAG_BATCH_RESULT.equalsIgnoreCase(a_Name)) {
      _current = TAG_BATCH_RESULT;
    } else if (TAG_QUERIES.equalsIgnoreCase(a_Name)) {
      // prepare to receive queries
      _current = TAG_QUERIES;
      // A capacity of 3 is only the starting size, and both collections grow if more entries
      // arrive.
      queries = new HashMap<String, TRemoteQuery>(3);
      services = new SparseArray<TRemoteService>(3);
    } else if (TAG_QUERY.equalsIgnoreCase(a_Name)) {
      _current = TAG_QUERY;
      // The query name comes from the name attribute of the query tag, not from a nested name
      // element.
      currentQuery = new TRemoteQuery();
      currentQuery.name = a_pAttrs.get(TAG_NAME);
    } else if (TAG_STATUS.equalsIgnoreCase(a_Name)) {
      _current = TAG_STATUS;
    } else if (TAG_RESPONSE_HEADERS.equalsIgnoreCase(a_Name)) {
      _current = TAG_RESPONSE_HEADERS;
    } else if (TAG_RESPONSE_HEADER.equalsIgnoreCase(a_Name)) {
      _current = TAG_RESPONSE_HEADER;
    } else if (TAG_NAME.equalsIgnoreCase(a_Name)) {
      _current = TAG_NAME;
    } else if (TAG_VALUE.equalsIgnoreCase(a_Name)) {
      _current = TAG_VALUE;
    } else if (TAG_BODY.equalsIgnoreCase(a_Name)) {
      _current = TAG_BODY;
      // A new service starts at each body tag. The store tags inside it set its name and type, and
      // the item tags set its etag and uri.
      currentService = new TRemoteService();
    } else if (TAG_SMS_STORE.equalsIgnoreCase(a_Name)) {
      _current = TAG_SMS_STORE;
      // storeName receives the tag text itself, for example smsStore.
      currentService.storeName = _current;
      currentService.storeType = TRemoteService.SMS_STORE_TYPE;
    } else if (TAG_SMS.equalsIgnoreCase(a_Name)) {
      _current = TAG_SMS;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      // The URI is also kept in its own field because saveResponse reads these fields, not the
      // services map.
      smsUri = currentService.uri;
    } else if (TAG_MMS_STORE.equalsIgnoreCase(a_Name)) {
      _current = TAG_MMS_STORE;
      currentService.storeName = _current;
      currentService.storeType = TRemoteService.MMS_STORE_TYPE;
    } else if (TAG_MMS.equalsIgnoreCase(a_Name)) {
      _current = TAG_MMS;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      mmsUri = currentService.uri;
    } else if (TAG_CALLLOG_STORE.equalsIgnoreCase(a_Name)) {
      _current = TAG_CALLLOG_STORE;
      currentService.storeName = _current;
      currentService.storeType = TRemoteService.CALLLOG_STORE_TYPE;
    } else if (TAG_CALLLOG.equalsIgnoreCase(a_Name)) {
      _current = TAG_CALLLOG;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      callLogUri = currentService.uri;
    } else if (TAG_FILER_STORE.equalsIgnoreCase(a_Name)) {
      _current = TAG_FILER_STORE;
      currentService.storeName = _current;
      currentService.storeType = TRemoteService.FILER_STORE_TYPE;
    } else if (TAG_ALBUMROOTFOLDER.equalsIgnoreCase(a_Name)) {
      _current = TAG_ALBUMROOTFOLDER;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      albumRootUri = currentService.uri;
    } else if (TAG_AGGCONTACTS.equalsIgnoreCase(a_Name)) {
      _current = TAG_AGGCONTACTS;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      aggContactsUri = currentService.uri;
    } else if (TAG_COMBINEDLIST.equalsIgnoreCase(a_Name)) {
      _current = TAG_COMBINEDLIST;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      combinedListUri = currentService.uri;
    } else if (TAG_CONTACTS.equalsIgnoreCase(a_Name)) {
      _current = TAG_CONTACTS;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      contactsUri = currentService.uri;
    } else if (TAG_GROUPS.equalsIgnoreCase(a_Name)) {
      _current = TAG_GROUPS;
      currentService.etag = a_pAttrs.get(TAG_ETAG);
      currentService.uri = a_pAttrs.get(TAG_URI);
      groupsUri = currentService.uri;
    } else {
      super.startElement(a_Name, a_pAttrs);
    }
  }

  @Override
  public void dataElement(String a_Data) {

    if (LOCAL_DEBUG_ELEMENT) {
      Log.d(CoreConfig.logTag, "BRequestGetDataUriConnector - dataElement" + " - current: " + _current + " - a_Data: "
          + a_Data);
    }

    if (a_Data != null) {
      if (_current != null) {
        try {
          if (_current.equalsIgnoreCase(TAG_STATUS)) {
            // Only status text is handled here: it is parsed as an integer into the open query. A
            // non-numeric status is caught and logged, which leaves status at 0. Null text, or
            // text with no open tag, is ignored, and other text goes to the parent.
            currentQuery.status = Integer.parseInt(a_Data);
          } else {
            super.dataElement(a_Data);
          }
        } catch (Exception e) {
          Log.e(CoreConfig.logTag, "BRequestGetDataUriConnector - dataElement:", e);
        }
      }
    }

  }

  @Override
  public void endElement(String a_Name) {

    if (LOCAL_DEBUG_ELEMENT) {
      Log.d(CoreConfig.logTag, "BRequestGetDataUriConnector - endElement" + " - current: " + a_Name);
    }

    if (a_Name.equalsIgnoreCase(TAG_QUERY)) {
      // Closing a query stores it under its name, so a repeated name replaces the earlier entry.
      // Clearing _current stops later text from being credited to the closed query.
      queries.put(currentQuery.name, currentQuery);
      currentQuery = null;
      _current = null;
    } else if (a_Name.equalsIgnoreCase(TAG_BODY)) {
      // The finished service is stored under its storeType.
      services.put(currentService.storeType, currentService);
      currentService = null;
      _current = null;
    } else {
      super.endElement(a_Name);
    }

  }

  @Override
  public InputStream getInputStreamBody() {
    
    InputStream is = null;
    
    if (_stringParameters != null){
      StringBuilder serviceData = new StringBuilder();
      // The body is a JSON array of GET sub-requests, one per store. Each has a name, a
      // batchSequenceNumber counting up from 0, a uri taken from string parameters 1 to 4, an
      // empty body and params, and a Content-Type header.
      serviceData.append("[{\"name\":\"qGetSMSUrl\",\"batchSequenceNumber\":0,\"uri\":\"");
      serviceData.append(_stringParameters[1]);
      serviceData.append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Content-Type\",\"value\":\"");
      serviceData.append(getContentType());
      serviceData.append("\"}]}");

      serviceData.append(",{\"name\":\"qGetMMSUrl\",\"batchSequenceNumber\":1,\"uri\":\"");
      serviceData.append(_stringParameters[2]);
      serviceData.append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Content-Type\",\"value\":\"");
      serviceData.append(getContentType());
      serviceData.append("\"}]}");

      serviceData.append(",{\"name\":\"qGetCallLogUrl\",\"batchSequenceNumber\":2,\"uri\":\"");
      serviceData.append(_stringParameters[3]);
      serviceData.append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Content-Type\",\"value\":\"");
      serviceData.append(getContentType());
      serviceData.append("\"}]}");

      serviceData.append(",{\"name\":\"qGetFilerUrl\",\"batchSequenceNumber\":3,\"uri\":\"");
      serviceData.append(_stringParameters[4]);
      serviceData.append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Content-Type\",\"value\":\"");
      serviceData.append(getContentType());
      
      // add address book service only if its url is given
      if ((_bundleParameter != null) && !TextUtils.isEmpty(_bundleParameter.getString("urladdressbook"))){
        serviceData.append("\"}]}");
        serviceData.append(",{\"name\":\"qGetAddressbookUrl\",\"batchSequenceNumber\":4,\"uri\":\"");
        serviceData.append(_bundleParameter.getString("urladdressbook"));
        serviceData.append("\",\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Content-Type\",\"value\":\"");
        serviceData.append(getContentType());
      }
      
      serviceData.append("\"}]}]");
      
      // The JSON is URL-encoded as UTF-8 and sent as the form field batch. If encoding throws, the
      // body is only batch= with no value.
      String body = "batch=";
      try {
        body += URLEncoder.encode(serviceData.toString(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(CoreConfig.logTag, "BRequestGetDataUriConnector - getInputStreamBody - body : "+serviceData.toString());
      }
      
      is = new ByteArrayInputStream(body.getBytes());

    } else {
      is = super.getInputStreamBody();
    }
    
     return is;
    
  }
  
  @Override
  public boolean hasResponseToParse(InputStream a_pData) {
    // Returns true for any stream.
    return true;
  }

  // ---------------------------
  // Inner classes

  public class TRemoteService {
    /**
     * storeType holds one of the four constants below and is set by a store tag. It stays 0 when
     * no store tag appears inside a body.
     */
    public int storeType;
    public String etag;
    public String storeName;
    public String uri;
    static final int SMS_STORE_TYPE = 0;
    static final int CALLLOG_STORE_TYPE = 1;
    static final int MMS_STORE_TYPE = 2;
    static final int FILER_STORE_TYPE = 3;
  }

  /**
   * Holds a query's name attribute and its parsed status. status stays 0 if no numeric status text
   * arrived.
   */
  public class TRemoteQuery {
    public String name;
    public int status;
  }

  // Batch-result tags
  private static final String TAG_BATCH_RESULT = "batch-result";
  /**
   * The handlers above compare these tag names without regard to case.
   */
  private static final String TAG_QUERIES = "queries";
  private static final String TAG_QUERY = "query";
  private static final String TAG_NAME = "name";
  private static final String TAG_STATUS = "status";
  private static final String TAG_RESPONSE_HEADERS = "response-headers";
  private static final String TAG_RESPONSE_HEADER = "response-header";
  private static final String TAG_VALUE = "value";
  private static final String TAG_BODY = "body";
  private static final String TAG_SMS_STORE = "smsStore";
  private static final String TAG_SMS = "sms";
  private static final String TAG_ETAG = "etag";
  private static final String TAG_URI = "uri";
  private static final String TAG_MMS_STORE = "mmsStore";
  private static final String TAG_MMS = "mms";
  private static final String TAG_CALLLOG_STORE = "callLogStore";
  private static final String TAG_CALLLOG = "callLogs";
  
  private static final String TAG_FILER_STORE = "filer";
  private static final String TAG_ALBUMROOTFOLDER = "albumRootFolder";
  
  private static final String TAG_AGGCONTACTS = "aggContacts";
  private static final String TAG_COMBINEDLIST = "combinedList";
  private static final String TAG_CONTACTS = "contacts";
  private static final String TAG_GROUPS = "groups";

}
