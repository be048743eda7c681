/*
 * STAND-IN for the gdt SDK, which can't be had here: the requested express ad size; the
 * placeholder takes the size of its container, so the values are not kept.
 */
package com.qq.e.ads.nativ;

public class ADSize {

    public ADSize(int widthDp, int heightDp) {
    }
}
