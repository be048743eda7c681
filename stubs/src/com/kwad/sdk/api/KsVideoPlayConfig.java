/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: the play config of a full-screen ad
 * (the placeholder has no sound, so the setting is accepted and ignored).
 */
package com.kwad.sdk.api;

public final class KsVideoPlayConfig {

    private KsVideoPlayConfig() {
    }

    public static final class Builder {
        public Builder videoSoundEnable(boolean enable) {
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig();
        }
    }
}
