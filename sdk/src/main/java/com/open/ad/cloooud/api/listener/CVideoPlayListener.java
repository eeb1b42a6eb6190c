/*
 * Implemented by the example's Printer and by CAdView's no-op default listener.
 */
package com.open.ad.cloooud.api.listener;

/**
 * 视频播放回调。
 */
public interface CVideoPlayListener {

    void onVideoPlayStart();

    void onVideoPlayPause();

    void onVideoPlayEnd();

    void onVideoError();
}
