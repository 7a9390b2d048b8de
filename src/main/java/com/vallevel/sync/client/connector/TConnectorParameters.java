package com.vallevel.sync.client.connector;

import android.content.Context;

import java.util.Map;

/**
 * Contains parameters used to open the Android data connector (database).
 *
 */
public class TConnectorParameters
{

	/** Context used by the connector. */
	public Context context;
	/**
	 * Indicates if this connector must be refreshed at the beginning of the
	 * binding.
	 */
	public boolean refresh;
	/** Indicates if the content of the database should be refreshed if it is empty. */
	public boolean refreshIfEmpty;
	/**
	 * Indicates if server and client mapping should not be taken into account
	 * in notifications
	 */
	public boolean noServerMapping;

	/** Indicates if the server id should be sent for all commands. */
	public boolean sendServerIdForAllCmds;

	/**
	 * Constructs a {@link TConnectorParameters} object initialized with the
	 * provided options.
	 * 
	 * @param ctx
	 *            Context
	 * @param options
	 *            Connector options (may be null).
	 */
	public TConnectorParameters(final Context ctx, final Map<String, String> options)
	{
		this.context = ctx;
		parseParameters(options);
	}

	
	public TConnectorParameters(final Context ctx, final boolean aRefresh,
			final Map<String, String> options)
	{
		this.context = ctx;
		this.refresh = aRefresh;
		parseParameters(options);
	}


	/**
	 * A missing option, or any value other than "true" (case-insensitive), gives false. A null map
	 * leaves every flag false.
	 */
	private void parseParameters(final Map<String, String> options)
	{
		if (options != null)
		{
			this.refreshIfEmpty = Boolean.parseBoolean(options
					.get("RefreshIfEmpty"));
			this.noServerMapping = Boolean.parseBoolean(options
					.get("noServerMapping"));

			this.sendServerIdForAllCmds = Boolean.parseBoolean(options
					.get("sendServerIdForAllCmds"));
		}
	}
}
