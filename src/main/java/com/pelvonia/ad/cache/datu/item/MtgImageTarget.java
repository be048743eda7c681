/*
 * Glide target that, once an image has loaded, puts it into imageView and only then registers
 * adView with the mtg native handler for the cached campaign, so the view is registered after its
 * image is in place.
 */
package com.pelvonia.ad.cache.datu.item;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public final class MtgImageTarget extends SimpleTarget {

    final MtgNativeAd mtgAd;
    final ImageView imageView;
    final View adView;

    public MtgImageTarget(MtgNativeAd mtgAd, ImageView imageView, View adView) {
        super();
        this.mtgAd = mtgAd;
        this.imageView = imageView;
        this.adView = adView;
    }

    @Override
    public final void onResourceReady(Object resource, Transition transition) {
        // The cast assumes the request loads a Drawable. A null resource skips both steps, and any
        // exception during registration is printed and ignored.
        Drawable drawable = (Drawable) resource;
        try {
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
                mtgAd.nativeHandler.registerView(adView, mtgAd.campaign);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
