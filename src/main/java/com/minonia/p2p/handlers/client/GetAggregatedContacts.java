/*
 * Asks the peer for aggregated contacts at /getaggregatedcontacts. A 200 opens the response stream
 * through openInputStream, a 204 ends without any callback, and any other code is reported to
 * onError as a P2PHttpException with an empty message.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetAggregatedContactsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.server.HttpStatus;

import java.net.HttpURLConnection;

public class GetAggregatedContacts extends CallbackRequestHandler
{
    IGetAggregatedContactsCallback callback;

    @Override
    protected final void sendRequest()
    {
        HttpURLConnection conn = null;
        logger.logDebug("Requesting aggregated contacts");
        try
        {
            conn = openConnection("/getaggregatedcontacts");

            int responseCode = checkResponse(conn);

            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                // The return value is not kept, and the finally block closes the connection right
                // after.
                openInputStream(conn);
            }
            else if(responseCode != HttpStatus.NO_CONTENT.getRequestStatus())
            {
                callback.onError(new P2PHttpException(responseCode, ""));
            }
        }
        catch (Exception e)
        {
            callback.onError(new P2PException(e));
        }
        finally
        {
            closeConnection(conn);
        }
    }

    protected GetAggregatedContacts()
    {
        super(null, null, null, null, null, 0);
    }
}
