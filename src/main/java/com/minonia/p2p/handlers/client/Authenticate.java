package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Handles authentication calls made by the client.
 */
public class Authenticate extends CallbackRequestHandler
{

    private final String pin;
    private final IAuthCallback callback;


    /**
     * Constructs an authentication request.
     *
     * @param logger the logger to use
     * @param configuration a P2P configuration
     * @param peer The IPeer to connect to.
     * @param encryption the encryption helper
     * @param connectTimeout the connection timeout
     * @param pin A PIN to use.
     * @param callback An invokable callback to be called from this method.
     */
    public Authenticate(ILogging logger, IConfiguration configuration, IPeer peer, Encryption encryption, int connectTimeout, String pin, IAuthCallback callback)
    {
        // No token is sent for this request, so null is passed where the other handlers pass
        // their token.
        super(logger, configuration, peer, null, encryption, connectTimeout);

        this.pin = pin;
        this.callback = callback;
    }


    @Override
    protected final void sendRequest()
    {

        HttpURLConnection conn = null;
        logger.logMessage("CLIENT/auth requested");
        try
        {

            // Runs when start is called; the method name does not match what it does, which is to
            // send the PIN to "/auth" and report the result.
            conn = openConnection("/auth");

            conn.setRequestMethod("GET");
            // In debug mode the PIN goes through Utilities.encode before it is put in the header;
            // otherwise it is sent as given.
            if (configuration.isDebugMode())
            {
                conn.setRequestProperty("pin", Utilities.encode(pin));
            }
            else
            {
                conn.setRequestProperty("pin", pin);
            }
            int responseCode = conn.getResponseCode();
            // A 403 or any other unexpected code is reported to the callback through onError.
            if (responseCode == HttpStatus.FORBIDDEN.getRequestStatus())
            {
                // rejected: reported to the callback as an error
                callback.onError(new P2PException(new IOException("Authentication rejected: HTTP " + responseCode)));
            }
            else if (responseCode == HttpStatus.ACCEPTED.getRequestStatus() || responseCode == HttpStatus.OK.getRequestStatus())
            {
                callback.onAuthenticated();

            }
            else
            {
                callback.onError(new P2PException(new IOException("Unexpected response: HTTP " + responseCode)));
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here; other exceptions from the callback or headers
            // escape past the finally.
            e.printStackTrace();
            callback.onError(new P2PException(e));
        }
        finally
        {
            // Runs on every path, including when openConnection threw and conn is still null.
            closeConnection(conn);
        }
    }

}
