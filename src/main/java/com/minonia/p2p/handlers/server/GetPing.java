/*
 * Answers a ping with a body of the requested number of zero bytes, passed through the encryption
 * wrapper. The "length" parameter is required and must lie between 1 and 1073741824 (2^30). After
 * validation the callback's release is called, then the zero stream is built lazily from shared
 * chunks.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine.Response;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetPing extends ResponseHandler {
    public GetPing(ILogging logger, IConfiguration configuration, IServerCallback callback, String token, Encryption localEncryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logger, configuration, callback, token, localEncryption, headers, parameters);
    }

    @SuppressWarnings("resource")
    @Override
    public final Response buildResponse() {
        logger.logMessage("getPing requested");
        int length = 0;
        if (extraParams.containsKey("length")) {
            // A non-numeric length makes parseInt throw NumberFormatException out of the method,
            // since there is no catch here.
            length = Integer.parseInt(extraParams.get("length"));
            if (length <= 0 || length > 1073741824) {
                return badRequest("length" + " must be between 1 and " + 1073741824);
            }
        } else {
            return badRequest("length" + " must be between 1 and " + 1073741824);
        }
        // release is called only after length has passed validation, so a rejected request does
        // not reach the callback.
        callback.release();
        return streamResponse(HttpStatus.OK, "", new BufferedInputStream(wrapEncryptedInput(zeroStream(length))));
   }

    private static InputStream zeroStream(int length) {
        // One zeroed array of at most 65536 bytes is shared by every part; reads never write to
        // it, so reusing it is enough.
        final byte[] chunk = new byte[Math.min(length, 65536)];
        final List<InputStream> parts = new ArrayList<InputStream>();
        // For length 150000: the chunk is 65536 and the parts are 65536, 65536 and 18928 bytes,
        // which add up to exactly the requested length.
        for (int offset = 0; offset < length; offset += chunk.length) {
            parts.add(new ByteArrayInputStream(chunk, 0, Math.min(chunk.length, length - offset)));
        }
        return new SequenceInputStream(Collections.enumeration(parts));
    }
}
