/*
 * Runs one native ad load from construction to a single answer. The constructor starts the timeout
 * clock on the main looper and submits run to the shared pool. run requests bids and builds the
 * responses. finish is the one exit, and the worker and the timeout race through it. The static
 * loadedAds map outlives each task, so reportEvent can reach the last list a slot loaded, and
 * destroy can silence the task at any point.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.cloooud.api.listener.CNativeAdsListener;
import com.open.ad.cloooud.core.YunMobi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the native video ads of one NativeAdRequest as soon as it is made: the request is tried
 * once and retried up to retryCount times while the timeout (ms) lasts; each bid becomes a
 * CNativeVideoResponse with its cover and its video cached to a file. The listener hears the
 * list, or why there is none, once, on the main thread.
 */
public class NativeAdTask implements Runnable {
    // The ads last loaded for each slot; reportEvent's requestId is an index into them.
    private static final Map<String, List<CNativeVideoResponse>> loadedAds = new ConcurrentHashMap<>();

    /**
     * Holds the application context, so a load that runs for seconds keeps no Activity alive.
     */
    private final Context context;
    private final String slotId;
    private final CNativeAdsListener listener;
    private final int adType;
    private final int timeout;
    private final int retryCount;
    /**
     * Both the listener's answer and the timeout are posted here, which puts them on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Flips to true exactly once, through finish or destroy. After that the retry and bid loops
     * stop and no second answer is sent.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Checked when the posted answer runs, not when it is posted.
     */
    private volatile boolean destroyed;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish(null, "request timeout");
        }
    };

    public NativeAdTask(Context context, NativeAdRequest request, String slotId, CNativeAdsListener listener,
                        int adType, int timeout, int retryCount) {
        DeviceInfo.init(context);
        this.context = context.getApplicationContext();
        this.slotId = slotId;
        this.listener = listener;
        this.adType = adType;
        this.timeout = timeout;
        this.retryCount = retryCount;
        // The timeout starts before the load is submitted, so it covers requests, retries and file
        // downloads together.
        mainHandler.postDelayed(timeoutTask, timeout);
        // Loads run on the pool the other ads load on; the requests and downloads block.
        CAdView.MTHREADPOOL.execute(this);
    }

    @Override
    public void run() {
        // The worker's own deadline only stops new attempts. A request already in flight runs to
        // its end while timeoutTask answers the listener.
        long deadline = System.currentTimeMillis() + timeout;
        YunMobi.BidResponse bidResponse = null;
        // Tries at most retryCount + 1 times: with retryCount 2, a slot with no bids is asked
        // three times.
        for (int i = 0; i <= retryCount && !finished.get() && System.currentTimeMillis() < deadline; i++) {
            bidResponse = AdHelper.requestBid(context, DeviceInfo.getAdId(), slotId, adType,
                    ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
            if (bidResponse != null && bidResponse.getSeatBid().getBidCount() > 0) {
                break;
            }
        }
        // Only the last attempt's result decides the failure message.
        if (bidResponse == null) {
            finish(null, "bidResponse is null");
            return;
        }
        if (bidResponse.getSeatBid().getBidCount() == 0) {
            finish(null, "no ad returned,error_code: BidList is null ");
            return;
        }
        List<CNativeVideoResponse> responses = new ArrayList<>();
        for (YunMobi.BidResponseBid bid : bidResponse.getSeatBid().getBidList()) {
            // Checked before each bid, so after a timeout or destroy no more covers or videos are
            // fetched.
            if (finished.get()) {
                return;
            }
            String coverUrl = AdHelper.coverUrl(bid);
            Bitmap cover = AdHelper.isNotEmpty(coverUrl) ? AdHelper.loadBitmap(coverUrl) : null;
            // Without a cached file the view plays the video url itself.
            String videoUrl = bid.getVideo().getUrl();
            // The name comes from the url's hash in hex, so loading the same url again writes the
            // same cache file.
            File videoFile = new File(context.getCacheDir(), "c_native_" + Integer.toHexString(videoUrl.hashCode()) + ".mp4");
            // A failed or skipped download leaves cached false, and the response then gets a null
            // path.
            boolean cached = AdHelper.isNotEmpty(videoUrl)
                    && AdHelper.downloadToFile(videoUrl, HttpClientHolder2.getClient(), videoFile.getAbsolutePath());
            CNativeVideoResponse response = new CNativeVideoResponse(context, bid, cover, cached ? videoFile.getAbsolutePath() : null);
            // Only action value 1 marks an app ad.
            response.setAppAd(bid.getActionValue() == 1);
            responses.add(response);
        }
        // If the timeout already answered, this call does nothing and the built list is dropped.
        finish(responses, null);
    }

    private void finish(final List<CNativeVideoResponse> responses, final String msg) {
        // Atomic, so the worker and timeoutTask, which run on different threads, cannot both
        // deliver.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // The timeout is cancelled once an answer is chosen, whether that answer came from the
        // worker or from the timeout itself.
        mainHandler.removeCallbacks(timeoutTask);
        if (responses != null) {
            // Stored before the post, so reportEvent already finds the list when onAdLoaded runs.
            // A later load for the same slot replaces it.
            loadedAds.put(slotId, responses);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A destroy that comes after finish but before this runnable runs still keeps the
                // listener silent.
                if (destroyed) {
                    return;
                }
                if (responses != null) {
                    listener.onAdLoaded(responses);
                } else {
                    listener.onAdFailed(msg);
                }
            }
        });
    }

    /**
     * Reports the urls of the slot's loaded ad number requestId for the event.
     */
    public static void reportEvent(String slotId, int eventType, int requestId) {
        List<CNativeVideoResponse> ads = loadedAds.get(slotId);
        // Unknown slots and indices outside the list are ignored: with one loaded ad, only
        // requestId 0 reports.
        if (ads != null && requestId >= 0 && requestId < ads.size()) {
            ads.get(requestId).sendEventMonitors(eventType);
        }
    }

    /**
     * Stops the load: no more requests, and the listener hears nothing more.
     */
    public void destroy() {
        destroyed = true;
        // Marks the task finished so that any later finish, including the timeout, returns at
        // once, and run stops at its next check.
        finished.set(true);
        mainHandler.removeCallbacks(timeoutTask);
    }
}
