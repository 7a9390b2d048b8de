package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Database part plugged into the shared content provider. Instances are built by reflection, so
 * implementations need a public no-argument constructor.
 */
public interface IDatabaseComponent
{
	/**
	 * Must initialize the database component object
	 */
	public void open(Context context, SQLiteOpenHelper openHelper);
	
	/**
	 * Must return the version of the database schema proposed by this component.
	 * 
	 * @return the new database version
	 */
	public int getProviderVersion();
	
    /**
     * Must return the database identifier proposed by this component.
     * 
     * @return The custom identifier of the database
     */
	public String getProviderId();
	
    /**
     * 
     * Called when the content provider is starting. Implementors should create
     * and open the underlying data structure, and load instance-specific
     * settings such as whether or not extensions are advertised here.
     * 
     * @param db Pointer on database object
     * @param tDatabaseComponent Information about the current component implemented
     * @param isNewlyCreated set to true if the database is newly created
     */
	public void onOpen(SQLiteDatabase db, ServiceParserConfig.TDatabaseComponentClass tDatabaseComponent, boolean isNewlyCreated);
	
    /**
     * 
     * Called when the underlying data structure should be created.
     */
	public void onCreate(SQLiteDatabase db);
	
    /**
     * 
     * Called when the underlying data structure should be upgraded.
     */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	// Those 6 methods take the same parameters as the equivalent ContentProvider methods
	// You need to filter the uri to know if the call match the content provider table(s) you
	// are responsible for...
	public int delete(Uri uri, String selection, String[] selectionArgs);
	/**
	 * Like the other provider methods, this gets every uri. Implementations must ignore uris for
	 * tables they do not own.
	 */
	public String getType(Uri uri);
	public Uri insert(Uri uri, ContentValues values);
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	public int bulkInsert(Uri uri, ContentValues[] values);
	/**
	 * The result follows the ContentProvider query contract, with a Cursor over the matching rows.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	
	// This is what the caller will call when applyBatch is called on the content provider, the callee
	// is responsible to perform all the database interactions
	public ContentProviderResult[] applyBatch(ContentProvider contentProvider, ArrayList<ContentProviderOperation> operations) throws OperationApplicationException;
}
