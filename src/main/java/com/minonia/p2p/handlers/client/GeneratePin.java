/*
 * Sends the PIN to the peer's /generatePin endpoint as the raw request body and tells the callback
 * whether the peer accepted it. Only 200 counts as success. Any other code is thrown as a
 * P2PHttpException inside the try, so it reaches onError through the P2PException clause, while
 * I/O failures are wrapped in a new P2PException.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class GeneratePin extends CallbackRequestHandler
{

    private final IGeneratePinCallback callback;
    private final String pin;


    public GeneratePin(ILogging logger, IConfiguration configuration, IPeer peer, Encryption encryptor, final int connectionTimeout,  String pin, IGeneratePinCallback callback)
    {
        // Passes null for the token, as Authenticate does.
        super(logger, configuration, peer, null, encryptor, connectionTimeout);
        this.pin = pin;
        this.callback = callback;
    }


    @Override
    protected final void sendRequest()
    {

        HttpURLConnection conn = null;

        try
        {
            conn = openConnection("/generatePin");

            conn.setRequestMethod("GET");

            // Must be enabled before getOutputStream, which HttpURLConnection refuses on a
            // connection without output.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            // Encodes with the platform default charset; a null pin throws NullPointerException,
            // which neither catch clause handles.
            os.write(pin.getBytes());

            int responseCode = conn.getResponseCode();

            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                callback.onPinGenerated();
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
        catch (P2PException e)
        {
            callback.onError(e);
        }
        finally
        {
            closeConnection(conn);
        }

    }
}
