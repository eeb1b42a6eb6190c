/*
 * Wraps one bid for native video: the constructor copies the duration and hands the bid to an
 * AdsResponseHelper for click JSON. Every report picks the bid's tracking urls by event number
 * through findTrackingUrls and sends them with AdHelper.reportTracking, the bid price and a
 * ClickInfo built from the bound CNativeVideoView's size. Play type, auto play and voice are held
 * here for the view to set and read. The view should be bound with bindNativeVideoView before
 * reporting, or reports carry a 0 by 0 size.
 */
package com.open.ad.cloooud.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.open.ad.cloooud.core.AdsResponseHelper;
import com.open.ad.cloooud.core.YunMobi;
import com.open.ad.cloooud.view.CDownloadConfirmDialog;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.ClickInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One native video ad, made from a bid: it holds the cover, the video url and the cached video
 * file, and reports playback and clicks. Events: 100 playback start, 105 a played segment, 104
 * played to the end, 11 and 104 (ishc=1) a click.
 */
public class CNativeVideoResponse {

    /**
     * The host's view of playback, set with setNativeVideoActionListener.
     */
    public interface NativeVideoActionListener {
        void onVideoReadyPlay();

        void onVideoStartPlay();

        void onVideoPlayPause();

        void onVideoPlayComplete();

        void onVideoError(String msg);
    }

    private final Context context;
    private final YunMobi.BidResponseBid bid;
    private final Bitmap frameBitmap;
    private final String videoFilePath;
    private int videoDuration;
    /**
     * Starts at 1, a first play.
     */
    private int playType = 1;
    private boolean appAd;
    private boolean autoPlay;
    private boolean videoVoiceOn;
    /**
     * Replaceable through setAdsResponseHelper; a replacement then drives setAdClick and must
     * already hold a bid.
     */
    private AdsResponseHelper adsResponseHelper = new AdsResponseHelper();
    /**
     * Null until bindNativeVideoView; getClickInfo then reports width and height 0.
     */
    private CNativeVideoView nativeVideoView;

    // Until the host sets its own listener, playback events are only logged.
    private NativeVideoActionListener mNativeVideoActionListener = new NativeVideoActionListener() {
        @Override
        public void onVideoReadyPlay() {
            AdLogger.debug("native video ready");
        }

        @Override
        public void onVideoStartPlay() {
            AdLogger.debug("native video start");
        }

        @Override
        public void onVideoPlayPause() {
            AdLogger.debug("native video pause");
        }

        @Override
        public void onVideoPlayComplete() {
            AdLogger.debug("native video complete");
        }

        @Override
        public void onVideoError(String msg) {
            AdLogger.warn("native video error: " + msg);
        }
    };

    public CNativeVideoResponse(Context context, YunMobi.BidResponseBid bid, Bitmap frameBitmap, String videoFilePath) {
        this.context = context;
        this.bid = bid;
        this.frameBitmap = frameBitmap;
        this.videoFilePath = videoFilePath;
        // Copied once, so setVideoDuration changes only this object and never the bid.
        this.videoDuration = bid.getVideo().getDuration();
        adsResponseHelper.setBid(bid);
    }

