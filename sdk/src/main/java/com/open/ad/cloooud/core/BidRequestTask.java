/*
 * Runs one bid request on a worker thread, either for a NativeBannerAd or for the interstitial
 * held by an AdRequestTask, and copies the first returned bid into that ad object. The constructor
 * used decides the path, since run checks only whether requestTask is set. The banner path is
 * guarded by the banner's loading flag, updates errorCount and requestPending for refreshTask,
 * builds the tracking JSON, loads the image and posts ReadyNotifier on the first load that gets a
 * bid. The interstitial path times the request, loads the image again through createBitmap, starts
 * AdReadyCallback, posts ShowRetryTask if a show was already asked for, and clears the requesting
 * flag.
 */
package com.open.ad.cloooud.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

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

  /**
   * Set only by the banner constructor; null when the task was built for an interstitial.
   */
  public final NativeBannerAd banner;

  /**
   * Null for banner tasks; run uses its nullness to pick the path.
   */
  public final AdRequestTask requestTask;

  public BidRequestTask(NativeBannerAd banner) {
    this.banner = banner;
    this.requestTask = null;
  }

  public BidRequestTask(AdRequestTask requestTask) {
    this.banner = null;
    this.requestTask = requestTask;
  }

  @Override
  public void run() {
    if (requestTask != null) {
      runInterstitial();
    } else {
      runBanner();
    }
  }

  private void runBanner() {
    // getAndSet returns the old value, so a run that starts while another is loading returns at
    // once, without a request or a callback.
    if (!banner.loading.getAndSet(true)) {
      try {
        // Width and height are sent in pixels, converted from the banner's dp size through
        // banner.context.
        YunMobi.BidResponse bidResponse =
            AdHelper.requestBid(
                banner.adView.getContext(),
                DeviceInfo.getAdId(),
                banner.slotId,
                CAdType.Banner.getValue(),
                AdHelper.dp2px(banner.context, (float) banner.widthDp),
                AdHelper.dp2px(banner.context, (float) banner.heightDp));

        // Each failure path counts an error and clears requestPending, so refreshTask retries until the
        // error limit is reached.
        if (bidResponse == null) {
          banner.adView.getListener().onAdFailed("no ad returned,error_code: bidResponse is null ");
          banner.errorCount++;
          banner.requestPending = false;
          banner.loading.set(false);
          return;
        }

        // An empty bid list takes the else branch below: failure reported and counted like a null
        // response.
        if (bidResponse.getSeatBid().getBidList().size() > 0) {
          AdLogger.error("data success");

          // Later bids in the list are ignored.
          YunMobi.BidResponseBid bid = bidResponse.getSeatBid().getBidList().get(0);

          banner.bid = bid;
          banner.bidId = bidResponse.getBidId();

          // Keeps the previous load's time so the last two load times are both held.
          banner.previousLoadTime = banner.loadTime;
          banner.loadTime = System.currentTimeMillis();
          banner.actionType = bid.getAction().getNumber();
          banner.appName = bid.getApp().getName();
          banner.appVersion = bid.getApp().getVersion();
          banner.appDeveloper = bid.getApp().getDeveloper();
          banner.privacyPolicy = bid.getApp().getPrivatePolicy();
          banner.iconUrl = bid.getApp().getIconUrl();
          banner.permissionsLink = bid.getApp().getPermissionsLink();

          // Replaced on each successful bid, so tracking URLs of an older bid are dropped, not
          // added to.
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
          // One entry of the form {"id": impId, "impression": [...], "click": [...]}.
          banner.trackingArray.put(
              new JSONObject()
                  .put("id", bid.getImpId())
                  .put("impression", new JSONArray(showUrls))
                  .put("click", new JSONArray(clickUrls)));
          AdLogger.debug("impressionAndClickArray =" + banner.trackingArray.toString());

          // The video cover wins over the first image; with neither, the empty url is passed to
          // loadBitmap.
          String url = "";
          if (!bid.getVideo().getCoverUrl().isEmpty()) {

            url = bid.getVideo().getCoverUrl();
          } else if (!bid.getImagesList().isEmpty()) {

            url = bid.getImagesList().get(0).getUrl();
          }
          // 下载图片
          banner.bannerBitmap = AdHelper.loadBitmap(url, HttpClientHolder2.getClient());
          banner.title = bid.getTitle();
          banner.desc = bid.getDesc();
          banner.bidParser.setBid(bid);

          // A missing image clears requestPending so refreshTask requests again, while errorCount still
          // resets to zero, so image failures do not count toward the limit.
          if (banner.bannerBitmap == null) {
            banner.requestPending = false;
          }
          banner.errorCount = 0;
        } else {
          // Counted like a null response, so consecutive empty answers also lead toward the error
          // limit.
          banner.adView.getListener().onAdFailed("no ad returned,error_code: BidList is null ");
          banner.errorCount++;
          banner.requestPending = false;
        }
        // Only the first request that brings a bid posts the ready callback (it reads that bid);
        // from then on handleClick accepts clicks.
        if (banner.firstLoad && banner.bid != null) {
          // The notifier runs on the main thread later, while firstLoad is cleared here on the
          // worker thread right after posting.
          TaskExecutor2.runOnMainThread(new ReadyNotifier(this));
          banner.firstLoad = false;
        }
      } catch (Exception e) {
        // With no adView the failure is neither reported nor counted, and requestPending keeps its
        // value.
        if (banner.adView != null) {
          banner.adView.getListener().onAdFailed("no ad returned!!");
          banner.errorCount++;
          banner.requestPending = false;
        }
        AdLogger.error(e);
      }

      // Reached after a bid, after an empty bid list and after a caught exception; only the
      // null-response return resets loading itself.
      banner.loading.set(false);
    }
  }

  private void runInterstitial() {

    // requestStartTime and bidTime bracket the network call, so bidTime minus requestStartTime is
    // the bid's round trip in milliseconds.
    requestTask.interstitialView.requestStartTime = System.currentTimeMillis();

    YunMobi.BidResponse bidResponse = AdHelper.requestBid(requestTask.interstitialView.adView.getMyContext().getApplicationContext(), DeviceInfo.getAdId(),
        requestTask.interstitialView.slotId, CAdType.InterstitialAd.getValue(),
        AdHelper.dp2px(requestTask.interstitialView.context, (float) requestTask.interstitialView.widthDp),
        AdHelper.dp2px(requestTask.interstitialView.context, (float) requestTask.interstitialView.heightDp));
    requestTask.interstitialView.bidTime = System.currentTimeMillis();
    try {
      if (bidResponse != null) {
        // Stored even when the seat bid turns out empty.
        requestTask.interstitialView.bidId = bidResponse.getBidId();
        if (bidResponse.getSeatBid() != null && bidResponse.getSeatBid().getBidList().size() > 0) {
          // Only the first bid is loaded, as the banner takes its own: the ready callback and any
          // pending show are posted once.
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
            // Same choice as the banner: video cover, else first image, else an empty url.
            requestTask.interstitialView.adBitmap = AdHelper.loadBitmap(!bid.getVideo().getCoverUrl().isEmpty() ? bid.getVideo().getCoverUrl() :
                bid.getImagesCount() > 0 ? bid.getImagesList().get(0).getUrl() : "");
            // If no bitmap was loaded, reading its width throws here, and the catch reports the
            // failure with the exception's message.
            int bitmapWidth = requestTask.interstitialView.adBitmap.getWidth();
            int bitmapHeight = requestTask.interstitialView.adBitmap.getHeight();
            requestTask.interstitialView.fitPopupSize(requestTask.interstitialView.adView.getMyContext(), requestTask.interstitialView.adBitmap);
            Matrix m = new Matrix();
            m.postScale(requestTask.interstitialView.popupWidth / bitmapWidth, requestTask.interstitialView.popupHeight / bitmapHeight);

            m.reset();

            requestTask.interstitialView.adBitmap = Bitmap.createBitmap(requestTask.interstitialView.adBitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);

            // Handed to TaskExecutor2.execute, not runOnMainThread as the banner's ReadyNotifier
            // is.
            TaskExecutor2.execute(new AdReadyCallback(this));

            // When a show was asked for before loading finished, ShowRetryTask is posted to the
            // main looper so the show runs on the UI thread now that the bitmap is set.
            if (requestTask.interstitialView.showRequested) {

              new Handler(Looper.getMainLooper()).post(new ShowRetryTask(this));
            }
            break;
          }

        } else {
          // These early returns skip the final reset below, so each clears requesting itself.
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
      // Unlike the banner path, the catch only reports; it then falls through to clear requesting.
      if (null != requestTask.interstitialView.adView) {
        requestTask.interstitialView.adView.getListener().onAdFailed("no ad returned!!" + e.getMessage());
      }
      AdLogger.error(e);
    }

    requestTask.interstitialView.requesting.set(false);
  }
}
