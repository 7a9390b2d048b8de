package com.vallevel.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * This class is the master database helper. In this class we call the onOpen method
 * of all added IDatabaseComponent.
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * The list of DatabaseComponent class names actually added to this database.
	 */
	private Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses;
	
	/**
	 * The flag indicating if this database has been created during the last open call.
	 */
	private boolean created;

	/**
	 * Create a database with a given name.
	 * @param context The context from which the database component has to be instantiated.
	 * @param databaseName the database name filename to use
	 * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper(android.content.Context, java.lang.String,
	 * android.database.sqlite.SQLiteDatabase.CursorFactory, int)
	 */
	public CoreDatabaseHelper(Context context, String databaseName)
	{
		// Use version number 6
		super(context, databaseName, null, 6);
	}
	
	/**
	 * Set the component classes. This method must be call just before that open the database,
	 * otherwise it has no effect.
	 * @param componentClasses See {@link #componentClasses}.
	 */
	final public void setComponentClasses(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentClasses)
	{
		// Must be set before the database is first opened, because onOpen iterates this map and
		// fails on null.
		this.componentClasses = componentClasses;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Set when SQLiteOpenHelper builds a new file, so each component's onOpen can tell a fresh
		// database from an existing one.
		created = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
	{
		// The database has been upgraded, not created.
		created = false;
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.logTag, "CoreDatabaseHelper - Opening all content providers.");
		// Components are opened only after the base onOpen, and each one gets its definition and
		// the created flag.
		super.onOpen(db);
		try
		{
			for (IDatabaseComponent component : componentClasses.keySet())
			{
				component.onOpen(db, componentClasses.get(component), created);
			}
		}
		catch (SQLException e)
		{
			// An SQLException stops the loop, so components after the failing one are not opened.
			Log.e(CoreConfig.logTag, "CoreDatabaseHelper - ", e);
		}
	}
	
}
