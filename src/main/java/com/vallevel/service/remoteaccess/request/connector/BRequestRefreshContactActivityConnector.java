/*
 * Sends one batch of four GET queries and stores what the results report. String parameter 1 is
 * the resource URL and parameters 2 to 4 are date filters. getInputStreamBody builds a JSON array
 * of queries, URL-encodes it after "batch=" and returns it as the body. Each query carries an
 * If-None-Match header when the preferences hold an etag under its name. While the result is
 * parsed, each query's Content-Range total is read, and contact elements that have an icon element
 * are collected with icon URI, etag and modification date. saveQueryResults then writes the
 * per-query date and count for status 200. It keeps the stored values for 304, removes them for
 * any other status, and stores the collected icons under numbered keys.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BRequestRefreshContactActivityConnector
	extends BAbstractRequestBatchConnector
{
	
    // the logs flag
    protected static boolean debugEnabled = false;
    // the content range header
    protected static String contentRangeHeader = "Content-Range";
    // the icone element
    protected static String iconElement = "icon";
    // the contact element
    protected static String contactElement = "contact";
    // the modification date element
    protected static String modificationDateElement = "modificationDate";
    // the direct-uri element
    protected static String directUriAttribute = "direct-uri";    
    
	/**
	 * Create a query
	 * @return a new contact activity query
	 */
	@Override	
	public final TRemoteQuery createRemoteQuery()
	{
		// The base parser calls this once for every query element, so each query in the result
		// becomes a contact activity query with its own date and content range.
		return new TContactActivityRemoteQuery();
	}

    @Override
    public void initialize()
    {
        // The base initialize creates the preferences manager, which buildIfNoneMatchHeader and
        // saveQueryResults depend on.
        super.initialize();
    }
    
    @Override
    public void startElement(String a_Current, Map<String,String> attr)
    {
        if ( debugEnabled )
            Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - startElement - current: " + a_Current );
        if ( "value".equalsIgnoreCase( a_Current ))
        {
        	_current = "value";
            // Only a header whose name is Content-Range gets its own state. Any other header value
            // goes to the base class, which still detects Etag values.
            if ( contentRangeHeader.equalsIgnoreCase( _fieldName ))
            	_current = contentRangeHeader;
            else
            	super.startElement( a_Current, attr );
        }
        else if ( contactElement.equalsIgnoreCase( a_Current ))
        {
            _current = contactElement;
            // Each contact element starts a new response object. It is added to the list only if
            // an icon element follows inside it.
            currentResponse = new TContactResponse();
        }
        else if ( modificationDateElement.equalsIgnoreCase( a_Current ))
            _current = modificationDateElement;
        else if ( iconElement.equalsIgnoreCase( a_Current ))
        {
            _current = iconElement;
            if (attr != null && currentResponse != null)
            {
            	currentResponse.iconUri = attr.get( directUriAttribute );
            	currentResponse.etag = attr.get( "etag" );
            	// The object is added when the icon element opens. Its date is filled in later
            	// through the same reference, so a modificationDate that comes after the icon
            	// still reaches the saved entry.
            	responses.add(currentResponse);
            }
        }
        else 
        	super.startElement( a_Current, attr );
    }  
    
    @Override
    public void dataElement(String a_Data)
    {
        if ( debugEnabled )
            Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - dataElement - current: " + _current + " - a_Data: " + a_Data );
        if ( a_Data == null || _current == null )
            return;
        try
        {
	            if ( _current.equalsIgnoreCase( contentRangeHeader ))
	            {
	            	if ( !TextUtils.isEmpty( a_Data ))
	            	{
	            		// For example, a header value of items 0-1/57 is cut after the first
	            		// slash, giving 57, which is stored as the current query's content range.
	            		int ind = a_Data.indexOf("/");
	            		// A slash at position 0 counts as missing. Text after the slash that is
	            		// not a number makes Integer.valueOf throw, and the catch below logs it.
	            		if ( ind > 0 )
	            		{
		            		a_Data = a_Data.substring(ind+1);
		            		if ( !TextUtils.isEmpty( a_Data ))
		            			((TContactActivityRemoteQuery)currentQuery).contentRange = Integer.valueOf(a_Data);
		            		else
				                Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty no value for content range" );	            			
	            		}
	            		else
	            			Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty no /" );
	            	}
	            	else
	            		Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty" );
	            }
	            else if ( _current.equalsIgnoreCase( modificationDateElement ))
	            {
	            	_current = modificationDateElement;
	                // The date text is kept only while a contact is open. Dates that arrive
	                // outside a contact element are dropped.
	                if ( currentResponse != null )
	                	currentResponse.date = a_Data;
	            }
	            else
	            	super.dataElement( a_Data );
        }
        catch (Exception e)
        {
            Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - parseException:" , e );
        }
    }

    @Override
    public void endElement(String a_Current)
    {
        if ( debugEnabled )
            Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - endElement - current: " + a_Current );
        super.endElement( a_Current );
    }
    
    /**
     * Builds the url-encoded batch body with the four queries
     */
    @Override
    public InputStream getInputStreamBody()
    {
        // Queries 1 to 3 filter by the dates in string parameters 2 to 4. The fourth query asks
        // for items with an icon, using the date in parameter 4. The query names are also the
        // preference keys for the etags and saved values.
        String batch = "[" +
        		"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD1 + "\",\"batchSequenceNumber\":0,\"uri\":\"" + buildQueryUri(_stringParameters[2]) + "\",\"method\":\"GET\",\"body\":\"\",\"params\":{},"+
        		"\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" + buildIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD1)+ "]}," +
	    		"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD2 + "\",\"batchSequenceNumber\":1,\"uri\":\"" + buildQueryUri(_stringParameters[3]) + "\",\"method\":\"GET\",\"body\":\"\",\"params\":{},"+
        		"\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" + buildIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD2) + "]}," +
        		"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD3 + "\",\"batchSequenceNumber\":1,\"uri\":\"" + buildQueryUri(_stringParameters[4]) + "\",\"method\":\"GET\",\"body\":\"\",\"params\":{},"+
        		"\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" + buildIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD3) + "]}," +
        		"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_6 + "\",\"batchSequenceNumber\":1,\"uri\":\"" + getQueryIcon() + "\",\"method\":\"GET\",\"body\":\"\",\"params\":{},"+
        		"\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" + buildIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_6) + "]}" +
        		"]";
        String body = "batch=";
        try
        {
        	// If encoding fails, the body stays as the bare prefix "batch=" and is still returned.
        	body = "batch=" + URLEncoder.encode( batch, "UTF-8");
        }
        catch ( Exception e)
        {
            Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - getInputStreamBody - body : " + body );        	
        }
        // The encoded text contains only ASCII characters, so the default charset used by getBytes
        // does not change the bytes.
        return new ByteArrayInputStream( body.getBytes() );
    }
    
    private String buildIfNoneMatchHeader(String query)
    {
    	if ( preferences != null )
    	{
        	StringBuilder builder = new StringBuilder();
        	// This reads the etag that the base saveResponse stored under the query name. A
        	// missing or empty etag gives an empty string, so no header is added.
        	String etag = preferences.getString(query, "");
        	if ( !TextUtils.isEmpty(etag) )
        		return builder.append(",{\"name\":\"If-None-Match\",\"value\":\"").append(etag).append("\"}").toString();
    	}
    	return "";
    }

    private Object buildQueryUri(String date)
    {
        if ( CoreConfig.DEBUG )
            Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - getQueryUri - dateFilter : " + date );
        StringBuilder html = new StringBuilder( 256 );
        html.append( _stringParameters[1] );
        // The single-argument encode turns spaces into plus signs. For a date D the filter becomes
        // inTrash+EQ+false+AND+modificationDate+GTE+D, and the date itself is appended without
        // encoding.
        html.append( "?output=json" + "&filter=" + "inTrash" );
        html.append( URLEncoder.encode( " EQ " ) + Boolean.toString(false));
        html.append( URLEncoder.encode( " AND " ) + "modificationDate" );
        html.append( URLEncoder.encode( " GTE " ) + date );
        html.append( "&range=0-1" + "&fields=" + "icon" );
        html.append( "&order!=" + "modificationDate" );
        return html.toString();
    }

    private String getQueryIcon()
    {
        // This uses the same date filter as the third query.
        String dateFilter = _stringParameters[4];
        if ( CoreConfig.DEBUG )
            Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - getQueryIcon - dateFilter : " + dateFilter );
        StringBuilder html = new StringBuilder( 256 );
        html.append( _stringParameters[1] );
        html.append( "?output=json" + "&filter=" + "inTrash" );
        html.append( URLEncoder.encode( " EQ " ) + Boolean.toString(false));
        html.append( URLEncoder.encode( " AND " ) + "modificationDate" );
        html.append( URLEncoder.encode( " GTE " ) + dateFilter );
        // This adds the icon IS NOT NULL condition, and the field list is encoded, so the comma
        // becomes %2C.
        html.append( URLEncoder.encode( " AND " ) + "icon" );
        html.append( URLEncoder.encode( " IS NOT NULL " ));
        html.append( "&range=0-1" + "&fields=" + URLEncoder.encode( "icon,modificationDate" ));
        html.append( "&order!=" + "modificationDate" );
        return html.toString();
    }

    @Override
    public final void saveQueryResults()
    {
        if ( preferences != null )
        {
            if ( this.queries != null && !this.queries.isEmpty() )
            {
            	// save all content Range in Db
	            Iterator<Entry<String, TRemoteQuery>> iterator = this.queries.entrySet().iterator();
	            while ( iterator.hasNext() )
	            {
	            	Map.Entry<String,TRemoteQuery> param = iterator.next();
	                if ( param != null &&  param.getKey() != null && param.getValue() != null )
	                {
	                	TContactActivityRemoteQuery item = (TContactActivityRemoteQuery)param.getValue();
	                	if ( item != null )
	                	{
	                		// Only status 200 stores values, under the query name followed by the
	                		// date or content-range suffix.
	                		if ( item.status == HttpURLConnection.HTTP_OK )
	                		{
	                			// The date stored here is the request's filter date, set in
	                			// setName from the string parameters, not a date read from the
	                			// response.
	                			preferences.putString( param.getKey() + RemoteAccessManager.PREF_DATE, item.modificationDate);
	                			// The content range is still 0 when the response had no usable
	                			// Content-Range header.
	                			preferences.putInt( param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE, item.contentRange);
	                			if ( CoreConfig.DEBUG )
	                                Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - saveInDatabase param.getKey() " +
	                                        param.getKey() + " Date: " + item.modificationDate + " ContentRange: " + item.contentRange );	                			
	                		}
	                		else if ( item.status == HttpURLConnection.HTTP_NOT_MODIFIED )
	                		{
	                    		if ( CoreConfig.DEBUG )
	                                Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - saveInDatabase param.getKey() " +
	                                        param.getKey() + " not modified" );	                			
	                		}	                			
	                		else
	                		{
	                            Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - saveInDatabase failed item status : " +
	                                    item.status );
	                			// Any status other than 200 or 304, including 0 when no status was
	                			// parsed, removes both stored values for that query.
	                			preferences.remove( param.getKey() + RemoteAccessManager.PREF_DATE );
	                			preferences.remove( param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE );
	                		}
	                	}
	                	else
		                    Log.e( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - saveInDatabase invalid item" );	                			
	                }
	            }
	            
	            // save icon uri in DB
	            if ( responses != null && !responses.isEmpty() )
	            {
	            	// Icon entries are numbered from 1 in list order, so the first contact with an
	            	// icon gets keys ending in 1.
	            	int i = 1;
	                for ( TContactResponse response : responses )
	                {
	                	preferences.putString( RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_ICONURI +i, response.iconUri);
	                	preferences.putString( RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_DATE + i, response.date);
	                	preferences.putString( RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_ICONETAG + i, response.etag);
	                    String logg = " IconUri: " + response.iconUri + " Date :" + response.date +
	                            " IconEtag: " + response.etag;
	                    if ( CoreConfig.DEBUG )
	                        Log.d( CoreConfig.logTag, "BRequestRefreshContactActivityConnector - " + logg );
	                    i++;
	                }
	            }
            }
            else
            	preferences.clear();
            preferences.commit();
        }
    }
    
    private class TContactActivityRemoteQuery
    	extends TRemoteQuery
    {
    	
        public String modificationDate;
        public int contentRange;
        
        /**
         * The content range starts at 0, so a query without a Content-Range header saves 0.
         */
        private TContactActivityRemoteQuery()
        {
        	super();
        	contentRange = 0;
        }    	
        
        @Override
        public final void setName(String a_string) 
        {
        	super.setName(a_string);
            // Each known query name takes its filter date from the string parameter used to build
            // that query's URI. An unknown name leaves modificationDate null.
            if ( name.compareTo( RemoteAccessManager.QRETRIEVE_PERIOD1 ) == 0 )
                modificationDate = _stringParameters[2];
            else if ( name.compareTo( RemoteAccessManager.QRETRIEVE_PERIOD2 ) == 0 )
                modificationDate = _stringParameters[3];
            else if ( name.compareTo( RemoteAccessManager.QRETRIEVE_PERIOD3 ) == 0 )
                modificationDate = _stringParameters[4];
            else if ( name.compareTo( RemoteAccessManager.QRETRIEVE_6 ) == 0 )
                modificationDate = _stringParameters[4];
        }
    }
    
    /**
     * Holds one contact's icon URI, icon etag and modification date, each taken from the parse,
     * and is bound to its connector through owner.
     */
    private class TContactResponse
    {
    	final BRequestRefreshContactActivityConnector owner;
        
        /**
         * Uri
         */
        public String iconUri;
        
        /**
         * Etag
         */
        public String etag;
        
        /**
         * Date
         */
        public String date;
        
        private TContactResponse()
        {
        	super();
        	owner = BRequestRefreshContactActivityConnector.this;
        }    	        
    }
    
    /**
     * This list collects icon entries from every query in the result, in the order they are
     * parsed.
     */
    private List<TContactResponse>	responses = new ArrayList<TContactResponse>();
    /**
     * This is the contact element currently open. It is replaced at each contact element and stays
     * set after the contact ends.
     */
    private TContactResponse currentResponse;       
}