    public Bitmap getFrameBitmap() {
        return frameBitmap;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getVideoUrl() {
        return bid.getVideo().getUrl();
    }

    public String getImg_url() {
        return AdHelper.coverUrl(bid);
    }

    /**
     * In whole seconds.
     */
    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * 1 first play, 2 resumed after a pause, 3 played to the end (then replays).
     */
    public int getPlay_type() {
        return playType;
    }

    public void setPlay_type(int playType) {
        this.playType = playType;
    }

    public boolean isAppAd() {
        return appAd;
    }

    public void setAppAd(boolean appAd) {
        this.appAd = appAd;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isVideoVoiceOn() {
        return videoVoiceOn;
    }

    public void setVideoVoiceOn(boolean videoVoiceOn) {
        this.videoVoiceOn = videoVoiceOn;
    }

    public void setAdsResponseHelper(AdsResponseHelper adsResponseHelper) {
        this.adsResponseHelper = adsResponseHelper;
    }

    public void bindNativeVideoView(CNativeVideoView view) {
        this.nativeVideoView = view;
    }

    public NativeVideoActionListener getmNativeVideoActionListener() {
        return mNativeVideoActionListener;
    }

    public void setNativeVideoActionListener(NativeVideoActionListener listener) {
        // A null listener is ignored, keeping the current one, so the getter never returns null.
        if (listener != null) {
            this.mNativeVideoActionListener = listener;
        }
    }

    public void sendStartPlayMonitors() {
        sendEventMonitors(100);
    }

    /**
     * One played segment, from begin to end in seconds, with how it was played.
     */
    public void sendVideoPlayEndMonitors(int playType, boolean isAutoPlay, int begin, int end) {
        List<String> urls = new ArrayList<>();
        for (String url : findTrackingUrls(105)) {
            // Each url gets the segment appended, e.g. playType 2, auto play, begin 3, end 8 give
            // url + "&type=2&auto=1&begin=3&end=8"; the "&" assumes the url already has a query
            // string.
            urls.add(url + "&type=" + playType + "&auto=" + (isAutoPlay ? 1 : 0) + "&begin=" + begin + "&end=" + end);
        }
        AdHelper.reportTracking(context, urls, bid.getPrice() + "", getClickInfo());
    }

    public void sendPlayCompleteMonitors() {
        sendEventMonitors(104);
    }

    /**
     * Reports the bid's urls for the event (NativeAdRequest.reportEvent, e.g. 10 for a show).
     */
    public void sendEventMonitors(int eventType) {
        // With no tracking for the event the list is empty and is still passed on; the price goes
        // out as a decimal string.
        AdHelper.reportTracking(context, findTrackingUrls(eventType), bid.getPrice() + "", getClickInfo());
    }

    /**
     * Reports the click (11, and 104 with ishc=1) and opens the ad: the download dialog for app
     * ads, the landing page (or deeplink) otherwise.
     */
    public void setAdClick(Context context) {
        JSONObject jsonObject = adsResponseHelper.toJson();
        // An empty "url" (download or landing, by action) ends the click: nothing is reported and
        // nothing opens.
        if (!AdHelper.isNotEmpty(jsonObject.optString("url"))) {
            return;
        }
        // findTrackingUrls builds a new list each call, so appending here never touches the bid;
        // one 11 url and one 104 url u yield two reports, the second u + "&ishc=1".
        List<String> clicks = findTrackingUrls(11);
        for (String url : findTrackingUrls(104)) {
            clicks.add(url + "&ishc=1");
        }
        ClickInfo clickInfo = getClickInfo();
        // Reported before the dialog or landing page opens, with the same ClickInfo that is passed
        // on to them.
        AdHelper.reportTracking(context, clicks, bid.getPrice() + "", clickInfo);
        // appAd is set by the caller; only this branch reads the bid's app details.
        if (appAd) {
            YunMobi.BidResponseBidApp app = bid.getApp();
            new CDownloadConfirmDialog(context)
                    .setAppInfo(app.getName(), app.getVersion(), app.getDeveloper(),
                            app.getPrivatePolicy(), app.getIconUrl(), app.getPermissionsLink())
                    .setReportParams(jsonObject, clickInfo).show();
        } else {
            AdHelper.handleClick(context, jsonObject, bid.getPrice() + "", clickInfo);
        }
    }

    private List<String> findTrackingUrls(int eventType) {
        List<String> urls = new ArrayList<>();
        for (YunMobi.BidResponseBidTrackings tracking : bid.getTrackingsList()) {
            // All trackings are scanned and their urls joined in bid order; duplicates are kept.
            if (tracking.getEvent() == eventType) {
                urls.addAll(tracking.getUrlsList());
            }
        }
        return urls;
    }

    // The view holds no touch coordinates; its size is what the macros get.
    private ClickInfo getClickInfo() {
        int w = nativeVideoView != null ? nativeVideoView.getWidth() : 0;
        int h = nativeVideoView != null ? nativeVideoView.getHeight() : 0;
        // Every other numeric argument is 0; before the view is laid out its size is 0 as well.
        return new ClickInfo(bid.getId(), 0, 0, 0, 0, w, h, 0L, 0L);
    }
}
