/*
 * Single-method callback for a failed load; a lambda can implement it.
 */
package com.pelvonia.ad;

/**
 * Told why a load gave no ad.
 */
public interface NoAdCall {
    void back(String reason);
}
