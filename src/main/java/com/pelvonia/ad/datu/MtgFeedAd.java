/*
 * Loads native ads through Mintegral's MBNativeHandler for the pId/uId pair in an
 * AdEntity.MtgInfo, then inflates a layout with image, app name and ad-choice view and registers
 * it with that handler. loadAd either renders the loaded campaign into the given container or,
 * when preload is true, pushes the whole instance onto a static queue that showCached drains
 * oldest first, deferring the render until AdConfigManager's "mtg" callback runs. Each instance
 * keeps its own handler and campaign: the listener built in loadAd sets the campaign that
 * renderCampaign later reads, and registerView must go to the same handler that loaded it.
 * Requests, clicks and impressions are reported under the key "pId:uId".
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.crypto.R;
import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MtgFeedAd {
    /**
     * Used only when a render ends visible; preloaded instances never get one, so their adInfo
     * comes from showCached instead.
     */
    DatuManager.AdListener listener;
    private final AdEntity.MtgInfo info;
    MBNativeHandler handler;
    NoAdCall noAdCallback;
    /**
     * Null until onAdLoaded stores the first campaign; renderCampaign depends on it being set.
     */
    private Campaign campaign;
    /**
     * Static queue of loaded instances; each entry keeps the handler that loaded its campaign.
     */
    private static List<MtgFeedAd> pendingAds = new ArrayList<>();

    public MtgFeedAd(AdEntity.MtgInfo mtgInfo) {
        this.info = mtgInfo;
    }

    private void renderCampaign(Activity activity, ViewGroup viewGroup) {
        try {
            if (activity == null || activity.isFinishing() || viewGroup == null) {
                return;
            }
            View inflate = LayoutInflater.from(activity).inflate(R.layout.mbridge_demo_mul_big_ad_content, null);
            ImageView imageView = inflate.findViewById(R.id.mbridge_demo_iv_image);
            // The inflated view goes into the container below before the image arrives; with an
            // image URL, the registerView call waits for Glide.
            if (!TextUtils.isEmpty(this.campaign.getImageUrl())) {
                // The image loads asynchronously. The view is registered with the handler only
                // after a non-null drawable arrives, so registration waits for the image. Without
                // an image it is registered at once.
                Glide.with(imageView).load(this.campaign.getImageUrl()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public final void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        if (drawable != null) {
                            try {
                                imageView.setImageDrawable(drawable);
                                handler.registerView(inflate, campaign);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                handler.registerView(inflate, campaign);
            }
            TextView textView = (TextView) inflate.findViewById(R.id.mbridge_demo_bt_app_name);
            MBAdChoice mBAdChoice = (MBAdChoice) inflate.findViewById(R.id.mbridge_demo_native_adchoice);
            // The ad-choice view is sized in pixels to the dimensions the campaign supplies.
            int adchoiceSizeHeight = this.campaign.getAdchoiceSizeHeight();
            int adchoiceSizeWidth = this.campaign.getAdchoiceSizeWidth();
            ViewGroup.LayoutParams layoutParams = mBAdChoice.getLayoutParams();
            layoutParams.width = adchoiceSizeWidth;
            layoutParams.height = adchoiceSizeHeight;
            mBAdChoice.setLayoutParams(layoutParams);
            mBAdChoice.setCampaign(this.campaign);
            textView.setText(this.campaign.getAppName());
            // The view is attached before the tag is checked, so a hidden container still holds
            // it; a null tag throws after this and is swallowed.
            viewGroup.removeAllViews();
            viewGroup.addView(inflate);
            if (viewGroup.getTag().toString().equals("1")) {
                viewGroup.setVisibility(View.VISIBLE);
                if (this.listener != null && this.info != null) {
                    this.listener.adInfo("mtg", this.info.pId + ":" + this.info.uId);
                }
            } else {
                viewGroup.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void preload(final Activity activity, AdEntity.MtgInfo mtgInfo) {
        // A new instance has no noAdCallback, so a preload with the SDK uninitialized, or one that
        // fails, stays silent apart from the report.
        new MtgFeedAd(mtgInfo).loadAd(activity, null, true);
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    public static boolean showCached(final Activity activity, final ViewGroup viewGroup, DatuManager.AdListener adListener) {
        try {
            if (hasCached()) {
                MtgFeedAd mtgFeedAd = pendingAds.remove(0);
                // adInfo below fires at once, before the deferred render, and regardless of
                // whether the container turns out visible.
                AdConfigManager.runAfterInit("mtg", () -> renderPending(mtgFeedAd, activity, viewGroup));
                if (adListener != null && mtgFeedAd.info != null) {
                    adListener.adInfo("mtg", mtgFeedAd.info.pId + ":" + mtgFeedAd.info.uId);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void renderPending(MtgFeedAd mtgFeedAd, Activity activity, ViewGroup viewGroup) {
        mtgFeedAd.renderCampaign(activity, viewGroup);
    }

    final void loadAd(final Activity activity, final ViewGroup viewGroup, final boolean preload) {
        try {
            if (!MtgManager.initialized) {
                // Both branches return; the callback is told only if one is set.
                if (this.noAdCallback != null) {
                    this.noAdCallback.back("mtg SDK\u672a\u521d\u59cb\u5316");
                    return;
                }
                return;
            }
            // For pId "123" and uId "456" the key is "123:456", matching what adInfo gets.
            final String adKey = this.info.pId + ":" + this.info.uId;
            AdReporter.report("request", "", adKey, "mtg");
            Map<String, Object> nativeProperties = MBNativeHandler.getNativeProperties(this.info.pId, this.info.uId);
            // Asks for one campaign; onAdLoaded still uses only the first of whatever arrives.
            nativeProperties.put("ad_num", 1);
            this.handler = new MBNativeHandler(nativeProperties, activity);
            this.handler.setAdListener(new NativeListener.NativeAdListener() {
                // These flags live in this listener, so click and exposure are reported once per
                // loadAd call even if the SDK repeats the callback.
                private boolean exposed;
                private boolean clicked;
                @Override
                public final void onAdClick(Campaign campaign) {
                    if (!clicked) {
                        clicked = true;
                        AdReporter.report("click", "", adKey, "mtg");
                    }
                }

                @Override
                public final void onAdFramesLoaded(List<Frame> list) {
                }

                @Override
                public final void onAdLoadError(String error) {
                    AdLogger.log("---DatuMtg---","onAdLoadError " + error);
                    AdReporter.report("request_failed", "", adKey, "mtg");
                    // Preload failures are only reported; no caller waits on them.
                    if (!preload && noAdCallback != null) {
                        noAdCallback.back(error);
                    }
                }

                @Override
                public final void onAdLoaded(List<Campaign> list, int type) {
                    AdLogger.log("---DatuMtg---","onAdLoaded");
                    if (list != null && list.size() > 0) {
                        AdReporter.report("request_success", "", adKey, "mtg");
                        campaign = list.get(0);
                        if (preload) {
                            // The instance, not just the campaign, is queued so a later
                            // registerView uses the handler that loaded the campaign.
                            pendingAds.add(MtgFeedAd.this);
                        } else {
                            renderCampaign(activity, viewGroup);
                        }
                    } else {
                        AdReporter.report("request_failed", "广告无填充", adKey, "mtg");
                        if (!preload && noAdCallback != null) {
                            noAdCallback.back("广告无填充");
                        }
                    }
                }

                @Override
                public final void onLoggingImpression(int type) {
                    AdLogger.log("---DatuMtg---", "onLoggingImpression");
                    if (!exposed) {
                        exposed = true;
                        AdReporter.report("exposure", "", adKey, "mtg");
                        // Fires on the first impression the SDK logs, not when the view is
                        // attached.
                        DatuManager.datushow();
                    }
                }
            });
            // The listener is set first so no load callback is missed.
            this.handler.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
