/*
 * Single-method callback that ChapingManager uses to chain a follow-up show.
 */
package com.pelvonia.ad.chaping;

public interface BackCallback extends com.pelvonia.ad.Call {
    void back();
}
