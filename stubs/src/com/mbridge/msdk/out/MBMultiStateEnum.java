/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * State of the native advanced ad's close button.
 */
package com.mbridge.msdk.out;

public enum MBMultiStateEnum {
    positive
}
