/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: the play config of a native video
 * (the placeholder neither plays sound nor streams, so the settings are accepted and ignored).
 */
package com.kwad.sdk.api;

public final class KsAdVideoPlayConfig {

    private KsAdVideoPlayConfig() {
    }

    public static final class Builder {
        public Builder videoSoundEnable(boolean enable) {
            return this;
        }

        public Builder dataFlowAutoStart(boolean autoStart) {
            return this;
        }

        public KsAdVideoPlayConfig build() {
            return new KsAdVideoPlayConfig();
        }
    }
}
