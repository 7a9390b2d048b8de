/*
 * Records one visit to a page: its page_id, landing and leaving timestamps, and the shared opco,
 * origin and session id. The page-id constructor stamps both times with the same instant.
 * Pages.recordPageLeaving later moves the leaving time of the latest visit through
 * setPageLeavingTime. fromJson parses both times with Utils.parseDate from their string form.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInteraction
		extends Base
{
	
	public static DcColumnInfo[]		columns					= new DcColumnInfo[]{
            new DcColumnInfo( "opco", DcColumnTypes.STRING, 10, true ),
            new DcColumnInfo( "origin", DcColumnTypes.STRING, 10, true ),
            new DcColumnInfo( "page_id", DcColumnTypes.STRING, 50, true ),

			new DcColumnInfo( "page_landing_time", DcColumnTypes.TIMESTAMP, false ),
			new DcColumnInfo( "page_leaving_time", DcColumnTypes.TIMESTAMP, false ),

            new DcColumnInfo( "session_id", DcColumnTypes.STRING, 36, true ),
    };

	
	
	
	public PageInteraction( JSONObject json )
			throws
			JSONException
	{
		super( json );
	}


	public PageInteraction( String pageId )
	{

		putString( "page_id", pageId );
		Date	now;
		
		
		// landing and leaving both start at the current time
		now = Calendar.getInstance().getTime();
		
		// One Date serves both fields, so a new visit has zero duration until setPageLeavingTime
		// is called. If it is never called, landing and leaving stay equal.
		putDate( "page_landing_time", now );
		putDate( "page_leaving_time", now );
	}
	
	
	@Override
	public final JSONObject toJson()
			throws
			JSONException
	{
		JSONObject				json;
		
		json = super.toJson();
		
		json.put( "page_landing_time", getString( "page_landing_time" ) );
		json.put( "page_leaving_time", getString( "page_leaving_time" ) );
		
		return ( new JSONObject( values ) );
	}
	
	
	@Override
	protected final void fromJson( final JSONObject jsonObject )
			throws
			JSONException
	{
		super.fromJson( jsonObject );
		
		// getString throws JSONException if either time is missing; the parsing itself is left to
		// Utils.parseDate.
		putDate( "page_landing_time", Utils.parseDate( jsonObject.getString( "page_landing_time" ) ) );
		putDate( "page_leaving_time", Utils.parseDate( jsonObject.getString( "page_leaving_time" ) ) );
	}
	
	
	public final void setPageLeavingTime( final Date leaving )
	{
		// Overwrites without comparing against the landing time, so a leaving time earlier than
		// landing is stored as given.
		putDate( "page_leaving_time", leaving );
	}
	
}
