/*
 * Turns the first visibility callback for an ad's container into exactly one impression. It marks
 * the ad as impressed and reports the impression URLs with the bid's id, price and the container's
 * size. It then posts the show notifications to the main thread and tears down the tracker.
 */
package com.open.ad.cloooud.core;

import android.view.View;

import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.TaskExecutor2;
import com.open.ad.polyunion.util.visib.VisibilityTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImpressionTracker implements VisibilityTracker.VisibilityTrackerListener {

  public final View view;
  public final NativeBannerAd banner;

  public ImpressionTracker(NativeBannerAd banner, View view) {
    this.banner = banner;
    this.view = view;
  }

  @Override
  public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
    if (visibleViews != null) {
      try {
        Iterator<View> iterator = visibleViews.iterator();

        while (iterator.hasNext()) {
          View visibleView = iterator.next();
          // The view is matched by identity, and the tracker check skips callbacks that arrive
          // after stopTracking has set the tracker to null.
          if (visibleView == this.view && banner.visibilityTracker != null) {
            banner.visibilityTracker.removeView(this.view);
            banner.impressed.set(true);
            List<String> showUrls = new ArrayList<>();
            // Only the first tracking entry with event 10 supplies URLs. If there is none, the
            // report gets an empty list.
            for (YunMobi.BidResponseBidTrackings tracking : banner.bid.getTrackingsList()) {
              if (tracking.getEvent() == 10) {
                showUrls.addAll(tracking.getUrlsList());
                break;
              }
            }
            AdHelper.reportImpression(
                banner.context,
                showUrls,
                banner.bidId,
                banner.bid.getPrice() + "",
                banner.impressionView.getWidth(),
                banner.impressionView.getHeight());
            TaskExecutor2.runOnMainThread(new ShowNotifier(this));
            banner.stopTracking();
          }
        }
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
