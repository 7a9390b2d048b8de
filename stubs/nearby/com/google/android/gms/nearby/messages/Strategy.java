package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's Strategy: discovery mode and time to live.
 */
public class Strategy {

    public static final int DISCOVERY_MODE_BROADCAST = 1;
    public static final int DISCOVERY_MODE_SCAN = 2;
    public static final int DISCOVERY_MODE_DEFAULT = 3;
    public static final Strategy DEFAULT = new Builder().build();

    private final int discoveryMode;
    private final int ttlSeconds;

    Strategy(int discoveryMode, int ttlSeconds) {
        this.discoveryMode = discoveryMode;
        this.ttlSeconds = ttlSeconds;
    }

    public int getDiscoveryMode() {
        return discoveryMode;
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }

    public static class Builder {
        private int discoveryMode = DISCOVERY_MODE_DEFAULT;
        private int ttlSeconds = 300;

        public Builder setDiscoveryMode(int discoveryMode) {
            this.discoveryMode = discoveryMode;
            return this;
        }

        public Builder setTtlSeconds(int ttlSeconds) {
            this.ttlSeconds = ttlSeconds;
            return this;
        }

        public Strategy build() {
            return new Strategy(discoveryMode, ttlSeconds);
        }
    }
}
