/*
 * Allows one ad request per view at a time: the atomic flag lets only the first caller through,
 * and that caller hands a BidRequestTask to the shared thread pool.
 */
package com.open.ad.cloooud.core;

import com.open.ad.cloooud.api.CAdView;

public class AdRequestTask implements Runnable {

    public final InterstitialView interstitialView;

    public AdRequestTask(InterstitialView interstitialView) {
        this.interstitialView = interstitialView;
    }

    public void run() {
        if (interstitialView.requesting.getAndSet(true)) {
            return;
        }
        CAdView.MTHREADPOOL.execute(
                new BidRequestTask(this)
        );
    }
}
