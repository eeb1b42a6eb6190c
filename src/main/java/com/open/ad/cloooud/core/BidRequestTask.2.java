package com.open.ad.cloooud.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.DeviceInfo;
import com.open.ad.polyunion.TaskExecutor2;

/**
 * Runs on the pool thread and blocks on the bid call. requestStartTime and bidTime bracket it, and
 * bidTime feeds the click timing.
 */
public class BidRequestTask implements Runnable {

    public final AdRequestTask requestTask;

    public BidRequestTask(AdRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    public void run() {

        requestTask.interstitialView.requestStartTime = System.currentTimeMillis();

        YunMobi.BidResponse bidResponse = AdHelper.requestBid(requestTask.interstitialView.adView.getMyContext().getApplicationContext(), DeviceInfo.getInfo(),
                requestTask.interstitialView.slotId, CAdType.InterstitialAd.getValue(),
                AdHelper.dpToPx(requestTask.interstitialView.context, (float) requestTask.interstitialView.widthDp),
                AdHelper.dpToPx(requestTask.interstitialView.context, (float) requestTask.interstitialView.heightDp));
        requestTask.interstitialView.bidTime = System.currentTimeMillis();
        try {
            if (bidResponse != null) {
                requestTask.interstitialView.bidId = bidResponse.getBidId();
                if (bidResponse.getSeatBid() != null && bidResponse.getSeatBid().getBidList().size() > 0) {
                    // Each bid overwrites the view's fields, so the last bid's data remains. The
                    // ready callback and any pending show are posted once per bid.
                    for (int i = 0; i< bidResponse.getSeatBid().getBidList().size(); i++) {
                        YunMobi.BidResponseBid bid = bidResponse.getSeatBid().getBidList().get(i);
                        requestTask.interstitialView.bid = bid;
                        requestTask.interstitialView.interactionType = bid.getAction().getNumber();
                        requestTask.interstitialView.appName = bid.getApp().getName();
                        requestTask.interstitialView.appVersion = bid.getApp().getVersion();
                        requestTask.interstitialView.developer = bid.getApp().getDeveloper();
                        requestTask.interstitialView.privacyPolicy = bid.getApp().getPrivatePolicy();
                        requestTask.interstitialView.iconUrl = bid.getApp().getIconUrl();
                        requestTask.interstitialView.permissionsLink = bid.getApp().getPermissionsLink();
                        requestTask.interstitialView.jsonBuilder.setBid(bid);
                        // Uses the video cover if non-empty, else the first image, else an empty
                        // URL. A null bitmap throws on the next line and is reported through
                        // onAdFailed.
                        requestTask.interstitialView.adBitmap = AdHelper.loadBitmap(!bid.getVideo().getCoverUrl().isEmpty() ? bid.getVideo().getCoverUrl() :
                                bid.getImagesCount() > 0 ? bid.getImagesList().get(0).getUrl() : "");
                        int w1 = requestTask.interstitialView.adBitmap.getWidth();
                        int h1 = requestTask.interstitialView.adBitmap.getHeight();
                        requestTask.interstitialView.fitPopupSize(requestTask.interstitialView.adView.getMyContext(), requestTask.interstitialView.adBitmap);
                        Matrix m = new Matrix();
                        m.postScale(requestTask.interstitialView.popupWidth / w1, requestTask.interstitialView.popupHeight / h1);

                        m.reset();

                        requestTask.interstitialView.adBitmap = Bitmap.createBitmap(requestTask.interstitialView.adBitmap, 0, 0, w1, h1, m, true);

                        TaskExecutor2.execute(new AdReadyCallback(this));

                        // Only shows when a show was asked for before the material arrived.
                        if (requestTask.interstitialView.showRequested) {

                            new Handler(Looper.getMainLooper()).post(new ShowRetryTask(this));
                        }
                    }

                } else {
                    requestTask.interstitialView.adView.getListener().onAdFailed("no ad returned,error_code:  BidList is null");
                    requestTask.interstitialView.requesting.set(false);
                    return;
                }

            } else {
                requestTask.interstitialView.adView.getListener().onAdFailed("no ad returned,error_code:  bidResponse is null");
                requestTask.interstitialView.requesting.set(false);
                return;
            }

        } catch (Exception e) {
            if (null != requestTask.interstitialView.adView) {
                requestTask.interstitialView.adView.getListener().onAdFailed("no ad returned!!" + e.getMessage());
            }
            AdLogger.error(e);
        }

        // Cleared on the success and exception paths; the early returns above clear it themselves.
        requestTask.interstitialView.requesting.set(false);
    }
}
