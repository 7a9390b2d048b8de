/*
 * Requests one byte range of an item from /getItemContentChunked and passes the decrypted chunk to
 * the callback along with the range the peer returned. The requested range is formatted from
 * rangeStart and rangeEnd into a content-range request header by RangeParser. A 204 ends the call
 * without any callback. IOExceptions are wrapped for onError, and a P2PAuthException ends with
 * onComplete.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.utilities.RangeParser;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItemContentChunked extends CallbackRequestHandler
{
	/**
	 * These fields have package access and nothing in this class assigns them, so callback and
	 * item must be set before sendRequest runs.
	 */
	IGetItemChunkedCallback callback;
	Item item;
	long rangeStart;
	long rangeEnd;

	protected GetItemContentChunked()
	{
		super(null, null, null, null, null, 0);
	}

    @Override
    protected void sendRequest()
    {
        HttpURLConnection connection = null;
        try
        {
            connection = openConnection("/getItemContentChunked?id=" + item.getId());
            connection.setRequestProperty("content-range", RangeParser.formatRange(rangeStart, rangeEnd));
            int response = checkResponse(connection);
            if (response == com.minonia.p2p.server.HttpStatus.NO_CONTENT.getRequestStatus())
            {
                // we're done!
            }
            else
            {
                if ((response == com.minonia.p2p.server.HttpStatus.PARTIAL_CONTENT.getRequestStatus())
                        || (response == com.minonia.p2p.server.HttpStatus.OK.getRequestStatus()))
                {
                    String contentRange = connection.getHeaderField("content-range");
                    RangeParser.Range range = null;
                    // A missing or empty content-range header leaves range null, which is reported
                    // as a P2PHttpException instead of guessing the chunk bounds.
                    if (contentRange != null && contentRange.length() > 0)
                    {
                        range = RangeParser.parseRange(contentRange);
                    }
                    if (range != null)
                    {
                        // Start and end come from the response header, not the request, so the
                        // callback sees what the peer sent even if it differs from rangeStart and
                        // rangeEnd.
                        callback.onChunk(wrapDecryptedInput(connection.getInputStream()), range.getStart(), range.getEnd());
                    } 
                    else 
                    {
                    	throw new P2PHttpException("Cannot retrievecontent-range");
                    }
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
