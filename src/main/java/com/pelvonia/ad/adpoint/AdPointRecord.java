/*
 * Plain holder of one stored ad event, with no logic or checks.
 */
package com.pelvonia.ad.adpoint;

/**
 * One row of table ad_point.
 */
final class AdPointRecord {
    int id;
    String adPage;
    String adSource;
    String adType;
    String adId;
    String adAction;
    String message;
    String logDay;
    String fullTime;
}
