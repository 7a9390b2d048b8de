package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single key/value item; the key is meant to be unique within one NPValues
 * collection.
 */
public class NPValue
			extends Base
{
	public NPValue( final String key, final String value )
	{
		super();


		// wallpaper settings values are reported as custom restore settings
		if( value.contains( "wallpaper_settings" ) )
		{
			// key and addkey always hold the same text, and so do value and addvalue. putValue
			// keeps this pairing when it updates.
			putString( "key", key );
			putString( "addkey", key );

			putString( "value", "custom_restore_settings" );
			putString( "addvalue", "custom_restore_settings" );
		}
		else
		{
			putString( "key", key );
			putString( "addkey", key );

			putString( "value", value );
			putString( "addvalue", value );
		}
	}

	
	public NPValue( JSONObject json )
			throws
			JSONException
	{
		super( json );
	}
	
}
