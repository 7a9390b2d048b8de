package com.vallevel.sync.client.pim.api;

/**
 * An event of an event list, which may repeat.
 */
public interface Event extends PIMItem {

	RepeatRule getRepeat();

	void setRepeat(RepeatRule rule);
}
