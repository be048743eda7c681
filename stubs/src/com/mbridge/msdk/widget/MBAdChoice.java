/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * The AdChoice badge: an empty view, sized by the library from the campaign.
 */
package com.mbridge.msdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mbridge.msdk.out.Campaign;

public class MBAdChoice extends View {

    /** The constructor a layout inflater uses. */
    public MBAdChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The placeholder badge draws nothing, so the campaign is not kept. */
    public void setCampaign(Campaign campaign) {
    }
}
