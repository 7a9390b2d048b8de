package com.minonia.mct.sdk.transfer.cache;

import android.text.TextUtils;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCache 
{
	final Log log;
	
	/* The singleton instance of the transfer cache - See getInstance()*/
	private static TransferCache instance = null;
	
	/* Cache implementation*/
	private final GenericCache cache;

	/**
	 * @return the instance of the transfer cache
	 */
	public static TransferCache getInstance() 
	{
		if (instance == null) instance = new TransferCache();
		
		return instance;
	}
    
	/**
	 * Private consructor
	 */
	private TransferCache() 
	{
		// This needs the Mct singleton to be ready, and it creates the GenericCache singleton if
		// that does not exist yet.
		log =  Mct.getInstance().getLog();
		cache = GenericCache.getInstance();
	}

	/**
	 * Returns the File matching the given fileId. If the file is cached,
	 * an instance is created from the JSON fetched from the cache. Otherwise
	 * the contents of the parent folder are retrieved, the child files are
	 * added to the cache, and the child matching the fileId is returned.
	 * 
	 * @param fileObjectId
	 * @return A fileObject matching the given fileObjectId
	 * @throws RemoteStorageManager.RemoteStorageManagerException if the file could not be retrieved
	 * @throws JSONException 
	 */
	public final File getFile(RemoteStorageManager transferManager, String fileObjectId) 
	throws RemoteStorageManager.RemoteStorageManagerException, JSONException 
	{

		log.debug("TransferCache", "getFile(%s)", fileObjectId);

		/* Lookup path: the part of the id after the marker UUID, prefixed with "/" */
		String theNewFileObjectId = fileObjectId;
		// If the marker is found, the lookup path is "/" followed by everything after the marker.
		// For example, "a" + marker + "/b.txt" becomes "//b.txt". Ids without the marker are used
		// unchanged.
		int i = fileObjectId.indexOf("9c892fbd-8cac-4476-adfa-11799eac6ba9");
		if (i != -1) {
			theNewFileObjectId = "/" + fileObjectId.substring(i);
			theNewFileObjectId = theNewFileObjectId.replace("9c892fbd-8cac-4476-adfa-11799eac6ba9", "");
		}
		
		/* Read the file from the cache*/
		GenericCache.DataProcessor<String> theDataProcessor = new GenericCache.DataProcessor<String>() 
		{
			String theJson;
			
			/* Implementation to get json for a given dataId from the cursor*/
			@Override
			public boolean process(int dataType, String dataId, byte[] data) 
			{
				// Only the first matching row is used, because returning false stops the read. The
				// default charset used here matches getBytes in storeFiles.
				theJson = new String(data);
				return false;
			}

			/* Used to get the json read from to cache.*/
			@Override
			public String getResult() 
			{
				return theJson;
			}
			
		};
		/* Read on a File object must match the id with which the file was cached*/
		this.cache.read(1, fileObjectId, theDataProcessor);
		String theJson = theDataProcessor.getResult();
		
		File theFileObject = null;
		// A missing row and an empty stored JSON are both treated as a cache miss.
		if (TextUtils.isEmpty(theJson)) {
			/* Get a folder's contents instead of the file*/
			String theFolderPath = theNewFileObjectId.substring(0, theNewFileObjectId.lastIndexOf('/')+1);
			log.debug("TransferCache", "getFile: file not found in cache, retrieving folder contents for: %s", theFolderPath);

			/* Get all children of the folder from its content*/
			ArrayList<StorageObject> theFolderContent = transferManager.getFolder(new Folder(theFolderPath)).getChildren();
			if (theFolderContent != null) {

				/* Cache the child files. Note that we do not need to cache all child folders*/
				int theCount = 0;
				for (Iterator<StorageObject> iter = theFolderContent.iterator(); iter.hasNext();) {
					StorageObject theChildObject = iter.next();
					log.debug("TransferCache", "getFile: Folder content: %s", theChildObject);
					if (theChildObject instanceof File) {
						// The match compares against the original fileObjectId, not the shortened
						// lookup path.
						if (fileObjectId.equals(theChildObject.getObjId())) {
							log.debug("TransferCache", "getFile: Result found in folder: %s", theChildObject);
							theFileObject = (File)theChildObject;
						}
						// Every File is counted, matching or not, because the count sizes the
						// arrays in storeFiles.
						theCount++;
					}
				}

				/* Cache the server results*/
				this.storeFiles(theFolderContent, theCount);
			}
			
		} else {
			log.debug("TransferCache", "getFile: Creating File from JSON: %s", theJson);
			// The cached JSON must describe a File, or the cast throws ClassCastException.
			theFileObject = (File)transferManager.parseStorageObject(new JSONObject(theJson));

		}

		/* If not found, throw an exception*/
		if (theFileObject == null) {
			// Both a cache miss that finds no match in the folder and a null children list end
			// here.
			throw new RemoteStorageManager.RemoteStorageManagerException("Could not retrieve file");
		}
		
		return theFileObject;
	}
	
	/**
	 * Bulk store of files
	 * 
	 * @param theFileObjects
	 * @param theCount number of files among theFileObjects
	 */
	private void storeFiles(ArrayList<StorageObject> theFileObjects, int theCount) 
	throws JSONException 
	{
		// With no files there is nothing to store and the database is not opened.
		if (theCount <= 0) return;

		// Disassemble the file set into the necessary batch inputs
		int[] theDataTypes = new int[theCount];
		String[] theDataIds = new String[theCount];
		byte[][] theData = new byte[theCount][];
		int i = 0;
		for (Iterator<StorageObject> iter = theFileObjects.iterator(); iter.hasNext();) {
			StorageObject theObj = iter.next();
			if (theObj instanceof File) {
				String theJson = theObj.toJson().toString();
				theData[i] = theJson.getBytes();
				theDataTypes[i] = 1;
				// Rows are stored under getObjId, which getFile also uses to look them
				// up.
				theDataIds[i] = theObj.getObjId();	
				i++;
			}
		}

		// Store the data
		this.cache.storeAll(theDataTypes, theDataIds, theData);
	}
	
	/**
	 * Clear the cache
	 */
	public final void clearCache() 
	{
		// This passes type -1 and a null id to delete. Any database error there is swallowed and
		// not reported back.
		this.cache.delete(-1, null);
	}
}
