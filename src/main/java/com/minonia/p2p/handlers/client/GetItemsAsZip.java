/*
 * Downloads several items as one container from /getItemsZipped and passes it to the callback as
 * an ItemContainerStream over the decrypted response. The item ids are joined into the ids query
 * parameter, an optional status header is added, and only a 200 counts as success. Other codes and
 * IOExceptions reach onError, a JSONException is turned into a P2PJsonException, and a
 * P2PAuthException ends with onComplete.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemsAsZipCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.io.ItemContainerStream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

public class GetItemsAsZip extends GetItemContent
{
	private List<Item> items;
	private IGetItemsAsZipCallback callback;
	private Status status;

	public GetItemsAsZip(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryption, int timeout, List<Item> items, Status status, IGetItemsAsZipCallback callback)
	{
		// The inherited single item is null here; this handler works only from the items list.
		super(logger, configuration, peer, token, encryption, timeout, null);
		this.items = items;
		this.status = status;
		this.callback = callback;
	}

	/**
	 * Joins ids with commas by prefixing each with one and then dropping the first character: ids
	 * 3, 7 and 9 build ",3,7,9" and return "3,7,9". An empty list returns an empty string, which
	 * gives ids= with no values.
	 */
	private String buildIdList()
    {
        StringBuilder builder = new StringBuilder();
        for (Item item : items)
        {
            builder.append("," + item.getId());
        }

        if (builder.length() > 0)
        {
            return builder.substring(1);
        }
        else
        {
            return "";
        }
    }

    @Override
    protected void sendRequest()
    {
        logger.logDebug("GetItemsAsZip.run()");
        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/getItemsZipped?ids=" + buildIdList());
            if (status != null)
            {
                connection.setRequestProperty("status", status.toString());
            }
            int response = checkResponse(connection);
            if (response == com.minonia.p2p.server.HttpStatus.OK.getRequestStatus())
            {
                // The connection closes in the finally block once this returns, so the container
                // must be read inside the callback.
                callback.onItems(new ItemContainerStream(wrapDecryptedInput(connection.getInputStream())));
            }
            else
            {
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
        catch (JSONException e)
        {
            // org.json's JSONException is unchecked, so any one thrown in the try block, including
            // from onItems, is reported here with only its message kept.
            callback.onError(new P2PJsonException(e.getMessage()));
        }
        finally
        {
            closeConnection(connection);
        }
    }    
}
