/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * One loaded native ad, its fields derived from the unit id.
 */
package com.mbridge.msdk.out;

public class Campaign {

    /** Size in px of the AdChoice badge. */
    private static final int ADCHOICE_SIZE = 48;

    private final String unitId;

    Campaign(String unitId) {
        this.unitId = unitId;
    }

    /**
     * A local address under the setting stubs.imageBase (default http://127.0.0.1, where nothing
     * serves it, so loading it fails; a test may point it at a server of its own).
     */
    public String getImageUrl() {
        return System.getProperty("stubs.imageBase", "http://127.0.0.1") + "/mtg/" + unitId + ".png";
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
