/*
 * Robolectric tests for the native video path. They run from the bid request against a local stub
 * server through loading, playback, the end page, download and tracking reports, to
 * NativeVideoLayout's play and pause driven by scrolling and focus. setUp writes a cover, a tiny
 * video and a two-slot inventory, points AdHelper at the stub and makes every video 10 s long.
 * Helpers load an ad, put a view on screen, supply the surface and first frame as the device
 * would, and wait for tracking hits. Each test then checks events, views and recorded urls.
 */
package com.open.ad.cloooud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.open.ad.cloooud.api.listener.CNativeAdsListener;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.cloooud.view.CAppActivity;
import com.open.ad.cloooud.view.CDownloadConfirmDialog;
import com.open.ad.cloooud.view.NativeVideoLayout;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.NativeAdRequest;
import com.open.ad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Serves the inventory and material files, and records bid requests and tracking hits.
     */
    private AdServerStub server;
    private Activity activity;
    private LinearLayout root;
    /**
     * Every MediaPlayer in creation order, so the last entry is the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Listener answers in arrival order, each a response list or a failure message.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * The request made last, kept so tests can call reportEvent on it.
     */
    private NativeAdRequest lastRequest;

    @Before
    public void setUp() throws Exception {
        File material = tmp.newFolder("material");
        // A 16 by 9 image for the cover.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", new File(material, "c.png"));
        // Only four bytes: ShadowMediaPlayer's media info, not the file, decides the duration.
        Files.write(new File(material, "v.mp4").toPath(), new byte[]{0, 0, 0, 24});
        File inventory = tmp.newFile("inventory.json");
        // Slot nat gets an OPEN bid and slot app a DOWNLOAD bid; any other slot has no bids.
        Files.write(inventory.toPath(), ("{\"nat\":" + bid("OPEN") + ",\"app\":" + bid("DOWNLOAD") + "}")
                .getBytes(StandardCharsets.UTF_8));
        server = AdServerStub.start(inventory, material);
        // From here on the SDK sends its bid requests to the stub.
        AdHelper.setServerUrl(server.getBidUrl());
        // The device's part: every video lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Records each player the SDK creates so tests can drive it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain column as content, into which show adds views.
        activity.setContentView(root = new LinearLayout(activity));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String bid(String action) {
        StringBuilder trackings = new StringBuilder();
        // One tracking url per event code, each url naming its code, so awaitTrackings can tell
        // which events fired.
        for (int e : new int[]{10, 11, 100, 104, 105}) {
            trackings.append(trackings.length() > 0 ? "," : "").append("{\"event\":").append(e).append(",\"urls\":[\"{server}/t?e=").append(e).append("\"]}");
        }
        return "{\"seatBid\":{\"bid\":[{\"id\":\"b1\",\"price\":100,\"action\":\"" + action + "\","
                + "\"landingUrl\":\"{server}/landing\",\"appDownLoadUrl\":\"{server}/app.apk\",\"app\":{\"name\":\"Game\"},"
                + "\"video\":{\"url\":\"{server}/material/v.mp4\",\"coverUrl\":\"{server}/material/c.png\",\"duration\":10},"
                + "\"trackings\":[" + trackings + "]}]}}";
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Idles the main looper between polls, because answers and posted work run there; fails
        // after 15 s.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private NativeAdRequest request(String slot, int timeout, int retryCount) {
        NativeAdRequest request = lastRequest = new NativeAdRequest(activity, slot, 5, timeout, retryCount);
        request.load(new CNativeAdsListener() { // each answer is checked to come on the main thread
            public void onAdLoaded(List<CNativeVideoResponse> responses) { results.add(main(responses)); }
            public void onAdFailed(String msg) { results.add(main(msg)); }
        });
        return request;
    }

    private static Object main(Object result) {
        // Fails the test inside the callback if the callback ran on another thread.
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        return result;
    }

    @SuppressWarnings("unchecked")
    private CNativeVideoResponse load(String slot, List<String> events) throws Exception {
        // Uses a 10 s timeout and no retry; the first ad of the first answer is taken.
        request(slot, 10000, 0);
        await(() -> !results.isEmpty());
        CNativeVideoResponse response = ((List<CNativeVideoResponse>) results.remove(0)).get(0);
        response.setNativeVideoActionListener(new CNativeVideoResponse.NativeVideoActionListener() {
            public void onVideoReadyPlay() { events.add("ready"); }
            public void onVideoStartPlay() { events.add("start"); }
            public void onVideoPlayPause() { events.add("pause"); }
            public void onVideoPlayComplete() { events.add("complete"); }
            public void onVideoError(String msg) { events.add("error"); }
        });
        return response;
    }

    private CNativeVideoView show(CNativeVideoResponse response, List<String> events) {
        CNativeVideoView view = new CNativeVideoView(activity);
        // Adds the view to the column at 160 by 90 px.
        root.addView(view, new LinearLayout.LayoutParams(160, 90));
        view.setVideoSource(response, new CVideoPlayListener() {
            public void onVideoPlayStart() { events.add("onStart"); }
            public void onVideoPlayPause() { events.add("onPause"); }
            public void onVideoPlayEnd() { events.add("onEnd"); }
            public void onVideoError() { events.add("onError"); }
        });
        return view;
    }

    // The device's part: the TextureView's surface appears, then the player prepares.
    private MediaPlayer giveSurface(CNativeVideoView view) {
        // Child 0 is the TextureView. Its listener is told the surface is available, as the device
        // would.
        TextureView texture = (TextureView) view.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Idling 300 ms lets the posted preparation run and create the player.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return players.get(players.size() - 1);
    }

    private static void firstFrame(MediaPlayer player) {
        // Tells the player's info listener that rendering has started.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string.
     */
    private static View text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void awaitTrackings(String... expected) throws Exception {
        // Waits until at least as many hits have arrived as are expected.
        await(() -> server.getRecorded().size() >= expected.length);
        // A short pause lets any extra hits arrive, so an unexpected one fails the comparison.
        Thread.sleep(200);
        List<String> recorded = new ArrayList<>(server.getRecorded());
        // Both sides are sorted, so the order of arrival does not matter.
        Collections.sort(recorded);
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), recorded);
        // Cleared so the next call sees only new hits.
        server.getRecorded().clear();
    }

    @Test
    public void nativeVideoLoadsAndPlaysToItsEndPage() throws Exception {
        List<String> events = new ArrayList<>();
        CNativeVideoResponse response = load("nat", events);
        // The bid request names the slot.
        assertTrue(server.getBidRequests().get(0).contains("\"slotId\":\"nat\""));
        // The cover was fetched and the video cached to a file during the load.
        assertNotNull(response.getFrameBitmap());
        assertTrue(new File(response.getVideoFilePath()).isFile());

        CNativeVideoView view = show(response, events);
        MediaPlayer player = giveSurface(view);
        view.getChildAt(2).performClick(); // the play button
        firstFrame(player);
        assertTrue(view.isPlaying());
        // 10 s is the whole video, so it plays to completion.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The action listener and the play listener interleave: ready and start come first, then
        // the end from both.
        assertEquals(Arrays.asList("ready", "start", "onStart", "onEnd", "complete"), events.subList(0, 5));
        View details = text(view, "查看详情");
        // The end page holding the details button is on screen.
        assertTrue(((View) details.getParent().getParent()).isShown());
        ((View) details.getParent()).performClick();
        // Clicking details opens CAppActivity.
        assertEquals(CAppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Reports event 10 for ad 0 of the last request.
        lastRequest.reportEvent(10, 0);
        // The 105 hit carries the begin and end seconds, here 0 to 10, and auto=0 because autoplay
        // was off.
        awaitTrackings("/t?e=100", "/t?e=105&type=1&auto=0&begin=0&end=10", "/t?e=104",
                "/t?e=11", "/t?e=104&ishc=1", "/t?e=10");
    }

    @Test
    public void requestRetriesThenFailsWithTheReason() throws Exception {
        // Slot none has no bids, and retryCount 2 allows three attempts.
        request("none", 10000, 2);
        await(() -> !results.isEmpty());
        assertEquals("no ad returned,error_code: BidList is null ", results.remove(0));
        // Three requests reached the stub: the first one plus two retries.
        assertEquals(3, server.getBidRequests().size());

        // With no server url, the request yields no response and therefore the other message.
        AdHelper.setServerUrl(null);
        request("nat", 10000, 0);
        await(() -> !results.isEmpty());
        assertEquals("bidResponse is null", results.remove(0));
    }

    @Test
    public void requestTimesOutOnceAndReleaseSilencesIt() throws Exception {
        // This socket accepts connections but never answers, so every request hangs until its
        // timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AdHelper.setServerUrl("http://127.0.0.1:" + silent.getLocalPort() + "/bid");
            // Released before its 500 ms timeout, so it must never answer.
            request("nat", 500, 3).release();
            request("nat", 1000, 3);
            // At 999 ms neither request has answered.
            ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
            assertTrue(results.isEmpty());
            // At 1001 ms only the second request's timeout has answered, and exactly once.
            ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
            assertEquals(Collections.singletonList("request timeout"), results);
        }
    }

    @Test
    public void aViewKeepsOnePlayerAndWaitsForASurfaceOnlyWhileAttached() throws Exception {
        List<String> events = new ArrayList<>();
        CNativeVideoResponse response = load("nat", events);
        CNativeVideoView view = show(response, events);
        ((TextureView) view.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Runs the preparation directly, as the view's handler would.
        view.prepareVideoThread.run();
        view.prepareVideoThread.run(); // again before the first player is prepared
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The second run did not create another player.
        assertEquals(1, players.size());

        // This view is never added to a window.
        CNativeVideoView detached = new CNativeVideoView(activity);
        detached.setVideoSource(response, view.mPlayListener);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A view without a window does not keep scheduling preparation while it waits for a
        // surface.
        assertFalse(detached.mHandler.hasCallbacks(detached.prepareVideoThread));
    }

    @Test
    public void oneVideoPlaysAtATimeMutesAndTellsErrors() throws Exception {
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        CNativeVideoView a = show(load("nat", first), first);
        CNativeVideoView b = show(load("app", second), second);
        MediaPlayer pa = giveSurface(a);
        MediaPlayer pb = giveSurface(b);
        // Plays a for 3 s.
        a.playVideo(false);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Starting b must pause a.
        b.playVideo(false);
        assertFalse(a.isPlaying());
        assertTrue(b.isPlaying());
        assertEquals("pause", first.get(first.size() - 1));
        // a's pause reports the 0 to 3 s span it played.
        awaitTrackings("/t?e=105&type=1&auto=0&begin=0&end=3");

        firstFrame(pb);
        // Child 3 is the voice button, shown once the first frame has rendered.
        View voice = b.getChildAt(3);
        assertTrue(voice.isShown());
        // The video starts muted: one click sets the volume to 1, and a second click sets it back
        // to 0.
        voice.performClick();
        assertEquals(1f, shadowOf(pb).getLeftVolume(), 0f);
        voice.performClick();
        assertEquals(0f, shadowOf(pb).getLeftVolume(), 0f);
        assertFalse(pa.isPlaying());
        int n = second.size();
        // A player error reaches the action listener first, then the play listener.
        shadowOf(pb).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(Arrays.asList("error", "onError"), second.subList(n, n + 2));
    }

    @Test
    public void appAdAutoPlaysOffersDownloadAndReplays() throws Exception {
        List<String> events = new ArrayList<>();
        CNativeVideoResponse response = load("app", events);
        // With auto play, the view starts as soon as the surface is ready, with no click.
        response.setAutoPlay(true);
        CNativeVideoView view = show(response, events);
        MediaPlayer player = giveSurface(view);
        assertTrue(view.isPlaying());
        firstFrame(player);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // At the end, the app ad's end page offers a download.
        View download = text(view, "立即下载");
        ((View) download.getParent()).performClick();
        // Download opens the confirmation dialog rather than downloading at once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CDownloadConfirmDialog);
        // auto=1 marks this play as automatic.
        awaitTrackings("/t?e=100", "/t?e=105&type=1&auto=1&begin=0&end=10", "/t?e=104",
                "/t?e=11", "/t?e=104&ishc=1");

        ((View) text(view, "重播").getParent()).performClick();
        // Replay creates a new player.
        MediaPlayer again = players.get(players.size() - 1);
        assertNotSame(player, again);
        assertTrue(again.isPlaying());
        firstFrame(again);
        // The end page's download button is hidden while the replay runs.
        assertFalse(download.isShown());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        view.pauseVideo();
        // The replay's pause after 4 s reports its own 0 to 4 span, with a different type value.
        awaitTrackings("/t?e=100", "/t?e=105&type=3&auto=1&begin=0&end=4");
    }

    @Test
    public void layoutPlaysTheSharedVideoWhileMostlyOnScreen() throws Exception {
        // The layout takes the shared view when page attaches it.
        NativeVideoLayout layout = new NativeVideoLayout(activity);
        ScrollView scroll = page(load("nat", new ArrayList<>()), layout);
        LinearLayout column = (LinearLayout) scroll.getChildAt(0);
        // The view the layout holds after being attached.
        CNativeVideoView shared = (CNativeVideoView) layout.getChildAt(0);
        giveSurface(shared);
        int top = layout.getTop();
        int height = scroll.getHeight();
        // The layout sits below the first screen, so it does not play yet.
        assertFalse(shared.isPlaying());

        scrollTo(scroll, top + 400 - height + 10); // 390 px of 400 on screen
        assertTrue(shared.isPlaying());
        // At 75% on screen the video pauses, so the play threshold lies above that.
        scrollTo(scroll, top + 400 - height + 100); // 300 px: paused
        assertFalse(shared.isPlaying());
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true); // back in front: still paused
        assertFalse(shared.isPlaying());
        scrollTo(scroll, top - 10); // all of it: resumed
        assertTrue(shared.isPlaying());

        // Losing window focus pauses the video, and regaining it resumes what focus paused.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertFalse(shared.isPlaying());
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        assertTrue(shared.isPlaying());
        // While hidden, the layout keeps its video paused even when focus returns.
        layout.setVisibility(View.INVISIBLE);
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        assertFalse(shared.isPlaying());
        layout.setVisibility(View.VISIBLE);
        assertTrue(shared.isPlaying());

        // Removing the layout stops the video and gives up the shared view.
        column.removeView(layout);
        assertFalse(shared.isPlaying());
        assertEquals(0, layout.getChildCount());
        NativeVideoLayout next = new NativeVideoLayout(activity);
        column.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        // The next layout gets a different view instance.
        assertNotSame(shared, next.getChildAt(0));
    }

    @Test
    public void ofTwoLayoutsTheOneThatTookTheViewPlaysAndTheOtherLetsItBe() throws Exception {
        List<String> events = new ArrayList<>();
        NativeVideoLayout first = new NativeVideoLayout(activity), second = new NativeVideoLayout(activity);
        ScrollView scroll = page(load("nat", events), first, second);
        CNativeVideoView shared = (CNativeVideoView) second.getChildAt(0); // attached last, it took the view
        assertEquals(0, first.getChildCount());
        // The layout without the view does not count itself as playing.
        assertFalse(first.isPlaying);
        giveSurface(shared);
        scrollTo(scroll, second.getTop() - 10);
        assertTrue(shared.isPlaying());
        // Scrolling a little further changes nothing: there is no pause and no restart.
        scrollTo(scroll, second.getTop() - 20);
        assertTrue(shared.isPlaying());
        // The first layout, off screen, never paused the shared view.
        assertFalse(events.contains("pause"));
    }

    @Test
    public void aLayoutHiddenAtFirstPlaysOnceShown() throws Exception {
        NativeVideoLayout layout = new NativeVideoLayout(activity);
        // Gone when it is attached to the window.
        layout.setVisibility(View.GONE);
        ScrollView scroll = page(load("nat", new ArrayList<>()), layout);
        layout.setVisibility(View.VISIBLE);
        giveSurface((CNativeVideoView) layout.getChildAt(0));
        scrollTo(scroll, layout.getTop() - 10);
        // Once shown and scrolled into view, it plays.
        assertTrue(((CNativeVideoView) layout.getChildAt(0)).isPlaying());
    }

    /** The activity's scrolling page: each layout, 400 px tall and showing response, after 2000 px of content; 2000 px after the last. */
    private ScrollView page(CNativeVideoResponse response, NativeVideoLayout... layouts) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        for (NativeVideoLayout layout : layouts) {
            layout.setVideoResponse(response);
            // A 2000 px spacer pushes each layout below the first screen.
            column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
            column.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        }
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        scroll.addView(column);
        activity.setContentView(scroll);
        // Runs the pending layout and attach work.
        shadowOf(Looper.getMainLooper()).idle();
        return scroll;
    }

    // The device's part: its next frame tells the tree's scroll listeners.
    private static void scrollTo(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, hence the reflection call.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Lets the posted play or pause decisions run before the test makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
