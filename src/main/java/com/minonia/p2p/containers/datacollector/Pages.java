package com.minonia.p2p.containers.datacollector;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Pages" is an object which contains all pages (a page is a part of an app),
 * keyed by page id.
 *
 *
 */
public class Pages
		extends Base
{
	
	/**
	 * There is at most one Page per page id. A repeated id from JSON replaces the earlier page.
	 */
	Map<String, Page>		pages = new HashMap<String, Page>();
	
	
	public Pages()
	{
	}
	
	
	public Pages( JSONObject json )
			throws
			JSONException
	{
		// This calls this class's fromJson directly instead of super(json). The base fields are
		// therefore not restored from the JSON.
		fromJson( json );
	}
	
	
	@Override
	public final void clear()
	{
		super.clear();
		
		pages.clear();
	}
	
	
	/**
	 * Serializes every page.
	 * 
	 * @return
	 *			the pages as a JSON array
	 * @throws JSONException
	 */
	private JSONArray toJsonArray()
			throws JSONException
	{
		JSONObject				json;
		JSONArray				jarray;
		
		
		jarray =  new JSONArray();
		
		for( Page page : pages.values() )
		{
			json = page.toJson();
			jarray.put( json );
		}
		
		return ( jarray );
	}
	
	
	@Override
	public final JSONObject toJson()
			throws JSONException
	{
		JSONObject				ret;
		
		ret = new JSONObject();
		// Only the page array is written. The base fields of this object are not serialized.
		ret.put( "MCTPages", toJsonArray() );
		return ( ret );
	}
	
	
	@Override
	public final void setSessionId( final String sesid )
	{
		super.setSessionId( sesid );
		
		for( Map.Entry<String, Page> page : pages.entrySet() )
		{
			page.getValue().setSessionId( sesid );
		}
	}
	
	
	@Override
	public final void setOrigin( final String origin )
	{
		super.setOrigin( origin );
		
		for( Map.Entry<String, Page> page : pages.entrySet() )
		{
			page.getValue().setOrigin( origin );
		}
	}
	
	
	@Override
	public final void setOpco( final String opco )
	{
		super.setOpco( opco );
		
		for( Map.Entry<String, Page> page : pages.entrySet() )
		{
			page.getValue().setOpco( opco );
		}
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jobj )
			throws
			JSONException
	{
		JSONArray				jarray;
		Page					page;
		
		
		pages.clear();
		
		// A null object leaves no pages. A non-null object without MCTPages throws JSONException.
		if( jobj != null )
		{
			jarray = jobj.getJSONArray( "MCTPages" );
			
			pages.clear();
			for( int i=0; i < jarray.length(); i++ )
			{
				page = new Page( jarray.getJSONObject( i ) );
				pages.put( page.getString( "page_id" ), page );
			}
		}
	}
	
	
	private Page getOrCreatePage( final String pageName )
	{
		if( !pages.containsKey( pageName ) )
		{
			// A new page takes the current origin. Session id and opco come only from a later
			// setSessionId or setOpco call.
			pages.put( pageName, new Page( getString( "origin" ), pageName ) );
		}
		return ( pages.get( pageName ) );
	}
	
	
	public final void recordPageLanding( final String pageName )
	{
		Page			page;
		
		
		page = getOrCreatePage( pageName );
		
		// Each landing adds a new visit, even if the previous one was never closed.
		page.interactions.add( new PageInteraction( page.getString( "page_id" ) ) );
	}
	
	
	/**
	 * Sets the leaving time of the last PageInteraction of the page to now.
	 * 
	 * If the page has no interactions yet, a new one is added with both
	 * landing and leaving set to now.
	 * 
	 * @param pageName
	 */
	public final void recordPageLeaving( final String pageName )
	{
		Page							page;
		
		
		page = getOrCreatePage( pageName );
		if( page.interactions.isEmpty() )
		{
			// create one, set leaving to now.
			page.interactions.add( new PageInteraction( page.getString( "page_id" ) ) );
		}
		else
		{
			// set the timestamp into the last PageInteraction item
			page.interactions.get( page.interactions.size() - 1 ).setPageLeavingTime(
					Calendar.getInstance().getTime() );
		}
	}
	
	
}
