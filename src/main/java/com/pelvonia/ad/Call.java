/*
 * Single-method callback with no argument, so it can be written as a lambda.
 */
package com.pelvonia.ad;

/**
 * A callback with no argument, e.g. the close callback of a cached ad (AdCacheItem.closeCallback).
 */
public interface Call {
    void back();
}
