/*
 * Supplies the provider's server URL as the default server; the base class strips its last
 * character before returning it under defaultServer.
 */
package com.minonia.auth.atp;

public class GlobalAtpConfiguration extends AbsAtpConfiguration {

    public GlobalAtpConfiguration(final com.minonia.util.Log log, final AtpConfigurationProvider configurationProvider,
                                  final java.util.HashMap<String, String> values) {
        super(log, configurationProvider, values);
    }

    @Override
    protected final String getDefaultServer() {
        return getConfigurationProvider().getServerUrl();
    }

}
