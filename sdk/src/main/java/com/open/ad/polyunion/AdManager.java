/*
 * Holds the single reward video state shared by the host app, the bid request and the playing
 * activity. loadRewardVideo stores the listener, clears any earlier ad and builds the new AdData
 * on a pool thread. showRewardVideo then opens CRewardVideoActivity, which reads getAdData and
 * reports progress through onVideoStart, onAdClicked, notifyVideoComplete and notifyVideoError.
 * release drops the ad once it has been shown, and reset drops the whole instance, so the next
 * getInstance starts with no listener and no ad.
 */
package com.open.ad.polyunion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.core.YunMobi;
import com.open.ad.cloooud.view.CRewardVideoActivity;

/**
 * 激励视频：宿主用 loadRewardVideo 请求一个广告位的激励视频，加载成功后用 showRewardVideo 播放
 * （打开 CRewardVideoActivity）。播放页把开始、点击、播完（发放奖励）和播放出错经这里交给宿主的监听。
 * 回调在发出它的线程上执行：加载结果与点击在后台线程，其余在主线程。
 */
public class AdManager {

    public interface RewardVideoListener {
        void onAdLoaded();

        void onAdFailed(String msg);

        void onVideoStart();

        void onAdClicked(String url);

        /**
         * 视频播放完成，可发放奖励。
         */
        void onReward();

        void onVideoError(String msg);
    }

    /**
     * Created lazily under the class lock by getInstance and cleared by reset.
     */
    private static AdManager instance;
    /**
     * Volatile because the pool thread writes it while other threads read it through hasAdData and
     * getAdData.
     */
    private volatile AdData adData;
    private RewardVideoListener listener;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * 播放页关闭后丢弃本实例，下次加载从新的实例开始。
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * 请求并缓存一个激励视频（封面、图标和视频文件），完成后回调 onAdLoaded 或 onAdFailed。
     *
     * @param voiceOn      播放时默认有声
     * @param shakeEnabled 播放时摇一摇可点击
     * @param shakeLevel   摇一摇灵敏度等级
     */
    public void loadRewardVideo(Context context, final String slotId, final boolean voiceOn, final boolean shakeEnabled,
                                final int shakeLevel, RewardVideoListener listener) {
        this.listener = listener;
        // Clearing first makes hasAdData false until this load succeeds, so an older ad cannot be
        // shown in the meantime.
        adData = null;
        final Context appContext = context.getApplicationContext();
        // init runs before the pool task, so getAdId there can wait for the lookup this starts.
        DeviceInfo.init(appContext);
        // Loads run on the pool the other ads load on; the request and downloads block.
        CAdView.MTHREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(appContext);
                    // Blocks this pool thread: getAdId may wait up to two seconds, and then the
                    // bid request runs.
                    YunMobi.BidResponse bidResponse = AdHelper.requestBid(appContext, DeviceInfo.getAdId(), slotId,
                            CAdType.RewardVideo.getValue(), metrics.widthPixels, metrics.heightPixels);
                    if (bidResponse == null) {
                        notifyLoadFailed("request ad failed,error_code: bidResponse is null ");
                    } else if (bidResponse.getSeatBid().getBidCount() == 0) {
                        notifyLoadFailed("no ad returned,error_code: BidList is null ");
                    } else {
                        // adData is set before onAdLoaded, so the listener already finds the ad
                        // there.
                        adData = new AdData(appContext, bidResponse.getSeatBid().getBid(0), voiceOn, shakeEnabled, shakeLevel);
                        // Reads the field, so if a later loadRewardVideo replaced the listener,
                        // the newer listener gets this result.
                        if (AdManager.this.listener != null) {
                            AdManager.this.listener.onAdLoaded();
                        }
                    }
                } catch (Exception e) {
                    // Anything thrown in this task, including from the AdData constructor or the
                    // listener's onAdLoaded, ends as onAdFailed.
                    AdLogger.error(e);
                    notifyLoadFailed("no ad returned!!");
                }
            }
        });
    }

    /**
     * 播放已加载的激励视频。
     */
    public void showRewardVideo(Context context) {
        // Starts the activity whether or not an ad is loaded; hasAdData tells whether one is.
        Intent intent = new Intent(context, CRewardVideoActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public AdData getAdData() {
        return adData;
    }

    public boolean hasAdData() {
        return adData != null;
    }

    /**
     * 广告已展示完毕：丢弃其数据，同一广告不会再次播放。
     */
    public void release() {
        // Only the ad is dropped; the listener stays.
        adData = null;
    }

    public void onVideoStart() {
        if (listener != null) {
            listener.onVideoStart();
        }
    }

    public void onAdClicked(String url) {
        if (listener != null) {
            listener.onAdClicked(url);
        }
    }

    public void notifyVideoComplete() {
        if (listener != null) {
            listener.onReward();
        }
    }

    public void notifyVideoError(String msg) {
        if (listener != null) {
            listener.onVideoError(msg);
        }
    }

    private void notifyLoadFailed(String msg) {
        if (listener != null) {
            listener.onAdFailed(msg);
        }
    }
}
