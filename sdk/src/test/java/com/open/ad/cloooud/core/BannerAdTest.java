/*
 * Checks the banner slot of CAdView end to end. Each test serves INVENTORY, sometimes with fields
 * spliced in by replace, and attaches the banner through banner. It then steps the main looper
 * clock to check which layout shows, the refresh about 28 s after display, click and impression
 * tracking, closing and destroying, and the backoff when no bid comes back. Exact time steps go
 * through idle, and waits use until with a step of 0 so no timer fires while the test waits.
 */
package com.open.ad.cloooud.core;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.polyunion.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends AdViewTestBase {
    /**
     * After a tap at (20, 30) the tests expect /t/c11?x=20 and /t/c104?y=30&ishc=1, so __DOWN_X__
     * and __UP_Y__ take the tap's coordinates; /t/imp2 is expected never to be sent.
     */
    static final String INVENTORY = "{banner:{bidId:'r1',seatBid:{bid:[{id:'b1',price:50,title:'横幅标题',landingUrl:'{server}/lp.html',"
            + "images:[{url:'{server}/material/ad.png'}],trackings:[{event:10,urls:['{server}/t/imp']},{event:10,urls:['{server}/t/imp2']},"
            + "{event:11,urls:['{server}/t/c11?x=__DOWN_X__']},{event:104,urls:['{server}/t/c104?y=__UP_Y__']}]}]}}}";

    FrameLayout container;

    /** The host's part: the banner's root inside a container of its own, in the activity's layout. */
    NativeBannerAd banner(CAdView adView) {
        container = new FrameLayout(activity);
        container.addView(adView.getBannerView());
        LinearLayout host = new LinearLayout(activity);
        host.addView(container);
        // The banner must be in the activity's layout for the isShown checks, and the no-bid test
        // relies on attaching it to start a request.
        activity.setContentView(host);
        return adView.nativeBannerAd;
    }

    /**
     * Moves the clock by exactly ms without waiting in real time, so work on other threads may
     * still be running when it returns.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void wideImageShowsAsBannerReportsOnceRefreshesAfter28sClicksAndCloses() throws Exception {
        // This 100×10 image is expected in bannerLayout, and the next test's 40×20 one in
        // nativeLayout.
        serve(INVENTORY.replace("price:50,", "price:50,action:2,"), "ad.png", 100, 10); // a download kind past 1
        CAdView adView = adView(CAdType.Banner, "banner");
        NativeBannerAd banner = banner(adView);
        assertTrue(until(() -> events.contains("show")));
        assertEquals(Arrays.asList("ready 50 横幅标题 null", "switch", "show"), events);
        assertEquals(View.VISIBLE, banner.bannerLayout.getVisibility());
        assertEquals(View.INVISIBLE, banner.nativeLayout.getVisibility());
        assertEquals("横幅标题", banner.titleView.getText().toString());
        assertTrue(banner.backgroundImage.isShown());
        assertTrue(until(() -> recorded("/t/imp").size() > 0, 0));

        idle(27_000); // the display came at most 1 s ago: the next request goes out 28 s after it
        // The sleep gives a request started by the 27 s step time to reach the server, so a count
        // of 1 shows that none went out.
        Thread.sleep(300);
        assertEquals(1, server.getBidRequests().size());
        // 27 s plus 2 s passes the 28 s mark, so the second request follows.
        idle(2_000);
        assertTrue(until(() -> server.getBidRequests().size() == 2, 0));

        tap(banner.bannerContent, 20, 30);
        assertTrue(until(() -> recorded("/t/c").size() == 2, 0));
        // Sorted, c104 comes before c11 because '0' sorts before '1'.
        assertEquals(Arrays.asList("/t/c104?y=30&ishc=1", "/t/c11?x=20"), recorded("/t/c"));
        assertTrue(events.contains("click " + server.getBaseUrl() + "/lp.html"));

        banner.bannerCloseButton.performClick();
        assertEquals("dismissed", events.get(events.size() - 1));
        adView.destroy();
        int requests = server.getBidRequests().size();
        // Ten more seconds of clock with no new request show that destroy stopped the refresh.
        settle();
        assertEquals(requests, server.getBidRequests().size());
        assertEquals(Arrays.asList("/t/imp"), recorded("/t/imp"));
        assertEquals(1, Collections.frequency(events, "dismissed"));
    }

    @Test
    public void tallImageShowsNativeWithItsTextRefreshesWithoutASecondImpressionAndADownloadTapOpensTheDialog() throws Exception {
        serve(INVENTORY.replace("price:50,", "price:50,action:'DOWNLOAD',appDownLoadUrl:'{server}/app.apk',"), "ad.png", 40, 20);
        NativeBannerAd banner = banner(adView(CAdType.Banner, "banner"));
        assertTrue(until(() -> events.contains("show")));
        assertEquals(View.VISIBLE, banner.nativeLayout.getVisibility());
        assertEquals(View.INVISIBLE, banner.bannerLayout.getVisibility());
        assertEquals("横幅标题", banner.nativeTitleView.getText().toString());
        assertTrue(banner.nativeImage.isShown());

        idle(28_000);
        assertTrue(until(() -> server.getBidRequests().size() == 2, 0));
        assertTrue(until(() -> banner.bannerBitmap == null)); // the second load is on screen
        settle();
        tap(banner.nativeLayout, 20, 30); // a download ad: the click is reported, then the dialog shows
        assertTrue(until(() -> recorded("/t/c").size() == 2, 0));
        assertTrue(banner.downloadDialog.isShowing());
        banner.downloadDialog.dismiss();
        banner.nativeCloseButton.performClick();
        // There are two loads but only one ready, switch and show: the refresh doesn't repeat
        // those callbacks.
        assertEquals(Arrays.asList("ready 50 横幅标题 null", "switch", "show",
                "click " + server.getBaseUrl() + "/app.apk", "dismissed"), events);
        assertEquals(Arrays.asList("/t/imp"), recorded("/t/imp"));
    }

    @Test
    public void noBidRetriesWithDoublingWaitUntilTheErrorLimit() throws Exception {
        serve("{}");
        String noBid = "failed no ad returned,error_code: BidList is null ";
        CAdView adView = adView(CAdType.Banner, "none");
        assertTrue(until(() -> events.size() == 1, 0));
        banner(adView); // the refresh requests again at once, then after waits of 2, 4 and 8 s
        // The first failure came from construction, the second from the request made on attaching.
        assertTrue(until(() -> Collections.frequency(events, noBid) == 2, 0));
        for (long wait : new long[]{2000, 4000, 8000}) {
            int requests = server.getBidRequests().size();
            // One millisecond short of each wait, no request goes out; the last millisecond brings
            // one request and one more failure. With 2 requests so far, 1 999 ms changes nothing
            // and 1 ms more makes the count 3.
            idle(wait - 1);
            Thread.sleep(200);
            assertEquals(requests, server.getBidRequests().size());
            idle(1);
            assertTrue(until(() -> Collections.frequency(events, noBid) == requests + 1, 0));
        }
        // The loop leaves 2 + 3 = 5 requests, which must equal the limit.
        int limit = DensityUtils.nativeBannerErrorCounts;
        assertEquals(limit, server.getBidRequests().size());
        // After the last retry the next wait would be 16 s; at that point a single 444 failure
        // arrives instead of a request.
        idle(15_999);
        assertFalse(events.contains("failed request failed,error code = 444"));
        idle(1);
        settle();
        assertEquals(1, Collections.frequency(events, "failed request failed,error code = 444"));
        assertEquals(limit, server.getBidRequests().size());
        adView.destroy(); // it never showed: nothing to dismiss
        // limit no-bid failures plus the 444 one; destroy adds no dismissed.
        assertEquals(limit + 1, events.size());
    }
}
