/*
 * Posted to the main thread after an impression, it tells the listener onAdSwitch and then
 * onAdShow.
 */
package com.open.ad.cloooud.core;

public class ShowNotifier implements Runnable {
    public final ImpressionTracker tracker;

    public ShowNotifier(ImpressionTracker tracker) {
      this.tracker = tracker;
    }

    @Override
    public void run() {
      this.tracker.banner.adView.getListener().onAdSwitch();
      this.tracker.banner.adView.getListener().onAdShow();
    }
  }
