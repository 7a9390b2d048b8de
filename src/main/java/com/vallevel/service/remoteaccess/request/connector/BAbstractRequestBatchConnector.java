/*
 * Parses a batch result through element-by-element callbacks, tracking the open element in
 * _current and handing anything it does not know to the parent connector. Each query element gets
 * an object from the subclass factory createRemoteQuery, named from its name attribute. The object
 * records the query's first status and any Etag header value, keyed by query name. Query objects
 * are stored in a map when their query element closes. After parsing, saveResponse does nothing
 * more unless checkError returns false; it then writes the etags to the shared preferences file,
 * calls the subclass saveQueryResults and sets an OK response. initialize must run first so that
 * preferences and the etag map exist.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Abstract HTTP request connector that executes a batch of queries.
 * The first string parameter is the base URL of the request.
 */
public abstract class BAbstractRequestBatchConnector
		extends BAbstractRequestOnMobileConnector
{
    // the logs flag
    protected static boolean logEnabled = false;

    /**
     * Rebuilt from the first string parameter on each getServiceUrl call, and stays null while no
     * string parameters are set.
     */
    protected String serviceUrl;

    // the preferences/persistent storage
    protected SharedPreferencesManager preferences = null;
    
    /**
     * Queries list
     */
    protected HashMap<String,TRemoteQuery> queries;

    /**
     * Current query
     */
    protected TRemoteQuery currentQuery;

    /**
     * Etags indexed on query name
     */
    protected HashMap<String,String> etags;
    
    /**
     * Create a query
     * @return a new query
     */
    abstract public TRemoteQuery createRemoteQuery();

    /**
     * Save the query results
     */
    abstract public void saveQueryResults();

    @Override
    public void initialize() 
    {
        // Subclasses read this same preferences file to build If-None-Match headers, so an etag
        // saved after one batch is sent back with the next one.
        preferences = new SharedPreferencesManager( _context, "remoteaccessmanagerprefsfile" );
        etags = new HashMap<String,String>();
        super.initialize();
    }	
	
	@Override
	public String getServiceUrl()
	{
		// For example, a first parameter of host/api gives the service URL host/api/batch.
		if (_stringParameters != null)
	        serviceUrl = _stringParameters[0] + "/batch";
        return serviceUrl;				
	}
	
	@Override
	protected boolean isBasicAuthenticationRequired() { return true; }
	
    @Override
    public void startElement(String a_Current, Map<String,String> attr)
    {
        if ( logEnabled )
            Log.d( CoreConfig.logTag, "BAbstractRequestBatchConnector - startElement - current: " + a_Current );
        // Only the element names listed here change _current; any other element is passed to the
        // parent unchanged.
        if ( "batch-result".equalsIgnoreCase( a_Current ))
        	_current = "batch-result";
        else if ( "queries".equalsIgnoreCase( a_Current ))
        {
        	_current = "queries";
        	// A fresh map is made for each queries element, so a second queries element would drop
        	// the entries collected before it.
        	queries = new HashMap<String,TRemoteQuery>(2);
        }
        else if ( "query".equalsIgnoreCase( a_Current ))
        {
    		_current = "query";
    		// The subclass decides the concrete query type, and setName runs that subclass's
    		// override, which may set more fields from the name.
    		currentQuery = createRemoteQuery();
    		currentQuery.setName( attr.get( "name" ));
        }
        else if ( "status".equalsIgnoreCase( a_Current ) &&
        		currentQuery != null && currentQuery.status == 0 )
        	_current = "status";
        else if ( "response-headers".equalsIgnoreCase( a_Current ))
        	_current = "response-headers";
        else if ( "response-header".equalsIgnoreCase( a_Current ))
        	_current = "response-header";
        else if ( "name".equalsIgnoreCase( a_Current ))
        	_current = "name";
        else if ( "value".equalsIgnoreCase( a_Current ))
        {
        	_current = "value";
            // When _fieldName equals Etag (case is ignored), the value text is routed to the Etag
            // state so that dataElement stores it.
            if ( "Etag".equalsIgnoreCase( _fieldName ))
            	_current = "Etag";
        }
        else if ( "body".equalsIgnoreCase( a_Current ))
        	_current = "body";
        else 
        	super.startElement( a_Current, attr );
    }   
    
    @Override
    public void dataElement(String a_Data)
    {
        if ( logEnabled )
            Log.d( CoreConfig.logTag, "BAbstractRequestBatchConnector - dataElement - current: " + _current + " - a_Data: " + a_Data );
        if ( a_Data == null || _current == null )
            return;
        try
        {
	        // The status is parsed only while it is still 0, so later status elements in the same
	        // query are ignored. Text that is not a number throws, is caught below and leaves the
	        // status at 0.
	        if ( _current.equalsIgnoreCase( "status" ) && currentQuery != null &&
	        		currentQuery.status == 0 )
	        	currentQuery.status = Integer.parseInt(a_Data);
	        else if ( _current.equalsIgnoreCase( "Etag" ))
	        {
	            // Empty etag text is skipped. A second etag for the same query name replaces the
	            // first.
	            if ( etags != null && !TextUtils.isEmpty( a_Data ))
	            	etags.put( currentQuery.name, a_Data );
	        }
	        else
	        	super.dataElement( a_Data );
        }
        catch (Exception e)
        {
            // Any exception here is logged and swallowed, so parsing goes on with the next
            // callback.
            Log.e( CoreConfig.logTag, "BAbstractRequestBatchConnector - parseException:" , e );
        }
    }
    
    @Override
    public void endElement(String a_Current)
    {
        if ( logEnabled )
            Log.d( CoreConfig.logTag, "BAbstractRequestBatchConnector - endElement - current: " + a_Current );
        if ( a_Current.equalsIgnoreCase( "query" ) )
        {
        	// Queries are keyed by name, so a repeated name replaces the earlier entry. The map
        	// must already exist from a queries element.
        	queries.put( currentQuery.name, currentQuery );
    		// Clearing the current query also stops a status element that appears outside a query
    		// from being recorded.
    		currentQuery = null;
        	_current = null;
        }
        else
        	super.endElement( a_Current );
    }
    
    @Override
    public int getMethod()
    {
        return 1;
    }
        
    @Override
    public boolean hasResponseToParse( InputStream a_InputStreamResponse )
    {
        // exist response to parse
        return true;
    }
    
    @Override
    public void saveResponse()
    {
    	// get current status
    	if ( checkError() == false )
    	{
    		// set ok result
            _errorType = -1;

            // save etags
            if ( preferences != null )
            {
            	// The keys are query names, the same keys the subclass uses when it looks up
            	// If-None-Match values.
            	if ( etags != null && !etags.isEmpty() )
            	{
            		Iterator<Entry<String,String>> i = etags.entrySet().iterator();
            		while ( i.hasNext() )
            		{
            			Entry<String,String> entry = i.next();
            			// Entries with a null name or value are skipped, not stored.
            			if ( entry == null || entry.getKey() == null || entry.getValue() == null )
            				continue;
            			preferences.putString( entry.getKey(), entry.getValue());
            		}
            	}
                // The commit runs even when there were no etags to write.
                preferences.commit();
            }
            
            // save query results
            saveQueryResults();
    		
            // set general result
    		setResponse(0, "OK", _errorType);
    	}
    }
    
    /**
     * Holds one query's name and first status. Its constructor binds the object to the connector
     * that created it through owner.
     */
    public abstract class TRemoteQuery
    {	
    	final BAbstractRequestBatchConnector owner;
    	
    	/**
    	 * Query name
    	 */
    	public String name;
    	
    	/**
    	 * query status
    	 */
    	public int status;
    	
    	public TRemoteQuery()
    	{
    		super();
    		owner = BAbstractRequestBatchConnector.this;
    	}
    	
        public void setName(String a_string)
        {
        	name = a_string;
        }    	
    }
}
