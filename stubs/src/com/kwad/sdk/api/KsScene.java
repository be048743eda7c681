/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a load request, holding the position id.
 */
package com.kwad.sdk.api;

public final class KsScene {

    final String posId;

    private KsScene(long posId) {
        this.posId = String.valueOf(posId);
    }

    public static final class Builder {
        private final long posId;

        public Builder(long posId) {
            this.posId = posId;
        }

        /** Accepted and ignored: a fill is always one ad. */
        public Builder adNum(int adNum) {
            return this;
        }

        public KsScene build() {
            return new KsScene(posId);
        }
    }
}
