package com.minonia.p2p.containers.datacollector;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs up a source and a target data collection so they can be reported
 * together. Some fields (session id, opco) are synchronized between the two,
 * and each side gets its origin set.
 */
public class MergedCollection
		implements
		IDataCollectionConstants
{
	// the actual data structures
	final DataCollection	source;
	final DataCollection	target;
	
	
	
	
	/* ************************************
	 * ************************************
	 * ************     CTORS
	 * ************************************
	 * **********************************/
	
	
	
	
	/**
	 * Uses a fresh, empty collection as the source.
	 * 
	 */
	public MergedCollection( final DataCollection target )
	{
		// The fresh source starts empty. sessionId() and synchronize() then fall back to the
		// target's session id and opco.
		this.source = new DataCollection();
		this.target = target;
	}
	
	
	public MergedCollection( final DataCollection source, final DataCollection target )
	{
		this.source = source;
		this.target = target;
	}
	
	
	
	
	/* ************************************
	 * ************************************
	 * ************     PUBLIC METHODS
	 * ************************************
	 * **********************************/
	
	
	
	
	// the source's session id if it has one, else the target's
	private String sessionId()
	{
		String				sesid;
		
		
		// An empty string counts as absent. A null session_id string would throw here.
		if( source.getString( "session_id" ).length() > 0 )
		{
			sesid = source.getString( "session_id" );
		}
		else
		{
			sesid = target.getString( "session_id" );
		}
		
		return sesid;
	}
	
	
	public final void clear()
	{
		source.clear();
		target.clear();
	}
	
	
	public final DataCollection getSource()
	{
		return source;
	}
	
	
	public final DataCollection getTarget()
	{
		return target;
	}
	
	
	/**
	 * Copies the session id and opco across both sides and sets their origins.
	 * 
	 */
	public final void synchronize()
	{
		// sync on the sessionid.
		String		sesid;
		
		String		opco;
		
		// Because the source takes its own id when it has one, calling sessionId() again returns
		// the same value. Both sides end up with one id.
		sesid = sessionId();
		source.setSessionId( sesid );
		
		
		sesid = sessionId();
		target.setSessionId( sesid );
		
		
		// For opco the target wins, while for the session id the source wins. Example: target opco
		// "" and source "X" gives "X" on both sides.
		if( target.getString( "opco" ).length() > 0 )
		{
			opco = target.getString( "opco" );
		}
		else
		{
			opco = source.getString( "opco" );
		}
		
		source.setOpco( opco );
		target.setOpco( opco );
		
		
		// Origins are fixed labels, so each side can be told apart after the two are merged into
		// one list.
		target.setOrigin( "target" );
		source.setOrigin( "source" );
	}
	
	
	/**
	 * Paired tables hold exactly two maps each, source at index 0 and target at index 1. List
	 * tables concatenate source rows before target rows.
	 */
	public final Map<String, List<Map<String, String>>> toMap()
	{
		Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
		
		
		// ----------
		// the entries, those with only 2 per collection (1 for source, 1 for target)
		map.put( "MCTAccount", toPair( source.getAccount(), target.getAccount() ) );
		map.put( "MCTApplication",
				toPair( source.getApplication(), target.getApplication() ) );
		
		map.put( "MCTDevice", toPair( source.getDevice(), target.getDevice() ) );
		map.put( "MCTNetworking", toPair( source.getNetworking(), target.getNetworking() ) );
		map.put( "MCTUserFeedback", toPair( source.getFeedback(), target.getFeedback() ) );
		
		
		// ----------
		// the special one - Pages/PageInteractions
		Pages			spages = source.getPages();
		Pages			tpages = target.getPages();
		
		ArrayList<Map<String, String>>				pages = new ArrayList<Map<String, String>>();
		ArrayList<Map<String, String>>				pageinteractions = new ArrayList<Map<String, String>>();
		
		// and now get the list of pages there...
		addPages( pages, pageinteractions, spages );
		addPages( pages, pageinteractions, tpages );
		
		map.put( "MCTPages", pages );
		map.put( "MCTPageInteractions", pageinteractions );
		
		
		// ----------
		List<Content>				scontent = source.getContents().contents;
		List<Content>				tcontent = target.getContents().contents;
		// so now, from {scontent,tcontent}, build the list<Map<>>...
		ArrayList<Map<String, String>>				content = new ArrayList<Map<String, String>>();
		
		addContents( content, scontent );
		addContents( content, tcontent );
		
		map.put( "MCTContent", content );
		
		
		// ----------
		// errors of both sides go into one list
		Errors						serrors = source.getErrors();
		Errors						terrors = target.getErrors();
		
		ArrayList<Map<String, String>>				errors = new ArrayList<Map<String, String>>();
		
		addErrors( errors, serrors );
		addErrors( errors, terrors );
		
		map.put( "MCTErrors", errors );
		
		
		// ----------
		// the last pair normal collection
		map.put( "MCTFunctionalDuration", toPair( source.getFunctionalDuration(),
				target.getFunctionalDuration() ) );


		// --
		// OTG is only included when it is collected
		if ( DataCollection.hasOtg )
		{
			map.put( "MCTOTG", toPair( source.getOtg(), target.getOtg() ) );
		}
		
		return ( map );
	}
	
	
	private static List<Map<String, String>> toPair( final Base source, final Base target )
	{
		List<Map<String, String>>		pair;
		
		
		pair = new ArrayList<Map<String, String>>();
		// Any getValues() result is added as returned, with no null check here.
		pair.add( source.getValues() );
		pair.add( target.getValues() );
		
		return pair;
	}
	
	
	/**
	 * Adds one entry per error code of the given Errors to the list.
	 * 
	 */
	private static void addErrors( final List<Map<String, String>> list, final Errors sourceine )
	{
		ArrayList<Error>			objects = new ArrayList<Error>();
		
		
		// errorCounts maps error code to count
		
		// safety
		if( ( sourceine.errorCounts == null ) || sourceine.errorCounts.isEmpty() )
		{
			Log.i( "getErrorObjects()", "no DC errors, map is empty (or null)!" );
		}
		else
		{
			for( Map.Entry<Integer, Integer> entry : sourceine.errorCounts.entrySet() )
			{
				// Entries are skipped, not failed, when the key is null or the timestamps map is
				// null. A null count value would still throw on intValue().
				if( ( entry != null ) && ( entry.getKey() != null ) &&
						( sourceine.errorTimestamps != null ) )
				{
					// The session id and opco are taken from the Errors object, so synchronize()
					// should run before this for the rows to carry the shared id.
					objects.add( new Error( sourceine.getString( "session_id" ),
							sourceine.getString( "opco" ),
							entry.getKey().intValue(), entry.getValue().intValue(),
							sourceine.errorTimestamps.get( entry.getKey() ) ) );
				}
				else
				{
					Log.w( "getErrorObjects()", "protecting from errors[i].entry==null(" +
							( ( entry == null ) ? "yes" : "no" ) + "), " +
							"or entry.getKey()==null" );
				}
			}
		}
		
		for( Error dber : objects )
		{
			list.add( dber.getValues() );
		}
	}
	
	
	private static void addContents( final List<Map<String, String>> list, final List<Content> content )
	{
		for( Content stcontent : content )
		{
			list.add( stcontent.getValues() );
		}
	}
	
	
	private static void addPages( final List<Map<String, String>> pages,
			final List<Map<String, String>> interactions, final Pages sourceine )
	{
		// A page with no interactions still gives one MCTPages row and no interaction rows.
		for( Map.Entry<String, Page> pagentry : sourceine.pages.entrySet() )
		{
			pages.add( pagentry.getValue().getValues() );
			for( PageInteraction interaction : pagentry.getValue().interactions )
			{
				interactions.add( interaction.getValues() );
			}
		}
	}
	
}
