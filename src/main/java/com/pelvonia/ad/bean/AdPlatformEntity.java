/*
 * Groups a list of AdEntity platform entries with a gailv and a status value. It only stores and
 * returns them.
 */
package com.pelvonia.ad.bean;

import java.util.List;

public class AdPlatformEntity {
    private List<AdEntity> platform;
    private int gailv;
    private int status;

    public int getGailv() {
        return gailv;
    }

    public List<AdEntity> getPlatform() {
        return platform;
    }

    public int getStatus() {
        return status;
    }

    public void setGailv(int gailv) {
        this.gailv = gailv;
    }

    public void setPlatform(List<AdEntity> platform) {
        this.platform = platform;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
