/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Holds the key under which the interstitial properties carry the placement id.
 */
package com.mbridge.msdk;

public final class MBridgeConstans {

    public static final String PLACEMENT_ID = "placement_id";

    private MBridgeConstans() {
    }
}
