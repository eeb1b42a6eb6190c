/*
 * Checks the click of a download ad that has isgdt set. The splash fetches the bid's
 * appDownLoadUrl, whose JSON answer supplies the real download link and a click ID for the click
 * tracking. It then either shows CDownloadConfirmDialog or only reports the click. start serves
 * two slots through ClickThroughPagesTest.startServer: one whose URL answers, and one whose URL
 * has no file behind it. clickSplash loads a splash for a slot and runs its openThirdPartyAppTask
 * directly, and the tests assert on click events and recorded tracking paths.
 */
package com.open.ad.cloooud.view;

import static com.open.ad.cloooud.view.ClickThroughPagesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.listener.CAdViewListener;
import com.open.ad.cloooud.core.SplashAdView;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdMaterial;
import com.open.ad.polyunion.DownloadDialogListener;
import com.open.ad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A download ad's click (here the splash's): the isgdt answer, the reports and the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughDownloadTest {
    /**
     * The link that the gdt.json answer hands back; the click and the dialog must use it instead
     * of the bid's appDownLoadUrl.
     */
    static final String DST = "https://dl.shop.example/real.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new CopyOnWriteArrayList<>();
    AdServerStub server;

    @Before
    public void start() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 4×4 PNG serves both as the ad image and as the app icon.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        // %s chooses the file that appDownLoadUrl points at. __CLICK_ID__ in the click tracking is
        // filled from the clickid in that file's answer.
        String bid = "{seatBid:{bid:[{action:'DOWNLOAD',isgdt:1,appDownLoadUrl:'{server}/material/%s',"
                + "images:[{url:'{server}/material/ad.png'}],trackings:[{event:11,urls:['{server}/t/click?cid=__CLICK_ID__']}],"
                + "app:{name:'好游戏',version:'1.2.0',developer:'好公司',iconUrl:'{server}/material/ad.png',"
                + "permissionsLink:'{server}/perm.html',privatePolicy:'{server}/privacy.html'}}]}}";
        server = startServer(tmp, "{gdt:" + String.format(bid, "gdt.json")
                        + ",gdtfail:" + String.format(bid, "none.json") + "}",
                "ad.png", png.toByteArray(),
                "gdt.json", ("{\"data\":{\"dstlink\":\"" + DST + "\",\"clickid\":\"CID42\"}}").getBytes("UTF-8"));
    }

    @After
    public void stop() {
        // AdHelper's server URL is static, so it is cleared after every test.
        AdHelper.setServerUrl(null);
        server.stop();
    }

    /** A splash of this slot, loaded, and its download click run, with or without the SDK's dialog. */
    SplashAdView clickSplash(String slot, boolean dialog) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CAdView adView = new CAdView(activity, CAdType.SplashAd, slot, 360, 640, new CAdViewListener() {
            public void onAdReady(AdMaterial m) { }
            public void onAdShow() { }
            public void onAdSwitch() { }
            public void onAdClick(String result) { events.add("click " + result); }
            public void onAdDismissed() { }
            public void onAdFailed(String message) { }
            public void onAdSkip() { }
        });
        // The splash is the ad view's first child. until waits for materialType to leave -1, and
        // its result is not asserted.
        SplashAdView splash = (SplashAdView) adView.getChildAt(0);
        until(() -> splash.materialType != -1);
        splash.setShowDownLoadDialog(dialog);
        // Running the task on the test thread makes the click synchronous; idling the main looper
        // then shows any dialog the task posted.
        splash.openThirdPartyAppTask.run();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog is shown on the main thread
        return splash;
    }

    @Test
    public void isgdtAnswerGivesUrlAndClickIdThenTheDialogDownloads() throws Exception {
        SplashAdView splash = clickSplash("gdt", true);
        // The click result is DST, not the bid's gdt.json URL.
        assertEquals("click " + DST, events.remove(0));
        assertTrue(until(() -> server.getRecorded().contains("/t/click?cid=CID42")));

        CDownloadConfirmDialog dialog = splash.downloadDialog;
        assertTrue(dialog.isShowing());
        assertEquals("好游戏 版本号：1.2.0 开发者：好公司", dialog.appNameView.getText() + " "
                + dialog.versionView.getText() + " " + dialog.developerView.getText());
        // The icon arrives from the stand-in off the main thread.
        assertTrue(until(() -> dialog.iconView.getDrawable() != null && dialog.iconView.getDrawable().getIntrinsicWidth() > 0));

        // The listener is set while the dialog is already showing, so that first show is not heard
        // and the recorded list begins with the permission button.
        dialog.setListener(new DownloadDialogListener() {
            public void onShow() { events.add("show"); }
            public void onDismiss() { events.add("dismiss"); }
            public void onAction(int action, String result) { events.add(action + " " + result); }
        });
        dialog.permissionButton.performClick();
        assertTrue(dialog.webViewDialog.isShowing());
        assertEquals(server.getBaseUrl() + "/perm.html", shadowOf(dialog.webViewDialog.webView).getLastLoadedUrl());
        dialog.privacyButton.performClick();
        assertEquals(server.getBaseUrl() + "/privacy.html", shadowOf(dialog.webViewDialog.webView).getLastLoadedUrl());

        dialog.downloadButton.performClick();
        assertEquals(Uri.parse(DST), lastDownload(app));
        // The download button closes the dialog after handing DST to DownloadManager.
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.cancelButton.performClick();
        // In order: permission and privacy each give action 1 with an empty result, and download
        // gives action 1 with DST followed by dismiss. The show() call is heard as show, and
        // cancel gives action 0 followed by dismiss.
        assertEquals("[1 , 1 , 1 " + DST + ", dismiss, show, 0 , dismiss]", events.toString());
    }

    @Test
    public void failedIsgdtAnswerKeepsTheBidsUrl() throws Exception {
        SplashAdView splash = clickSplash("gdtfail", true);
        String url = server.getBaseUrl() + "/material/none.json";
        assertEquals("[click " + url + "]", events.toString());
        // With no answer, __CLICK_ID__ becomes empty, which leaves cid= in the recorded path; the
        // dialog's reportData keeps the bid's own URL.
        assertTrue(until(() -> server.getRecorded().contains("/t/click?cid=")));
        assertEquals(url, splash.downloadDialog.reportData.optString("appDownLoadUrl"));
    }

    @Test
    public void hostThatTurnedTheDialogOffGetsTheClickAlone() throws Exception {
        SplashAdView splash = clickSplash("gdt", false);
        assertEquals("[click " + DST + "]", events.toString());
        assertTrue(until(() -> server.getRecorded().contains("/t/click?cid=CID42")));
        // With the dialog turned off, downloadDialog is never created, while the click and its
        // tracking still happen.
        assertNull(splash.downloadDialog);
    }
}
