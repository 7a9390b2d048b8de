package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetGlobalStatusCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Handler for the global status request; the response status is checked but no status result is
 * sent to the callback.
 */
public class GetGlobalStatus extends CallbackRequestHandler
{
	IGetGlobalStatusCallback callback;

	protected GetGlobalStatus()
	{
		// Logger, peer and the other dependencies are all passed as null and zero, so any call to
		// logger or openConnection here needs them set before running.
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

			checkResponse(connection);
			HttpStatus.SERVICE_READY.getRequestStatus();
        }
        catch (IOException e)
        {
			callback.onError(new P2PException(e));
        }
        catch (P2PAuthException e)
        {
			callback.onComplete();
		}
        finally
        {
            closeConnection(connection);
        }
    }
}
