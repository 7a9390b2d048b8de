/*
 * Routes every ContentProvider call to one of several database components, chosen by the first
 * path segment of the URI. A subclass supplies the XML resource id, and onCreate parses it. Plain
 * database components are created first, then the components exposed by provider components. Each
 * is opened against one shared CoreDatabaseHelper and indexed by its provider id. The
 * component-to-definition map is then handed to the helper so its onOpen can notify each
 * component. Calls made before init throw; a missing segment, unknown id or component exception is
 * logged and answered with 0, null or an empty batch result.
 */
package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the database content provider. This provider must to be implemented in the application.
 */
public abstract class CoreDatabaseProvider extends ContentProvider
{
	/**
	 * Flag for enabling verbose traces for this class.
	 */
	private static final boolean debug = CoreConfig.DEBUG && false;

	/**
	 * The single SQLiteOpenHelper shared by every component; it is created in init only when a
	 * database name is configured, and is passed to each component's open call.
	 */
	private CoreDatabaseHelper databaseHelper;

	/**
	 * An hashMap to easily find the right component for a given provider id.
	 */
	private HashMap<String, IDatabaseComponent> componentsById;

	/**
	 * The flag indicating if the ContentProvider has been initialized.
	 */
	private boolean initialized;
	
	/**
	 * Prepare databases.
	 * Loop in all components, and create the database
	 */
	@Override
	public boolean onCreate()
	{
		if (debug)
			Log.d(CoreConfig.logTag, "CoreDatabaseProvider - onCreate");

		// Always reports success; configuration problems are only logged inside init.
		init(getServiceFactoryResId());
		return true;
	}
	
	/**
	 * Get the ID of the xml file that describe the content provider.
	 * @return the ID of the xml file that describe the content provider.
	 */
	protected abstract int getServiceFactoryResId();
	
	/**
	 * Init the CoreDatabaseProvider by creating the providers objects.
	 */
	private void init(int a_ServiceFactoryResId)
	{
		// The flag is raised before any parsing, so a second call never rebuilds components. It
		// stays raised even when the configuration declares no database, so later calls still pass
		// the initialization check.
		if (initialized)
		{
			if (debug)
				Log.d(CoreConfig.logTag, "CoreDatabaseProvider - init already initialised");
			return;
		}
		initialized = true;
		if (debug)
			Log.d(CoreConfig.logTag, "CoreDatabaseProvider - init");

		// The provider prepares the authorities itself, since it starts from its own onCreate
		// rather than through a service component's onCreate.
		BAbstractDatabaseComponent.initProviderAuthorities(getContext());

		/* Load all components class names by parsing the xml document. */
		DeviceServiceParserConfig config = new DeviceServiceParserConfig();
		// Maps each opened component to the definition it came from; CoreDatabaseHelper later
		// passes that definition to the component's onOpen.
		Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses = new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();
		
		config.loadAndParse(getContext().getResources(), a_ServiceFactoryResId);
		
		List<ServiceParserConfig.TDatabaseComponentClass> allDatabaseComponents = config.getDatabaseComponents();
		List<ServiceParserConfig.TDatabaseComponentClass> allDatabases = config.getDatabases();
		
		// && binds tighter than ||, so the block runs when either list is non-empty, for example
		// with no provider components but one plain database.
		if (allDatabaseComponents != null && !allDatabaseComponents.isEmpty() || allDatabases != null && !allDatabases.isEmpty())
		{
			String dbName = config.getDatabaseName();
			if (!TextUtils.isEmpty(dbName))
			{
				// Create database.
				databaseHelper = new CoreDatabaseHelper(getContext(), dbName);
				
				// Load all components.
				componentsById = new HashMap<String, IDatabaseComponent>(allDatabaseComponents.size());
				
				// First load all content provider
				for (ServiceParserConfig.TDatabaseComponentClass currentClass : allDatabases)
				{
					// Plain database entries are opened first. A later entry with the same
					// provider id replaces the earlier one in componentsById.
					IDatabaseComponent component = DeviceService.createDatabaseComponent(currentClass._class);
					openContentProvider(componentClasses, currentClass, component);
				}
				
				// Now to all other providers
				for (ServiceParserConfig.TDatabaseComponentClass currentClass : allDatabaseComponents)
				{
					// A provider component is not registered itself; only the IDatabaseComponent
					// instances it returns are opened, each paired with the provider component's
					// own definition.
					IDatabaseProviderComponent component = DeviceService.createProviderComponent(currentClass._class);
					if (component != null)
					{
						List<IDatabaseComponent> allDatabaseComponentsProvider = component.getDatabaseComponents();
						if (allDatabaseComponentsProvider != null)
						{						
							for (IDatabaseComponent subComponent : allDatabaseComponentsProvider)
								openContentProvider(componentClasses, currentClass, subComponent);
						}
						else
						{
							// impossible, definition error.
							Log.e(CoreConfig.logTag, "CoreDatabaseProvider - init, the component : " + currentClass + " have no IDatabaseComponent interface");
						}
					}
					else
					{
						// impossible to create the component
						Log.e(CoreConfig.logTag, "CoreDatabaseProvider - init, impossible to create the component : " + currentClass);
					}
				}
			}
			else
			{
				// No database name.
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - init, no database name.");
			}
			
			// This has to come after every component is opened, because CoreDatabaseHelper reads
			// the map only in its onOpen callback.
			databaseHelper.setComponentClasses(componentClasses);
		}
	}

