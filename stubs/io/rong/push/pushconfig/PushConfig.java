// Plain stand-in for the push service client's config, which no registry serves.
package io.rong.push.pushconfig;

public class PushConfig {
    /**
     * Only this flag is kept, unlike the SDK's fuller config.
     */
    private final boolean enableRongPush;

    private PushConfig(Builder builder) {
        this.enableRongPush = builder.enableRongPush;
    }

    public boolean isEnableRongPush() {
        return enableRongPush;
    }

    public static class Builder {
        private boolean enableRongPush = true;

        public Builder enableRongPush(boolean enable) {
            this.enableRongPush = enable;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(this);
        }
    }
}
