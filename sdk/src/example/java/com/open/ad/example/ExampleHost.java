/*
 * Drives the SDK end to end inside one Robolectric test. It starts AdServerStub from an inventory
 * file and a materials folder, points AdHelper at its bid url, then runs splash, interstitial,
 * banner, reward video and native video in turn on one Activity. Every listener callback goes
 * through print, which prints it and appends it to done. waitFor polls done while advancing the
 * main looper, so each step goes on only after the callback it needs or a timeout. Device events
 * Robolectric never produces alone (prepared, first frame, completion, surface available) are
 * fired by hand through shadows, and the recorded tracking requests are printed before the server
 * stops.
 */
package com.open.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.cloooud.api.CNativeVideoView;
import com.open.ad.cloooud.api.listener.CAdViewListener;
import com.open.ad.cloooud.api.listener.CNativeAdsListener;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.cloooud.view.CRewardVideoActivity;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdManager;
import com.open.ad.polyunion.AdMaterial;
import com.open.ad.polyunion.NativeAdRequest;
import com.open.ad.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The example: the host app's part, under Robolectric, against the stand-in ad server. One Activity
 * shows a splash, an interstitial and a banner, loads and shows a reward video and requests native
 * ads, printing every listener callback, then the tracking requests the stand-in recorded.
 *
 * mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 *   [-Dexample.inventory=inventory.json -Dexample.materials=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Log of heard callbacks, each appended as "|ad name" with only the first word of the callback
     * text. This lets waitFor match "|banner onAdReady" even when the printed callback carried a
     * price or title; it only grows, so a callback heard once stays heard for the rest of the run.
     */
    private String done = "";

    @Test
    public void run() throws Exception {
        // System properties override the defaults; the relative default paths resolve against the
        // process's working directory.
        File inventory = new File(System.getProperty("example.inventory", "src/example/resources/inventory.json"));
        File materials = new File(System.getProperty("example.materials", "src/example/resources/materials"));
        AdServerStub server = AdServerStub.start(inventory, materials);
        // Must come before any CAdView is built, because each one starts its request as soon as it
        // is constructed.
        AdHelper.setServerUrl(server.getBidUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        // 开屏：放进布局即开始加载，倒计时结束后关闭
        CAdView splash = new CAdView(activity, CAdType.SplashAd, "splash-001", 360, 640, new Printer("splash"));
        root.addView(splash);
        // The splash reports onAdDismissed only after its countdown, hence the longer 15 s budget
        // compared with the later steps.
        waitFor("splash", "onAdDismissed", 15000);
        // destroy clears the view's main-thread callbacks and lets SplashAdView clean up before
        // the view leaves the layout, so no countdown task fires on a detached view.
        splash.destroy();
        root.removeView(splash);

        // 插屏：素材到达后弹窗展示，再由宿主关闭
        CAdView interstitial = new CAdView(activity, CAdType.InterstitialAd, "interstitial-001", 300, 450, new Printer("interstitial"));
        // Popup with showType 1, the bottom-bar close; if the material is not yet here it is shown
        // when it arrives, so waiting for onAdShow covers both cases.
        interstitial.showInterstitial(true, 1);
        waitFor("interstitial", "onAdShow", 3000);
        // popupShowing is true after a popup show, so this takes the dismissAd path.
        interstitial.closePopAds();
        interstitial.destroy();

        // 横幅：CAdView 本身是横幅的图片位，宿主把根视图放进自己的容器
        CAdView banner = new CAdView(activity, CAdType.Banner, "banner-001", 360, 60, new Printer("banner"));
        // The banner starts requesting in its constructor; its root view is fetched only once the
        // material is ready.
        waitFor("banner", "onAdReady", 3000);
        FrameLayout bannerBox = new FrameLayout(activity);
        // getBannerView posts the refresh task on the main looper rather than running it, so
        // onAdShow is heard only after waitFor idles the looper.
        bannerBox.addView(banner.getBannerView());
        root.addView(bannerBox);
        waitFor("banner", "onAdShow", 3000);
        banner.destroy();

        // 激励视频：加载、展示，设备一方播放到结束
        AdManager.getInstance().loadRewardVideo(activity, "reward-001", true, false, 0, new AdManager.RewardVideoListener() {
            public void onAdLoaded() { print("reward", "onAdLoaded"); }
            public void onAdFailed(String msg) { print("reward", "onAdFailed " + msg); }
            public void onVideoStart() { print("reward", "onVideoStart"); }
            public void onAdClicked(String url) { print("reward", "onAdClicked " + url); }
            public void onReward() { print("reward", "onReward"); }
            public void onVideoError(String msg) { print("reward", "onVideoError " + msg); }
        });
        // The reward listener's callbacks go through print with the "reward" tag, so this waitFor
        // sees them like any other ad.
        waitFor("reward", "onAdLoaded", 5000);
        AdManager.getInstance().showRewardVideo(activity);
        // showRewardVideo only fires an Intent; Robolectric starts nothing, so the test reads the
        // intent from the shadow and builds CRewardVideoActivity itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CRewardVideoActivity reward = Robolectric.buildActivity(CRewardVideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf(reward.videoView);
        MediaPlayer player = new MediaPlayer();
        video.setDuration(2000);
        // Prepared must come before the rendering-start info, since a prepared listener such as
        // CVideoView's installs its info listener on the player it receives; fired the other way
        // round, the info would reach no listener.
        video.getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Advances looper time past the 2000 ms duration so tasks timed during playback run before
        // completion is fired.
        idle(2200);
        video.getOnCompletionListener().onCompletion(player);
        waitFor("reward", "onReward", 3000);
        reward.finish();

        // 原生视频：请求后在 CNativeVideoView 中播放到结束页
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer source reports a 2000 ms duration and no preparation delay, so the
        // native view's player becomes prepared without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Collects every player created from here on; the last one is taken as the native view's
        // player below.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        NativeAdRequest request = new NativeAdRequest(activity, "native-001", 5, 5000, 1); // 5：与广告平台约定的原生视频类型
        request.load(new CNativeAdsListener() {
            public void onAdLoaded(List<CNativeVideoResponse> responses) {
                print("native", "onAdLoaded " + responses.size() + " ad(s)");
                CNativeVideoView view = new CNativeVideoView(activity);
                root.addView(view, new FrameLayout.LayoutParams(640, 360));
                view.setVideoSource(responses.get(0), new Printer("native"));
                // 设备一方：TextureView 的 surface 出现，播放器准备好，渲染首帧
                ((TextureView) view.getChildAt(0)).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
                // Lets the main-thread work started by the surface callback run before playback is
                // requested.
                idle(300);
                view.playVideo(false);
                idle(300);
                shadowOf(players.get(players.size() - 1)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                // Reports event 10 (a show) for response index 0, the requestId of the first bid.
                request.reportEvent(10, 0);
            }

            public void onAdFailed(String msg) { print("native", "onAdFailed " + msg); }
        });
        waitFor("native", "onAdLoaded", 5000);
        // 3000 ms of looper time exceeds the 2000 ms duration, so playback can reach its end page.
        idle(3000);
        request.release();

        // Real time, not looper time: the SDK's own threads need it to send their tracking
        // requests before the recorded list is read.
        Thread.sleep(500);
        System.out.println("== tracking requests recorded by the stand-in ad server ==");
        for (String line : server.getRecorded()) {
            System.out.println(line);
        }
        server.stop();
    }

    private void print(String ad, String callback) {
        System.out.println("[" + ad + "] " + callback);
        // Only the first word of the callback is kept, e.g. "onAdReady price=12 title=x" is logged
        // as "|banner onAdReady".
        done += "|" + ad + " " + callback.split(" ")[0];
    }

    /** Lets the main looper and the SDK's threads run until the callback is heard or the time is up. */
    private void waitFor(String ad, String callback, long ms) throws InterruptedException {
        // A plain substring test on done, so any earlier callback with the same tag and name
        // counts as heard.
        BooleanSupplier heard = () -> done.contains("|" + ad + " " + callback);
        // Each round advances 100 ms of looper time and sleeps 20 ms of real time, so ms counts
        // looper time; a 3000 ms wait is at most 30 rounds.
        for (long t = 0; t < ms && !heard.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            idle(100);
        }
        // A timeout only prints a note; the test carries on, and later steps that depend on this
        // callback may then fail.
        if (!heard.getAsBoolean()) {
            System.out.println("[" + ad + "] (no " + callback + " within " + ms + " ms)");
        }
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms, running every task that falls due in that
        // span.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Prints each callback of a CAdView and of a video. */
    private class Printer implements CAdViewListener, CVideoPlayListener {
        private final String ad;

        Printer(String ad) {
            this.ad = ad;
        }

        public void onAdReady(AdMaterial m) { print(ad, "onAdReady price=" + m.price + " title=" + m.title); }
        public void onAdShow() { print(ad, "onAdShow"); }
        public void onAdSwitch() { print(ad, "onAdSwitch"); }
        public void onAdClick(String url) { print(ad, "onAdClick " + url); }
        public void onAdDismissed() { print(ad, "onAdDismissed"); }
        public void onAdFailed(String msg) { print(ad, "onAdFailed " + msg); }
        public void onAdSkip() { print(ad, "onAdSkip"); }
        public void onVideoPlayStart() { print(ad, "onVideoPlayStart"); }
        public void onVideoPlayPause() { print(ad, "onVideoPlayPause"); }
        public void onVideoPlayEnd() { print(ad, "onVideoPlayEnd"); }
        public void onVideoError() { print(ad, "onVideoError"); }
    }
}
