package com.open.ad.cloooud.core;

import android.view.View;

import com.open.ad.cloooud.api.CAdType;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.DeviceInfo;
import com.open.ad.polyunion.HttpClientHolder2;
import com.open.ad.polyunion.TaskExecutor2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidRequestTask implements Runnable {

  public final NativeBannerAd banner;

  public BidRequestTask(NativeBannerAd banner) {
    this.banner = banner;
  }

  @Override
  public void run() {
    // Only one request runs at a time; a call while another is in flight returns at once.
    if (!banner.loading.getAndSet(true)) {
      try {
        YunMobi.BidResponse bidResponse =
            AdHelper.requestBid(
                ((View) banner.adView).getContext(),
                DeviceInfo.get(),
                banner.slotId,
                CAdType.Banner.getValue(),
                AdHelper.dip2px(banner.context, (float) banner.widthDp),
                AdHelper.dip2px(banner.context, (float) banner.heightDp));

        // Each failure path counts an error and clears canRetry, so refreshTask retries until the
        // error limit is reached.
        if (bidResponse == null) {
          banner.adView.getListener().onAdFailed("no ad returned,error_code: bidResponse is null ");
          banner.errorCount++;
          banner.canRetry = false;
          banner.loading.set(false);
          return;
        }

        if (bidResponse.getSeatBid().getBidList().size() > 0) {
          AdLogger.error("data success");

          YunMobi.BidResponseBid bid = bidResponse.getSeatBid().getBidList().get(0);

          banner.bid = bid;
          banner.bidId = bidResponse.getBidId();

          // The earlier load time is kept because the ad on screen may still come from that load.
          banner.previousLoadTime = banner.loadTime;
          banner.loadTime = System.currentTimeMillis();
          banner.actionType = bid.getAction().getNumber();
          banner.appName = bid.getApp().getName();
          banner.appVersion = bid.getApp().getVersion();
          banner.appDeveloper = bid.getApp().getDeveloper();
          banner.privacyPolicy = bid.getApp().getPrivatePolicy();
          banner.iconUrl = bid.getApp().getIconUrl();
          banner.permissionsLink = bid.getApp().getPermissionsLink();

          // Replaced, not appended: it holds only the latest bid's impression and click URLs.
          banner.trackingArray = new JSONArray();

          List<String> showUrls = new ArrayList<>();
          List<String> clickUrls = new ArrayList<>();
          for (YunMobi.BidResponseBidTrackings tracking : bid.getTrackingsList()) {
            if (tracking.getEvent() == 10) {
              showUrls.addAll(tracking.getUrlsList());
            } else if (tracking.getEvent() == 11) {
              clickUrls.addAll(tracking.getUrlsList());

            } else if (tracking.getEvent() == 104) {
              for (String u : tracking.getUrlsList()) {
                clickUrls.add(u + "&ishc=1");
              }
            }
          }
          banner.trackingArray.put(
              new JSONObject()
                  .put("id", bid.getImpId())
                  .put("impression", new JSONArray(showUrls))
                  .put("click", new JSONArray(clickUrls)));
          AdLogger.debug("impressionAndClickArray =" + banner.trackingArray.toString());

          String url = "";
          // A video cover takes precedence over the first image.
          if (!bid.getVideo().getCoverUrl().isEmpty()) {

            url = bid.getVideo().getCoverUrl();
          } else if (!bid.getImagesList().isEmpty()) {

            url = bid.getImagesList().get(0).getUrl();
          }
          // 下载图片
          banner.bannerBitmap = AdHelper.loadBitmap(url, (HttpClientHolder2.getInstance()));
          banner.title = bid.getTitle();
          banner.imageUrl = bid.getDesc();
          banner.bidParser.parse(bid);

          // A missing image clears canRetry so refreshTask requests again, while errorCount still
          // resets to zero, so image failures do not count toward the limit.
          if (banner.bannerBitmap == null) {
            banner.canRetry = false;
          }
          banner.errorCount = 0;
        } else {
          banner.adView.getListener().onAdFailed("no ad returned,error_code: BidList is null ");
          banner.errorCount++;
          banner.canRetry = false;
        }
        // Only the first request that gets this far posts the ready callback; from then on
        // handleClick accepts clicks.
        if (banner.firstLoad) {
          TaskExecutor2.runOnMainThread(new ReadyNotifier(this));
          banner.firstLoad = false;
        }
      } catch (Exception e) {
        if (banner.adView != null) {
          banner.adView.getListener().onAdFailed("no ad returned!!");
          banner.errorCount++;
          banner.canRetry = false;
        }
        AdLogger.error(e);
      }

      // Cleared after success and after handled failures; the null-response path clears it before
      // returning.
      banner.loading.set(false);
    }
  }
}
