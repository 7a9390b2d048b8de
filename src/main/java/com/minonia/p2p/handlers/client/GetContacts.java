/*
 * Fetches the peer's contacts from /getContacts, reads the decrypted body as a JSON array and
 * converts it with JSONHelper into a Contact array for onContacts. Non-200 codes are thrown as
 * P2PHttpException and caught for onError, and authentication failures end with onComplete. I/O
 * and JSON errors are wrapped in P2PException, and any other P2PException is passed through
 * unchanged.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class GetContacts extends CallbackRequestHandler
{

    /**
     * Not final because the no-argument constructor leaves it null.
     */
    private IGetContactsCallback callback;


    @Override
    protected final void sendRequest()
    {
        logger.logDebug("getContacts called");
        HttpURLConnection conn = null;
        JSONArray jContactsArray;

        try
        {
            conn = openConnection("/getContacts");

            int responseCode = checkResponse(conn);

            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                // The whole body is read into memory; a body that is not a JSON array throws
                // JSONException.
                jContactsArray = new JSONArray(MinoniaIOUtils.readString(wrapDecryptedInput(conn.getInputStream())));
                Contact[] contacts = new JSONHelper().contactsFromJson(jContactsArray);
                callback.onContacts(contacts);
            }
            else
            {
                throw new P2PHttpException(responseCode, conn.getResponseMessage());
            }
        }
        catch (IOException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException authException)
        {
            callback.onComplete();
        }
        catch (JSONException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PHttpException httpException)
        {
            callback.onError(httpException);
        }
        catch (P2PException parseException)
        {
            // Catches the P2PExceptions not matched by the narrower clauses above.
            callback.onError(parseException);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public GetContacts(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, int connectTimeout, IGetContactsCallback callback)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);
        this.callback = callback;
    }

    /**
     * Builds a handler with no logger, configuration, peer, token, encryptor or callback;
     * sendRequest starts by calling the logger.
     */
    protected GetContacts()
    {
        super(null, null, null, null, null, 0);
    }
}
