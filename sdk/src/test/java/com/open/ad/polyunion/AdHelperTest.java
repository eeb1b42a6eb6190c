package com.open.ad.polyunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.open.ad.cloooud.core.AdsResponseHelper;
import com.open.ad.cloooud.core.YunMobi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private HttpServer server;
    private String base;
    private final List<String> gets = new CopyOnWriteArrayList<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final CountDownLatch reportReturned = new CountDownLatch(1);
    private volatile boolean sentAfterReturn = true;
    private volatile byte[] bidAnswer;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                if (bidAnswer == null) {
                    code = 500;
                } else {
                    answer = bidAnswer;
                }
            } else {
                // A report sent on the caller's thread would still be blocking it here.
                try {
                    sentAfterReturn &= reportReturned.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                gets.add(exchange.getRequestURI().toString());
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        AdHelper.setServerUrl(null);
        server.stop(0);
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void reportsFillMacrosAndSendEachUrlOnceOffTheCallingThread() throws Exception {
        ClickInfo click = new ClickInfo("b 1", 10, 20, 30, 40, 300, 200, 120L, 5000L);
        click.setShake(1);
        click.setClickId("c&d");
        AdHelper.reportTracking(context, Arrays.asList(
                base + "/c?dx=__DOWN_X__&dy=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__&w=__WIDTH__&h=__HEIGHT__",
                base + "/c2?p=__PRICE__&id=__BID_ID__&d=__CLICK_DURATION__&s=__SHOW_TO_CLICK__&k=__SHAKE__&cid=__CLICK_ID__"),
                "75", click);
        AdHelper.reportImpression(context, Arrays.asList(base + "/i?p=__PRICE__&id=__BID_ID__&w=__WIDTH__&h=__HEIGHT__"),
                "imp9", "80", 640, 100);
        reportReturned.countDown();
        for (long end = System.currentTimeMillis() + 5000; gets.size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertTrue(sentAfterReturn);
        assertEquals(3, gets.size());
        assertTrue(gets.contains("/c?dx=10&dy=20&ux=30&uy=40&w=300&h=200"));
        assertTrue(gets.contains("/c2?p=75&id=b+1&d=120&s=5000&k=1&cid=c%26d"));
        assertTrue(gets.contains("/i?p=80&id=imp9&w=640&h=100"));
    }

    @Test
    public void requestBidPostsEncryptedJsonAndParsesTheAnswer() throws Exception {
        assertNull(AdHelper.requestBid(context, "oaid", "slot1", 1, 300, 200));

        AdHelper.setServerUrl(base + "/bid");
        assertNull(AdHelper.requestBid(context, "oaid", "slot1", 1, 300, 200));

        bidAnswer = YunMobi.BidResponse.newBuilder().setBidId("r1")
                .setSeatBid(YunMobi.BidResponseSeatBid.newBuilder()
                        .addBid(YunMobi.BidResponseBid.newBuilder().setId("b1").setPrice(42)))
                .build().toByteArray();
        YunMobi.BidResponse response = AdHelper.requestBid(context, "oaid", "slot1", 1, 300, 200);
        assertNotNull(response);
        assertEquals("r1", response.getBidId());
        assertEquals(42, response.getSeatBid().getBid(0).getPrice());
        String body = posts.get(posts.size() - 1);
        assertFalse(body.isEmpty());
        assertFalse(body, body.contains("slotId") || body.contains("slot1"));
    }

    @Test
    public void validUrlNeedsASchemeAndValidPathAnHttpUrlOrAFile() throws Exception {
        assertTrue(AdHelper.isValidUrl("myapp://open"));
        assertFalse(AdHelper.isValidUrl("www.example.com/a"));
        assertFalse(AdHelper.isValidUrl(null));

        File file = File.createTempFile("video", ".mp4");
        assertTrue(AdHelper.isValidPath("https://example.com/v.mp4"));
        assertTrue(AdHelper.isValidPath(file.getAbsolutePath()));
        assertTrue(file.delete());
        assertFalse(AdHelper.isValidPath(file.getAbsolutePath()));
        assertFalse(AdHelper.isValidPath("ftp://example.com/v.mp4"));
    }

    @Test
    public void clickJsonUrlIsTheDownloadForAction1AndTheLandingPageOtherwise() throws Exception {
        YunMobi.BidResponseBid.Builder bid = YunMobi.BidResponseBid.newBuilder()
                .setLandingUrl("https://land").setAppDownLoadUrl("https://apk").setDeeplinkUrl("app://x")
                .addTrackings(YunMobi.BidResponseBidTrackings.newBuilder().setEvent(103002).addUrls("https://dl-ok"))
                .addTrackings(YunMobi.BidResponseBidTrackings.newBuilder().setEvent(11).addUrls("https://click"));
        AdsResponseHelper helper = new AdsResponseHelper();
        helper.setBid(bid.build());
        JSONObject landing = helper.toJson();
        assertEquals("https://land", landing.getString("url"));
        assertEquals("app://x", landing.getString("deeplink"));
        assertEquals(1, landing.getJSONArray("trackingObjs").length());
        assertEquals("https://dl-ok", landing.getJSONArray("trackingObjs").getJSONObject(0)
                .getJSONArray("tracking_url").getString(0));

        helper.setBid(bid.setAction(YunMobi.BidResponseBid.Action.DOWNLOAD).build());
        assertEquals("https://apk", helper.toJson().getString("url"));
    }
}
