/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: the image of a native ad.
 */
package com.kwad.sdk.api;

public final class KsImage {

    private final String imageUrl;

    KsImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isValid() {
        return true;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
