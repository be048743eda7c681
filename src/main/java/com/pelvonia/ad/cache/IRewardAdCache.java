/*
 * Load result: success() once an ad is ready, error(msg) when it fails.
 */
package com.pelvonia.ad.cache;

public interface IRewardAdCache {
    void success();

    void error(String msg);
}
