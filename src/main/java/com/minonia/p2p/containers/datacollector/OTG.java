/*
 * Holds one OTG record whose link type, link speed and status are all strings, unlike Networking's
 * integer speed, next to opco, origin and session id. The defaults are empty strings. toJson and
 * fromJson wrap the record as the only element of an "MCTOTG" array. MergedCollection adds it to
 * its map only when DataCollection.hasOtg is set.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object
 */
public class OTG
						extends Base
{
	
	public static DcColumnInfo[]						columns = new DcColumnInfo[] {
		new DcColumnInfo( "link_speed", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "link_type", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "status", DcColumnTypes.STRING, 50, false ),
		new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),
	};
	
	
	
	
	private OTG(
							final String origin,
							final String link_type,
							final String link_speed,
							final String status )
	{
		setOrigin( origin );
		putString( "link_type", link_type );
		putString( "link_speed", link_speed );
		putString( "status", status );
	}
	
	
	public OTG()
	{
		// The arguments are origin, link_type, link_speed and status, all empty.
		this( "", "", "", "" );
	}
	
	
	public OTG( JSONObject json )
							throws JSONException
	{
		super( json );
	}
	
	
	@Override
	public final JSONObject toJson()
							throws JSONException
	{
		JSONObject							json;
		JSONArray							jsonArray;
		
		
		json = new JSONObject();
		jsonArray = new JSONArray();
		jsonArray.put( super.toJson() );
		json.put( "MCTOTG", jsonArray );
		
		return ( json );
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jsonObject )
							throws JSONException
	{
		JSONObject							inner;
		
		
		// Only the first element is read. A missing or empty "MCTOTG" array throws JSONException.
		inner = jsonObject.getJSONArray( "MCTOTG" ).getJSONObject( 0 );
		super.fromJson( inner );
	}
	
	
}
