/*
 * Checks the interstitial slot of CAdView. start serves INVENTORY with a 60×90 image and keeps the
 * view's InterstitialView in inter. Each test then calls showInterstitial and checks window
 * dimming through alpha, tracking, each way of closing, the countdown, rotation, destroy, the
 * download dialog and the shake listener. Each show is expected to send a new bid request, and
 * every close restores the alpha to 1.
 */
package com.open.ad.cloooud.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.polyunion.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdViewTestBase {
    /**
     * The expected URLs show __PRICE__ filled with the bid price, 80, and the dl slot reporting
     * only its own event 11 URL.
     */
    static final String INVENTORY = "{inter:{bidId:'r1',seatBid:{bid:[{id:'b1',price:80,title:'插屏',landingUrl:'{server}/lp.html',"
            + "images:[{url:'{server}/material/ad.png'}],trackings:[{event:10,urls:['{server}/t/imp?p=__PRICE__']},"
            + "{event:10,urls:['{server}/t/imp2']},{event:11,urls:['{server}/t/c11?x=__DOWN_X__']},{event:104,urls:['{server}/t/c104']}]},"
            + "{id:'b9',price:70,images:[{url:'{server}/material/ad.png'}]}]}}," // only the first bid is taken
            + "dl:{seatBid:{bid:[{id:'b2',action:'DOWNLOAD',appDownLoadUrl:'{server}/app.apk',images:[{url:'{server}/material/ad.png'}],"
            + "trackings:[{event:11,urls:['{server}/t/d11']}],app:{name:'好游戏'}}]}}}";

    CAdView adView;
    InterstitialView inter;

    void start(String slot) throws Exception {
        serve(INVENTORY, "ad.png", 60, 90);
        adView = adView(CAdType.InterstitialAd, slot);
        // interstitialView is read before any show; the tests reach into its child views and
        // fields.
        inter = adView.interstitialView;
    }

    float alpha() {
        return activity.getWindow().getAttributes().alpha;
    }

    @Test
    public void popupAskedBeforeItsMaterialShowsReportsClicksAndCloses() throws Exception {
        start("inter");
        // The first argument is the popup flag: true dims the window to 0.4.
        adView.showInterstitial(true, 1);
        assertTrue(until(() -> inter.popupWindow != null && inter.popupWindow.isShowing()));
        assertEquals(Arrays.asList("ready 80 插屏 null", "show"), events);
        assertEquals(0.4f, alpha(), 0);
        assertTrue(until(() -> recorded("/t/imp").size() > 0, 0));

        int[] at = new int[2], base = new int[2];
        inter.adImageView.getLocationInWindow(at);
        inter.getLocationInWindow(base);
        // The tap goes to the root view 10 px inside the image, and the reported x is measured
        // from inter: with the image at 50 and inter at 20 in the window, x=40.
        tap(inter.getRootView(), at[0] + 10, at[1] + 10);
        assertTrue(until(() -> events.contains("click " + server.getBaseUrl() + "/lp.html") && recorded("/t/c").size() == 2));
        assertEquals(Arrays.asList("/t/c104&ishc=1", "/t/c11?x=" + (at[0] + 10 - base[0])), recorded("/t/c"));

        inter.dispatchConfigurationChanged(rotated());
        assertTrue(until(() -> inter.popupWindow.isShowing(), 0));
        ViewGroup bottomBar = (ViewGroup) inter.getChildAt(0);
        // After the rotation, the last child of the first child closes the popup.
        bottomBar.getChildAt(bottomBar.getChildCount() - 1).performClick();
        assertFalse(inter.popupWindow.isShowing());
        assertEquals(1f, alpha(), 0);
        // Showing again sends a second bid request and makes a second impression at price 80.
        adView.showInterstitial(true, 1);
        assertTrue(until(() -> inter.popupWindow.isShowing() && server.getBidRequests().size() == 2));
        settle();
        assertEquals(Arrays.asList("/t/imp?p=80", "/t/imp?p=80"), recorded("/t/imp"));
        assertEquals(1, Collections.frequency(events, "dismissed"));
        assertEquals(2, Collections.frequency(events, "show"));
    }

    @Test
    public void everyCloseDismissesOnceUndimsAndTheNextShowRequestsAgain() throws Exception {
        start("inter");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        boolean[] popup = {false, false, true, true};
        int[] type = {3, 2, 2, 3};
        Runnable[] close = {
                () -> inter.getChildAt(2).performClick(), // the close below the image
                () -> activity.dispatchKeyEvent(down),
                () -> ((ViewGroup) inter.getChildAt(1)).getChildAt(((ViewGroup) inter.getChildAt(1)).getChildCount() - 1).performClick(),
                () -> { inter.getRootView().dispatchKeyEvent(down); inter.getRootView().dispatchKeyEvent(up); }};
        // Run i pairs a popup flag, a type and one way to close: the close under the image, the
        // activity's back key, the last child of the second child, or back down and up on the root
        // view.
        for (int i = 0; i < close.length; i++) {
            int shows = i + 1;
            adView.showInterstitial(popup[i], type[i]);
            assertTrue(until(() -> Collections.frequency(events, "show") == shows));
            assertEquals(popup[i] ? 0.4f : 1f, alpha(), 0);
            close[i].run();
            // Runs the close work posted to the main looper before the dismissals are counted.
            ShadowLooper.idleMainLooper();
            assertEquals("close " + i, shows, Collections.frequency(events, "dismissed"));
            assertEquals(1f, alpha(), 0);
            assertFalse(inter.isShown());
        }
        assertEquals(4, server.getBidRequests().size());
        // The back key closed the ad without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void countdownShowsFiveToZeroThenCloses() throws Exception {
        // The flag is static, so finally resets it to keep other tests from seeing it.
        InterstitialView.countdownEnabled = true;
        try {
            start("inter");
            adView.showInterstitial(true, 1);
            assertTrue(until(() -> events.contains("show"), 0));
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // After 200 ms the first text shows, then each 1 s step lowers it by one; the ad
                // closes at 0, 5.2 s after the show.
                ShadowLooper.idleMainLooper(i == 0 ? 200 : 1000, TimeUnit.MILLISECONDS);
                texts.append(inter.countdownView.getText()).append(events.contains("dismissed") ? " closed" : "").append(',');
            }
            assertEquals("5秒后自动关闭,4秒后自动关闭,3秒后自动关闭,2秒后自动关闭,1秒后自动关闭,0秒后自动关闭 closed,", texts.toString());
            assertFalse(inter.popupWindow.isShowing());
            assertEquals(1f, alpha(), 0);
        } finally {
            InterstitialView.countdownEnabled = false;
        }
    }

    @Test
    public void showAsked30sBeforeTheMaterialIsDroppedInlineRotatesWithoutReportAndDestroyCloses() throws Exception {
        serve(INVENTORY, "ad.png", 60, 90);
        // With no URL the request made at construction fails, leaving the view without material.
        AdHelper.setServerUrl(null);
        adView = adView(CAdType.InterstitialAd, "inter");
        inter = adView.interstitialView;
        assertTrue(until(() -> events.contains("failed no ad returned,error_code:  bidResponse is null"), 0));
        AdHelper.setServerUrl(server.getBidUrl());
        adView.showInterstitial(true, 2); // no material: it is requested now
        // Backdating the show by 30 001 ms makes it older than 30 s when the material lands, so
        // the material is ready but not shown.
        inter.lastShowTime -= 30_001;
        assertTrue(until(() -> events.size() == 2, 0));
        settle();
        assertFalse(events.contains("show"));

        adView.showInterstitial(false, 2);
        inter.dispatchConfigurationChanged(rotated());
        ShadowLooper.idleMainLooper();
        // Inline, the rotation keeps the view in the decor view and, as the single impression
        // shows, reports nothing new.
        assertSame(activity.getWindow().getDecorView(), inter.getParent());
        adView.destroy();
        settle();
        assertNull(inter.getParent());
        assertEquals(Arrays.asList("ready 80 插屏 null", "show", "dismissed"), events.subList(1, events.size()));
        assertEquals(1, recorded("/t/imp").size());
    }

    Configuration rotated() {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return config;
    }

    @Test
    public void downloadAdTapReportsAndOpensTheDialog() throws Exception {
        start("dl");
        adView.showInterstitial(true, 1);
        assertTrue(until(() -> events.contains("show"), 0));
        inter.adImageView.performClick();
        assertTrue(until(() -> inter.downloadDialog != null && inter.downloadDialog.isShowing(), 0));
        // The dialog is expected to run on the main looper.
        assertSame(Looper.getMainLooper(), inter.downloadDialog.getWindow().getDecorView().getHandler().getLooper());
        assertTrue(events.contains("click " + server.getBaseUrl() + "/app.apk"));
        assertTrue(until(() -> recorded("/t/d11").size() == 1, 0));
        inter.downloadDialog.dismiss();

        inter.setShowDownLoadDialog(false); // the host's own download: the click only
        inter.adImageView.performClick();
        // Each click reports /t/d11, whether or not the dialog opens.
        assertTrue(until(() -> recorded("/t/d11").size() == 2, 0));
        assertFalse(inter.downloadDialog.isShowing());
    }

    @Test
    public void aShakeAdRebuiltByARotationListensOnce() throws Exception {
        // Adding an accelerometer gives the shake ad a sensor to listen on.
        SensorManager sensors = activity.getApplicationContext().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start("inter");
        adView.setShakeEnable(true);
        adView.showInterstitial(true, 1);
        assertTrue(until(() -> events.contains("show")));
        inter.dispatchConfigurationChanged(rotated());
        ShadowLooper.idleMainLooper();
        // One listener after the rebuild means the old one was removed.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }
}
