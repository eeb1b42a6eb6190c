/*
 * A Runnable that reports "only support IMAGE and VIDEO type" to the splash view's ad listener,
 * reading the listener when it runs.
 */
package com.open.ad.cloooud.core;

/**
 * 不支持的广告类型任务，通知仅支持图片和视频。
 */
class UnsupportedTypeTask implements Runnable {
    private final SplashAdView splashAdView;

    public UnsupportedTypeTask(SplashAdView splashAdView) {
        this.splashAdView = splashAdView;
    }

    @Override
    public void run() {
        splashAdView.adView.getListener().onAdFailed("only support IMAGE and VIDEO type");
    }
}
