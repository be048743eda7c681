/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: download progress of an app ad
 * (placeholder ads download nothing, so it is never called).
 */
package com.kwad.sdk.api;

public interface KsAppDownloadListener {
    void onIdle();

    void onProgressUpdate(int progress);

    void onDownloadStarted();

    void onDownloadFinished();

    void onDownloadFailed();

    void onInstalled();
}
