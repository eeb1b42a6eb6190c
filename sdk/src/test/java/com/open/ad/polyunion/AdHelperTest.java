/*
 * Checks that AdHelper.reportImpression does not wait for its tracking GET. The local server's
 * handler holds each request until the test counts down returned, which happens only after
 * reportImpression has come back. If the report blocked, the handler would time out after 5 s
 * without recording the URI, answered would stay empty, and the assertion would fail.
 */
package com.open.ad.polyunion;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    /** Impressions are reported from the main thread: a report must return before its GET is answered. */
    @Test
    public void aReportReturnsBeforeItsRequestIsAnswered() throws Exception {
        CountDownLatch returned = new CountDownLatch(1);
        List<String> answered = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back to build the tracking URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The timeout keeps a blocking report from hanging the test; only a request
                // released by the latch is recorded.
                if (returned.await(5, TimeUnit.SECONDS)) {
                    answered.add(exchange.getRequestURI().toString());
                }
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            AdHelper.reportImpression(RuntimeEnvironment.getApplication(), Collections.singletonList(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/i"), "b1", "80", 640, 100);
            returned.countDown();
            // The GET is answered only after reportImpression returned, so it runs off the test
            // thread; poll for up to 5 s for the handler to record it.
            for (long end = System.currentTimeMillis() + 5000; answered.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertEquals(Collections.singletonList("/i"), answered);
        } finally {
            server.stop(0);
        }
    }
}
