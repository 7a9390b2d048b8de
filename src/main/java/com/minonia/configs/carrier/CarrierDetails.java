package com.minonia.configs.carrier;

/**
 * One carrier (OpCo) of the carrier list: its key, its display name and where its SNC config is.
 */
public class CarrierDetails {

    private String opcoKey;
    private String name;
    private String configUrl;

    public final String getOpcoKey() {
        return opcoKey;
    }

    public final void setOpcoKey(String opcoKey) {
        this.opcoKey = opcoKey;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getConfigUrl() {
        return configUrl;
    }

    public final void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    @Override
    public String toString() {
        return "CarrierDetails[" + opcoKey + ", " + name + "]";
    }
}
