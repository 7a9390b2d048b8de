/*
 * Adapts the HTTP connection to a sync session described by BSyncInfos. It adds device, sync-type,
 * resume, first-use, transport, token and app id headers before the base headers. It tags each
 * attempt's URL with a msgId parameter, takes timeout and retry delay from the sync infos, and
 * fires the completion event only once.
 */
package com.vallevel.sync.client.http;

import android.content.Context;

import com.vallevel.sync.client.engine.engineclient.BSyncInfos;
import com.vallevel.sync.client.engine.engineclient.ISyncEvent;
import com.vallevel.tools.device.DeviceTools;

/**
 * class herited from BHttpConnection for dedicated synchronisation.
 */
public class BSyncHttpConnection extends BHttpConnection {
	
	// current sync infos
    protected BSyncInfos syncInfos;
    /**
     * Cleared after the first completion so later sends do not fire the event again.
     */
    protected ISyncEvent syncEvent;
    
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param syncInfos
	 * @param packet
	 * @param syncEvent
	 * @param transportParams
	 */
	public BSyncHttpConnection(Context context, final BSyncInfos syncInfos, byte[] packet, final ISyncEvent syncEvent, ITransportParams transportParams) {
		super(context, packet, transportParams);
		this.syncInfos = syncInfos;
		this.syncEvent = syncEvent;

		// transport params given by the sync infos replace the ones given to the constructor
		if (syncInfos.getHttpParams() != null) {
			// syncInfos is dereferenced here, so the constructor needs a non-null value even
			// though other methods check for null.
			this.transportParams = syncInfos.getHttpParams();
		}
	}

	@Override
	protected final void setHeaders(final int length) {
		// Sync headers are added only when sync infos exist, and always before the base class
		// headers.
		if (this.syncInfos != null) {
			// device header
			addHeader("x-vox-key", DeviceTools.getDeviceKey());
			if (url != null) {
				addHeader("x-vox-synctype", url);
			}
			if (aborted) {
					addHeader("x-vox-resume", "TRUE");
			}
			if (syncInfos.isFirstSync()) {
				addHeader("x-vox-first-use", "true");
			}
			addHeader("x-vox-transport", syncInfos.getNetworkType());
			
                        String token = syncInfos.getAuthToken();
                        // The auth token is sent only on Wi-Fi and only when it is non-empty.
                        if (syncInfos.isWifi() && token != null && token.length() > 0) {
                                addHeader("x-vox-auth-token", token);
                        }
                        if (syncInfos.isWifiAuthByToken()) {
                            addHeader("x-vox-token-enabled", "true");
                        }
                        
                        String appId = syncInfos.getAppId();
                        if (appId != null && appId.length() > 0) {
                                addHeader("appId", appId);
                        }
		}

		super.setHeaders(length);
	}
	
	@Override
	protected final String getUrlForAttempt(final String url, final int attempt) {
		String urlForAttempt = url;
		if (this.syncInfos != null && syncInfos.addsMsgIdParameter()) {
			if (url.indexOf('?') == -1) {
				urlForAttempt = urlForAttempt + "?msgId="+ requestCount + "-" + attempt;
			} else {
				urlForAttempt = urlForAttempt + "&msgId="+requestCount + "-" + attempt;
			}
		}
		return urlForAttempt;
	}

	@Override
	protected final Integer getTimeout() {
		return this.syncInfos != null ? Integer.valueOf(this.syncInfos.getConnectionTimeout()) : super.getTimeout();
	}

	@Override
	protected final void onComplete() {
		// send the complete event once
		if (this.syncEvent != null) {
			// The event is sent once, and clearing syncEvent ensures later calls do nothing.
			this.syncEvent.onSyncEvent(2, 0, null);
			this.syncEvent = null;
		}
	}

	@Override
	protected final int getRetryDelay() {
		// With no sync infos there is no delay between retries.
		return this.syncInfos != null ? this.syncInfos.getRetryDelay() : 0;
	}

}
