/*
 * Wraps another HttpManager and rewrites each request before handing it on. Each method runs the
 * same steps. First, modifyUrl may upgrade the scheme to https. Next, in the post variants only,
 * appendQueryParams adds the query parameters carried in an AtpAdditionalHttpParams. Last,
 * addHeaders merges the caller's request parameters with extra headers, client identification
 * headers and a default header from the configuration provider. All other arguments, including the
 * original additionalHttpParams object, reach the delegate as given. The provider is read on every
 * call, so none of its values are cached here.
 */
package com.minonia.auth.atp;

import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.minonia.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class AtpHttpManager implements HttpManager {

    private Log log;
    /**
     * Receives each request after rewriting; its return value is passed straight back to the
     * caller.
     */
    private HttpManager delegate;
    private AtpConfigurationProvider configurationProvider;

    public AtpHttpManager(final Log log, final HttpManager delegate, final AtpConfigurationProvider configurationProvider) {
        this.log = log;
        this.delegate = delegate;
        this.configurationProvider = configurationProvider;
    }

    /**
     * Post with key-value parameters: the URL, the query parameters and the headers are all
     * rewritten before delegation.
     */
    @Override
    public final HttpOperation post(final boolean workOffline, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedUrlParameters;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedUrlParameters = appendQueryParams(additionalHttpParams, urlParameters);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        // The caller's additionalHttpParams object is forwarded, not the one addHeaders may
        // create.
        return delegate.post(workOffline, modifiedUrlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * Streaming post: the parameters array is treated as query parameters and httpProperties as
     * headers, so the extras land in each accordingly.
     */
    @Override
    public final HttpOperation post(final boolean background, final InputStream inputStream, final int offset, final String fileHash, final KeyValuePair[] parameters, final String requestUrl, final KeyValuePair[] httpProperties, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {

        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedParameters;
        final KeyValuePair[] modifiedHttpProperties;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedParameters = appendQueryParams(additionalHttpParams, parameters);
        modifiedHttpProperties = addHeaders(additionalHttpParams, httpProperties);

        return delegate.post(background, inputStream, offset, fileHash, modifiedParameters, modifiedRequestUrl, modifiedHttpProperties, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * Raw-body post with an explicit method string, rewritten the same way as the other post
     * variants.
     */
    @Override
    public final HttpOperation post(final boolean workOffline, final byte[] data, final String method, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedUrlParameters;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedUrlParameters = appendQueryParams(additionalHttpParams, urlParameters);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.post(workOffline, data, method, modifiedUrlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * Unlike the post variants, the put, get, delete and head methods do not call
     * appendQueryParams, so extra parameters in AtpAdditionalHttpParams are not sent; only the URL
     * and headers change.
     */
    @Override
    public final HttpOperation put(final boolean workOffline, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.put(workOffline, urlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * The stream parameters reach the delegate untouched; only the URL and httpProperties are
     * rewritten.
     */
    @Override
    public final HttpOperation put(final boolean background, final InputStream inputStream, final int offset, final String fileHash, final KeyValuePair[] parameters, final String requestUrl, final KeyValuePair[] httpProperties, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {

        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedHttpProperties;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedHttpProperties = addHeaders(additionalHttpParams, httpProperties);

        return delegate.put(background, inputStream, offset, fileHash, parameters, modifiedRequestUrl, modifiedHttpProperties, tag, encoding, additionalHttpParams, httpCallback);
    }

    @Override
    public final HttpOperation put(final boolean workOffline, final byte[] data, final String method, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.put(workOffline, data, method, urlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * Get passes the caller's query parameters through as given.
     */
    @Override
    public final HttpOperation get(final boolean workOffline, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.get(workOffline, urlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    @Override
    public final HttpOperation delete(final boolean workOffline, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.delete(workOffline, urlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    @Override
    public final HttpOperation head(final boolean workOffline, final KeyValuePair[] urlParameters, final String requestUrl, final KeyValuePair[] requestParameters, final String tag, final String encoding, final Object additionalHttpParams, final HttpCallback httpCallback) {
        final String modifiedRequestUrl;
        final KeyValuePair[] modifiedRequestParameters;

        modifiedRequestUrl = modifyUrl(additionalHttpParams, requestUrl);
        modifiedRequestParameters = addHeaders(additionalHttpParams, requestParameters);

        return delegate.head(workOffline, urlParameters, modifiedRequestUrl, modifiedRequestParameters, tag, encoding, additionalHttpParams, httpCallback);
    }

    /**
     * Returns a new array holding the caller's URL parameters followed by the extras, in that
     * order. With no extras, or with a params object of another type, the caller's array itself is
     * returned, possibly null. Example: [a=1] plus extras [b=2] gives [a=1, b=2].
     */
    private static KeyValuePair[] appendQueryParams(final Object additionalHttpParams, final KeyValuePair[] urlParameters) {
        if (additionalHttpParams != null && additionalHttpParams instanceof AtpAdditionalHttpParams) {
            final AtpAdditionalHttpParams atpAdditionalHttpParams = (AtpAdditionalHttpParams) additionalHttpParams;
            if (atpAdditionalHttpParams.getParameters().size() > 0) {
                final Vector<KeyValuePair> params = new Vector<KeyValuePair>();
                // A null caller array is treated as empty, so the result holds only the extras.
                if (urlParameters != null) {
                    for (KeyValuePair keyValuePair : urlParameters) {
                        params.add(keyValuePair);
                    }
                }

                params.addAll(atpAdditionalHttpParams.getParameters());

                if (params.size() > 0) {
                    KeyValuePair[] modifiedUrlParameters = new KeyValuePair[params.size()];
                    params.copyInto(modifiedUrlParameters);
                    return modifiedUrlParameters;
                }
            }
        }

        return urlParameters;
    }

    /**
     * Builds the header list in a fixed order. The caller's request parameters come first, then
     * the extra headers from the params object, then X-Client-Platform and X-Client-Identifier
     * when the provider supplies them. The provider's default header comes last, and only if no
     * entry already uses its key. Example: caller [Accept], one extra header H, platform set and
     * identifier null gives [Accept, H, X-Client-Platform, default].
     */
    private KeyValuePair[] addHeaders(final Object additionalHttpParams, final KeyValuePair[] requestParameters) {
        Object tmpParameters;
        // With neither client value set, a null params object stays null and the caller's
        // parameters are returned unchanged, without the default header.
        if (configurationProvider.getClientPlatform() == null && configurationProvider.getClientIdentifier() == null) {
            tmpParameters = additionalHttpParams;
        } else if (additionalHttpParams == null) {
            tmpParameters = new AtpAdditionalHttpParams();
        } else {
            tmpParameters = additionalHttpParams;
        }

        // Client headers are kept in a local list, so the caller's params object is left as given.
        final Vector<KeyValuePair> clientHeaders = new Vector<KeyValuePair>();
        if (configurationProvider.getClientPlatform() != null) {
            clientHeaders.add(new KeyValuePair("X-Client-Platform", configurationProvider.getClientPlatform()));
        }
        if (configurationProvider.getClientIdentifier() != null) {
            clientHeaders.add(new KeyValuePair("X-Client-Identifier", configurationProvider.getClientIdentifier()));
        }

        // A params object of any other type skips the merge, and the caller's parameters are
        // returned unchanged.
        if(tmpParameters != null && tmpParameters instanceof AtpAdditionalHttpParams) {
            AtpAdditionalHttpParams atpAdditionalHttpParams = (AtpAdditionalHttpParams)tmpParameters;
            Vector<KeyValuePair> mergedHeaders;
            // Both branches start from a copy of the caller's parameters; only this one appends
            // the extra headers, logging each key and value.
            if (atpAdditionalHttpParams.getHeaders().size() > 0) {
                mergedHeaders = new Vector<KeyValuePair>();
                if (requestParameters != null) {
                    mergedHeaders.addAll(Arrays.asList(requestParameters));
                }

                Iterator headerIterator = atpAdditionalHttpParams.getHeaders().iterator();

                while(headerIterator.hasNext()) {
                    KeyValuePair header = (KeyValuePair)headerIterator.next();
                    this.log.debug("AtpHttpManager", "modifyHeaders Adding Key: %s, value: %s", header.getKey(), header.getValue());
                    mergedHeaders.add(header);
                }
            } else {
                mergedHeaders = new Vector<KeyValuePair>();
                if (requestParameters != null) {
                    mergedHeaders.addAll(Arrays.asList(requestParameters));
                }
            }

            // Client headers go after the caller's and the extra headers, so all three sources are
            // searched for the default key below.
            mergedHeaders.addAll(clientHeaders);

            KeyValuePair[] mergedParameters = mergedHeaders.toArray(new KeyValuePair[0]);
            int length = mergedParameters.length;

            // An existing entry with the default key, from any of the sources, stops the default
            // header from being added, so a caller that supplies that key keeps its own value.
            boolean hasDefaultHeader = false;

            for(int index = 0; index < length; ++index) {
                KeyValuePair defaultKeyValuePair = mergedParameters[index];
                if(configurationProvider.getDefaultHeaderKey().equals(defaultKeyValuePair.getKey())) {
                    hasDefaultHeader = true;
                    break;
                }
            }

            if(!hasDefaultHeader) {
                KeyValuePair defaultHeader = new KeyValuePair(configurationProvider.getDefaultHeaderKey(), configurationProvider.getDefaultHeaderValue());
                mergedHeaders.add(defaultHeader);
            }

            if(mergedHeaders.size() > 0) {
                mergedParameters = new KeyValuePair[mergedHeaders.size()];
                mergedHeaders.copyInto(mergedParameters);
                return mergedParameters;
            }
        }

        return requestParameters;
    }

    // Rewrites the scheme from http to https when the params ask for it
    private String modifyUrl(final Object additionalHttpParams, final String requestUrl) {
        // All of these must hold: params are present and of type AtpAdditionalHttpParams, the URL
        // is not null and the https flag is set. Otherwise the URL is returned as given.
        if (additionalHttpParams != null
                && requestUrl != null
                && additionalHttpParams instanceof AtpAdditionalHttpParams
                && ((AtpAdditionalHttpParams) additionalHttpParams).isUseHttps()) {

            log.verbose("AtpHttpManager", "modifyUrl modifying: %s", requestUrl);

            String modifiedUrl = requestUrl.startsWith("http://")
                    ? "https://" + requestUrl.substring("http://".length())
                    : requestUrl;
            log.verbose("AtpHttpManager", "modifyUrl http2https returned: %s", modifiedUrl);
            return modifiedUrl;
        }
        return requestUrl;
    }
}
