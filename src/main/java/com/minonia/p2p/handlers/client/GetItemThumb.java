/*
 * Requests an item's thumbnail from /getItemThumb, using the item held by GetItemContent and the
 * callback field, which this class never assigns. A 204 returns with no callback. Any status other
 * than 200 or 204 becomes a P2PHttpException for onError. An IOException is wrapped for onError, a
 * P2PAuthException ends with onComplete, and the connection is closed on every path.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemThumbCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItemThumb extends GetItemContent
{
	IGetItemThumbCallback callback;

	protected GetItemThumb()
	{
		super(null, null, null, null, null, 0, null);
	}

    @Override
    protected void sendRequest()
    {
        HttpURLConnection connection = null;
        try
        {
            // item must be set before sendRequest runs, since its id is read here with no null
            // check.
            connection = openConnection("/getItemThumb?id=" + item.getId());
            int response = checkResponse(connection);
            if (response == com.minonia.p2p.server.HttpStatus.NO_CONTENT.getRequestStatus())
            {
                // we're done!
            }
            else
            {
                if (response == com.minonia.p2p.server.HttpStatus.OK.getRequestStatus())
                {
                    wrapDecryptedInput(connection.getInputStream());
                    connection.getContentType();
                }
                else
                {
                    throw new P2PHttpException(response, connection.getResponseMessage());
                }
            }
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
