/*
 * Keeps an ordered list of key/value NPValue items, one per key, next to the inherited base
 * fields. putValue is the write path: it finds the key by a linear scan, then either appends a new
 * item or overwrites that item's value and addvalue. The named setters are fixed-key calls into
 * it. The origin, session id and opco setters push their value to the items present at call time
 * only, so items added later lack it until the setter runs again. toJson emits the items as an
 * "MCTAdditional" array, and fromJson rebuilds the list from that array.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * wrapper over NPValue
 *
 *
 */
public class NPValues extends Base
{

	/**
	 * Column layout for one additional item: the shared identifiers plus the key and value
	 * columns.
	 */
	public static final DcColumnInfo[]		columns			= new DcColumnInfo[] {
        new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
        new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),
        new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),
        
        new DcColumnInfo( "key", DcColumnTypes.STRING, 50, true ),
        new DcColumnInfo( "value", DcColumnTypes.STRING, 250, true ),

	};
	
	
	
	
	
	// the key/value items, at most one per key
	List<NPValue>		items;

    public final List<NPValue> getItems()
    {
        // Returns the list itself, so callers that add to it bypass putValue's one-item-per-key
        // rule.
        return ( items );
    }


    /**
     * Clears the base data and all key/value items.
     *
     */

    @Override
    public final void clear()
    {
        super.clear();

        // Empties the existing list in place, so items must already be non-null.
        items.clear();
    }


    /**
     * Unlike Page, this does not call super, so only the items receive the origin, and only those
     * that exist now.
     */
    @Override
    public final void setOrigin( final String origin )
    {
        for( NPValue value : items )
        {
            value.setOrigin( origin );
        }
    }


	/**
	 * Same pattern as setOrigin: the session id reaches the current items only.
	 */
	@Override
	public final void setSessionId( final String sesid )
	{
        for( NPValue value : items )
        {
            value.setSessionId( sesid );
        }
	}
	
	
	@Override
	public final void setOpco( final String opco )
	{
        for( NPValue value : items )
        {
            value.setOpco( opco );
		}
	}
	
	
	
	
	/**
	 * Returns the first item whose key equals the argument, or null. putValue keeps keys unique,
	 * so the first match is the only one.
	 */
	private NPValue findValue( final String key )
	{
		NPValue			value;
		
		
		value = null;
		
		for( NPValue sval : items )
		{
            if( sval.getString( "key" ).equals( key ) )
			{
				value = sval;
				break;
			}
		}
		
		return ( value );
	}
	
	
	public final String getValueFor( final String key )
	{
		NPValue				value;
		String				rval;
		
		
		value = findValue( key );
		
		if( value == null )
		{
			// A missing key reads as the empty string, so callers cannot tell it apart from a
			// stored "".
			rval = "";
		}
		else
		{
			rval = value.getString( "value" );
		}
		
		return ( rval );
	}
	
	
	/**
	 * Inserts or updates. A new key appends an NPValue; an existing key has value and addvalue
	 * overwritten together. E.g. setClientModePredator then setClientModeUnified leaves one
	 * clientmode item whose value is "unified".
	 */
	public final void putValue( final String key, final String val )
	{
		NPValue				found;
		

		found = findValue( key );
		
		if( found == null )
		{
			items.add( new NPValue( key, val ) );
		}
		else
		{
			// This path stores val as given, without the wallpaper_settings substitution that the
			// NPValue constructor applies on insert.
			found.putString( "value", val );
            found.putString( "addvalue", val );

        }
			
	}

	
	
	
	/**
	 * items is set only inside fromJson. It stays an empty list when the JSON has no
	 * MCTAdditional array.
	 */
	public NPValues( JSONObject json )
			throws
			JSONException
	{
		super( json );
	}
	
	
	public NPValues()
	{
		// Starts empty, so the setters and loops above work before any value is put.
		items = new ArrayList<NPValue>();
	}
	
	
	
	
	/* ************************************
	 * ************************************
	 * ************     SETTERS
	 * ************************************
	 * **********************************/
	
	
	
	
	public final void setTimezone( final String timezone )
	{
		putValue( "timezone", timezone );
	}
	
	
	public final void setCarrierId( final String cid )
	{
		putValue( "carrierid", cid );
	}
	
	
	public final void setActiveCarrierId( final String acid )
	{
		putValue( "activecarrierid", acid );
	}


	public final void setInternalVersion( final String version )
	{
		putValue( "internalversion", version );
	}


	public final void setClientModePredator()
	{
		putValue( "clientmode", "predator" );
	}
	

	public final void setClientModeUnified()
	{
		putValue( "clientmode", "unified" );
	}


	public final void setClientModeStandalone()
	{
		putValue( "clientmode", "standalone" );
	}


	@Override
	public final JSONObject toJson()
			throws
			JSONException
	{
		JSONObject				json;
		JSONArray				jsonArray;
		
		
		json = super.toJson();
		
		jsonArray = new JSONArray();
		for( NPValue value : items )
		{
			jsonArray.put( value.toJson() );
		}
		// Items are serialized in list order, which is insertion order, under "MCTAdditional" next
		// to the base fields.
		json.put( "MCTAdditional", jsonArray );
		
		return ( json );
	}


	@Override
	protected final void fromJson( final JSONObject jsonObject )
			throws
			JSONException
	{
		JSONArray				jsonArray;
		
		
		// optJSONArray returns null for a missing or non-array entry instead of throwing. In
		// either branch items is replaced, so any earlier list is dropped.
		jsonArray = jsonObject.optJSONArray( "MCTAdditional" );
		if( jsonArray != null )
		{
			items = new ArrayList<NPValue>();
			for( int i=0; i < jsonArray.length(); i++ )
			{
				items.add( new NPValue( jsonArray.getJSONObject( i ) ) );
			}
		}
		else
		{
			// A missing array gives an empty list, so later loops over items never meet null.
			items = new ArrayList<NPValue>();
		}
		
	}
	

	
}
