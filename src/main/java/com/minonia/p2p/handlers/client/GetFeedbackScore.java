/*
 * Fetches the peer's feedback score with a GET to /getfeedbackscore and reports the outcome
 * through the callback given at construction. sendRequest sorts the HTTP status into callback
 * paths. A parsed FeedbackScore goes to onResult, and a still-pending 204 or 206 goes to
 * onNoResult. Failures go to onError, except a P2PAuthException, which ends with onComplete. The
 * connection is opened, read and closed within the one call.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IFeedbackScoreCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedbackScore extends CallbackRequestHandler
{
    /**
     * Receives the outcome of each sendRequest call; it is set once, in the constructor.
     */
    private final IFeedbackScoreCallback callback;

    public GetFeedbackScore(ILogging logger,
                            IConfiguration configuration,
                            IPeer peer,
                            String token,
                            Encryption encryption,
                            int timeout,
                            IFeedbackScoreCallback callback)
    {
        super(logger,
                configuration,
                peer,
                token,
                encryption,
                timeout);

        this.callback = callback;
    }

    @Override
    protected void sendRequest()
    {
        HttpURLConnection connection = null;

        // Stays null unless parsing succeeds, which is how the success branch detects a body it
        // could not turn into a score.
        FeedbackScore results = null;
        try
        {
            connection = openConnection("/getfeedbackscore");
            connection.setRequestMethod("GET");
            int response = checkResponse(connection);
            logger.logMessage("Client GetFeedbackScore.processResponse, response is " + String.valueOf(response));

            // 200 and service-ready both count as success and go to the parsing branch; every
            // other code is sorted below.
            if (response != HttpStatus.OK.getRequestStatus()
                    && response != HttpStatus.SERVICE_READY.getRequestStatus())
            {
                // 204 and 206 mean no score is available yet, which is reported as onNoResult
                // rather than as an error.
                if (response == HttpStatus.NO_CONTENT.getRequestStatus()
                        || response == HttpStatus.PARTIAL_CONTENT.getRequestStatus())
                {
                    logger.logMessage("client GetFeedbackScore.processResponse, partial/no content");

                    String percentage = connection.getHeaderField("progress-percentage");
                    if (percentage != null)
                    {
                    	logger.logMessage("client GetFeedbackScore.processResponse, percentage is " + percentage);
                        try
                        {
                            // the value is only checked to be a number
                            Integer.valueOf(percentage);
                        }
                        catch (Exception ignored)
                        {
                        	logger.logMessage("client GetFeedbackScore.processResponse - unable to parse percentage.");
                        }
                    }
                    callback.onNoResult();
                }
                else
                {
                    logger.logWarning("client GetFeedbackScore.processResponse, throwing exception");
                    // Caught below by the P2PHttpException handler, so the status code and message
                    // reach onError instead of escaping sendRequest.
                    throw new P2PHttpException(response, connection.getResponseMessage());
                }
            }
            else
            {
            	logger.logMessage("client GetFeedbackScore.processResponse, creating JSON Object");
                JSONObject json = null;
                // The broad catch covers reading the body, building the JSONObject and parsing it.
                // Any failure there, even an IOException while reading, leaves results null and
                // becomes the P2PException below rather than going to the IOException handler.
                try
                {
                    json = new JSONObject(MinoniaIOUtils.readString(openInputStream(connection)));
                    new JSONHelper();
                    results = JSONHelper.parseFeedbackScore(json);
                    logger.logMessage("client GetFeedbackScore.processResponse, JSON Object created");
                }
                catch (Exception ignored)
                {
                	logger.logMessage("client GetFeedbackScore.processResponse - unable to parse json object.");
                }

                // For example, a plain-text body fails in the JSONObject constructor, results is
                // still null here, and the caller gets onError with this message.
                if (results == null)
                {
                    throw new P2PException("Item collection is null");
                }

                logger.logMessage("client GetFeedbackScore.processResponse, success");
                callback.onResult(results);
            }
        }
        catch (IOException e)
        {
            callback.onError(new P2PException(e));
        }
        catch (P2PAuthException e)
        {
            // An authentication failure finishes the request with onComplete, not onError, so the
            // caller sees no error for it.
            callback.onComplete();
        }
        catch (P2PJsonException e)
        {
            callback.onError(e);
        }
        catch (P2PHttpException e)
        {
            callback.onError(e);
        }
        catch (P2PException e)
        {
            callback.onError(e);
        }
        finally
        {
            // Runs on every path, including when openConnection threw and connection is still
            // null.
            closeConnection(connection);
        }
    }
}
