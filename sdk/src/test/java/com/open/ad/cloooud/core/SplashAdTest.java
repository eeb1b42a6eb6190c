/*
 * Tests the splash ad end to end under Robolectric. Each test uses serve to put an inventory and
 * its material files on the test server, builds a CAdView for a slot with adView and attaches it
 * to the activity. It then asserts on the listener strings gathered in events and on the tracking
 * paths the server recorded. bid and IMAGE compose the inventory JSON, and show waits for both the
 * show event and the first impression request before a test interacts with the view. Most tests
 * call settle before their final counts, so the counts are taken after pending work rather than
 * during it.
 */
package com.open.ad.cloooud.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest extends AdViewTestBase {

    /**
     * Builds one slot's inventory entry holding a single bid b1 at price 120, with the material
     * JSON spliced in. The impression URL carries __PRICE__, event 11 carries __DOWN_X__ and
     * __SHAKE__, and event 104 carries __UP_Y__, so tests read the substituted values back from
     * the recorded paths. {server} ends up as the server's base URL, as the assertions expect.
     */
    static String bid(String slot, String material) {
        return slot + ":{seatBid:{bid:[{id:'b1',price:120,title:'标题',landingUrl:'{server}/lp.html'," + material
                + ",imp:['{server}/t/imp?p=__PRICE__'],trackings:[{event:11,urls:['{server}/t/c11?x=__DOWN_X__&s=__SHAKE__']},"
                + "{event:104,urls:['{server}/t/c104?y=__UP_Y__']}]}]}}";
    }

    /**
     * Image material that the tests pair with an ad.png served 40 wide; the download test appends
     * more bid fields after it with a comma.
     */
    static final String IMAGE = "images:[{url:'{server}/material/ad.png'}]";

    /** A splash of slot "splash" in the activity, shown and its impression recorded. */
    SplashAdView show(CAdView adView) throws Exception {
        // Attaching the view starts the display. The second wait requires that the impression GET
        // has reached the server, so callers can count tracking requests from then on.
        activity.setContentView(adView);
        assertTrue(until(() -> events.contains("show")));
        assertTrue(until(() -> recorded("/t/imp").size() > 0, 0));
        return adView.splashAdView;
    }

    /**
     * Two bids are served, but only b1 may produce ready, the impression and the click. A tap must
     * report both click events with its coordinates, and exactly one dismissal must follow.
     */
    @Test
    public void imageSplashShowsReportsOnceClicksAndDismissesOnce() throws Exception {
        // The tail ']}]}}' of b1 closes its trackings, the bid, the bid list, seatBid and the
        // slot; replacing it with this text closes b1 and appends b2 at price 99 before closing
        // the list again.
        String second = "]},{id:'b2',price:99,images:[{url:'{server}/material/ad.png'}]}]}}"; // only the first bid shows
        serve("{" + bid("splash", IMAGE).replace("]}]}}", second) + "}", "ad.png", 40, 60);
        SplashAdView splash = show(adView(CAdType.SplashAd, "splash"));
        // The ready event comes first and carries b1's price 120, its title and the absolute image
        // URL.
        assertEquals("ready 120 标题 " + server.getBaseUrl() + "/material/ad.png", events.get(0));
        assertEquals(1, events.stream().filter(e -> e.startsWith("ready")).count());
        assertEquals(40, splash.imageView.getDrawable().getIntrinsicWidth());
        // The image is stretched to the ad view's width instead of keeping its 40 px intrinsic
        // width.
        assertEquals(splash.adView.getWidth(), splash.imageView.getWidth());

        // Offsets 5 and 7 put the tap inside the action button. The tracking URLs get these
        // coordinates truncated to int; for example, a button at x 100.0 gives x=105.
        float x = splash.actionButton.getX() + 5, y = splash.actionButton.getY() + 7;
        tap(splash.adView, x, y);
        assertTrue(until(() -> recorded("/t/c").size() == 2 && events.contains("click " + server.getBaseUrl() + "/lp.html")));
        // Event 104 is recorded before event 11, its URL gains &ishc=1, and __SHAKE__ becomes 0
        // for a tap.
        assertEquals(Arrays.asList("/t/c104?y=" + (int) y + "&ishc=1", "/t/c11?x=" + (int) x + "&s=0"), recorded("/t/c"));

        assertTrue(until(() -> events.contains("dismissed")));
        settle();
        // After settling there is exactly one impression, and __PRICE__ became b1's 120, not b2's
        // 99.
        assertEquals(Arrays.asList("/t/imp?p=120"), recorded("/t/imp"));
        assertEquals(1, Collections.frequency(events, "show"));
        assertEquals(1, Collections.frequency(events, "dismissed"));
    }

    @Test
    public void gifSplashShowsThroughTheGifView() throws Exception {
        // A .gif URL routes the material to gifView, while imageView is left INVISIBLE rather than
        // GONE.
        serve("{" + bid("splash", "images:[{url:'{server}/material/ad.gif'}]") + "}", "ad.gif", 30, 50);
        SplashAdView splash = show(adView(CAdType.SplashAd, "splash"));
        assertEquals(View.VISIBLE, splash.gifView.getVisibility());
        assertEquals(30, splash.gifView.getDrawable().getIntrinsicWidth());
        assertEquals(View.INVISIBLE, splash.imageView.getVisibility());
    }

    /** A video splash whose video arrives before display, played by the device to its end at 3 s. */
    void playVideoSplash(boolean videoListener) throws Exception {
        // Every player created is collected, and any source reports a 3000 ms duration. This way
        // the test drives the first player itself, and the video ends 3 s after it starts.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        serve("{" + bid("splash", "video:{url:'{server}/material/v.mp4',coverUrl:'{server}/material/c.png',duration:3}") + "}",
                "c.png", 40, 60, "v.mp4", new byte[]{0, 0, 0, 24});
        CAdView adView = adView(CAdType.SplashAd, "splash");
        // With null, a host that has no video listener must still get the dismissal at the video's
        // end.
        if (!videoListener) adView.setVideoListener(null); // as README and the example use it
        SplashAdView splash = adView.splashAdView;
        // The host puts the splash on screen once the video is there; the cover is under it.
        assertTrue(until(() -> splash.videoView != null, 0));
        assertEquals(40, splash.imageView.getDrawable().getIntrinsicWidth());
        activity.setContentView(adView);
        // The device's part: the surface appears, the player prepares and renders its first frame.
        ((TextureView) splash.videoView.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        // Runs the main-thread work queued by the surface callback before rendering start is
        // signalled.
        ShadowLooper.idleMainLooper();
        // Timing starts at the render-start info event, which is the point the 3000 ms assertion
        // measures from; a dismissal near 5000 ms would miss the 200 ms tolerance.
        long started = SystemClock.uptimeMillis();
        shadowOf(players.get(0)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(splash.videoView.isShown());
        assertTrue(until(() -> events.contains("dismissed")));
        assertEquals(3000, SystemClock.uptimeMillis() - started, 200); // the video's end, not the 5 s countdown
        settle();
        assertEquals(Arrays.asList("/t/imp?p=120"), recorded("/t/imp"));
    }

    @Test
    public void videoArrivingBeforeDisplayPlaysOverTheCoverAndItsEndDismissesOnce() throws Exception {
        // subList(1, …) drops the leading ready event. With the listener set, video start is heard
        // before show, and video end before dismissed.
        playVideoSplash(true);
        assertEquals(Arrays.asList("video start", "show", "video end", "dismissed"), events.subList(1, events.size()));
    }

    @Test
    public void videoSplashWithoutVideoListenerDismissesAtItsEnd() throws Exception {
        // Without the video listener only show and dismissed follow ready, so the dismissal does
        // not depend on that listener.
        playVideoSplash(false);
        assertEquals(Arrays.asList("show", "dismissed"), events.subList(1, events.size()));
    }

    /**
     * A download action makes the tap open the confirm dialog. Closing the dialog must not start a
     * skip countdown, and destroying the view after the splash dismissed itself must not dismiss
     * again.
     */
    @Test
    public void downloadDialogClosedThenSplashDestroyedDismissesOnce() throws Exception {
        serve("{" + bid("splash", IMAGE + ",action:'DOWNLOAD',appDownLoadUrl:'{server}/app.apk'") + "}", "ad.png", 40, 60);
        CAdView adView = adView(CAdType.SplashAd, "splash");
        SplashAdView splash = show(adView);
        tap(splash.adView, splash.actionButton.getX() + 5, splash.actionButton.getY() + 7);
        assertTrue(until(() -> splash.downloadDialog != null && splash.downloadDialog.isShowing(), 0));
        // The dialog's window handler runs on the main looper, so the dialog was built on the main
        // thread.
        assertSame(Looper.getMainLooper(), splash.downloadDialog.getWindow().getDecorView().getHandler().getLooper());
        splash.downloadDialog.dismiss();
        // Two seconds of main-looper time pass after the dialog closes; skipSeconds still being 5
        // shows that nothing counted it down.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(5, splash.skipSeconds); // the countdown view drives it: no skip countdown starts
        assertTrue(until(() -> events.contains("dismissed")));
        adView.destroy();
        settle();
        assertEquals(1, Collections.frequency(events, "dismissed"));
    }

    @Test
    public void destroyedBeforeItsCountdownEndsItNeverDismisses() throws Exception {
        serve("{" + bid("splash", IMAGE) + "}", "ad.png", 40, 60);
        // The view is destroyed right after show, while its countdown still has time left, and no
        // dismissed event may follow even after settle.
        ShadowChoreographer.setPaused(true); // the countdown's frames come only as the clock moves
        CAdView adView = adView(CAdType.SplashAd, "splash");
        activity.setContentView(adView);
        assertTrue(until(() -> events.contains("show")));
        adView.destroy();
        settle();
        assertFalse(events.contains("dismissed"));
    }

    @Test
    public void videoAfterFourSecondsIsDroppedAndCoverWithoutVideoFails() throws Exception {
        // Slot splash shows normally, and slot nourl has a video with only a cover URL. The v.mp4
        // file is served for the direct VideoDownloadTask runs below.
        serve("{" + bid("splash", IMAGE) + "," + bid("nourl", "video:{coverUrl:'{server}/material/ad.png'}") + "}",
                "ad.png", 40, 60, "v.mp4", new byte[]{1});
        SplashAdView splash = show(adView(CAdType.SplashAd, "splash"));
        String url = server.getBaseUrl() + "/material/v.mp4";
        // run() is called on the test thread. With showTime 4000 ms in the past the video arrives
        // too late and videoResponse stays null. At 3000 ms it is accepted, which puts the cutoff
        // above 3 s and no later than 4 s.
        splash.showTime = System.currentTimeMillis() - 4000;
        new VideoDownloadTask(splash, url, new File(activity.getCacheDir(), "late.mp4"), splash.bid).run();
        ShadowLooper.idleMainLooper();
        assertNull(splash.videoResponse);
        splash.showTime = System.currentTimeMillis() - 3000;
        new VideoDownloadTask(splash, url, new File(activity.getCacheDir(), "late.mp4"), splash.bid).run();
        ShadowLooper.idleMainLooper();
        assertNotNull(splash.videoResponse);

        // Clearing events leaves the nourl outcome as the only entry: the missing video URL fails
        // the response instead of showing the cover.
        events.clear();
        activity.setContentView(adView(CAdType.SplashAd, "nourl"));
        assertTrue(until(() -> !events.isEmpty()));
        settle();
        assertEquals(Arrays.asList("failed response error:video_url is null"), events);
    }

    @Test
    public void missingBidAndSilentServerFail() throws Exception {
        // An empty inventory has no slot none, which gives the BidList error. After server.stop no
        // bid response arrives at all. Both messages end with a space, and contains matches them
        // exactly.
        serve("{}");
        adView(CAdType.SplashAd, "none");
        assertTrue(until(() -> events.contains("failed no ad returned,error_code: BidList is null ")));
        server.stop();
        adView(CAdType.SplashAd, "none");
        assertTrue(until(() -> events.contains("failed request ad failed,error_code: bidResponse is null ")));
    }

    @Test
    public void shakeOverTheLevelClicksOnce() throws Exception {
        serve("{" + bid("splash", IMAGE) + "}", "ad.png", 40, 60);
        // The accelerometer is added to the shadow SensorManager before the ad view is created,
        // with shaking enabled at level 20. The button then shows the shake prompt and the shake
        // hint is visible.
        SensorManager sensors = activity.getApplicationContext().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CAdView adView = adView(CAdType.SplashAd, "splash");
        adView.setShakeEnable(true);
        adView.setShakeLevel(20);
        SplashAdView splash = show(adView);
        assertEquals("摇一摇或点击跳转详情页", splash.actionButton.getText().toString());
        assertTrue(splash.shakeHintLayout.isShown());

        // Three readings are sent back to back, and however many of them pass level 20, the splash
        // must produce only one click.
        for (float z : new float[]{29f, 31f, 40f}) { // beyond gravity: about 19, 21, 30 m/s²
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).setTimestamp(1).build());
        }
        assertTrue(until(() -> events.contains("click " + server.getBaseUrl() + "/lp.html")));
        settle();
        assertEquals(1, Collections.frequency(events, "click " + server.getBaseUrl() + "/lp.html"));
        // A shake has no touch point, so both coordinate macros become 0 and __SHAKE__ becomes 1;
        // the hint is hidden after the click.
        assertEquals(Arrays.asList("/t/c104?y=0&ishc=1", "/t/c11?x=0&s=1"), recorded("/t/c"));
        assertFalse(splash.shakeHintLayout.isShown());
    }
}
