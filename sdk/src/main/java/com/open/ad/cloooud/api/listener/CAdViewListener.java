/*
 * One implementation may serve several ads; the example's Printer tags each callback with an ad
 * name.
 */
package com.open.ad.cloooud.api.listener;

import com.open.ad.polyunion.AdMaterial;

/**
 * CAdView 的广告回调（开屏、插屏、横幅）。
 */
public interface CAdViewListener {

    void onAdReady(AdMaterial adMaterial);

    void onAdShow();

    void onAdSwitch();

    /**
     * @param result 点击处理的结果（打开的地址）
     */
    void onAdClick(String result);

    void onAdDismissed();

    void onAdFailed(String message);

    void onAdSkip();
}
