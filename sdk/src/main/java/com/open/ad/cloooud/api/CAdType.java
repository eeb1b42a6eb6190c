/*
 * Fixed numbers 1 to 4 per ad kind; changing one changes what bid requests send.
 */
package com.open.ad.cloooud.api;

/**
 * 广告类型；getValue() 是竞价请求里的 adType。
 */
public enum CAdType {
    SplashAd(1),
    InterstitialAd(2),
    Banner(3),
    RewardVideo(4);

    private final int value;

    CAdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
