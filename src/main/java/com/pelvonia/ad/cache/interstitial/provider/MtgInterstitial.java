/*
 * Holds one mtg interstitial handler as a cache entry; MtgInterstitialListener receives the SDK
 * callbacks and writes the results into this entry. Its adId joins the placement and unit ids.
 * show runs the handler's show after ChapingManager.delayTime() on the main thread.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import android.app.Activity;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.chaping.ChapingManager;
import com.pelvonia.ad.tools.DisplayUtil;
import com.mbridge.msdk.out.MBInterstitialHandler;

public final class MtgInterstitial extends AdCacheItem {
    public final String placementId, unitId;
    public MBInterstitialHandler mtgHandler;

    @Override
    public final String getSource() {
        return "mtg";
    }

    @Override
    public final String getType() {
        return "chaping";
    }

    public MtgInterstitial(String placementId,String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        // For example, placement "p1" and unit "u2" give adId "p1:u2".
        adId = placementId+":"+unitId;
    }

    public com.pelvonia.ad.chaping.BackCallback listener;

    public final void show(final Activity activity) {
        DisplayUtil.postOnMainThreadDelayed(() -> showAd(activity), ChapingManager.delayTime());
    }

    private void showAd(final Activity activity) {
        try {
            // A null or finishing activity ends the delayed show; otherwise the activity is not
            // used, because the handler's show takes no activity.
            if (activity==null || activity.isFinishing()){
                return;
            }

            mtgHandler.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
