/*
 * Answers key lookups for the library's Configuration interface. Values supplied at construction
 * win. Otherwise defaultServer, service and applicationIdentifier are resolved through the
 * AtpConfigurationProvider, and subclasses choose the default server URL. Any other key yields
 * null and a debug log line.
 */
package com.minonia.auth.atp;

import com.bridato.lcc.platform.Configuration;
import com.minonia.util.Log;

import java.util.HashMap;

public abstract class AbsAtpConfiguration implements Configuration {

    private HashMap<String, String> values;
    private AtpConfigurationProvider configurationProvider;
    private Log log;

    /**
     * @param values settings that take precedence over the provider's
     */
    protected AbsAtpConfiguration(final Log log, final AtpConfigurationProvider configurationProvider,
                                  final HashMap<String, String> values) {
        this.log = log;
        this.configurationProvider = configurationProvider;
        this.values = values;
    }

    protected final AtpConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    @Override
    public final String getStringValue(final String key) {
        final String result;
        // containsKey is tested rather than the value, so a key mapped to null returns null
        // without falling back.
        if(values.containsKey(key)) {
            result = values.get(key);
        } else if(key.equals("defaultServer")) {
            //Remove the last character
            String defaultServer = getDefaultServer();
            result = defaultServer.substring(0, defaultServer.length() - 1);
        } else if(key.equals("service")) {
            result = configurationProvider.getService();
        } else if(key.equals("applicationIdentifier")) {
            result = configurationProvider.getApplicationIdentifier();
        } else {
            result = null;
            log.debug("AbsAtpConfiguration", "Missing ATP config - getStringValue(%s)", key);
        }

        return result;
    }

    protected abstract String getDefaultServer();
}
