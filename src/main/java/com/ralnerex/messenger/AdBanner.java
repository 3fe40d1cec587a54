package com.ralnerex.messenger;

/**
 * Stand-in for the ad/billing service's banner state (the real service cannot be had; it answers
 * unpaid, so ads stay on). The ad banner state the server reports: whether ads are shown
 * (accounts that have not paid see them, which is every account until the server says
 * otherwise), how long a banner stays and which banner is current.
 */
public final class AdBanner {

    private boolean showAds = true;
    private int timeout;
    private String bannerId;

    public final synchronized boolean isShowAds() {
        return showAds;
    }

    public final synchronized void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }


    public final synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }


    public final synchronized void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }
}
