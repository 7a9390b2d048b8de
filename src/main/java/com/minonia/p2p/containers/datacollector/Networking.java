/*
 * Holds one networking record in the inherited key/value store: ssid, link type, link speed and
 * channel width, plus the shared opco, origin and session id. The public constructor sends
 * defaults through a private one. toJson and fromJson wrap the record as the single element of an
 * "MCTNetworking" array.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object
 */
public class Networking
			extends Base
{
	public static DcColumnInfo[]	columns			= new DcColumnInfo[] {
			new DcColumnInfo( "channel_width", DcColumnTypes.INTEGER, false ),
			new DcColumnInfo( "link_speed", DcColumnTypes.INTEGER, false ),
			new DcColumnInfo( "link_type", DcColumnTypes.STRING, 20, false ),

            new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
            new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),

            new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),

			new DcColumnInfo( "ssid", DcColumnTypes.STRING, 20, false ),
	};
	
	
	private Networking(
			final String origin,
			final String ssid,
			final String link_type,
			final int link_speed,
			final int channel_width )
	{
		// Origin goes through setOrigin; the other fields are plain puts keyed by their column
		// names.
		setOrigin( origin );

		putString( "ssid", ssid );
		putString( "link_type", link_type );
		// Both integer fields are written as 0, which matches the defaults the public constructor
		// passes.
		putInt( "link_speed", 0 );
		putInt( "channel_width", 0 );
	}



	public Networking() {
		this( 	"",
				"SENSITIVE DATA",	//ssid
				"",	// wifi/3L/4G/etc = link_type
				0,	// link_speed
				0 );	//channel_width
	}


	public Networking( JSONObject json )
			throws
			JSONException
	{
		super( json );
	}


	@Override
	public final JSONObject toJson()
			throws
			JSONException
	{
		JSONObject				json;
		JSONArray				jsonArray;
		
		
		json = new JSONObject();
		jsonArray = new JSONArray();
		jsonArray.put( super.toJson() );
		// Uses the same envelope fromJson reads: {"MCTNetworking":[{...}]}.
		json.put( "MCTNetworking", jsonArray );
		
		return ( json );
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jsonObject )
			throws
			JSONException
	{
		JSONObject				inner;
		
		
		// Reads element 0 only. A missing or empty array throws JSONException.
		inner = jsonObject.getJSONArray( "MCTNetworking" ).getJSONObject( 0 );
		super.fromJson( inner );
	}
	
}
