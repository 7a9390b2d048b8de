/*
 * Requests the peer's call history from /getCalls, limited by an ageindays header, and passes the
 * decrypted response stream to the callback on 200. Other codes are thrown as P2PHttpException and
 * caught below for onError. I/O errors are wrapped in P2PException, and an authentication failure
 * from checkResponse ends with onComplete.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetCallsCallback;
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

public class GetCalls extends CallbackRequestHandler
{

    private final IGetCallsCallback callback;
    /**
     * Sent as its decimal text, so 7 becomes the header value "7"; no range is checked, so 0 or a
     * negative goes out as given.
     */
    private final int ageInDays;


    public GetCalls(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, int connectTimeout, int ageInDays,
                    IGetCallsCallback callback)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);

        this.ageInDays = ageInDays;
        this.callback = callback;
    }


    @Override
    protected final void sendRequest()
    {
        logger.logDebug("getCalls called");
        HttpURLConnection conn = null;

        try
        {
            conn = openConnection("/getCalls");

            // Set before checkResponse because HttpURLConnection rejects new request headers once
            // connected.
            conn.setRequestProperty("ageindays", String.valueOf(ageInDays));


            int responseCode = checkResponse(conn);

            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                callback.onCallsStream(wrapDecryptedInput(conn.getInputStream()));
            }
            else
            {
                // Thrown here only to be caught by the P2PHttpException clause below.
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
