/*
 * Holds an extracted ItemCollection and its Settings in final fields set once by the constructor,
 * and exposes only the items through a getter.
 */
package com.minonia.mct.sdk.content.extraction;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

public class ExtractionResult {

    private final ItemCollection items;

    private final Settings settings;
    
	public ExtractionResult(ItemCollection items, Settings settings) {
		super();
		this.items = items;
		this.settings = settings;
	}

	public final ItemCollection getItems() {
		return items;
	}
}
