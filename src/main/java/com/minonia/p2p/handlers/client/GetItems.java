/*
 * Fetches a peer's item listing from /getitems and sorts the response into the callback's
 * outcomes. buildUrl turns the refresh, limit and folder settings into the query string.
 * sendRequest adds an optional user-inventory header and then dispatches on the status: a 200 or
 * service-ready body is parsed into an ItemCollection for onCollection, multi-status means not
 * ready, 204 or 206 report progress through onItemResult, and anything else is an error. Malformed
 * JSON and IOExceptions become a wrapped P2PException for onError, while a P2PAuthException ends
 * with onComplete.
 */
package com.minonia.p2p.handlers.client;

import android.text.TextUtils;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends CallbackRequestHandler
{
    private final IItemCollectionCallback callback;
    private final String folder;
    private final int limit;
    private final boolean refresh;
    /**
     * Sent as the user-inventory request header when non-null. The first constructor always sets
     * it to null, so only handlers built with the second constructor send that header.
     */
    private final String userInventory;

    public GetItems(ILogging logger,
                    IConfiguration configuration,
                    IPeer peer,
                    String token,
                    Encryption encryption,
                    int timeout,                    
                    String folder,
                    int limit,
                    boolean refresh,
                    IItemCollectionCallback callback)
    {
        super(logger,
                configuration,
                peer,
                token,
                encryption,
                timeout);

        this.folder = folder;
        this.limit = limit;
        this.refresh = refresh;
        this.callback = callback;
        this.userInventory = null;
    }

    /**
     * Same as the first constructor but also takes a user inventory, which comes before timeout in
     * the argument list.
     */
    public GetItems(ILogging logger,
            IConfiguration configuration,
            IPeer peer,
            String token,
            Encryption encryption,
            String userInventory,
            int timeout,
            String folder,
            int limit,
            boolean refresh,
            IItemCollectionCallback callback)
	{
		super(logger, configuration, peer, token, encryption, timeout);

		this.folder = folder;
		this.limit = limit;
		this.refresh = refresh;
		this.callback = callback;
		this.userInventory = userInventory;
	}

    /**
     * Builds the request path with refresh and limit always present and folder only when
     * non-empty. For example, refresh false, limit 50 and folder "My Docs" give
     * /getitems?refresh=false&limit=50&folder=My+Docs, since URLEncoder turns the space into a
     * plus.
     */
    private String buildUrl()
    {
        StringBuilder builder = new StringBuilder("/getitems");
        builder.append("?");
        builder.append("refresh");
        builder.append("=");
        // Both branches append the text true or false; the false case goes through append(Object),
        // which uses Boolean's toString.
        builder.append(refresh ? "true" : Boolean.valueOf(false));
        builder.append("&");
        builder.append("limit");
        builder.append("=");
        builder.append(limit);
        if ((folder != null) && (folder.length() > 0))
        {
            String folderEncoded = null;
            // If encoding throws, the folder parameter is left out and the listing is requested
            // without it.
            try
            {
                folderEncoded = URLEncoder.encode(folder, "UTF-8");
                builder.append("&");
                builder.append("folder");
                builder.append("=");
                builder.append(folderEncoded);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    @Override
    protected void sendRequest()
    {
        HttpURLConnection connection = null;
        try
        {
            connection = openConnection(buildUrl());
            logger.logDebug("P2P-STREAM HTTP-REQUEST got base connection");
            
            // Set before checkResponse, because HttpURLConnection rejects new request properties
            // once it is connected.
            if (userInventory != null) {
                logger.logDebug("P2P-STREAM HTTP-REQUEST userInventory= " + userInventory);
            	connection.setRequestProperty("user-inventory", userInventory);
            }

            logger.logDebug("P2P-STREAM HTTP-REQUEST requesting response");
            int response = checkResponse(connection);

            logger.logDebug("P2P-STREAM HTTP-REQUEST processing response " + response);
            logger.logMessage("GetItems.processResponse, response is " + String.valueOf(response));

            // 200 and service-ready both mean a complete listing is in the body.
            if (response == com.minonia.p2p.server.HttpStatus.OK.getRequestStatus()
                    || response == com.minonia.p2p.server.HttpStatus.SERVICE_READY.getRequestStatus())
            {
                String json = MinoniaIOUtils.readString(openInputStream(connection));
                logger.logMessage("GetItems.processResponse, creating JSON Object from: " + json);
                // org.json's JSONException is unchecked; a malformed body throws it here, and the
                // handler below turns it into onError with a wrapped P2PException.
                JSONObject jsonObj = new JSONObject(json);
                String inventoryString = connection.getHeaderField("inventory");
                logger.logMessage("GetItems.processResponse, creating JSON Object from: Header : inventory : " + inventoryString);
                ItemCollection itemCollection = null;
                // When the compatibility callback supplies a transformer, the raw JSON is
                // rewritten by it before parsing; otherwise the body is parsed as received.
                if (compatibilityCallback.getJsonTransformer() != null)
                {
                    new JSONHelper();
                    JSONObject jsonTransformed = compatibilityCallback.getJsonTransformer().transform(jsonObj);
                    itemCollection = JSONHelper.parseItemCollection(jsonTransformed);
                    
                }
                else
                {
                	new JSONHelper();
                	itemCollection = JSONHelper.parseItemCollection(jsonObj);  	
                }
                logger.logMessage("GetItems.processResponse, JSON Object created");

                //Check if an inventory name was returned in the Header and set it on the ItemCollection
                if (inventoryString != null && !inventoryString.isEmpty())
                {
                    // An empty header counts as absent, so the collection keeps whatever name
                    // parsing gave it.
                    itemCollection.setName(inventoryString);
                }

                // isDirty flag is either what was returned in x-share or response code = 206
                String xshareResponse = connection.getHeaderField("x-share");
                itemCollection.setDirty(((!TextUtils.isEmpty(xshareResponse)) && ("yes".equalsIgnoreCase(xshareResponse))) ? true : (response == com.minonia.p2p.server.HttpStatus.PARTIAL_CONTENT.getRequestStatus()));

                logger.logMessage("GetItems.processResponse, success, file share mode=" + itemCollection.isDirty());
                
                callback.onCollection(itemCollection);
            }
            else if (response == com.minonia.p2p.server.HttpStatus.MULTI_STATUS.getRequestStatus())
            {
                // Multi-status means the listing is not ready yet; onProgress gets zero and no
                // Progress object.
                logger.logMessage("GetItems.processResponse, notReady");
                callback.onProgress(0, (Progress) null);
            }
            else if (response == com.minonia.p2p.server.HttpStatus.NO_CONTENT.getRequestStatus()
                    || response == com.minonia.p2p.server.HttpStatus.PARTIAL_CONTENT.getRequestStatus())
            {
                logger.logMessage("GetItems.processResponse, partial/no content");

                // Stays 0 when the header is missing or not an integer. A header of 42 yields 42,
                // while abc is swallowed by the catch and leaves 0.
                int percent = 0;

                String percentage = connection.getHeaderField("progress-percentage");
                if (percentage != null)
                {
                    logger.logMessage("GetItems.processResponse, percentage is " + percentage);
                    try
                    {
                        percent = Integer.valueOf(percentage);
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                // May be null when the peer sends no partial-inventory header; it is passed to
                // onItemResult as is.
                String partialInventory = connection.getHeaderField("partial-inventory");
                callback.onItemResult(percent, partialInventory);
            }
            else
            {
                logger.logWarning("GetItems.processResponse, throwing exception");
                // Caught just below, so any unexpected status reaches onError as a
                // P2PHttpException carrying the code and message.
                throw new P2PHttpException(response, connection.getResponseMessage());
            }
            
        }
        catch (IOException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing IOException ");
            callback.onError(new P2PException(e));
        }
        catch (JSONException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing JSONException ");
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing P2PAuthException ");
            // Authentication failures end the request with onComplete instead of onError.
            callback.onComplete();
        }
        catch (P2PJsonException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing P2PJsonException ");
            callback.onError(e);
        }
        catch (P2PHttpException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing P2PHttpException ");
            callback.onError(e);
        }
        catch (P2PException e)
        {
            logger.logDebug("P2P-STREAM HTTP-REQUEST processing P2PException ");
            callback.onError(e);
        }
        finally
        {
            // Runs after any callback has returned, on every path, including when openConnection
            // threw and connection is still null.
            closeConnection(connection);
        }
    }
}
