/*
 * Callback that receives an event code, an int value and a TSyncInf, and returns a boolean.
 */
package com.vallevel.sync.client.engine.engineclient;

	public interface ISyncEvent {
		
		public boolean onSyncEvent(int event, int value, TSyncInf value2);
	}
