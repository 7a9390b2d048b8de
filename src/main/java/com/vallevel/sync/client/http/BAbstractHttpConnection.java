/*
 * Runs one SyncML-style HTTP exchange and leaves the actual transport to subclasses. sendRequest
 * may gzip the body, then calls the subclass's sendData until it succeeds, the retry budget runs
 * out, or an error type that is never retried appears. Subclasses call setHeaders to emit length,
 * encoding, cookie, authentication and custom headers drawn from the shared ITransportParams. They
 * call readResponse to decompress and fill a buffer, which is then passed to processResponse and
 * handleResponse. The originalLength field links the two halves: sendRequest sets it when
 * compression shrinks the body, and setHeaders reads it.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.BCompress;
import com.vallevel.tools.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BAbstractHttpConnection {

    /**
     * Extra tracing switch; the AND with CoreConfig.DEBUG keeps it off in non-debug builds even if
     * the literal is changed.
     */
    protected static boolean verbose = false & CoreConfig.DEBUG;

    protected final Context getContext() {
        return context;
    }

    public void onStart() {
    }

    public final int getBytesRead() {
        return bytesRead;
    }

    public final int getRedirectCount() {
        return redirectCount;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setAborted(boolean aborted) {
        this.aborted = true;
    }

    /**
     * Once finished is set, later sendRequest calls skip the send loop and return 0 without
     * calling sendData.
     */
    public final void finish() {
        connect();
        finished = true;
    }

    /**
     * Boxed request timeout, 60000 when there are no transport parameters.
     */
    protected Integer getTimeout() {
        return transportParams != null ? Integer.valueOf(
                transportParams.getRequestTimeout()) : Integer
                .valueOf(60000);
    }

    protected final boolean usesCompression() {
        return transportParams != null
                && transportParams.isCompressionEnabled();
    }

    /**
     * bodySize goes into either the compressed-length header or the plain content-length header,
     * depending on whether sendRequest compressed the body; a 1000-byte body gzipped to 400, with
     * the caller passing 400, gives x-vox-compressed-len 400 and x-vox-content-length 1000.
     */
    protected void setHeaders(int bodySize) {
        if (originalLength > 0L) {
            addHeader("x-vox-compressed-len", Integer.toString(bodySize));
            addHeader("Content-Encoding", "gzip");
            addHeader("x-vox-content-length", Long.toString(originalLength));
        } else {
            addHeader("x-vox-content-length", Integer.toString(bodySize));
        }
        String contentType = "application/vnd.syncml+wbxml";
        if (transportParams != null) {
            String userAgent = transportParams.getUserAgent();
            if (userAgent != null) {
                if (verbose) {
                	Log.d(CoreConfig.logTag, "SYNC - setHTTPHeaderFields: " +
                                "User-Agent: " + userAgent);
                }
                addHeader("user-agent", userAgent);
            }

            // Cookies are applied when either in-session or persistent cookies are on.
            if (transportParams.isUseCookies() || transportParams.isPersistCookies()) {
                transportParams.applyCookies(context, createHttpClient());
            }
            // Authentication runs before the custom headers are copied, so a Basic Authorization
            // entry that setupAuthentication puts into the header map is sent with this same
            // request.
            transportParams.setupAuthentication(createHttpClient());

            Map<String, String> headers = transportParams.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // A null value suppresses the header rather than sending an empty one.
                    if (value != null) {
                        addHeader(key, value);
                    } else if (verbose) {
                        Log.d(CoreConfig.logTag, "SYNC - " +
                                    "setHTTPHeaderFields: "
                                    + "HTTP Header Field cancelled as key "
                                    + key + " is set to null");
                    }
                }

            }
            // A configured content type replaces the WBXML default; an empty string suppresses
            // Content-Type through the isEmpty check below.
            if (transportParams.getContentType() != null) {
                contentType = transportParams.getContentType();
            }
        }
        if (!TextUtils.isEmpty(contentType)) {
            if (verbose) {
            	Log.d(CoreConfig.logTag, "SYNC - setHTTPHeaderFields: "
                        + "Content-Type: " + contentType);
            }
            addHeader("Content-Type", contentType);
        }
        // Advertises gzip replies, which readResponse decompresses through uncompressResponse.
        if (transportParams.isGzipEnabled()) {
            addHeader("Accept-Encoding", "gzip");
        }
    }

    /**
     * Hook for varying the target per retry; attempt is 0 on the first send and rises by one with
     * each retry.
     */
    protected String getUrlForAttempt(String url, int attempt) {
        return url;
    }

    protected abstract int sendData(String url, byte[] body, boolean expectResponse) throws IOException, BHttpException;

    /**
     * Sends one request with retries and returns the number of response bytes. The expectResponse
     * argument is passed on to sendData.
     */
    public final int sendRequest(String url, byte[] body, boolean expectResponse) throws IOException, BHttpException {
        int bytesRead = 0;
        // Reset so a compression decision from an earlier request never reaches this request's
        // headers.
        originalLength = -1L;
        if (CoreConfig.DEBUG) {
        	String str;
            if (body != null)
                str = "HTTP SYNC - SEND , Url : " + url + " data size = " + body.length;
            else
                str = "HTTP SYNC - SEND , Url : " + url;

            if (transportParams != null)
                str = str + transportParams.getCookieDebugString();
            Log.d(CoreConfig.logTag, str);
        }
        // Only bodies over 256 bytes are tried, and the gzipped copy is kept only if it is
        // smaller; 1000 bytes gzipped to 400 makes originalLength 1000 and sends the 400-byte
        // array.
        if (transportParams.isGzipEnabled() && body != null
                && (long) body.length > 256L) {
            byte[] gzipped = BCompress.gzip(body);
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.logTag, "SYNC - sendRequest: gzip POST "
                        + ((gzipped == null) ? "null" : body.length + " --> "
                                + gzipped.length));
            if (gzipped != null && gzipped.length < body.length) {
                originalLength = body.length;
                body = gzipped;
            }
        }
        // Static counter shared by all connections, raised once per request whatever the number of
        // retries.
        ++requestCount;
        int attempt = 0;

        // The loop ends by break on success or by a thrown exception; if finish already ran it
        // never starts and 0 is returned.
        while (!finished) {
            String attemptUrl = getUrlForAttempt(url, attempt);
            // Cookies are reloaded and the recorded response code reset before every attempt.
            if (transportParams != null)
                transportParams.loadCookies(context);
            try {
                // When a response is expected, a zero return counts as a failure and goes through
                // the same retry path as any other BHttpException of type 27.
                bytesRead = sendData(attemptUrl, body, expectResponse);
                if (bytesRead == 0 && expectResponse) {
                    Log.e(CoreConfig.logTag,
                            "SYNC - received 0 bytes. Communication error.");
                    throw new BHttpException(27, "Empty server response.");
                }
            } catch (HttpRedirectException e) {
                throw e;
            } catch (BHttpException e) {
                // Types 25 and 26 propagate at once without using up an attempt.
                if (e.getExceptionType() == 25
                        || e.getExceptionType() == 26)
                    throw e;
                Log.e(CoreConfig.logTag, "SYNC - redo = " + (attempt + 1));
                attempt++;

                // Without parameters one retry is allowed; with parameters up to getMaxRetries
                // retries, so maxRetries 2 permits three sends and the default 0 permits one. Type
                // 23 is never retried.
                if (transportParams == null) {
                	if(attempt > 1 || e.getExceptionType() == 23)
                		throw e;
                }
                else if(attempt > transportParams.getMaxRetries() || e.getExceptionType() == 23)
                		throw e;

                // Waits getRetryDelay milliseconds, 0 by default; an interrupted sleep is logged
                // and the retry goes ahead.
                try {
                    Thread.sleep(getRetryDelay());
                } catch (Exception ex) {
                    Log.e(CoreConfig.logTag, "", ex);
                }
                continue;
            } catch (IOException e) {
            	// Transport IO errors are not retried.
            	throw e;
            }
            break;
        }
		return bytesRead;
    }
    
    protected int getRetryDelay() {
		return 0;
	}
    
    protected abstract DefaultHttpClient createHttpClient();
    
    protected void onComplete() {
	}

    protected abstract void connect();

    protected abstract void addHeader(String key, String value);

    protected abstract void handleResponse(int length, byte[] responseBuffer);

    protected abstract byte[] allocateBuffer(boolean expectResponse);

    protected abstract void processResponse(boolean expectResponse, byte[] responseBuffer);
    
    /**
     * Any Content-Encoding containing "gzip" as a substring triggers decompression; a null stream
     * is returned unchanged and only logged.
     */
    public static InputStream uncompressResponse(InputStream input, String contentEncoding) throws IOException {
    	if(input == null){
    		if (CoreConfig.DEBUG)
    			Log.d(CoreConfig.logTag, "SYNC - uncompressResponse: no input stream.");
    	}
    	else if(contentEncoding != null && contentEncoding.indexOf("gzip") != -1)
    	{
    		input = BCompress.gunzip(input);
    	} else {
    		if (verbose)
    			Log.d(CoreConfig.logTag, "SYNC - uncompressResponse: response not in GZIP - " + 
    					( (contentEncoding == null) ? "empty" : contentEncoding ));
        }
    	return input;
    }    

    /**
     * Reads the reply and returns its byte count. When allocateBuffer supplies a buffer or a
     * positive length is known, at most that many bytes go into a fixed array; otherwise the whole
     * stream is copied into memory.
     */
    protected final int readResponse(InputStream inputStream, int responseLength, String contentLength, String contentEncoding, boolean isResponseExpected) throws IOException, BHttpException {
    	byte buffer[];
    	int bytesRead = 0;
    	buffer = allocateBuffer(isResponseExpected);
    	InputStream decodedStream = inputStream;

    	try {
    		try {
    			decodedStream = uncompressResponse(inputStream, contentEncoding);
    		} catch (Throwable e) {
    			// Zeroed so the log in finally reports no data for a failed decompression.
    			responseLength = 0;
    			throw e;
    		}
    		// Content-Length is used only when the stream was not wrapped for decompression, since
    		// it would then count compressed bytes; a gzipped reply keeps length -1 and is read up
    		// to the buffer size.
    		if(responseLength == -1 && decodedStream == inputStream) {
    			if(!TextUtils.isEmpty(contentLength)) 
    				responseLength = Integer.parseInt(contentLength);        				
    		}

    		if (responseLength > 0 || buffer != null) {
    			if (verbose)
    				Log.d(CoreConfig.logTag, "HTTP SYNC - readResponse len " + responseLength);
    			// With no buffer, exactly responseLength bytes are allocated. A length over the
    			// buffer size is cut down to it, with an error log. An unknown length (-1) fills
    			// up to the buffer size.
    			if (buffer == null) {
    				buffer = new byte[responseLength];	
    			} else if(responseLength > buffer.length) {
    				Log.e(CoreConfig.logTag,
    						"HTTP SYNC - BHttpConnection.send(): size received greater than max expected ("
    						+ responseLength + ", " + buffer.length + ")");
    				responseLength = buffer.length;
    			} else if(responseLength == -1) {
    				responseLength = buffer.length;
    			}
    			
    			int count = 0;
    			// read may return fewer bytes than asked, so this repeats until the target is
    			// reached or read returns -1 at end of stream; zero-byte reads simply loop again.
    			while (bytesRead < responseLength && count != -1){
    				count = decodedStream.read(buffer, bytesRead, responseLength - bytesRead);
    				if (verbose)
    					Log.d(CoreConfig.logTag, "HTTP SYNC - readResponse input.read "+ count);
    				if(count > 0)
    					bytesRead += count;
    			}    				
    			// Adds this reply's bytes to the running total returned by getBytesRead.
    			this.bytesRead += bytesRead;
    		}
    		else {
    			// No expected length and no buffer: read the whole stream
    			if (decodedStream != null) {
    				if (verbose)
    					Log.d(CoreConfig.logTag, "HTTP SYNC - readResponse IoUtils.copy");
    				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    				IoUtils.copyStream(decodedStream, outBuffer);
    				buffer = outBuffer.toByteArray();
    				responseLength = buffer.length;
    				if (verbose)
    					Log.d(CoreConfig.logTag, "HTTP SYNC - readResponse IoUtils.copy len "+ responseLength);
    				bytesRead = responseLength;
    			}

    			// An empty or missing body is an error of type 16 only when a response is expected
    			// and the parameters do not allow empty replies.
    			if(responseLength <= 0){
    				if (verbose)
    					Log.d(CoreConfig.logTag, "HTTP SYNC - We receive no data");
    				if(isResponseExpected && !transportParams.isAllowEmptyResponse()) {
    					throw new BHttpException(16, "No data");
    				}
    			}
    		}
    	} finally {
    		if (verbose)
    			Log.d(CoreConfig.logTag, "HTTP SYNC - BHttpConnection.send(): size received = "
    									+ responseLength + ", bytesRead = " + bytesRead);
    		// Closed whatever the outcome; a close failure is logged, not thrown.
    		if(decodedStream != null) 
    			try {
    				decodedStream.close();
    			} catch (IOException e) {
    				Log.e(CoreConfig.logTag, "HTTP SYNC - IOException on inputStream.close().", e);
    			}
    	}

    	// processResponse always receives the buffer, which may be null or partly filled;
    	// handleResponse runs only when CoreConfig.enabled is set and at least one byte arrived.
    	processResponse(isResponseExpected, buffer);
    	if(CoreConfig.enabled && bytesRead > 0)
    		handleResponse(bytesRead, buffer);
    	return bytesRead;
    }

    /**
     * A null parameter object is replaced by the factory default, so calls such as isGzipEnabled,
     * made without a null check, get a usable object.
     */
    protected BAbstractHttpConnection(Context context, ITransportParams transportParams) {
        originalLength = -1L;
        this.transportParams = transportParams;
        redirectCount = 0;
        bytesRead = 0;
        this.context = context;

        if (this.transportParams == null)
            this.transportParams = BTransportParamsFactory.createDefault();

    }

    protected String url;
    /**
     * Set by finish; stops sendRequest's send loop.
     */
    protected boolean finished;
    protected boolean aborted;
    protected int redirectCount;
    protected int bytesRead;
    protected static int requestCount = 0;
    /**
     * Uncompressed body length when the body being sent was gzipped, else -1; set by sendRequest
     * and read by setHeaders.
     */
    protected long originalLength;
    protected ITransportParams transportParams;
    protected Context context;
}
