/*
 * A Runnable that tells the splash view's listener the video URL is missing; renderBid uses it for
 * a bid that has a cover but no video URL.
 */
package com.open.ad.cloooud.core;

/**
 * 视频 URL 缺失的任务，用于通知广告视频地址错误。
 */
class VideoUrlMissingTask implements Runnable {
    private final SplashAdView splashAdView;

    public VideoUrlMissingTask(SplashAdView splashAdView) {
        this.splashAdView = splashAdView;
    }

    @Override
    public void run() {
        splashAdView.adView.getListener().onAdFailed("response error:video_url is null");
    }
}
