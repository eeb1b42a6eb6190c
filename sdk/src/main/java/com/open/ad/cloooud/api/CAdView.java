/*
 * Builds one of three ad views chosen by CAdType and passes itself to it, so SplashAdView,
 * InterstitialView or NativeBannerAd reach the host listener, video listener, activity, shared
 * handler and executor through it. Only the field matching the type is non-null. showInterstitial
 * and closePopAds need an interstitial, getBannerView a banner; on another type they throw
 * NullPointerException. Touch positions and times are captured in dispatchTouchEvent for click
 * reports, and destroy clears pending main-thread work before each view cleans up.
 */
package com.open.ad.cloooud.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.open.ad.cloooud.api.listener.CAdViewListener;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.cloooud.core.InterstitialView;
import com.open.ad.cloooud.core.NativeBannerAd;
import com.open.ad.cloooud.core.SplashAdView;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.DeviceInfo;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 宿主应用的广告入口：按类型创建开屏、插屏或横幅广告并立即开始请求。
 * 开屏放进宿主布局即可；插屏用 showInterstitial 展示；横幅把 getBannerView 的根视图放进宿主自己的容器。
 */
public class CAdView extends RelativeLayout {

    /**
     * 广告请求和素材下载在这里执行，会阻塞线程。
     */
    public static final Executor MTHREADPOOL = Executors.newCachedThreadPool();

    /**
     * Main-looper handler shared with the ad views; destroy removes everything posted here,
     * including the banner refresh task that getBannerView posts.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * 横幅宽度（px），由构造时的宽度换算；0 时横幅取屏幕宽度。
     */
    public int bannerWidth;

    private final Activity activity;
    private final CAdViewListener listener;
    private CVideoPlayListener videoListener;
    /**
     * Stateless, so one shared instance serves every CAdView.
     */
    private static final CVideoPlayListener NO_VIDEO_LISTENER = new CVideoPlayListener() {
        @Override
        public void onVideoPlayStart() {
        }

        @Override
        public void onVideoPlayPause() {
        }

        @Override
        public void onVideoPlayEnd() {
        }

        @Override
        public void onVideoError() {
        }
    };
    public SplashAdView splashAdView;
    public InterstitialView interstitialView;
    public NativeBannerAd nativeBannerAd;
    /**
     * All start at 0, so before any touch getAbsoluteCoord reports zeros and getClickDuration
     * returns 0.
     */
    private int downX, downY, upX, upY;
    private long downTime, upTime;

    public CAdView(Activity activity, CAdType type, String slotId, int widthDp, int heightDp, CAdViewListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        // Runs before any ad view is built, since those start requesting in their constructors.
        DeviceInfo.init(activity);
        // RewardVideo matches no case, leaving all three view fields null; the example loads
        // reward video through AdManager instead.
        switch (type) {
            case SplashAd:
                splashAdView = new SplashAdView(activity, this, slotId, widthDp, heightDp);
                break;
            case InterstitialAd:
                interstitialView = new InterstitialView(activity, this, slotId, widthDp, heightDp);
                break;
            case Banner:
                // Set before NativeBannerAd is constructed so the value is in place for it; for
                // other types bannerWidth stays 0.
                bannerWidth = AdHelper.dp2px(activity, widthDp);
                nativeBannerAd = new NativeBannerAd(activity, this, slotId, widthDp, heightDp);
                break;
        }
    }

    public CAdViewListener getListener() {
        return listener;
    }

    /**
     * 宿主未设置时返回一个不做事的回调，不会为 null。
     */
    public CVideoPlayListener getVideoListener() {
        return videoListener != null ? videoListener : NO_VIDEO_LISTENER;
    }

    /**
     * 开屏视频的播放回调。
     */
    public void setVideoListener(CVideoPlayListener videoListener) {
        this.videoListener = videoListener;
    }

    public Activity getMyContext() {
        return activity;
    }

    /**
     * 开屏、插屏的摇一摇开关；开屏需在素材返回前设置。
     */
    public void setShakeEnable(boolean enable) {
        // Applies to whichever of the two views exists; on a banner both are null and nothing
        // happens.
        if (splashAdView != null) splashAdView.setShakeEnable(enable);
        if (interstitialView != null) interstitialView.setShakeEnable(enable);
    }

    /**
     * 摇一摇灵敏度，数值即 ShakeDetector 的阈值等级。
     */
    public void setShakeLevel(int level) {
        if (splashAdView != null) splashAdView.setShakeLevel(level);
        if (interstitialView != null) interstitialView.setShakeLevel(level);
    }

    /**
     * 展示插屏（主线程调用）：popup 为 true 时弹窗展示，否则直接加到窗口；showType 1 底部栏关闭、2 右上角关闭、3 图片下方关闭。
     * 素材未到时，30 秒内到达会自动展示。
     */
    public void showInterstitial(boolean popup, int showType) {
        if (popup) {
            interstitialView.showPopup(true, showType);
        } else {
            interstitialView.showInline(true, showType);
        }
    }

    /**
     * 按插屏当前的展示方式关闭它。
     */
    public void closePopAds() {
        // The current display mode decides the close path: a popup is dismissed, while an inline
        // ad is closed and the activity window restored with undimWindow.
        if (interstitialView.popupShowing) {
            interstitialView.dismissAd(false);
        } else {
            interstitialView.closeAd();
            interstitialView.undimWindow(activity);
        }
    }

    /**
     * 横幅的根视图（主线程调用），并开始展示与定时刷新。宿主需把它放进自己的一个容器再加入布局。
     */
    public RelativeLayout getBannerView() {
        RelativeLayout root = nativeBannerAd.buildBannerView();
        // Posted rather than run inline, so the first refresh runs on a later main-looper turn,
        // after the host has added the root.
        mHandler.post(nativeBannerAd.refreshTask);
        return root;
    }

    /**
     * 最近一次点击的按下、抬起坐标（px，相对本视图），均为字符串。
     */
    public String getAbsoluteCoord() {
        JSONObject jo = new JSONObject();
        try {
            // Values are stored as strings of truncated ints, e.g. a down at x 12.7, y 40.2
            // becomes "12" and "40".
            jo.put("down_x", String.valueOf(downX));
            jo.put("down_y", String.valueOf(downY));
            jo.put("up_x", String.valueOf(upX));
            jo.put("up_y", String.valueOf(upY));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    public long getClickDuration() {
        // Milliseconds between the last down and up, e.g. down at 1000 and up at 1180 give 180;
        // after a new down with no up yet the result is negative.
        return upTime - downTime;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction is compared whole, so only first-pointer down and up match; moves, cancels and
        // other pointers' actions leave the fields as they are. Recording before super means the
        // values are current while children handle the same event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            downTime = System.currentTimeMillis();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            upX = (int) ev.getX();
            upY = (int) ev.getY();
            upTime = System.currentTimeMillis();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 停止刷新与倒计时，并交给各广告视图清理。
     */
    public void destroy() {
        // Cleared first so no refresh or countdown task runs against a view being cleaned up.
        mHandler.removeCallbacksAndMessages(null);
        if (splashAdView != null) splashAdView.destroy();
        if (interstitialView != null) interstitialView.destroy();
        if (nativeBannerAd != null) nativeBannerAd.releaseResources();
    }
}
