/*
 * Downloads the data collection from /getdatacollection, parses the body as a JSON object, builds
 * a DataCollection from it and passes that to the callback. Unlike its siblings it decrypts the
 * body only in one case, chosen from the compatibility callback stored by start and the
 * secure-connection setting. Non-200 codes are thrown as P2PHttpException, authentication failures
 * end with onComplete, and other failures reach onError.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the data collection from the peer.
 */
public class GetDataCollection extends CallbackRequestHandler
{

    IGetDataCollectorCallback callback;


    /**
     * Takes the callback before the timeout, the reverse of the other handlers' constructors.
     */
    public GetDataCollection(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, IGetDataCollectorCallback callback, int connectTimeout)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);
        this.callback = callback;
    }

    @Override
    protected final void sendRequest()
    {
        JSONObject jData;
        HttpURLConnection conn = null;

        try
        {
            StringBuilder path = new StringBuilder("/getdatacollection");

            conn = openConnection(path.toString());

            int responseCode = checkResponse(conn);

            if (responseCode != HttpStatus.OK.getRequestStatus())
                throw new P2PHttpException(responseCode, conn.getResponseMessage());


            // False when start was given no compatibility callback, so a null callback always
            // means a plain read.
            final boolean isLowCompatibility = compatibilityCallback != null && !compatibilityCallback.getCompatibility().isCompatible();
            // For example, an incompatible peer over a secure connection gets a decrypted stream,
            // while a compatible peer, or an incompatible one without a secure connection, is read
            // as plain text.
            final boolean doDecryption = isLowCompatibility && configuration.isSecureConnection();
            final InputStream inputStream = doDecryption ? wrapDecryptedInput(conn.getInputStream()) : conn.getInputStream();

            jData = new JSONObject(MinoniaIOUtils.readString(inputStream));
            DataCollection dataCollection = new DataCollection(jData);

            callback.onDataCollection(dataCollection);
        }
        catch (IOException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (JSONException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException authException)
        {
            callback.onComplete();
        }
        catch (P2PJsonException jsonException)
        {
            callback.onError(jsonException);
        }
        catch (P2PHttpException httpException)
        {
            callback.onError(httpException);
        }
        catch (P2PException parseException)
        {
            // Any remaining P2PException, after the more specific clauses above, goes to onError
            // unchanged.
            callback.onError(parseException);
        }
        finally
        {
            closeConnection(conn);
        }
    }
}
