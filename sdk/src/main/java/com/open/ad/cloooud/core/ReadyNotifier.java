/*
 * Copies the price, cover URL, title, description, lurl, nurl and id of the banner's current bid
 * into a new AdMaterial, then hands it to the listener's onAdReady.
 */
package com.open.ad.cloooud.core;

import com.open.ad.polyunion.AdMaterial;

public class ReadyNotifier implements Runnable {

    public final BidRequestTask requestTask;

    public ReadyNotifier(BidRequestTask requestTask) {
      this.requestTask = requestTask;
    }

    @Override
    public void run() {
      AdMaterial adMaterial = new AdMaterial();
      adMaterial.price = requestTask.banner.bid.getPrice();
      adMaterial.coverUrl = requestTask.banner.bid.getVideo().getCoverUrl();
      adMaterial.title = requestTask.banner.bid.getTitle();
      adMaterial.desc = requestTask.banner.bid.getDesc();
      adMaterial.lurl = requestTask.banner.bid.getLurl();
      adMaterial.nurl = requestTask.banner.bid.getNurl();
      adMaterial.bidId = requestTask.banner.bid.getId();
      requestTask.banner.adView.getListener().onAdReady(adMaterial);
    }
  }
