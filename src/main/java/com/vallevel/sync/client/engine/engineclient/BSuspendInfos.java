/*
 * Keeps a list of byte arrays in one private app file through Java serialization, so the data
 * outlasts the process until it is cleaned. load reads the file back, or falls back to a new
 * instance, and then reattaches the Context. save writes the whole object under the same file name
 * that load reads, clean deletes that file, and alreadyExist looks for it in the app's file list.
 * Arrays are added with add on an instance built by the two-argument constructor.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class BSuspendInfos implements Serializable {

	private static final long serialVersionUID = 4994501093376705463L;

	private transient Context context;

	private static String fileName = "suspend";

	private ArrayList<byte[]> _byteArrays;

	private static final boolean debug = BSyncEngine.debug;

	

	public BSuspendInfos(Context context) {
		
		this.context = context;
	}

	public static BSuspendInfos load(Context context) {

		BSuspendInfos suspend = null;

		try {
			// Open and read file
			FileInputStream fis = context.openFileInput(fileName);
			if(fis != null)
			{
				ObjectInputStream in = new ObjectInputStream(fis);
				// Any failure here, such as a missing file or a stored object of another class,
				// goes to the catch below and yields a new instance.
				suspend = (BSuspendInfos) in.readObject();
				in.close();
			}

		}
		catch (Exception e) {
			// didn't have any
			Log.e(CoreConfig.logTag ,"SYNC - Can not get infos for BSuspendInfos:"+e.getMessage());

			if (debug) {
				Log.e(CoreConfig.logTag, "SYNC - RecordStoreException => deleteSettings()  " + fileName);
			}
		}

		if (suspend == null) {
			suspend = new BSuspendInfos(context);
		} else {
			// The context field is transient, so a deserialized object has no Context until this
			// line sets it; save, clean and alreadyExist all need it.
			suspend.context =  context;
		}

		return suspend;
	}

	public void save() {
		try {

			// Open and write file
			FileOutputStream fos = context.openFileOutput(getObjectId(),Context.MODE_PRIVATE);
			if(fos != null)
			{
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(this);
				out.flush();
				out.close();
			}

		}
		catch (IOException e) {
			Log.e(CoreConfig.logTag ,"SYNC - Can not save " + getObjectId() + ":"+e.getMessage(),e);
		}

	}


	public void clean() {
		context.deleteFile(getObjectId());
	}

	public BSuspendInfos(Context context, int nbByteArray) {
		
		this.context = context;
		// The count only sets the list's starting capacity; add can grow the list past it.
		_byteArrays = new ArrayList<byte[]>(nbByteArray);
	}

	public void add(byte[] byteArray) {
		_byteArrays.add(byteArray);
	}

	public String getObjectId() {
		return fileName;
	}

	public boolean alreadyExist() {
		String[] files = context.fileList();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					if (files[i].equals(getObjectId())) {
						return true;
					}
				}
			}
		}
		else
		{
			return false;
		}
		return false;
	}
	

	public ArrayList<byte[]> getByteArrays() {
		return _byteArrays;
	}

}
