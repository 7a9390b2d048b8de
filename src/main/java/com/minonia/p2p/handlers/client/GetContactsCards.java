/*
 * Requests contact cards from /getContactsCards and, on 200, passes the card count from the count
 * response header together with the decrypted body stream to the callback. Other codes are thrown
 * as P2PHttpException and reported through onError. I/O failures are wrapped in P2PException, and
 * an authentication failure from checkResponse ends with onComplete.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetContactsCards extends CallbackRequestHandler
{

    private final IGetContactsCardsCallback callback;


    public GetContactsCards(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, int connectTimeout, IGetContactsCardsCallback callback)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);
        this.callback = callback;
    }

    @Override
    protected final void sendRequest()
    {

        HttpURLConnection conn = null;

        try
        {
            conn = openConnection("/getContactsCards");

            int responseCode = checkResponse(conn);

            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                // A header of "12" gives 12. A missing header, for which getHeaderField returns
                // null, or text such as "abc" makes parseInt throw, which falls back to 0.
                int contactsCount;
                try
                {
                    contactsCount = Integer.parseInt(conn.getHeaderField("count"));
                }
                catch (NumberFormatException e)
                {
                    contactsCount = 0;
                }
                // The connection stays open only until this callback returns, after which finally
                // closes it.
                callback.onContactCards(contactsCount, wrapDecryptedInput(conn.getInputStream()));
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
            // An authentication failure is not reported as an error.
            callback.onComplete();
        }
        catch (P2PHttpException httpException)
        {
            callback.onError(httpException);
        }
        finally
        {
            closeConnection(conn);
        }

    }
}
