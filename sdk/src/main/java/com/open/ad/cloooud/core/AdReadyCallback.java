/*
 * Copies price, cover URL, title, description, loss and win notice URLs and bid id from the
 * interstitial view's stored bid into a new AdMaterial. It then hands the material to the ad view
 * listener's onAdReady, reaching the view through bidTask.requestTask.
 */
package com.open.ad.cloooud.core;

import com.open.ad.polyunion.AdMaterial;

public class AdReadyCallback implements Runnable {

    public final BidRequestTask bidTask;

    public AdReadyCallback(BidRequestTask bidTask) {
        this.bidTask = bidTask;
    }

    /**
     * Reads interstitialView.bid when it runs, so if a later bid has been stored by then, that
     * bid's material is reported.
     */
    public void run() {
        AdMaterial adMaterial = new AdMaterial();
        adMaterial.price = bidTask.requestTask.interstitialView.bid.getPrice();
        // The cover URL comes from the bid's video sub-message, while every other field is read
        // directly from the bid.
        adMaterial.coverUrl = bidTask.requestTask.interstitialView.bid.getVideo().getCoverUrl();
        adMaterial.title = bidTask.requestTask.interstitialView.bid.getTitle();
        adMaterial.desc = bidTask.requestTask.interstitialView.bid.getDesc();
        adMaterial.lurl = bidTask.requestTask.interstitialView.bid.getLurl();
        adMaterial.nurl = bidTask.requestTask.interstitialView.bid.getNurl();
        adMaterial.bidId = bidTask.requestTask.interstitialView.bid.getId();
        bidTask.requestTask.interstitialView.adView.getListener().onAdReady(adMaterial);
    }
}
