/*
 * Checks that the peer reports service-ready at /getglobalstatus and reports the result through
 * the callback field. An IOException is wrapped in a P2PException for onError, a P2PAuthException
 * also ends with onComplete, and the connection is closed on every path.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetGlobalStatusCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Handler for the global status request; the peer's Service Ready status ends it with onComplete,
 * any other status with onError.
 */
public class GetGlobalStatus extends CallbackRequestHandler
{
	IGetGlobalStatusCallback callback;

	protected GetGlobalStatus()
	{
		super(null, null, null, null, null, 0);
	}

    @Override
    protected void sendRequest()
    {
		HttpURLConnection connection = null;
		try
        {
			logger.logMessage("CLIENT/getGlobalStatus requested: timeout=" + this.timeout);
			connection = openConnection("/getglobalstatus");

			int responseCode = checkResponse(connection);
			// Even a 200 OK counts as a failure here; only the service-ready code passes.
			if (responseCode != HttpStatus.SERVICE_READY.getRequestStatus()) {
				throw new P2PHttpException(responseCode, connection.getResponseMessage());
			}
			callback.onComplete();
        }
        catch (IOException e)
        {
			callback.onError(new P2PException(e));
        }
        catch (P2PAuthException e)
        {
			callback.onComplete();
		}
        catch (P2PHttpException e)
        {
			callback.onError(e);
		}
        finally
        {
            closeConnection(connection);
        }
    }
}
