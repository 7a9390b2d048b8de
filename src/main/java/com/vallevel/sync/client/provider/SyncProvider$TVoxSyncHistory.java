package com.vallevel.sync.client.provider;

import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;

/**
 * A history row together with its per-database counters; databaseHistories stays null when no
 * database rows exist.
 */
public class SyncProvider$TVoxSyncHistory {
	public long id;
	public int size;
	public long duration;
	public int status;
	public long date;
	public int type;
	public int itemAction;
	public String itemName;
	public boolean auto;
	public ArrayList<TDataBaseParameters> databaseHistories;
}
