/*
 * Maps four fixed database ids (1, 2, 2048, 262144) to connector section names, reads each
 * section's options from the service parameters, and builds connectors by reflection from the
 * class name in the section's "value" option. createConnector gathers the "additionalPIMs" entries
 * whose key starts with the connector name into a BListAdditionalPIMFactory. It passes that
 * factory and the stored account controller to the connector's initConnector in an extra map.
 * getConnectorIds and supportsConnector report only known ids that have a configured section.
 * getConnectorTypeId maps a database name back to an id, first through each section's DbName
 * option and then through the fixed paths.
 */
package com.vallevel.sync.client.connector;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.devices.android.AndroidDevice;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.pim.IListAdditionalPIMFactory;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.TPimConnectorParameters;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link IConnectorFactory} used on Android.
 * 
 */
public class BConnectorFactory implements IConnectorFactory
{
	/**
	 * Each path/name pair feeds getDbPath, getDbName and the fallback in getConnectorTypeId, and
	 * must agree with the ids registered in the constructor.
	 */
	private static final TDbName contactDbName     = new TDbName("./Address", "contact");
	private static final TDbName eventDbName      = new TDbName("./Event", "event");
	private static final TDbName settingsDbName   = new TDbName("./Settings", "settings");
	private static final TDbName syncAccountDbName   = new TDbName("./SyncAccount", "syncaccount");
	
	/**
	 * Keys are database ids; values are section names under "connectors" in the service
	 * parameters.
	 */
	private SparseArray<String> connectorNames;
	private ServiceParserConfig.TServiceParameters serviceParameters;
	private AccountController accountController;
	/**
	 * Written by BListAdditionalPIMFactory.create, which creates it on first use and clears it on
	 * later calls.
	 */
	ListIAdditionalPIM listAdditionalPIM;

	@Override
	public final void setAccountController(final AccountController ac)
	{
		// The controller is read at each createConnector call, so connectors created before this
		// call receive null under "AC".
		this.accountController = ac;
	}

	/**
	 * Initialize the factory
	 * 
	 * @param aConfigParams
	 *            service parameters
	 */
	public BConnectorFactory(final ServiceParserConfig.TServiceParameters aConfigParams)
	{
		this.serviceParameters = aConfigParams;

		// set the connector names (database id -> connector name)
		this.connectorNames = new SparseArray<String>();
		// These ids must match the TDbName constants, the getDb* helpers and the switch in
		// createConnectorParameters; adding a database means updating all of them.
		this.connectorNames.put(2, "contact");
		this.connectorNames.put(2048, "event");
		this.connectorNames.put(262144, "settings");
		this.connectorNames.put(1,"syncaccount");
	}

