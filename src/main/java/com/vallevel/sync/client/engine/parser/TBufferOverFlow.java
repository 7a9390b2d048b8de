package com.vallevel.sync.client.engine.parser;

/**
 * Sizes reported when the writer's message buffer cannot take the next command: the space left,
 * the size the command needs, and the smallest part of it that would do (for a split item).
 */
public class TBufferOverFlow {

	public int availableSize;

	public int requiredSize;

	public int minimumSize;

	public TBufferOverFlow(int availableSize, int requiredSize, int minimumSize) {
		this.availableSize = availableSize;
		this.requiredSize = requiredSize;
		this.minimumSize = minimumSize;
	}
}
