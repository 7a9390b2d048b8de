/*
 * Fetches device details from /getdeviceinfo, parses the decrypted body as a JSON object and wraps
 * it in DeviceInfo for onDeviceInfo. Non-200 codes are thrown as P2PHttpException for onError, and
 * I/O and JSON errors are wrapped in P2PException. An authentication failure from checkResponse
 * ends the request with onComplete.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetDeviceInfoCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInfo extends CallbackRequestHandler
{

    private IGetDeviceInfoCallback callback;


    @Override
    protected final void sendRequest()
    {
        logger.logDebug("getDeviceInfo called");
        HttpURLConnection conn = null;

        JSONObject deviceInfo;


        try
        {
            conn = openConnection("/getdeviceinfo");

            int responseCode = checkResponse(conn);


            if(responseCode == HttpStatus.OK.getRequestStatus())
            {
                // The whole body is read as one string; anything that is not a JSON object throws
                // JSONException, reported below.
                deviceInfo = new JSONObject(MinoniaIOUtils.readString(wrapDecryptedInput(conn.getInputStream())));
                DeviceInfo deviceInformation = new DeviceInfo(deviceInfo);
                callback.onDeviceInfo(deviceInformation);

            }
            else
            {
                // Thrown to be handled by the P2PHttpException clause, keeping the code and
                // message.
                throw new P2PHttpException(responseCode, conn.getResponseMessage());
            }
        }
        catch (IOException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException authException)
        {
            // Treated as completion rather than an error, as in the other handlers here.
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
        finally
        {
            // Runs on every path, including when openConnection fails and conn is still null.
            closeConnection(conn);
        }
    }

    public GetDeviceInfo(ILogging logger, IConfiguration configuration, IPeer peer, String token, Encryption encryptor, int connectTimeout,
                         IGetDeviceInfoCallback callback)
    {
        super(logger, configuration, peer, token, encryptor, connectTimeout);
        this.callback = callback;
    }
}
