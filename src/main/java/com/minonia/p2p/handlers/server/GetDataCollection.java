/*
 * Serves the callback's data collection as JSON, with its content and encryption set by the peer's
 * compatibility and the configuration. compatibilityCallback must be set before buildResponse runs
 * for the peer to count as the Zion version. Otherwise the imei is blanked and encryption is
 * skipped.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetDataCollection extends ResponseHandler {
	public GetDataCollection(ILogging logger, 
			final IConfiguration configuration, 
			IServerCallback callback, 
			String token,
			Encryption encryption, 
			Map<String, String> params, 
			Map<String, String> extraParams) {
		super(logger, configuration, callback, token, encryption, params, extraParams);
	}

	@Override
	public final Response buildResponse() {
		try {
			logger.logMessage("GetDataCollection requested");
	
			DataCollection dataCollection = callback.getDataCollection();
			
			if (dataCollection != null) {
				boolean isEncrypted = false;
				
				// True only when a compatibility callback is set and its compatibility is not
				// restricted.
				boolean isZionVersion = this.compatibilityCallback != null && !this.compatibilityCallback.getCompatibility().isRestricted() ? true : false;
	
				// the imei is blanked out for peers that are not the Zion version
				if (!isZionVersion && dataCollection != null) {
					dataCollection.getAccount().putString("imei", "");
				}
				
				// encryption is only applied for the Zion version
				isEncrypted = isZionVersion && this.configuration.isSecureConnection() ? true : false;
				InputStream stream = new ByteArrayInputStream(dataCollection.toJson().toString(1).getBytes());
				
				return streamResponse(HttpStatus.OK, "application/json", new DataInputStream(isEncrypted ? wrapEncryptedInput(stream) : stream));
			}
			else {
				// A null data collection gives NOT_FOUND.
				return textResponse(HttpStatus.NOT_FOUND, "", "Not found");
			}
		}
		catch (Exception e) {
			// Any failure, including JSON conversion, becomes an internal error.
			return internalError();
		}
	}
}
