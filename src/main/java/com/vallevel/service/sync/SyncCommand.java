package com.vallevel.service.sync;

import android.content.Intent;

/**
 * Builds an Intent that carries the command string, and the add methods chain extras onto it.
 */
public class SyncCommand{
	protected SyncCommand(String commandnameandowner) {
		super();			
		// The command name is carried under the "com.vallevel.service.command" extra. Each add
		// method returns this for chaining, and a repeated key replaces the earlier value.
		intent = new Intent().putExtra("com.vallevel.service.command", commandnameandowner);
	}
	
	protected Intent intent;
		
	public final Intent getIntent() {
		return intent;
	}
	
	public final SyncCommand addBoolean(String key, boolean value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
		
		return this;
	}
	
	public final SyncCommand addInt(String key, int value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
		
		return this;
	}
	public final SyncCommand addIntArray(String key, int[] value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
		
		return this;
	}
	
	public final SyncCommand addLong(String key, long value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
		
		return this;
	}

	public final SyncCommand addString(String key, String value) {
		if (intent != null) {
			intent.putExtra(key, value);
		}
		
		return this;
	}
	
}
