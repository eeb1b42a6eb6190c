/*
 * Retries a show call made while the ad was not yet ready. If that call was less than
 * SHOW_TIMEOUT_MS ago, it shows again with the saved type through the path it recorded; otherwise
 * it drops the pending request.
 */
package com.open.ad.cloooud.core;

import com.open.ad.polyunion.AdLogger;

public class ShowRetryTask implements Runnable {

    public final BidRequestTask bidTask;

    public ShowRetryTask(BidRequestTask bidTask) {
        this.bidTask = bidTask;
    }

    public void run() {
        try {
            if (System.currentTimeMillis() - bidTask.requestTask.interstitialView.lastShowTime
                    < InterstitialView.SHOW_TIMEOUT_MS) {
                if (!bidTask.requestTask.interstitialView.popupShowing) {
                    bidTask.requestTask.interstitialView.showInline(true, bidTask.requestTask.interstitialView.showType);
                } else {
                    bidTask.requestTask.interstitialView.showPopup(true, bidTask.requestTask.interstitialView.showType);
                }
            } else {
                bidTask.requestTask.interstitialView.showRequested = false;
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }
}
