/*
 * Runs the reward video from AdManager.loadRewardVideo through CRewardVideoActivity against
 * AdServerStub. load writes a cover, a video file and a one-bid inventory in which every tracking
 * goes to /t?e=<event>, then waits for the loaded callback. show builds the activity from the
 * intent that showRewardVideo starts and signals prepare and render start to the video view. Tests
 * then advance the main-looper clock with idle, tap views found by their text and count recorded
 * requests after settle. AdManager and AdHelper hold static state, which stop resets after each
 * test.
 */
package com.open.ad.cloooud.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdManager;
import com.open.ad.polyunion.HttpClientHolder2;
import com.open.ad.polyunion.TaskExecutor2;
import com.open.ad.stub.AdServerStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.Dispatcher;

/** The reward video, from AdManager's load through CRewardVideoActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback strings from listener in arrival order; CopyOnWriteArrayList lets any thread add
     * while the test reads.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * The player handed to the video view's prepared, info and completion listeners.
     */
    final MediaPlayer player = new MediaPlayer();
    AdServerStub server;
    /**
     * show sets controller, activity and video, and replaces them when a test shows a second ad.
     */
    ActivityController<CRewardVideoActivity> controller;
    CRewardVideoActivity activity;
    ShadowVideoView video;

    final AdManager.RewardVideoListener listener = new AdManager.RewardVideoListener() {
        public void onAdLoaded() { heard.add("loaded"); }
        public void onAdFailed(String msg) { heard.add("failed " + msg); }
        public void onVideoStart() { heard.add("start"); }
        public void onAdClicked(String url) { heard.add("click " + url); }
        public void onReward() { heard.add("reward"); }
        public void onVideoError(String msg) { heard.add("error " + msg); }
    };

    @After
    public void stop() {
        AdManager.reset();
        AdHelper.setServerUrl(null);
        // server is still null in a test that never called load.
        if (server != null) {
            server.stop();
        }
    }

    /** Loads slot "reward" (an 8 s video; action 1 downloads) from the stand-in through AdManager. */
    void load(int action, boolean shake) throws Exception {
        heard.clear();
        File dir = tmp.newFolder();
        // An 8×4 PNG, written with ImageIO, serves as both the cover and the app icon.
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Files.write(new File(dir, "c.png").toPath(), png.toByteArray());
        // The video bytes are not played; the countdown's 8 s comes from the bid's duration and
        // from setDuration in show.
        Files.write(new File(dir, "v.mp4").toPath(), "mp4 bytes".getBytes(StandardCharsets.UTF_8));
        StringBuilder trackings = new StringBuilder();
        // Each event gets its own URL /t?e=N, so reported(N) counts exactly that event. For
        // example, event 104 records /t?e=104, while /t?e=104&ishc=1 is counted only through sent.
        for (int e : new int[]{10, 11, 100, 101, 102, 103, 104, 105, 110, 113}) {
            trackings.append(trackings.length() > 0 ? "," : "").append("{event:" + e + ",urls:['{server}/t?e=" + e + "']}");
        }
        // ext gives the end button text 去看看 and iconstarttime 1. The checkpoints at 0.25 and 0.55
        // of the video report to cp25 and cp55.
        String bid = "{id:'r1',price:300,title:'奖励',desc:'描述',action:" + action
                + ",landingUrl:'{server}/lp',appDownLoadUrl:'{server}/app.apk',app:{name:'应用',iconUrl:'{server}/material/c.png'},"
                + "video:{url:'{server}/material/v.mp4',coverUrl:'{server}/material/c.png',duration:8,"
                + "ext:'{\"endbutton\":\"去看看\",\"iconstarttime\":1}',"
                + "checkpoints:'[{\"checkpoint\":0.25,\"urls\":[\"{server}/cp25\"]},{\"checkpoint\":0.55,\"urls\":[\"{server}/cp55\"]}]'},"
                + "trackings:[" + trackings + "]}";
        File inventory = tmp.newFile();
        Files.write(inventory.toPath(), ("{reward:{seatBid:{bid:[" + bid + "]}}}").getBytes(StandardCharsets.UTF_8));
        server = AdServerStub.start(inventory, dir);
        AdHelper.setServerUrl(server.getBidUrl());
        AdManager.getInstance().loadRewardVideo(app, "reward", false, shake, 5, listener);
        // Fails the test unless onAdLoaded is heard within 5 s.
        waitFor(() -> heard.contains("loaded"));
    }

    /** Shows the loaded ad with the intent AdManager starts; the device prepares the video and renders. */
    void show() {
        // showRewardVideo starts an activity on the application, and the test builds
        // CRewardVideoActivity from that intent itself.
        AdManager.getInstance().showRewardVideo(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(CRewardVideoActivity.class, intent).setup();
        activity = controller.get();
        video = shadowOf(activity.videoView);
        // The shadow video view has no media to measure, so it is given the ad's 8 s.
        video.setDuration(8000);
        // The accelerometer is added before the video is prepared, for the shake test.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Prepare and render start are signalled by hand; idle(0) runs what they posted without
        // moving the clock.
        video.getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idle(0);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due in that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test if done does not hold within until's 5 s.
        assertTrue(ClickThroughPagesTest.until(done));
    }

    int sent(String pathAndQuery) {
        // Counts exact matches only, so a path with an extra query parameter is counted
        // separately.
        return Collections.frequency(server.getRecorded(), pathAndQuery);
    }

    int reported(int event) {
        return sent("/t?e=" + event);
    }

    /** Waits until the tasks handed to TaskExecutor2 have run and the tracking GETs they and the main thread sent have arrived. */
    static void settle() throws InterruptedException {
        // The latch counts down when TaskExecutor2 reaches this task, within 10 s. Then the
        // dispatcher of HttpClientHolder2's OkHttp client is polled until no call is queued or
        // running.
        CountDownLatch drained = new CountDownLatch(1);
        TaskExecutor2.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        Dispatcher calls = HttpClientHolder2.getClient().dispatcher();
        waitFor(() -> calls.queuedCallsCount() + calls.runningCallsCount() == 0);
    }

    /** The view showing text under root. */
    static TextView find(View root, String text) {
        // Searches depth first, parent before children. The first view whose whole text equals
        // text wins, and null means none matched.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text, or the view around it that takes the tap. */
    static void tap(View root, String text) {
        // Climbs from the text to the first ancestor with a click listener; a missing text or no
        // clickable ancestor makes it throw.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static boolean back(CRewardVideoActivity activity) {
        // Down then up form one back press; the result tells whether the activity chose to finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return activity.isFinishing();
    }

    @Test
    public void playsTheCachedVideoToTheRewardAndTheEndCard() throws Exception {
        load(0, false);
        // The bid request must declare adType 4.
        assertTrue(server.getBidRequests().get(0).contains("\"adType\":4"));
        show();
        // The video view plays a cached file, which must exist now and be deleted once the
        // activity is destroyed.
        File cached = new File(video.getVideoPath());
        assertTrue(cached.getAbsolutePath(), cached.isFile());
        assertEquals("8秒", activity.durationText.getText().toString());
        assertNotNull(find(activity.rootLayout, "关闭广告"));
        // After 1 s, matching iconstarttime 1, appInfoBar is attached, and back is refused while
        // the video plays.
        idle(1000);
        assertNotNull(activity.appInfoBar.getParent());
        assertFalse(back(activity));

        // 8200 ms outruns the 8 s countdown, which then reads 0秒; completion is signalled by hand
        // afterwards.
        idle(8200);
        assertEquals("0秒", activity.durationText.getText().toString());
        video.getOnCompletionListener().onCompletion(player);
        idle(0);
        assertTrue(heard.contains("start"));
        assertTrue(heard.contains("reward"));
        // Each playback tracking and each checkpoint URL is sent exactly once.
        settle();
        assertEquals(1, reported(10));
        assertEquals(1, reported(100));
        assertEquals(1, reported(101));
        assertEquals(1, reported(102));
        assertEquals(1, reported(103));
        assertEquals(1, sent("/cp25"));
        assertEquals(1, sent("/cp55"));
        assertEquals(1, reported(105));
        assertEquals(2, reported(104)); // the countdown's end and the completion

        // The end card: its button reports 11 and 104 (ishc) and opens the landing page.
        tap(activity.rootLayout, "去看看");
        // The end button reports 104 with ishc=1 and reports 11, and opens the landing page in a
        // started activity whose url extra is /lp.
        waitFor(() -> sent("/t?e=104&ishc=1") == 1);
        settle();
        assertEquals(1, reported(11));
        String lp = server.getBaseUrl() + "/lp";
        assertTrue(heard.contains("click " + lp));
        assertEquals(lp, shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        // Once the end card is showing, back finishes the activity.
        assertTrue(back(activity));
        controller.pause().stop().destroy();
        assertFalse(cached.exists());
    }

    @Test
    public void finishesWithoutAdDataAndLeavesTheVolume() {
        // Without an intent the activity finishes at once, and the volume of 7 is still 7 after
        // destroy.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ActivityController<CRewardVideoActivity> empty = Robolectric.buildActivity(CRewardVideoActivity.class).setup();
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void closeBeforeTheEndAsksFirst() throws Exception {
        load(0, false);
        show();
        // After 2 s, tapping close pauses the video and opens exitPopup. The countdown stays
        // frozen through the 3 s that follow, and event 110 is reported.
        idle(2000);
        tap(activity.rootLayout, "关闭广告");
        PopupWindow popup = activity.exitPopup;
        assertTrue(popup.isShowing());
        assertFalse(activity.videoView.isPlaying());
        String left = activity.durationText.getText().toString();
        idle(3000);
        assertEquals(left, activity.durationText.getText().toString());
        settle();
        assertTrue(reported(110) > 0);

        // Continuing resumes play. For example, from 8 s, 2 s played leave 6, and 1.1 s more reach
        // 5秒.
        tap(popup.getContentView(), "继续观看");
        assertFalse(popup.isShowing());
        assertTrue(activity.videoView.isPlaying());
        idle(1100);
        assertEquals("5秒", activity.durationText.getText().toString());

        // Closing again and confirming in the popup finishes the activity, reports 113 and 105
        // once each, and grants no reward.
        tap(activity.rootLayout, "关闭广告");
        tap(activity.exitPopup.getContentView(), "关闭广告");
        assertTrue(activity.isFinishing());
        settle();
        assertEquals(1, reported(113));
        assertEquals(1, reported(105));
        assertFalse(heard.contains("reward"));
    }

    @Test
    public void tapOpensTheDownloadDialogAndASlideTheLandingPageOnce() throws Exception {
        // Part one uses a download ad (action 1): a tap anywhere on rootLayout opens
        // CDownloadConfirmDialog on the main looper and reports the click with the apk URL.
        load(1, false);
        show();
        activity.rootLayout.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CDownloadConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertSame(Looper.getMainLooper(), activity.downloadDialog.getWindow().getDecorView().getHandler().getLooper());
        assertTrue(heard.contains("click " + server.getBaseUrl() + "/app.apk"));
        settle();
        assertEquals(1, reported(11));
        // The first activity is torn down and its server stopped before load starts a second one,
        // because stop only stops the latest server.
        controller.pause().stop().destroy();
        server.stop();

        load(0, false);
        show();
        long t = SystemClock.uptimeMillis();
        // Four points at x 300 from y 100 to 220, 50 ms apart, form down, move, move, up: a 120 px
        // downward slide over 150 ms.
        float[] ys = {100, 140, 180, 220};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.rootLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 300, ys[i], 0));
        }
        waitFor(() -> sent("/t?e=11") == 1);
        settle();
        assertEquals(1, reported(11));
        // The slide opens the landing page exactly once; a second started activity would fail
        // assertNull.
        assertEquals(server.getBaseUrl() + "/lp", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aShakeClicksOnce() throws Exception {
        // With shake on, bottomAdLayout is visible. Two readings of 30 on x with gravity on z must
        // make a single click, after which the layout is GONE.
        load(0, true);
        show();
        assertEquals(View.VISIBLE, activity.bottomAdLayout.getVisibility());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30, 0, 9.8f}).build());
        }
        waitFor(() -> sent("/t?e=11") == 1);
        settle();
        assertEquals(1, reported(11));
        assertEquals(View.GONE, activity.bottomAdLayout.getVisibility());
    }

    @Test
    public void pauseAndResumeStopAndRestartVideoAndTimers() throws Exception {
        load(0, false);
        show();
        // After 1 s of play, pause stops the video and shows thumbView, and the countdown holds at
        // 7 through 3 s in the background.
        idle(1000);
        controller.pause();
        assertFalse(activity.videoView.isPlaying());
        assertEquals(View.VISIBLE, activity.thumbView.getVisibility());
        idle(3000);
        assertEquals("7秒", activity.durationText.getText().toString());

        // Back from the background the player is opened again; prepared, it plays on.
        controller.resume();
        // Resume opens the player again, so prepare and render start are signalled again. 1.1 s
        // later the countdown reads 6, and event 100 has been reported once for each start.
        video.getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(activity.videoView.isPlaying());
        assertEquals(View.INVISIBLE, activity.thumbView.getVisibility());
        idle(1100);
        assertEquals("6秒", activity.durationText.getText().toString());
        settle();
        assertEquals(2, reported(100));
    }
}
