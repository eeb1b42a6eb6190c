/*
 * NativeAdRequest.load ends in one of these two; the example builds and plays a CNativeVideoView
 * from the first response.
 */
package com.open.ad.cloooud.api.listener;

import com.open.ad.cloooud.api.CNativeVideoResponse;

import java.util.List;

/**
 * 原生视频广告请求的结果，在主线程回调。
 */
public interface CNativeAdsListener {
    /**
     * One response per bid, in the server's order. Their index is the requestId of
     * NativeAdRequest.reportEvent.
     */
    void onAdLoaded(List<CNativeVideoResponse> responses);

    void onAdFailed(String msg);
}
