/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: the image of a native ad, an address
 * made from the position id on this machine (nothing serves it).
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
