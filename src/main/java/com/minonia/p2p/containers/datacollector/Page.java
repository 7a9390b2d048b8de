/*
 * Represents one page of an app, identified by page_id, with the list of its visits as
 * PageInteraction objects. Session id, opco and origin set on a page are copied to every
 * interaction it holds at that moment, which is how Pages and MergedCollection.synchronize reach
 * the interactions. JSON covers only the page's own fields: interactions are neither written nor
 * read, and fromJson starts them empty.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Page
                    extends Base
{
	public static DcColumnInfo[]				columns					= new DcColumnInfo[] {
		new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "page_id", DcColumnTypes.STRING, 50, true ),
		new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),
	};
	
	
	
	
	// one entry per visit, so the same page can be visited multiple times
	List<PageInteraction>	interactions;


	public Page( final String origin, final String pageId )
	{
		super();
		
		// The list must exist before setOrigin, because the overridden setOrigin iterates
		// interactions and would throw NullPointerException on null.
		this.interactions = new ArrayList<PageInteraction>();
		
		setOrigin( origin );
		putString( "page_id", pageId );
	}
	
	
	public Page( JSONObject json )
			throws
			JSONException
	{
		super( json );
	}
	
	
	@Override
	public final void setSessionId( final String sesid )
	{
		super.setSessionId( sesid );
		
		for( PageInteraction interaction : interactions )
		{
			interaction.setSessionId( sesid );
		}
	}
	
	
	@Override
	public final void setOpco( final String opco )
	{
		super.setOpco( opco );
		
		for( PageInteraction interaction : interactions )
		{
			interaction.setOpco( opco );
		}
	}
	
	
	@Override
	public final void setOrigin( final String origin )
	{
		super.setOrigin( origin );
		
		for( PageInteraction interaction : interactions )
		{
			interaction.setOrigin( origin );
		}
	}
	
	
	@Override
	public final JSONObject toJson()
			throws
			JSONException
	{
		JSONObject				json;
		
		
		json = super.toJson();
		
		// origin and page_id are put explicitly on top of the base output; fromJson reads both
		// back with getString.
		json.put( "origin", getString( "origin" ) );
		json.put( "page_id", getString( "page_id" ) );
		
		return ( json );
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jsonObject )
			throws
			JSONException
	{
		super.fromJson( jsonObject );
		
		// Reset before setOrigin for the same reason as in the constructor; any previous
		// interactions are dropped.
		interactions = new ArrayList<PageInteraction>();
		
		setOrigin( jsonObject.getString( "origin" ) );
		putString( "page_id", jsonObject.getString( "page_id" ) );
	}
	
	
}
