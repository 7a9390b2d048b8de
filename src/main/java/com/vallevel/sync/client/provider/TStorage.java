/*
 * Holds a storage area's type, state, and free and total space.
 */
package com.vallevel.sync.client.provider;

public class TStorage {
	
    public int type  = 0;
    public long freeSpace    = 0;
    public long totalSpace = 0;
	
    public int state = 0;
}
