/*
 * An empty class: it has only a no-argument constructor and holds no state.
 */
package com.vallevel.sync.client.pim;

public class TFieldType {

	public TFieldType() {
	}

}
