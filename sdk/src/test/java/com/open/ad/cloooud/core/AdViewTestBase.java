/*
 * Sets up Robolectric tests of CAdView against a local AdServerStub: serve writes an inventory and
 * material files to a temporary folder, starts the server on them and points AdHelper at its bid
 * URL. adView then builds a view whose listeners append each callback to events as a string. The
 * view asks for an ad as soon as it is built, so serve must come first. Tests move time with until
 * and settle, touch views with tap, read the server's log through recorded, and stopServer clears
 * the static URL after each test.
 */
package com.open.ad.cloooud.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.listener.CAdViewListener;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdMaterial;
import com.open.ad.stub.AdServerStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The stand-in server, an activity, and a CAdView whose listener writes its callbacks into events. */
abstract class AdViewTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Callbacks append here while assertions and until polls read the list; a copy-on-write list
     * keeps those reads from failing if a callback arrives on another thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdServerStub server;

    /** The stand-in with this inventory (' for ") and material: a name, then its bytes or a PNG's width and height. */
    void serve(String inventory, Object... files) throws Exception {
        File dir = tmp.newFolder();
        // i advances inside the body: one step for the name, then one for a byte array or two for
        // a width and height, so ("ad.png", 100, 10) writes a 100×10 PNG; a missing or mistyped
        // value throws.
        for (int i = 0; i < files.length; ) {
            String name = (String) files[i++];
            byte[] bytes;
            if (files[i] instanceof byte[]) {
                bytes = (byte[]) files[i++];
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Only the size matters: the pixels keep their zero value, and PNG ignores the
                // quality of 100.
                Bitmap.createBitmap((Integer) files[i++], (Integer) files[i++], Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, png);
                bytes = png.toByteArray();
            }
            Files.write(new File(dir, name).toPath(), bytes);
        }
        File inv = tmp.newFile();
        // Every single quote becomes a double quote, so inventory text can't contain an
        // apostrophe.
        Files.write(inv.toPath(), inventory.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        server = AdServerStub.start(inv, dir);
        AdHelper.setServerUrl(server.getBidUrl());
    }

    @After
    public void stopServer() {
        // The URL is static, so it is cleared here to keep the next test from asking this server.
        AdHelper.setServerUrl(null);
        if (server != null) server.stop();
    }

    CAdView adView(CAdType type, String slot) {
        CAdView adView = new CAdView(activity, type, slot, 360, 640, new CAdViewListener() {
            public void onAdReady(AdMaterial m) { events.add("ready " + m.price + " " + m.title + " " + m.imageUrl); }
            public void onAdShow() { events.add("show"); }
            public void onAdSwitch() { events.add("switch"); }
            public void onAdClick(String result) { events.add("click " + result); }
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdFailed(String message) { events.add("failed " + message); }
            public void onAdSkip() { events.add("skip"); }
        });
        adView.setVideoListener(new CVideoPlayListener() {
            public void onVideoPlayStart() { events.add("video start"); }
            public void onVideoPlayPause() { events.add("video pause"); }
            public void onVideoPlayEnd() { events.add("video end"); }
            public void onVideoError() { events.add("video error"); }
        });
        return adView;
    }

    static boolean until(BooleanSupplier done) throws InterruptedException {
        return until(done, 100);
    }

    /** Idles the main looper, stepMs of clock at a time, until done holds; at most 10 s of real time. */
    static boolean until(BooleanSupplier done, long stepMs) throws InterruptedException {
        // Each round moves the looper clock by stepMs and sleeps 20 ms so server replies can land;
        // 500 rounds cap real time at 10 s. A stepMs of 0 runs only tasks already due, so timers
        // such as the banner refresh can't fire during the wait.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** A finger down and up at x, y of view. */
    static void tap(View view, float x, float y) {
        // Down at 0 ms and up at 40 ms make a short tap; x and y are in the view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets 10 s of clock pass on the main looper while background work lands. */
    static void settle() throws InterruptedException {
        // Ten 1 s steps with 50 ms sleeps give 10 s of clock in about half a second of real time.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /** The recorded tracking requests starting with prefix, sorted (they are sent in parallel). */
    List<String> recorded(String prefix) {
        // Matching is by prefix, so "/t/c" takes both click URLs and "/t/imp" would also take
        // "/t/imp2".
        return server.getRecorded().stream().filter(r -> r.startsWith(prefix)).sorted().collect(Collectors.toList());
    }
}