	@Override
	public final IDataConnector createConnector(final int databaseId, final Context c) throws IOException
	{
		IDataConnector newConnector = null;

		if (this.serviceParameters != null)
		{
			getConnectorOptions(databaseId);
			final String connectorName = this.connectorNames.get(databaseId);

			if (connectorName != null && connectorName.length() > 0)
			{
				// Example: id 2048 gives "event", so the options come from the "event" section,
				// whose "value" must hold a fully qualified connector class name.
				final Map<String, String> parameters = this.serviceParameters.getParameters("connectors", connectorName);
				if(parameters != null && parameters.get("value") != null) {
					final String connectorClass = parameters.get("value");
					final AccountController ac = this.accountController;
					BListAdditionalPIMFactory factory = null;
					// Matching is by prefix, so with connectorName "event" both "event" and
					// "events_x" keys are collected. The factory exists only if at least one key
					// matches; otherwise null is passed as "PF".
					Map<String, Map<String, String>> params = this.serviceParameters._parametersList.get("additionalPIMs");
					if(params != null) {
						for(Map.Entry<String, Map<String, String>> e : params.entrySet()) {
							if(e.getKey().startsWith(connectorName)) {
								if(factory == null)
									factory = new BListAdditionalPIMFactory(this, (byte) 0);

								factory.configs.add(e.getValue());
							}
						}
					}
					// An IOException from initConnector propagates to the caller. A null result is
					// returned, not thrown, when the class cannot be instantiated.
					newConnector = createConnector(c, connectorClass, databaseId, parameters, ac, factory);

					if (newConnector == null)
					{
						Log.e(CoreConfig.logTag, "BConnectorFactory - newConnector FAILED");
					}

				}
				else
				{
					if (CoreConfig.DEBUG)
					{
						Log.e(CoreConfig.logTag, "BConnectorFactory - newConnector invalid config param");
					}
				}
			}
			else
			{
				if (CoreConfig.DEBUG)
				{
					Log.e(CoreConfig.logTag, "BConnectorFactory - newConnector unknown connector name");
				}
			}
		}
		else
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag, "BConnectorFactory - newConnector - mConfigParams is null");
			}
		}
		// Null when service parameters are absent, the id is unknown, or the section lacks
		// "value".
		return newConnector;
	}

	@Override
	public final int[] getConnectorIds()
	{
		// Stays null when there are no service parameters or no "connectors" section.
		int[] connectorsId = null;

		if (this.serviceParameters != null)
		{
			//  WARNING : this method only manages existing connectors
			final Map<String, Map<String, String>> connectorsOptions = this.serviceParameters.getParametersList("connectors");
			if (connectorsOptions != null)
			{
				int j = 0;
				// Sized by the number of configured sections, which may include names with no id
				// here. Example: sections contact, event and foo give length 3 but only two hits,
				// so the array is trimmed to [2, 2048]. Ids come out in ascending order because
				// SparseArray keeps its keys sorted.
				connectorsId = new int[connectorsOptions.size()];
				for (int i = 0; i < this.connectorNames.size(); i++)
				{
					final int connectorId = this.connectorNames.keyAt(i);
					if (this.serviceParameters.getParameters("connectors", this.connectorNames.get(connectorId)) != null)
					{
						connectorsId[j++] = connectorId;
					}
				}
				// When every section matched a known id, the original array is returned without
				// copying.
				if (j < connectorsOptions.size())
				{
					final int[] connectorsIdTmp = new int[j];
					for (int i = 0; i < j; i++)
					{
						connectorsIdTmp[i] = connectorsId[i];
					}
					connectorsId = connectorsIdTmp;
				}
			}
		}

		return connectorsId;
	}

	@Override
	public final Map<String, String> getConnectorOptions(final int id)
	{
		Map<String, String> options = null;

		// The id is boxed and then unboxed again for SparseArray.get(int). serviceParameters must
		// be non-null when the id is known, since it is dereferenced here without a check.
		final String connectorName = this.connectorNames.get(Integer.valueOf(id));
		if (connectorName != null && connectorName.length() > 0)
		{
			options = this.serviceParameters.getParameters("connectors", connectorName);
		}

		return options;
	}

	@Override
	public final int getConnectorTypeId(final String db)
	{
		int connectorTypeId;

		 // look for the connector among the connector options
		connectorTypeId = -1;
		 // The first id in ascending order whose DbName option equals db exactly (case-sensitive)
		 // wins.
		 if(this.serviceParameters != null && this.serviceParameters.getParametersList("connectors") != null)
		 {
			 for(int i=0; i<this.connectorNames.size(); i++)
			 {
				final int connectorId = this.connectorNames.keyAt(i);
				final Map<String, String> connectorOptions = getConnectorOptions(connectorId);
				if (connectorOptions != null && connectorOptions.get("DbName") != null)
				{
					if (connectorOptions.get("DbName").equals(db))
					{
						connectorTypeId = connectorId;
						break;
					}
				}
			 }
		}

		 // if the connector was not found, set the value according to the database name.
		 if(connectorTypeId == -1)
		 {
			 if (db.equalsIgnoreCase(contactDbName.path))
			 {
				 connectorTypeId = 2;
			 }
			 else if (db.equalsIgnoreCase(eventDbName.path))
			 {
				 connectorTypeId = 2048;
			 }
			 else if (db.equalsIgnoreCase(settingsDbName.path))
			 {
				 connectorTypeId = 262144;
			 }
			 else if (db.equalsIgnoreCase(syncAccountDbName.path))
			 {
				 connectorTypeId = 1;
			 }
		 }

		return connectorTypeId;
	}


	@Override
	public final boolean supportsConnector(final int connectorId)
	{
		boolean isSupported = false;

		// The ids are recomputed from the configuration on every call.
		final int[] ids = getConnectorIds();
		if(ids != null)
		{
			for(final int id : ids)
			{
				if(id == connectorId)
				{
					isSupported = true;
					break;
				}
			}
		}

		return isSupported;
	}
	
	public static IDataConnector createConnector(final Context context, final String className,
		final int connectorDbType, final Map<String, String> parameters, final AccountController aAc, final BListAdditionalPIMFactory factory) throws IOException
	{
		// The connector is initialized only when instantiation succeeded.
		IDataConnector connectorInstance = instantiateConnector(className);
		if (connectorInstance != null)
		{
			// The values under "AC" and "PF" may be null; connectors read them by these keys.
			final Map<String, Object> extra = new HashMap<String, Object>(2);

			extra.put("AC", aAc);
			extra.put("PF", factory);

			connectorInstance.initConnector(context,
				connectorDbType, parameters, extra);
		}

		return connectorInstance;
	}
	
	private static IDataConnector instantiateConnector(final String classname)
	{
		IDataConnector connector = null;
		try
		{
			// Requires an accessible no-arg constructor. A class that does not implement
			// IDataConnector raises a ClassCastException, which is not caught here.
			connector = (IDataConnector) Class.forName(classname).newInstance();
		}
		catch (IllegalAccessException e)
		{
			Log.e(CoreConfig.logTag, "BConnectorFactory - IllegalAccessException : ", e);
		}
		catch (InstantiationException e)
		{
			Log.e(CoreConfig.logTag, "BConnectorFactory - InstantiationException : ", e);
		}
		catch (ClassNotFoundException e)
		{
			Log.e(CoreConfig.logTag, "BConnectorFactory - ClassNotFoundException : ", e);
		}
		return connector;
	}
	
	@Override
	public final TConnectorParameters createConnectorParameters(final int connectorType, final Context c, 
		final String connectorParameterClassName, final boolean isFirstSync, final Map<String, String> connectorOptions)
	{
		// Settings (262144) and unknown types both return null; only unknown types log a warning.
		TConnectorParameters connectorParameter = null;

		switch (connectorType)
		{
			case 1:
			{
				// isFirstSync becomes the connector's refresh flag.
				connectorParameter = new TConnectorParameters(c, isFirstSync, connectorOptions);
				break;
			}
			case 2:
			case 2048:
			{
				// Native duplicates are allowed unless the device restricts them.
				final boolean enableNativeDuplicates = !AndroidDevice.restrictsNativeDuplicates(c);
				connectorParameter = new TPimConnectorParameters(c, connectorOptions, null, enableNativeDuplicates, isFirstSync);
				break;
			}
			case 262144:
			{
				break;
			}
			default:
			{
				Log.w(CoreConfig.logTag, "BConnectorFactory - newConnectorParameter: undeclared database " + connectorType);
				break;
			}
		}
		return connectorParameter;
	}

	public static String getDbPath(final int dbId)
	{
		// Null for any id other than the four registered databases.
		String dbPath = null;
		if (dbId == 2)
		{
			dbPath = contactDbName.path;
		}
		else if (dbId == 2048)
		{
			dbPath = eventDbName.path;
		}
		else if (dbId == 262144)
		{
			dbPath = settingsDbName.path;
		}
		else if (dbId == 1) {
			dbPath = syncAccountDbName.path;
		}

		return dbPath;
	}

	public static String getDbName(final int dbId)
	{
		// Same id mapping as getDbPath, returning the short name instead.
		String dbName = null;
		if (dbId == 2)
		{
			dbName = contactDbName.name;
		}
		else if (dbId == 2048)
		{
			dbName = eventDbName.name;
		}
		else if (dbId == 262144)
		{
			dbName = settingsDbName.name;
		}
		else if (dbId == 1)
		{
			dbName = syncAccountDbName.name;
		}

		return dbName;
	}

	public static DataObserversManager.NotificationContentChanged getNotificationContent(final int dbID)
	{
		// Only contacts and events have notification content; all other ids give null.
		DataObserversManager.NotificationContentChanged content = null;

		if (dbID == 2)
		{
			content = DataObserversManager.NotificationContentChanged.CONTACT;
		}
		else if (dbID == 2048)
		{
			content = DataObserversManager.NotificationContentChanged.EVENT;
		}

		return content;
	}

	/**
	 * Holds the additional-PIM option maps collected by createConnector and turns them into
	 * IAdditionalPIM instances on demand.
	 */
	public static class BListAdditionalPIMFactory implements IListAdditionalPIMFactory
	{
		final BConnectorFactory connectorFactory;
		ArrayList<Map<String, String>> configs;

		private BListAdditionalPIMFactory(final BConnectorFactory connectorFactory) {
			this.connectorFactory = connectorFactory;
			configs = new ArrayList<Map<String, String>>();
		}

		// Package-level constructor used by BConnectorFactory
		BListAdditionalPIMFactory(final BConnectorFactory connectorFactory, final byte unused) {
			this(connectorFactory);
		}

		@Override
		public final ListIAdditionalPIM create() {
			// The list is shared with the outer factory, so each call empties the list returned by
			// the previous call.
			if(this.connectorFactory.listAdditionalPIM == null)
				this.connectorFactory.listAdditionalPIM = new ListIAdditionalPIM();
			else
				this.connectorFactory.listAdditionalPIM.clear();

			final int len = configs.size();
			IAdditionalPIM apim;

			for(int i = 0; i < len; ++i) {
				try {
					// Each config's "value" names an IAdditionalPIM class. Any exception while
					// loading or configuring one entry is logged and that entry is skipped, so the
					// others still load.
					apim = (IAdditionalPIM) Class.forName(configs.get(i).get("value")).newInstance();
					apim.configure(configs.get(i));
					this.connectorFactory.listAdditionalPIM.add(apim);
				} catch (Exception e) {
					Log.e(CoreConfig.logTag, "BConnectorFactory - newListIAdditionalPIM(): ", e);
				}
			}
			// The caller receives the shared list object itself, not a copy.
			return this.connectorFactory.listAdditionalPIM;
		}
	}

	/**
	 * Pairs a database path such as "./Event" with its connector name.
	 */
	static class TDbName
	{
		String path;
		String name;

		public TDbName(final String aPath, final String aName)
		{
			this.path = aPath;
			this.name = aName;
		}
	}
}