	/**
	 * Open a the content provider onTo the given classname.
	 * @param componentClasses the list of already created component.
	 * @param currentClass the content provider definition.
	 * @param component the component to register.
	 */
	protected void openContentProvider(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses, ServiceParserConfig.TDatabaseComponentClass currentClass, IDatabaseComponent component)
	{
		if (component != null)
		{
			// This id is the key that incoming URIs select through their first path segment.
			String id = component.getProviderId();

			if (debug)
				Log.d(CoreConfig.logTag, "CoreDatabaseProvider - onCreate, new providerId = " + id);
	
			// Opening before registering means a component whose open throws is added to neither
			// map.
			component.open(getContext(), databaseHelper);
			componentClasses.put(component, currentClass);
			componentsById.put(id, component);
		}
		else
		{
			// Impossible to create the component.
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - onCreate, impossible to create the component: " + currentClass);
		}
	}
	
	/**
	 * Get the provider ID. This method return the first path segment in the given URI.
	 * @param a_Uri uri from which we get the provider ID.
	 * @return Return the first path segment, or null.
	 */
	private String getFirstPathSegment(Uri a_Uri)
	{
		String firstSegment = null;
		List<String> pathSegments = a_Uri.getPathSegments();
		if (pathSegments != null && pathSegments.size() > 0)
			firstSegment = pathSegments.get(0);
		if (debug)
			Log.v(CoreConfig.logTag, "CoreDatabaseProvider - getFirstPathSegment, return " + firstSegment);
		return firstSegment;
	}

