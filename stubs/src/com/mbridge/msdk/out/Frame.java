/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Element type of onAdFramesLoaded, which the stand-in never calls.
 */
package com.mbridge.msdk.out;

public class Frame {
}
