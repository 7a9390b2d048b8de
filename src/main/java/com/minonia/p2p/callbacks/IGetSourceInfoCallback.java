/*
 * Client callback receiving source info, which also supplies its own info and source id.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.events.SourceInfo;

public interface IGetSourceInfoCallback extends IClientRequestCallback {
	void onSourceInfo(SourceInfo sourceInfo);

	SourceInfo getSourceInfo();

	String getSourceId();
}
