/*
 * Queries /getCapabilities and turns a 200 response, read as decrypted JSON text, into a
 * CapabilitiesMatrix for the callback. A 404 or an authentication failure from checkResponse ends
 * the request with onComplete. Other codes become a P2PException passed to onError, and parse
 * failures become P2PJsonException. The connection is kept in the inherited connection field
 * rather than a local, and closed through it in finally.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetCapabilitiesCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCapabilities extends CallbackRequestHandler
{

    IGetCapabilitiesCallback callback;


    @Override
    protected final void sendRequest()
    {
        logger.logDebug("GetCapabilities");

        CapabilitiesMatrix capabilitiesMatrix;

        try
        {
            // uses the handler's shared connection field
            connection = openConnection("/getCapabilities");

            int responseCode = checkResponse(connection);

            // A 404 ends the request with onComplete and no capabilities, like a peer that has no
            // capabilities endpoint.
            if(responseCode == HttpStatus.NOT_FOUND.getRequestStatus())
            {
                callback.onComplete();
            }
            else if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                // Reads the whole body into one string before parsing; text that is not a JSON
                // object throws JSONException, handled below.
                capabilitiesMatrix = new CapabilitiesMatrix(new JSONObject(MinoniaIOUtils.readString(wrapDecryptedInput(connection.getInputStream()))));
                callback.onCapabilities(capabilitiesMatrix);
            }
            else
            {
                // No space is inserted, so a 500 gives the message "Response is500".
                throw new P2PException("Response is" + String.valueOf(responseCode));
            }
        }
        catch (IOException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException authException)
        {
            // An authentication failure is treated like the 404 case: completion without
            // capabilities.
            callback.onComplete();
        }
        catch (P2PException e)
        {
            callback.onError(e);
        }
        catch (JSONException e)
        {
            // Only the message is kept, not the JSONException itself.
            callback.onError(new P2PJsonException(e.getMessage()));
        }
        finally
        {
            closeConnection(connection);
        }
    }

    public GetCapabilities(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, int connectTimeout,
                           IGetCapabilitiesCallback callback)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);
        this.callback = callback;
    }
}
