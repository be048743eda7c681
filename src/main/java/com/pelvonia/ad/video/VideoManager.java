/*
 * Public entry point for playing a video ad. loadAd creates a VideoLoader for the placement, turns
 * the loader's Call callbacks into VideoListener calls, and starts playVideo. Each callback checks
 * the listener for null, so a null listener only silences the notifications.
 */
package com.pelvonia.ad.video;

import android.app.Activity;

import com.pelvonia.ad.Call;

public class VideoManager {
    /**
     * Receives the played ad's name and id through adInfo, plus its lifecycle events. Through
     * VideoLoader's failNotified flag, onError fires at most once per loadAd call.
     */
    public interface VideoListener{
        void adInfo(String ad,String adID);
        void onError();
        void onClose();
        void onAdClicked();

        void onAdShow();


    }



    /**
     * 加载激励视频 并播放
     *
     * @param activity
     * @param placement
     * @param listener 可以为 null
     */
    public static void loadAd(Activity activity, String placement, final VideoListener listener) {
        VideoLoader videoLoader = new VideoLoader(activity,placement);
        videoLoader.errorCallback = new Call() {
            @Override
            public void back() {
                if(listener != null) {
                    listener.onError();
                }
            }
        };
        videoLoader.clickCallback =new Call() {
            @Override
            public void back() {
                if(listener != null) {
                    listener.onAdClicked();
                }
            }
        };
        if(videoLoader.currentAd != null) {
            videoLoader.currentAd.clickCallback = videoLoader.clickCallback;
        }
        videoLoader.showCallback = new Call() {
            @Override
            public void back() {
                if(listener != null) {
                    listener.onAdShow();
                }
            }
        };
        if(videoLoader.currentAd != null) {
            videoLoader.currentAd.showCallback = videoLoader.showCallback;
        }
        // Assigned even when listener is null, which VideoLoader.onClose needs before it records
        // the finished play.
        videoLoader.closeCallback = new Call() {


            @Override
            public void back() {
                if(listener != null) {
                    listener.onClose();
                }
            }
        };
        videoLoader.listener = listener;
        // The callbacks and listener are set before playVideo because the loader reads them from
        // the first load onward.
        videoLoader.playVideo();
    }

}
