/*
 * Serves the item collection as JSON. buildResponse asks the callback for an
 * IGetItemCollectionResult and respondWithCollection chooses among three replies. If the primary
 * items are ready, the JSON body is sent with inventory headers. If they are not and drip is off,
 * a 204 carries progress and a partial inventory. If they are not and drip is on, a stream polls
 * the same result object until the primary items appear. collectionToJson feeds both the immediate
 * and the delayed body, and buildHeaderInventory builds the "key:count:status;" header strings.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.IConstants;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.DripByteArrayInputStream;
import com.minonia.p2p.helpers.DripByteArrayInputStream.Callback;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends ResponseHandler implements IConstants
{
    /**
     * Fixed at construction from sendContent; it picks the drip path in respondWithCollection when
     * the primary items are still null.
     */
    final boolean dripEnabled;
    
    public GetItems(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, boolean sendContent, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
        dripEnabled = sendContent;
    }

    @Override
    public final Response buildResponse() {
        logger.logMessage("getItems requested");
        // The parsed limit is discarded; a non-numeric value makes parseInt throw
        // NumberFormatException straight out of buildResponse, since this method has no catch.
        // parseBoolean below never throws and yields false for anything but "true" in any case.
        if (extraParams.containsKey("limit")) {
            Integer.parseInt(extraParams.get("limit"));
        }
        if (extraParams.containsKey("refresh")) {
        	Boolean.parseBoolean(extraParams.get("refresh"));
        }
        // Both extraParams and params go to the callback unchanged; a null result is handled in
        // respondWithCollection.
        return respondWithCollection(callback.getItemCollection(extraParams, params));
    }
    
    /**
     * Converts through JSONHelper and, when the compatibility callback supplies a transformer,
     * returns the transformer's output instead of the original object. Both the immediate reply
     * and the drip callback use this, so both bodies come out the same shape.
     */
    final JSONObject collectionToJson(ItemCollection collection) throws JSONException {
    	JSONHelper jsonHelper = new JSONHelper();
        JSONObject jsonRoot = jsonHelper.collectionToJson(collection);
        if (compatibilityCallback.getJsonTransformer() != null) {
        	return compatibilityCallback.getJsonTransformer().transform(jsonRoot);
        }
        return jsonRoot; 	
    }

    /**
     * Every exception, including a failure inside buildHeaderInventory, ends up in the catch and
     * becomes internalError, so the caller never sees a half-built response.
     */
    private Response respondWithCollection(final IGetItemCollectionResult result)
    {
    	try {
    		Response response = null;
	    	// A null result is answered with 204 and no progress or inventory headers, unlike the
	    	// 204 sent when drip is off.
	    	if (result == null) {
	    		response = textResponse(HttpStatus.NO_CONTENT, "", "The collection is not ready");
	    	} else {
		    	final ItemCollection primaryItems = result.getPrimaryItems();
		    	if (primaryItems != null) {
	                JSONObject jsonRoot = collectionToJson(primaryItems);
	                // toString(1) indents the JSON by one space per level; the same string is
	                // logged at debug level in full before sending.
	                final String collectionJsonStr = jsonRoot.toString(1);
	                logger.logDebug("GetItems : collectionJsonStr : " + collectionJsonStr);
	                ByteArrayInputStream is = new ByteArrayInputStream(collectionJsonStr.getBytes());
	                // getBytes uses the platform default charset, as the drip path below also
	                // does.
	                response = streamResponse(HttpStatus.OK, "application/json", bufferedStream(is));
	                
	                // Progress is 100 only on this path and on the drip path; the 204 path copies
	                // the result's total count into the same header.
	                response.addHeader("progress-percentage", "100");
	                response.addHeader("inventory", buildHeaderInventory(primaryItems));
	                // "yes" or "no" depending on the FileShareContent singleton's share mode at
	                // the moment of the reply.
	                response.addHeader("x-share", FileShareContent.getInstance().isFileShareMode() ? "yes" : "no");
                } else {
					if (!dripEnabled) {
                        logger.logDebug("GetItems : Drip is not enabled");
                        response = textResponse(HttpStatus.NO_CONTENT, "", "The collection is not ready");
                        // getTotalCount is sent as the progress-percentage value exactly as
                        // returned, with no scaling.
                        response.addHeader("progress-percentage", String.valueOf(result.getTotalCount()));
                        logger.logDebug("GetItems : Adding partial-inventory category counts");
                        // The header is always added; with no secondary collection its value is
                        // the empty string rather than being left out.
                        String partialInventory = "";
                        final ItemCollection secondaryItems = result.getSecondaryItems();
                        if (secondaryItems == null) {
                        	logger.logDebug("GetItems : No partial collection");
                        } else {
                        	partialInventory = buildHeaderInventory(secondaryItems);
                        }
                        response.addHeader("partial-inventory", partialInventory);                        
                    } else {
                        logger.logDebug("GetItems : Drip is enabled");
                        // result is final so the anonymous callback can poll the same object after
                        // this method has returned.
                        final DripByteArrayInputStream dripIs = new DripByteArrayInputStream();
                        dripIs.setCallback(new Callback() {
							@Override
							public final boolean shouldDrip() {
								if (result.getPrimaryItems() != null) {
									try {
										logger.logDebug("GetItems : items retrieved");										
										JSONObject jsonRoot = collectionToJson(result.getPrimaryItems());
										final String str = jsonRoot.toString(1);
										dripIs.setBuffer(str.getBytes());
									} catch (JSONException e) {
									}									
									return false;
								}
								return true;
							}                            	
                        });
                        // Dripping is switched on before the stream is handed to the response, so
                        // the first read already goes through shouldDrip.
                        dripIs.setDripping(true);
                        response = streamResponse(HttpStatus.OK, "application/json", bufferedStream(dripIs));
                        // 100 is sent up front even though the body may not be available yet.
                        response.addHeader("progress-percentage", "100");
	                }
                }
	    	}
	        return response;
    	} catch (Exception e) {
            logger.logMessageWithException("GetItems", e);
            return internalError();
    	}
    }

	/**
     * Builds an inventory header value made of "key:selected:total;" entries,
     * one per category and one per item. Items whose status is source_perm_denied
     * report 3 in place of the total.
     */
	private String buildHeaderInventory(final ItemCollection itemCollection) {
    	// Builds the string by repeated concatenation; a null collection gives "" and still logs.
    	String inventory = "";
        if (itemCollection != null) {
            for (String key : itemCollection.getCategoryNames()) {
                final int selectedCount = itemCollection.getCategorySize(key);
                // For example, a category "photos" with 5 selected entries and status 12 adds
                // "photos:5:12;".
                final int totalCount = Mct.getInstance().getCategoryStatus(key);
                inventory += key + ":" + selectedCount + ":" + totalCount + ";";
            }

            for (String key : itemCollection.getItemKeys()) {
                final Item item = itemCollection.getItem(key);
                final int selectedCount = item.getCount();
                // Items are looked up through getCategoryStatus with the item key itself, the same
                // call used for categories.
                int totalCount = Mct.getInstance().getCategoryStatus(key);
                final int selectedStatus;
    			// The status comparison ignores case, so "SOURCE_PERM_DENIED" also maps to 3; a
    			// null status would throw NullPointerException, which respondWithCollection turns
    			// into internalError.
    			if (item.getStatus().equalsIgnoreCase("source_perm_denied"))
    				selectedStatus = 3;
    			else
    				selectedStatus = totalCount;
                inventory += key + ":" + selectedCount + ":" + selectedStatus + ";";
            }
        }
        logger.logDebug("GetItems : buildHeaderInventory=" + inventory);
        return inventory;
     }
}
