/*
 * Built on a background thread from one reward-video bid. The constructor downloads the cover and
 * icon, builds click JSON through AdsResponseHelper, parses the video ext as end-card settings and
 * checkpoints as percent trackings, then caches the video file. Most getters read the bid
 * directly. VideoInfo is the mutable playback state the player reads. Failures leave fields null
 * instead of throwing: a missing url gives no bitmap, malformed JSON is logged, and a failed
 * download leaves only the online url.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.graphics.Bitmap;

import com.open.ad.cloooud.core.AdsResponseHelper;
import com.open.ad.cloooud.core.YunMobi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 激励视频广告的数据：由一个出价生成，持有封面、图标、点击参数、结束页设置、进度监测和缓存的视频文件。
 * 构造时会下载图片和视频，须在后台线程调用。
 */
public class AdData {

    /**
     * 播放状态：暂停时记下的位置，以及视频是否已播完。
     */
    public static class VideoInfo {
        public int position;
        private boolean videoIsPlayed;

        public boolean isVideoIsPlayed() {
            return videoIsPlayed;
        }

        public void setVideoIsPlayed(boolean videoIsPlayed) {
            this.videoIsPlayed = videoIsPlayed;
        }
    }

    private final YunMobi.BidResponseBid bid;
    private final boolean voiceOn;
    private final boolean shakeEnabled;
    private final int shakeLevel;
    private final VideoInfo videoInfo = new VideoInfo();
    private final Bitmap coverBitmap;
    private final Bitmap icon;
    private final JSONObject clickParams;
    private JSONObject endCardJson;
    private JSONArray percentTrackings;
    private String localVideoPath;

    public AdData(Context context, YunMobi.BidResponseBid bid, boolean voiceOn, boolean shakeEnabled, int shakeLevel) {
        this.bid = bid;
        this.voiceOn = voiceOn;
        this.shakeEnabled = shakeEnabled;
        this.shakeLevel = shakeLevel;
        String coverUrl = AdHelper.coverUrl(bid);
        // An empty url yields a null bitmap without touching the network.
        coverBitmap = AdHelper.isNotEmpty(coverUrl) ? AdHelper.loadBitmap(coverUrl) : null;
        // Reads bid.getApp() whatever the action, and calls getAppIconUrl twice.
        icon = AdHelper.isNotEmpty(getAppIconUrl()) ? AdHelper.loadBitmap(getAppIconUrl()) : null;
        AdsResponseHelper helper = new AdsResponseHelper();
        helper.setBid(bid);
        clickParams = helper.toJson();
        // A single try: if ext fails to parse, checkpoints are never tried; if only checkpoints
        // fail, endCardJson is kept and percentTrackings stays null.
        try {
            if (AdHelper.isNotEmpty(bid.getVideo().getExt())) {
                endCardJson = new JSONObject(bid.getVideo().getExt());
            }
            if (AdHelper.isNotEmpty(bid.getVideo().getCheckpoints())) {
                percentTrackings = new JSONArray(bid.getVideo().getCheckpoints());
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        // Last step, so the download runs on the constructor's thread.
        cacheVideo(context);
    }

    /**
     * 视频缓存到 cache 目录：已下载完整（长度与记录相符）的文件直接使用，否则重新下载；下载失败则播放在线地址。
     */
    private void cacheVideo(Context context) {
        String videoUrl = getVideoUrl();
        if (!AdHelper.isNotEmpty(videoUrl)) {
            return;
        }
        // The file name derives from the url's hashCode in hex, so the same url always maps to the
        // same file, and urls with equal hashCodes share one name.
        String uuid = Integer.toHexString(videoUrl.hashCode());
        File file = new File(context.getCacheDir(), uuid + ".mp4");
        // Both the complete mark and a matching recorded length are needed; a truncated or
        // replaced file fails the check and is downloaded again.
        if (VideoCacheUtil.isComplete(context, uuid) && file.length() == VideoCacheUtil.getVideoLength(context, uuid)) {
            localVideoPath = file.getAbsolutePath();
            return;
        }
        if (AdHelper.downloadToFile(videoUrl, HttpClientHolder2.getClient(), file.getAbsolutePath())) {
            // Length is recorded and the mark set only after a successful download; on failure
            // localVideoPath stays null and the video url is the fallback.
            VideoCacheUtil.setVideoLength(context, uuid, file.length());
            VideoCacheUtil.markComplete(context, uuid);
            localVideoPath = file.getAbsolutePath();
        }
    }

    public YunMobi.BidResponseBid getBid() {
        return bid;
    }

    public String getAdId() {
        return bid.getId();
    }

    public String getTitle() {
        return bid.getTitle();
    }

    public String getDescription() {
        return bid.getDesc();
    }

    /**
     * 出价的 action：1 为下载类广告。
     */
    public int getInteractionType() {
        return bid.getActionValue();
    }

    public String getAppDetailName() {
        // Each app getter reads bid.getApp() afresh; nothing is cached here.
        return bid.getApp().getName();
    }

    public String getAppDetailVersion() {
        return bid.getApp().getVersion();
    }

    public String getAppDetailDev() {
        return bid.getApp().getDeveloper();
    }

    public String getPrivacyFile() {
        return bid.getApp().getPrivatePolicy();
    }

    public String getAppIconUrl() {
        return bid.getApp().getIconUrl();
    }

    public String getAppPermission() {
        return bid.getApp().getPermissionsLink();
    }

    public String getAppPkgName() {
        return bid.getApp().getBundle();
    }

    public String getVideoUrl() {
        return bid.getVideo().getUrl();
    }

    /**
     * 缓存的视频文件路径，未缓存成功时为 null。
     */
    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * 点击用的广告 JSON（AdsResponseHelper.toJson）。
     */
    public JSONObject getClickParams() {
        return clickParams;
    }

    /**
     * 结束页设置，出价未带时为 null。
     */
    public JSONObject getEndCardJson() {
        return endCardJson;
    }

    public JSONArray getPercentTrackings() {
        return percentTrackings;
    }

    public void setPercentTrackings(JSONArray percentTrackings) {
        this.percentTrackings = percentTrackings;
    }

    public boolean isVoiceOn() {
        return voiceOn;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    /**
     * 摇一摇灵敏度等级（ShakeDetector 的阈值）。
     */
    public int getShakeConfig() {
        return shakeLevel;
    }
}
