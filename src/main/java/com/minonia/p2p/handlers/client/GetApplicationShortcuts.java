/*
 * Fetches the peer's application shortcuts from /getApplicationShortcuts and, on 200, hands the
 * decrypted response stream to the callback. Any other code goes to onError as a P2PException
 * carrying just the number, so 500 becomes the message "500". I/O errors are wrapped in
 * P2PException, and a P2PAuthException from checkResponse ends the request through onComplete
 * instead.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetApplicationShortcuts extends CallbackRequestHandler
{

    private final IGetApplicationShortcutsCallback callback;

    public GetApplicationShortcuts(ILogging logger, IConfiguration configuration, IPeer source, String token, Encryption encryptor,
                                   int connectionTimeout, IGetApplicationShortcutsCallback callback)
    {
        super(logger, configuration, source, token, encryptor, connectionTimeout);
        this.callback = callback;
    }


    @Override
    protected final void sendRequest()
    {

        HttpURLConnection conn = null;

        try
        {
            StringBuilder path = new StringBuilder("/getApplicationShortcuts");
            conn = openConnection(path.toString());

            int responseCode = checkResponse(conn);
            if (responseCode == HttpStatus.OK.getRequestStatus())
            {
                // The stream is handed over while the connection is open; closeConnection runs in
                // finally as soon as onShortcutsStream returns.
                callback.onShortcutsStream(wrapDecryptedInput(conn.getInputStream()));
            }
            else
            {
                callback.onError(new P2PException(String.valueOf(responseCode)));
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
        finally
        {
            closeConnection(conn);
        }
    }
}
