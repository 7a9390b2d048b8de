/*
 * Holds the local (client) and remote (server) versions and reshapes JSON when the client is newer
 * than the peer. adaptForVersion compares the two versions on their first level components, which
 * is two from both constructors. When the client is ahead, it rewrites the standardClasses array:
 * message classes are summed into one messages.sync entry, and call logs and contacts are kept as
 * detailed objects only when os is windows. A zero remote version marks a peer that told no
 * version, which isRestricted reports.
 */
package com.minonia.p2p.utilities;

import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.compatibility.CompatibilityMatrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Compatibility {
	
	/**
	 * Defaults to the android name; of the values compared, only windows, matched ignoring case,
	 * changes what convertStandardClasses writes.
	 */
	String os=SourceInfo.Os.android.toString();

	private int level = 0;
	
	private CompatibilityMatrix matrix = new CompatibilityMatrix();
	
	public Compatibility(Version clientVersion, Version serverVersion) {
		super();
		this.clientVersion = clientVersion;
		this.serverVersion = serverVersion;
		this.level = 2;
	}

	private Version clientVersion;
	
	private Version serverVersion;
	
	public final void setOs(String os) {
		this.os = os;
	}
	
	public Compatibility() {
		this(new Version(0, 0, 0, 0), new Version(0, 0, 0, 0));
	}
	
	public final boolean isClientAhead() {
		// compareTo returns -1 when this version is greater than its argument, so this is true
		// when the client is newer across all four components.
		return clientVersion.compareTo(serverVersion, 4) == -1;
	}
	
	public final Version getClientVersion() {
		return clientVersion;
	}
	
	public final void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	public final Version getServerVersion() {
		return serverVersion;
	}
	
	public final void setServerVersion(Version serverVersion) {
		this.serverVersion = serverVersion;
	}
	
	/** The version of this side (the client's slot). */
	public final Version getLocalVersion() {
		return clientVersion;
	}

	/** The peer's version as its headers told it; zero until then. */
	public final Version getRemoteVersion() {
		return serverVersion;
	}

	public final void setRemoteVersion(Version remoteVersion) {
		this.serverVersion = remoteVersion;
	}

	/** True once the peer has told its version, which marks a peer that knows the version headers. */
	public final boolean isCompatible() {
		return !serverVersion.isZero();
	}

	/** A peer that told no version gets the restricted treatment. */
	public final boolean isRestricted() {
		return !isCompatible();
	}

	public final JSONObject adaptForVersion(JSONObject json) throws JSONException {
		int result = clientVersion.compareTo(serverVersion, level);
		
		if (result == -1) {
			json = convertStandardClasses(json);
		}
		
		return json;
	}

	/**
	 * Each element is read as a single-key object whose value is either a count or an object with
	 * a count field. Only calllogs.sync and contacts.sync elements are copied across, and the
	 * three message keys are summed; elements with any other key are not written to the new array.
	 * Example: sms.sync 3, mms.sync 2 and contacts.sync 10 become contacts.sync 10 followed by
	 * messages.sync 5.
	 */
	private JSONObject convertStandardClasses(JSONObject json) throws JSONException {
		JSONArray scArray = json.optJSONArray("standardClasses");

		if (scArray != null) {
			JSONArray newScArray = new JSONArray();
			
			int j = scArray.length();
			
			int msgCount = 0;
			
			for (int i = 0; i < j; i++) {
				JSONObject item = scArray.getJSONObject(i);
				
				// Only the first key of each element is read.
				String key = item.keys().next().toString();
				
				if (key.length() > 0) {
					Object obj = item.get(key);
					int count=0;
					if (obj instanceof JSONObject){
					    count =((JSONObject)obj).optInt("count", 0);
					} else {
					    // getInt throws JSONException when the value is neither an object nor a
					    // number, which aborts the whole conversion.
					    count =item.getInt(key);
					}
					
					// all message classes are merged into a single "messages.sync" entry
					if (key.equals("mms.sync") || key.equals("sms.sync") || key.equals("messages.sync")) {
						msgCount += count;
					} else if (key.equals("calllogs.sync") || key.equals("contacts.sync")){
					    // For windows, the object form is rebuilt with path, modified and size
					    // copied and fixed id, drm and status fields. If any of those lookups
					    // throws, the entry falls back to the plain count.
					    if(os.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0){
					        if (item.get(key) instanceof JSONObject){
					            try{
					                JSONObject newItem = new JSONObject();
					                JSONObject calllogs = new JSONObject();
					                
					                calllogs.put("path", ((JSONObject)item.get(key)).get("path"));
					                calllogs.put("id", key);
					                calllogs.put("count",count);
					                calllogs.put("drm","false");
					                calllogs.put("status","pending");
					                calllogs.put("modified",((JSONObject)item.get(key)).get("modified"));
					                calllogs.put("size",((JSONObject)item.get(key)).get("size"));
					                
					                newItem.put(key, calllogs);
					                newScArray.put(newItem);
					            }catch(Exception e){
					                JSONObject newItem = new JSONObject();
					                newItem.put(key, count);
					                newScArray.put(newItem);
					            }
					            
					        } else {
					            JSONObject newItem = new JSONObject();
					            newItem.put(key, count);
					            newScArray.put(newItem);
					        }
					    }else if(os.compareToIgnoreCase(SourceInfo.Os.ios.toString())==0){
					        JSONObject newItem = new JSONObject();
					        newItem.put(key, count);
					        newScArray.put(newItem);
					    }else{
						JSONObject newItem = new JSONObject();
						
						newItem.put(key, count);
						
						newScArray.put(newItem);
					    }
					}
				}
			}
			
			if (msgCount > 0) {
				JSONObject newItem = new JSONObject();

				newItem.put("messages.sync", msgCount);

				newScArray.put(newItem);
			}

			// The array is replaced in the passed json object, which is also the one returned.
			json.remove("standardClasses");
			json.put("standardClasses", newScArray);
		}
		
		return json;
	}
		
}
