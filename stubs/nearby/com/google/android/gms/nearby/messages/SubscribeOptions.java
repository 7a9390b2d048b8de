package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's SubscribeOptions: strategy and callback.
 */
public final class SubscribeOptions {

    private final Strategy strategy;
    private final SubscribeCallback callback;

    SubscribeOptions(Strategy strategy, SubscribeCallback callback) {
        this.strategy = strategy;
        this.callback = callback;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public SubscribeCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private Strategy strategy = Strategy.DEFAULT;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, callback);
        }
    }
}
