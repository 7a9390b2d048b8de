/*
 * Abstract container base holding an account name and type for subclasses.
 */
package com.vallevel.transfer.impl;

import com.vallevel.transfer.IPIMContainer;

public abstract class BPIMContainerImpl implements IPIMContainer {

	protected String accountName;
	protected String accountType;
	
}
