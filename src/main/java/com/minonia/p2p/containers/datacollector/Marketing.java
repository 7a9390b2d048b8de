/*
 * Holds one marketing data-collection record as string fields in the inherited key/value store,
 * and columns lists each field's name, type, size and flag. The public constructor passes a fixed
 * default for every field to the private one, which writes them through the inherited setters and
 * putString. toJson and fromJson share one envelope, with the record as the only element of an
 * "MCTMarketing" array, so what one writes the other reads back.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line per data collection
 */
public class Marketing
        extends
        Base
{
	/* ************************************
	 * ************************************
	 * *****     STATICS/CONSTANTS    *****
	 * ************************************
	 * **********************************/
	
	
	
	
	public static DcColumnInfo[] columns = new DcColumnInfo[] {
		new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),
		new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
		new DcColumnInfo( "imei", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "msisdn", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "marketing_click", DcColumnTypes.STRING, 10, false ),
		new DcColumnInfo( "target_app_ver", DcColumnTypes.STRING, 30, true ),
		new DcColumnInfo( "source_app_ver", DcColumnTypes.STRING, 30, true ),
		
		new DcColumnInfo( "source_manufacturer", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "source_model", DcColumnTypes.STRING, 20, false ),

		new DcColumnInfo( "source_os", DcColumnTypes.STRING, 20, false ),
		new DcColumnInfo( "target_os", DcColumnTypes.STRING, 20, false ),

		new DcColumnInfo( "session_id_type", DcColumnTypes.STRING, 10, false ),
	};
	
	
	
	
	/* ************************************
	 * ************************************
	 * *****   CTORS/DTOR/CTOR-LIKE   *****
	 * ************************************
	 * **********************************/
	
	
	
	
	/**
	 * All strings start out non-null, so empty strings ("") are used as defaults.
	 */
	public Marketing()
	{
		// The defaults follow the private constructor's parameter order: the boolean goes in
		// sixth, and the last string fills session_id_type.
		this( "",	// session id
				"",		// origin
				"",		// opco
				"SENSITIVE DATA",	// imei
				"SENSITIVE DATA",	// msisdn
				false,	// marketing click
				
				"",	// target app version
				"",	// source app version
				
				
				"",	// smanufacturer
				"",	// smodel
				"",	// sos
				"",	// tos
				"" );
	}
	
	
	private Marketing( final String sessionId, final String origin,
			final String opco, final String imei,
			final String msisdn, final boolean marketingClick,
			
			final String target_app_ver, final String source_app_ver,
			
			final String smanufacturer, final String smodel,
			final String sos, final String tos, final String sessionid_type )
	{
		// The puts below use the same names as columns, so a field renamed in one place must be
		// renamed in the other.
		setSessionId( sessionId );
		setOrigin( origin );
		setOpco( opco );
		
		
		putString( "imei", imei );
		putString( "msisdn", msisdn );
		// The click is stored as the text of a Boolean, here "false", under the key that
		// setMarketingClick later overwrites.
		setMarketingClick( Boolean.valueOf( false ) );
		
		putString( "target_app_ver", target_app_ver );
		putString( "source_app_ver", source_app_ver );
		
		putString( "source_manufacturer", smanufacturer );
		putString( "source_model", smodel );
		putString( "source_os", sos );
		putString( "target_os", tos );
		
		putString( "session_id_type", sessionid_type );
	}
	
	
	
	
	/* ************************************
	 * ************************************
	 * *****   OVERRIDES/IMPLEMENTS   *****
	 * ************************************
	 * **********************************/
	
	
	
	
	@Override
	public final JSONObject toJson()
			throws
			JSONException
	{
		// Wraps the base fields as a one-element array, e.g.
		// {"MCTMarketing":[{"session_id":...}]}, which is the shape fromJson expects.
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		jsonArray.put( super.toJson() );
		json.put( "MCTMarketing", jsonArray );
		return ( json );
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jsonObject )
			throws
			JSONException
	{
		// Only element 0 is read and any others are ignored. A missing key or an empty array makes
		// getJSONArray or getJSONObject throw JSONException.
		JSONObject inner = jsonObject.getJSONArray( "MCTMarketing" ).getJSONObject( 0 );
		super.fromJson( inner );
	}
	
	
	
	
	/* ************************************
	 * ************************************
	 * *****     GETTERS/SETTERS      *****
	 * ************************************
	 * **********************************/
	
	
	
	
	public final void setMarketingClick( final Boolean marketingClick )
	{
		// A null Boolean throws NullPointerException here; true and false are stored as "true" and
		// "false".
		putString( "marketing_click", marketingClick.toString() );
	}
	
	public final void setDcPath( final String dcPath )
	{
		// Written with putString like the other fields, under the dc_path key.
		putString( "dc_path", dcPath );
	}
	
}