	@Override
	public int delete(Uri uri, String where, String[] args)
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "delete, uri = " + uri + ", where = " + where + ", args=" + Arrays.toString(args), StackTools.getCallerLocation());
		// initialized becomes true as soon as onCreate runs, whatever the configuration held, so
		// this check only rejects calls made before onCreate.
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - delete: provider not initialized.");
		}
		try
		{
			// Any exception from the lookup or the component is logged, and the call reports zero
			// rows deleted.
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.delete(uri, where, args);
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - delete, unknown provider-id = " + providerId);
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - delete, no provider-id");
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - delete, Exception ", e);
		}
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		if (debug)
			Log.v(CoreConfig.logTag, "CoreDatabaseProvider - getType, uri = " + uri);
		try
		{
			// Unlike the other operations, getType does not check initialized; any failure in the
			// lookup is caught and yields null.
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.getType(uri);
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - getType, unknown provider-id = " + providerId);
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - getType, no provider-id");
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - getType, Exception ", e);
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "insert, uri = " + uri + ", value = " + values, StackTools.getCallerLocation());
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - insert: provider not initialized.");
		}
		try
		{
			// A null Uri returned to the caller means no row was inserted, whether the id was
			// unknown or the component threw.
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.insert(uri, values);
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - insert, unknown provider-id = " + providerId);
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - insert, no provider-id");
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - insert, Exception ", e);
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort)
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "query, uri = " + uri + ", selection=" + where + ", args=" + Arrays.toString(args), StackTools.getCallerLocation());
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - query: provider not initialized.");
		}
		try
		{
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.query(uri, projection, where, args, sort);
				else
				{
					// For queries an unknown id is logged only in debug builds, unlike the other
					// operations, and the caller gets a null cursor.
					if (CoreConfig.DEBUG)
						Log.e(CoreConfig.logTag, "CoreDatabaseProvider - query, unknown provider-id = " + providerId);
				}
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - query, no provider-id");
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - query, Exception ", e);
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] args)
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "update, uri = " + uri + ", value = " + values + ", where = " + where + ", args=" + Arrays.toString(args), StackTools.getCallerLocation());
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - update: provider not initialized.");
		}
		try
		{
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				// The component is resolved exactly as in delete; every failure reports zero rows
				// updated.
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.update(uri, values, where, args);
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, unknown provider-id = " + providerId);
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, no provider-id");
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, Exception ", e);
		}
		return 0;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "bulkInsert, uri=" + uri, StackTools.getCallerLocation());
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - bulkInsert: provider not initialized.");
		}
		try
		{
			String providerId = getFirstPathSegment(uri);
			if (providerId != null)
			{
				IDatabaseComponent component = componentsById.get(providerId);
				if (component != null)
					return component.bulkInsert(uri, values);
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, unknown provider-id = " + providerId);
			}
			else
				Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, no provider-id");
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - bulkInsert, Exception ", e);
		}
		// When routing fails, the base ContentProvider implementation calls insert once per value
		// and returns the number of values, so each row goes through the lookup again on its own.
		return super.bulkInsert(uri, values);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		if (CoreConfig.verbose)
			SqlTools.logCall("CoreDatabaseProvider - ", "applyBatch", StackTools.getCallerLocation());
		if (!initialized)
		{
			throw new IllegalStateException("CoreDatabaseProvider - applyBatch: provider not initialized.");
		}
		
		try
		{
			if (operations != null && operations.size() > 0)
			{
				// The provider of the first operation handles the whole batch.
				ContentProviderOperation firstOperation = operations.get(0);
				
				// Only the first operation's URI is examined; operations addressed to other
				// provider ids in the same batch are still handed to that one component.
				Uri uri = firstOperation.getUri();
				String providerId = getFirstPathSegment(uri);
				if (providerId != null)
				{
					IDatabaseComponent component = componentsById.get(providerId);
					if (component != null)
						return component.applyBatch(this, operations);
					else
						Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, unknown provider-id = " + providerId);
				}
				else
					Log.e(CoreConfig.logTag, "CoreDatabaseProvider - update, no provider-id");
			}
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.logTag, "CoreDatabaseProvider - applyBatch, Exception ", e);
			// An OperationApplicationException from the component is rethrown unchanged and any
			// other exception is wrapped, so the caller sees the batch fail instead of receiving
			// an empty result.
			if (e instanceof OperationApplicationException)
				throw (OperationApplicationException) e;
			throw new OperationApplicationException("CoreDatabaseProvider - applyBatch failed", e);
		}
		
		// An empty or null batch, or an unknown provider, yields an empty result array and not an
		// exception.
		return new ContentProviderResult[0];
	}
}
