/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * One loaded native ad, its fields derived from the unit id.
 */
package com.mbridge.msdk.out;

import stubs.StubAd;

public class Campaign {

    /** Size in px of the AdChoice badge. */
    private static final int ADCHOICE_SIZE = 48;

    private final String unitId;

    Campaign(String unitId) {
        this.unitId = unitId;
    }

    /** The placeholder image, which loads with no server. */
    public String getImageUrl() {
        return StubAd.IMAGE;
    }

    public int getAdchoiceSizeHeight() {
        return ADCHOICE_SIZE;
    }

    public int getAdchoiceSizeWidth() {
        return ADCHOICE_SIZE;
    }

    public String getAppName() {
        return "mtg ad " + unitId;
    }
}
