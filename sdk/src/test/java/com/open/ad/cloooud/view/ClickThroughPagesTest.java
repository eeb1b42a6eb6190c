/*
 * Sends ad clicks through AdHelper.handleClick into CAppActivity and checks what that activity
 * does with a landing page or a deeplink; it also checks CWebViewActivity opened by URL. start
 * serves a landing slot and a deeplink slot from AdServerStub. click requests a bid, turns it into
 * JSON, clicks it and returns the started intent after checking its extras, and open builds
 * CAppActivity from that intent. The static helpers startServer, until and lastDownload are shared
 * with the other view tests.
 */
package com.open.ad.cloooud.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.open.ad.cloooud.core.AdsResponseHelper;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdWebView;
import com.open.ad.polyunion.JsBridge;
import com.open.ad.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * An ad's click opening its landing page or deeplink in CAppActivity (against the stand-in), and the
 * in-app web page the host starts with CWebViewActivity.EXTRA_WEB_URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughPagesTest {
    /**
     * The deeplink of slot deeplink; one test registers it with the package manager so that an app
     * answers it.
     */
    static final String DEEPLINK = "shopapp://item?id=7";
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    AdServerStub server;
    String lp;

    @Before
    public void start() throws Exception {
        // Event 103001 reports to dl_fail and event 103002 to dl_ok; the deeplink tests check
        // which one arrives when an app does or does not answer.
        server = startServer(tmp, "{landing:{seatBid:{bid:[{id:'b1',landingUrl:'{server}/lp.html'}]}},"
                + "deeplink:{seatBid:{bid:[{id:'b2',landingUrl:'{server}/lp.html',deeplinkUrl:'" + DEEPLINK
                + "',trackings:[{event:103001,urls:['{server}/t/dl_fail']},{event:103002,urls:['{server}/t/dl_ok']}]}]}}}");
        lp = server.getBaseUrl() + "/lp.html";
    }

    @After
    public void stop() {
        AdHelper.setServerUrl(null);
        server.stop();
    }

    /** The stand-in with this inventory (' for ") and material files given as name, bytes, ... */
    static AdServerStub startServer(TemporaryFolder tmp, String inventory, Object... material) throws Exception {
        // Material files go into a fresh folder that the server serves from. Arguments are read in
        // pairs as name then bytes, so an odd count or a wrong type throws.
        File dir = tmp.newFolder();
        for (int i = 0; i < material.length; i += 2) {
            Files.write(new File(dir, (String) material[i]).toPath(), (byte[]) material[i + 1]);
        }
        File inv = tmp.newFile();
        // Every apostrophe becomes a double quote, so inventory text cannot hold a literal
        // apostrophe.
        Files.write(inv.toPath(), inventory.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        AdServerStub server = AdServerStub.start(inv, dir);
        // Points AdHelper at this server; each test class clears it with setServerUrl(null) in
        // @After.
        AdHelper.setServerUrl(server.getBidUrl());
        return server;
    }

    /** Idles the main looper until done holds, for at most 5 s; whether it holds. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time because the work finishes on other threads. Each round
        // runs what those threads posted to the main looper, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition met in the last round still returns
        // true; false means 5 s passed.
        return done.getAsBoolean();
    }

    static Uri lastDownload(Application app) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        // Takes the last request enqueued with the shadow DownloadManager; with none enqueued,
        // index -1 fails.
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1)).getUri();
    }

    /** The ad's click as the ad views make it: the bid's JSON through AdHelper.handleClick. */
    Intent click(String slot, String expectedUrl, String expectedErrorUrl) {
        AdsResponseHelper bid = new AdsResponseHelper();
        // Requests on the calling thread and wraps the first bid in AdsResponseHelper, so the
        // click gets the JSON an ad view would pass.
        bid.setBid(AdHelper.requestBid(app, "", slot, 1, 600, 400).getSeatBid().getBid(0));
        JSONObject ad = bid.toJson();
        // handleClick returns the URL it opens. For a deeplink ad that is the deeplink, and the
        // landing page travels as error_url.
        assertEquals(expectedUrl, AdHelper.handleClick(app, ad, "5", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(expectedUrl, started.getStringExtra("url"));
        assertEquals(expectedErrorUrl, started.getStringExtra("error_url"));
        // The whole ad JSON travels in extra, which gives CAppActivity the bid's data, including
        // the deeplink trackings it reports.
        assertEquals(ad.toString(), started.getStringExtra("extra"));
        return started;
    }

    static CAppActivity open(Intent intent) {
        return Robolectric.buildActivity(CAppActivity.class, intent).setup().get();
    }

    @Test
    public void landingPageLoadsGoesBackDownloadsAndCloses() throws Exception {
        // A landing ad has no fallback, so error_url is empty.
        Intent intent = click("landing", lp, "");
        CAppActivity activity = open(intent);
        AdWebView web = activity.landingView.webView;
        ShadowWebView page = shadowOf(web);
        assertEquals(lp, page.getLastLoadedUrl());

        // The page engine's part: a second page in the history.
        page.pushEntryToHistory(lp);
        page.pushEntryToHistory(lp + "#2");
        // Once the history holds two entries and the client has been told of the visit, back is
        // handled by exactly one goBack.
        page.getWebViewClient().doUpdateVisitedHistory(web, lp + "#2", false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, page.getGoBackInvocations());

        // A download link in the page is downloaded, and the page closes.
        String apk = server.getBaseUrl() + "/app.apk";
        // The page's download is enqueued with DownloadManager, and the activity finishes once the
        // main looper runs.
        page.getDownloadListener().onDownloadStart(apk, "ua", "", "application/vnd.android.package-archive", 9);
        assertEquals(Uri.parse(apk), lastDownload(app));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // The page's cloooud.close() and the close button each finish it.
        CAppActivity byScript = open(intent);
        ((JsBridge) shadowOf(byScript.landingView.webView).getJavascriptInterface("cloooud")).close();
        // close() from the page's cloooud interface finishes the activity only after the main
        // looper runs, while the close button finishes it directly.
        ShadowLooper.idleMainLooper();
        assertTrue(byScript.isFinishing());
        CAppActivity byButton = open(intent);
        byButton.landingView.closeButton.performClick();
        assertTrue(byButton.isFinishing());
    }

    @Test
    public void deeplinkGoesToTheAppThatAnswersIt() throws Exception {
        ResolveInfo shop = new ResolveInfo();
        shop.activityInfo = new ActivityInfo();
        shop.activityInfo.packageName = "com.example.shop";
        shop.nonLocalizedLabel = "好店";
        // The resolve info makes the deeplink intent answerable by an app labelled 好店, and that
        // label appears in the toast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(DEEPLINK, Intent.URI_INTENT_SCHEME), shop);

        CAppActivity activity = open(click("deeplink", DEEPLINK, lp));
        // The activity starts the deeplink intent itself, shows the toast, finishes and reports
        // dl_ok only.
        assertEquals(Uri.parse(DEEPLINK), shadowOf(activity).getNextStartedActivity().getData());
        ShadowLooper.idleMainLooper();
        assertEquals("正在跳转至好店", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(until(() -> server.getRecorded().contains("/t/dl_ok")));
        assertFalse(server.getRecorded().contains("/t/dl_fail"));
    }

    @Test
    public void deeplinkWithNoAppLoadsTheLandingPage() throws Exception {
        // No app answers, so the landing page from error_url loads, the activity stays open and
        // only dl_fail is reported.
        CAppActivity activity = open(click("deeplink", DEEPLINK, lp));
        assertEquals(lp, shadowOf(activity.landingView.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertTrue(until(() -> server.getRecorded().contains("/t/dl_fail")));
        assertFalse(server.getRecorded().contains("/t/dl_ok"));
    }

    ActivityController<CWebViewActivity> openWeb(String url) {
        // The activity is set up from EXTRA_WEB_URL alone.
        return Robolectric.buildActivity(CWebViewActivity.class,
                new Intent(app, CWebViewActivity.class).putExtra(CWebViewActivity.EXTRA_WEB_URL, url)).setup();
    }

    @Test
    public void webViewActivityLoadsGoesBackAndHandsOtherSchemesOut() {
        String url = "https://shop.example/item";
        ActivityController<CWebViewActivity> controller = openWeb(url);
        CWebViewActivity activity = controller.get();
        ShadowWebView page = shadowOf(activity.webView);
        assertEquals(url, page.getLastLoadedUrl());

        page.pushEntryToHistory(url);
        page.pushEntryToHistory(url + "/2");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, page.getGoBackInvocations());

        String pay = "alipays://platformapi/startapp?appId=1";
        // A non-web scheme is overridden and handed out as ACTION_VIEW while the page stays open;
        // the activity finishes only once it is paused and stopped.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, pay));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + pay, out.getAction() + " " + out.getDataString());
        assertFalse(activity.isFinishing());
        assertTrue(controller.pause().stop().get().isFinishing());
    }

    @Test
    public void webViewActivityHandsWeixinOutAtOnce() {
        String url = "weixin://dl/business/?t=abc";
        ActivityController<CWebViewActivity> controller = openWeb(url);
        // A weixin URL is started at once, so no web view is ever created, and the activity
        // finishes after pause and stop.
        assertNull(controller.get().webView);
        assertEquals(Uri.parse(url), shadowOf(controller.get()).getNextStartedActivity().getData());
        assertTrue(controller.pause().stop().get().isFinishing());
    }
}
