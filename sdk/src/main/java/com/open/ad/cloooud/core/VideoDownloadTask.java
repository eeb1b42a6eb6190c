/*
 * Downloads a splash video to a cache file, then, on the main looper, builds an auto-playing
 * CNativeVideoResponse from it and posts SplashAdView's showVideoTask. The video is dropped if the
 * download failed or if 4 s or more have passed since showTime.
 */
package com.open.ad.cloooud.core;

import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.HttpClientHolder2;

import java.io.File;

/**
 * 视频下载任务，用于下载视频并初始化播放。
 */
class VideoDownloadTask implements Runnable {
    private final String videoUrl;
    private final File targetFile;
    private final YunMobi.BidResponseBid bid;
    private final SplashAdView splashAdView;

    public VideoDownloadTask(SplashAdView splashAdView, String videoUrl, File targetFile, YunMobi.BidResponseBid bid) {
        this.splashAdView = splashAdView;
        this.videoUrl = videoUrl;
        this.targetFile = targetFile;
        this.bid = bid;
    }

    @Override
    public void run() {
        boolean downloaded = AdHelper.downloadToFile(videoUrl, HttpClientHolder2.getClient(), targetFile.getAbsolutePath());
        splashAdView.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With showTime still 0, before any show task has run, the difference is the whole
                // epoch time, so the video is dropped. If the picture was shown 1000 ms ago, the
                // video plays.
                if (!downloaded || System.currentTimeMillis() - splashAdView.showTime >= 4000) {
                    return;
                }
                splashAdView.videoFile = targetFile;
                // Passes the cover bitmap already loaded for the picture, together with the saved
                // file's path.
                splashAdView.videoResponse = new CNativeVideoResponse(splashAdView.context, bid, splashAdView.adBitmap, splashAdView.videoFile.getAbsolutePath());
                splashAdView.videoResponse.setAppAd(splashAdView.isAppAd);
                splashAdView.videoResponse.setAdsResponseHelper(splashAdView.adsResponseHelper);
                // The splash plays its video at once; the mask above it takes the taps.
                splashAdView.videoResponse.setAutoPlay(true);
                splashAdView.mainHandler.post(splashAdView.showVideoTask);
            }
        });
    }
}
