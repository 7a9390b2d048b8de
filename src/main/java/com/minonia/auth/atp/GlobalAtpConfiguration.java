package com.minonia.auth.atp;

/**
 * The default server comes from the configuration provider's server URL.
 */
public class GlobalAtpConfiguration extends AbsAtpConfiguration {

    @Override
    protected final String getDefaultServer() {
        return getConfigurationProvider().getServerUrl();
    }

}
