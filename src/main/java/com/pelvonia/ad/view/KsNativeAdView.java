/*
 * Builds the view for one Kuaishou native ad from the layout_ad_ks_datu layout and binds all of
 * its content in the constructor. The whole view is registered with the SDK as the click area, and
 * the SDK's show and click callbacks report events through AdReporter using the id given to
 * setAdId. The material type decides whether the SDK's video view or the first image, loaded with
 * Glide, fills the media area, and the interaction type picks the action button label. The close
 * view clears and hides the parent container.
 */
package com.pelvonia.ad.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.crypto.R;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.bumptech.glide.Glide;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsAppDownloadListener;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告展示
 */
public final class KsNativeAdView extends FrameLayout {

    private KsNativeAd nativeAd;

    private TextView topTextView;
    private TextView bottomTextView;
    private TextView actionButtonText;
    private ImageView imageView;
    private FrameLayout videoContainer;
    private View closeView;

    /**
     * Null until setAdId is called. The constructor already registers the listeners that read it,
     * so setAdId has to run before the SDK reports a show or click, or that report carries a null
     * id.
     */
    private String adId;
    /**
     * Each flag lets its report go out once: the first callback reports and then clears the flag,
     * and later callbacks only log. For example, two onAdShow calls produce one report with code
     * "1".
     */
    private boolean showReportEnabled = true, clickReportEnabled = true;


    public KsNativeAdView(Context context, KsNativeAd nativeAd) {
        super(context);

        this.nativeAd = nativeAd;

        LayoutInflater.from(context).inflate(R.layout.layout_ad_ks_datu, this);

        closeView = this.findViewById(R.id.close_v);
        topTextView = this.findViewById(R.id.top_tv);
        bottomTextView = this.findViewById(R.id.bottom_tv);
        actionButtonText = this.findViewById(R.id.ad_btn_tv);
        imageView = this.findViewById(R.id.img_iv);
        videoContainer = this.findViewById(R.id.video_container);

        // hideAd acts on the parent container, not only on this view.
        closeView.setOnClickListener(this::hideAd);

        List<View> clickViews = new ArrayList<>();
        clickViews.add(this);
        // The click list holds only this root view, which is also passed as the container.
        this.nativeAd.registerViewForInteraction(this, clickViews, new KsNativeAd.AdInteractionListener() {
            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                // The supplied onClickListener is not invoked here, and false is returned.
                return false;
            }

            @Override
            public void onAdClicked(View view, KsNativeAd ksNativeAd) {
                AdLogger.log("---快手大图---", "onAdClicked");
                if (clickReportEnabled) {
                    AdReporter.reportNativeEvent("2", "", adId, "kuaishou");
                }
                clickReportEnabled = false;
            }

            @Override
            public void onAdShow(KsNativeAd ksNativeAd) {
                AdLogger.log("---快手大图---", "onAdShow");
                if (showReportEnabled) {
                    AdReporter.reportNativeEvent("1", "", adId, "kuaishou");
                }
                showReportEnabled = false;
            }
        });

        // When the ad's text is null or empty, the text from the layout is left in place.
        setTextIfNotEmpty(topTextView, this.nativeAd.getAdDescription());
        setTextIfNotEmpty(bottomTextView, this.nativeAd.getAppName());

        // A material type other than 1, 2 or 3 matches no case, so both media views keep their
        // layout visibility and no media is bound.
        switch (this.nativeAd.getMaterialType()) {
            case 1:
                // 视频
                imageView.setVisibility(GONE);
                videoContainer.setVisibility(VISIBLE);

                this.nativeAd.setVideoPlayListener(new KsNativeAd.VideoPlayListener() {

                    @Override
                    public void onVideoPlayStart() {
                        AdLogger.log("---快手大图---", "onVideoPlayStart");
                    }

                    @Override
                    public void onVideoPlayError(int code, int extra) {
                        AdLogger.log("---快手大图---", "onVideoPlayError " + code + ":" + extra);
                    }

                    @Override
                    public void onVideoPlayComplete() {
                        AdLogger.log("---快手大图---", "onVideoPlayComplete");
                    }
                });

                KsAdVideoPlayConfig config = new KsAdVideoPlayConfig.Builder()
                        .videoSoundEnable(true)
                        .dataFlowAutoStart(true)
                        .build();

                View view = nativeAd.getVideoView(this.getContext(), config);
                // Clearing first leaves the SDK's video view as the container's only child.
                videoContainer.removeAllViews();
                videoContainer.addView(view);
                break;
            case 2:
            case 3:
                // 大图
                imageView.setVisibility(VISIBLE);
                videoContainer.setVisibility(GONE);

                // A null or empty list, or a null or invalid first image, leaves imageView visible
                // with no picture loaded. Only the first image is ever used.
                if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
                    KsImage ksImage = nativeAd.getImageList().get(0);
                    if (ksImage != null && ksImage.isValid()) {
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        // The height is half the pixel width from dpToPx, using integer division.
                        // For example, 1080 px gives 540, and 1081 px also gives 540. The width
                        // itself is left as the layout sets it.
                        layoutParams.height = DisplayUtil.dpToPx(CacheManager.getDatuWidth()) / 2;
                        imageView.setLayoutParams(layoutParams);
                        Glide.with(this).load(ksImage.getImageUrl()).centerCrop().into(imageView);
                    }
                }
                break;
        }

        // Any other interaction type keeps the button text from the layout.
        switch (nativeAd.getInteractionType()) {
            case 1:
                setTextIfNotEmpty(actionButtonText, "免费下载");
                this.nativeAd.setDownloadListener(new KsAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onProgressUpdate(int progress) {

                    }

                    @Override
                    public void onDownloadStarted() {

                    }

                    @Override
                    public void onDownloadFinished() {

                    }

                    @Override
                    public void onDownloadFailed() {

                    }

                    @Override
                    public void onInstalled() {

                    }
                });
                break;
            case 2:
                setTextIfNotEmpty(actionButtonText, "立即查看");
                break;
            default:
                break;
        }

    }

    /**
     * Removes every child of the parent, not only this view. The parent becomes INVISIBLE rather
     * than GONE, so it keeps its space in the layout. The cast assumes the parent is a ViewGroup.
     */
    private void hideAd(View view) {
        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.removeAllViews();
            viewGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * A null view, or a null or empty string, leaves the current text unchanged.
     */
    private static void setTextIfNotEmpty(TextView view, String text) {
        if (view != null && !TextUtils.isEmpty(text)) {
            view.setText(text);
        }
    }

    public final void setAdId(String adId) {
        // Read only when the show and click callbacks report events, so a change takes effect for
        // the next report.
        this.adId = adId;
    }

}
