/*
 * Downloads one item's content from /getItemContent, optionally sending a status header, and hands
 * the decrypted stream to the callback. A 200 response goes to onItem. Any other code is written
 * into the item via setIndex and reported through onError. An IOException becomes a wrapped
 * P2PException, and a P2PAuthException ends with onComplete. The connection closes in the finally
 * block once onItem returns, so the stream has to be read inside that callback.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItem extends GetItemContent
{
    /**
     * Optional; when null, no status header is sent.
     */
    private final Status status;
    private final IGetItemCallback callback;

    public GetItem(ILogging logger,
                   IConfiguration configuration,
                   IPeer peer,
                   String token,
                   Status status,
                   Encryption encryption,
                   int timeout,
                   Item item,
                   IGetItemCallback callback)
    {
        super(logger,
                configuration,
                peer,
                token,
                encryption,
                timeout,
                item);

        this.status = status;
        this.callback = callback;
    }

    @Override
    protected void sendRequest()
    {
        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/getItemContent?id=" + item.getId());
            if (status != null)
            {
                connection.setRequestProperty("status", status.toString());
            }
            int response = checkResponse(connection);
            if (response == com.minonia.p2p.server.HttpStatus.OK.getRequestStatus())
            {
            	// The full response header map is passed only when the peer sends updated-size;
            	// otherwise onItem receives null for the headers.
            	if ((connection != null) && (connection.getHeaderFields().containsKey("updated-size")))
            	{
            		callback.onItem(wrapDecryptedInput(connection.getInputStream()), connection.getHeaderFields());
            	}
            	else
            	{
            		callback.onItem(wrapDecryptedInput(connection.getInputStream()), null);
            	}
            }
            else
            {
                // Records the failing status code on the item itself before the error is reported,
                // so the caller can read it from the item after onError.
                item.setIndex(response);
                throw new P2PHttpException(response, connection.getResponseMessage());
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
