/*
 * Shows an interstitial image ad and reports what the user does with it. Construction starts a
 * request at once, and the request flow fills adBitmap and bid. showPopup wraps this view in a
 * full-screen PopupWindow, while showInline adds it straight to the activity's DecorView. Both
 * paths build the same parts: the image frame, the bottom bar and the close button. The
 * popupShowing flag records which path ran, and every close handler and rotation rebuild picks the
 * matching teardown from it: dismissAd for the popup, closeAd for inline. Touch coordinates and
 * timestamps caught in dispatchTouchEvent, plus any shake readings, feed the ClickInfo sent with
 * each click report.
 */
package com.open.ad.cloooud.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.open.ad.R;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.view.CDownloadConfirmDialog;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.ClickInfo;
import com.open.ad.polyunion.HttpClientHolder2;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.ShakeDetector;
import com.open.ad.polyunion.TaskExecutor2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 插屏广告视图：通过 AdRequestTask 和 BidRequestTask 请求广告、加载素材，并以弹窗或直接添加到窗口的方式展示，
 * 支持倒计时自动关闭和摇一摇交互。
 */
public class InterstitialView extends LinearLayout {
    //点击交互的坐标，和点击时间，弹出广告的时间，渲染广告的时间，这些参数用于数据上报
    public double downX;
    public double downY;
    public double upX;
    public double upY;
    public String bidId;
    public long downTime;
    public long upTime;
    public long popupShownTime;
    public long renderStartTime;
    /**
     * Supplies the tracking URL lists, price and download fields read by every show and click
     * report, so it must be set before either can run.
     */
    public YunMobi.BidResponseBid bid;
    public AdsResponseHelper jsonBuilder;
    public CAdView adView;

    public int popupWidth = 0;//最终显示的宽
    public int popupHeight = 0;//最终显示的高
    public int pendingCount = 0;
    public Context context;
    public DisplayMetrics displayMetrics;
    public ImageView adImageView = null;
    public PopupWindow popupWindow = null;
    public String slotId;

    public int widthDp, heightDp;
    public Bitmap adBitmap;//从资源中下载好的图片
    /**
     * Set by AdRequestTask through getAndSet, so a second request is dropped while one is marked
     * in flight; show calls also check it before queuing a retry.
     */
    public AtomicBoolean requesting = new AtomicBoolean(false);
    /**
     * Chooses which close control stays visible: 1 keeps the bottom bar, 2 the close in the image
     * corner, 3 the button under the image. Any other value is treated like 1.
     */
    public int showType = 1;
    public boolean showRequested = false;
    /**
     * Refreshed on every reporting show call, even a duplicate one; ShowRetryTask retries only
     * while this is under SHOW_TIMEOUT_MS old.
     */
    public long lastShowTime = 0;
    /**
     * Guards against a second impression: a reporting show call returns early while this is true,
     * and each teardown path clears it.
     */
    public boolean shown = false;
    /**
     * True for the popup path and false for inline; close buttons, rotation handling and destroy
     * all branch on it to choose dismissAd or closeAd.
     */
    public boolean popupShowing = false;
    /**
     * Cleared by destroy so that a show call made after destruction no longer queues a new ad
     * request.
     */
    public boolean retryEnabled = true;

    /**
     * Updates the label and then decrements. From the default of 5, the ticks display 5, 4, 3, 2,
     * 1 and 0, and the tick that brings the count to -1 closes the ad. With a first delay of 200
     * ms and 1 s after that, the ad closes about 5.2 s after it is shown. The remove before each
     * repost keeps only one tick queued.
     */
    public Runnable countdownTask = new Runnable() {

        public void run() {
            if (countdownView != null) {
                countdownView.setText(countdownRemaining + "秒后自动关闭");
            }
            countdownRemaining--;
            if (adView != null) {
                if (countdownRemaining > -1) {
                    adView.mHandler.removeCallbacks(this);
                    adView.mHandler.postDelayed(this, 1000);
                } else {
                    adView.closePopAds();
                }
            }
        }
    };
    public Runnable downloadClickAction = null;
    public Runnable landingClickAction = null;
    public TextView countdownView;
    /**
     * A single instance, reused for the constructor's request and for every retry that a show call
     * makes while no bitmap is loaded.
     */
    public Runnable requestRunnable = new AdRequestTask(this);
    public CDownloadConfirmDialog downloadDialog;
    public boolean shakeEnabled;
    public int shakeLevel;
    public float[] shakeValues;
    public boolean shakeTriggered = false;
    public LinearLayout shakeView;
    public ShakeDetector shakeDetector;
    /**
     * Holds -1 until the first configuration change, then the orientation last reported by
     * onConfigurationChanged.
     */
    public int orientation = -1;
    public int interactionType;
    public String appName;//下载弹框
    public String appVersion;//下载弹框
    public String developer;//下载弹框
    public String privacyPolicy;//下载弹框
    public String iconUrl;//下载弹框
    public String permissionsLink;//下载弹框
    public boolean showDownloadDialog = true;//是否显示YunMobi的下载弹框
    public long requestStartTime;
    public long bidTime;
    /**
     * Set just before a rotation dismisses the popup, so that onDismiss skips dismissAd and the ad
     * survives the rebuild; showPopup clears it once the new window has been handled.
     */
    public boolean restoreAfterRotate = false;
    /**
     * Backs the getVisibility override, so it reports INVISIBLE until the first window visibility
     * callback arrives.
     */
    public int windowVisibility = View.INVISIBLE;
    /**
     * Thirty seconds: the window in which ShowRetryTask still honours a show call made while the
     * ad was not ready.
     */
    public static final long SHOW_TIMEOUT_MS = 30 * 1000;

    /**
     * Static and mutable, so a change affects the reset value of every instance the next time it
     * closes.
     */
    public static int DEFAULT_COUNTDOWN = 5;//自动关闭
    public int countdownRemaining = DEFAULT_COUNTDOWN;//自动关闭
    /**
     * Static, so enabling auto-close affects every interstitial: it makes bottom bars add a
     * countdown label and makes show calls start countdownTask.
     */
    public static boolean countdownEnabled = false;//自动关闭默认不开启


    public void setShakeEnable(boolean enable) {
        this.shakeEnabled = enable;
    }

    public void setShakeLevel(int level) {
        this.shakeLevel = level;
    }

    public void setShowDownLoadDialog(boolean isShow) {
        this.showDownloadDialog = isShow;
    }

    /**
     * The fields are assigned before loadDisplayMetrics, because that method reads adView. The
     * request is queued last, once the view is fully set up.
     */
    public InterstitialView(Activity context, CAdView adView, String slotId,
                            int widthDp, int heightDp) {
        super(context);

        this.jsonBuilder = new AdsResponseHelper();
        this.context = context;
        this.slotId = slotId;
        this.heightDp = heightDp;
        this.widthDp = widthDp;
        this.adView = adView;

        this.showRequested = false;
        loadDisplayMetrics();
        CAdView.MTHREADPOOL.execute(requestRunnable);
    }


    /**
     * 调暗宿主窗口。
     */
    public final void dimWindow(Activity activity) {
        // Lowering alpha to 0.4 fades the whole host window behind the ad; undimWindow restores it
        // to 1.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.4f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 恢复宿主窗口的透明度。
     */
    public final void undimWindow(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 通过反射调用 PopupWindow 的隐藏方法 setTouchModal。
     */
    public static void setPopupTouchModal(PopupWindow pw, boolean touchModal) {
        // A null window is ignored. The hidden method is found and invoked by reflection, and any
        // failure, such as the method being absent, only prints a stack trace and leaves the
        // window's default unchanged.
        if (null == pw) {
            return;
        }
        Method method;
        try {
            method = PopupWindow.class.getDeclaredMethod("setTouchModal",
                    boolean.class);
            method.setAccessible(true);
            method.invoke(pw, touchModal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses adBitmap's size, not the bitmap argument, and the current orientation to set popupWidth
     * and popupHeight. Other orientation values leave both unchanged.
     */
    public final void fitPopupSize(Context context, Bitmap bitmap) {
        int orientation = context.getResources().getConfiguration().orientation;
        int imageWidth = adBitmap.getWidth();
        int imageHeight = adBitmap.getHeight();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        if (orientation == Configuration.ORIENTATION_PORTRAIT)//    竖屏适配
        {
            popupWidth = (int) (screenWidth * 0.75);
            // In portrait the width is 75% of the screen width and the height follows the image
            // ratio. For example, a 1080 px wide screen with a 600x500 image gives 810 x 675.
            popupHeight = (int) (screenWidth * 0.75 * imageHeight / imageWidth);

            // Shrinks both sides by 10% per pass until the height fits in 75% of the screen
            // height; the compound assignment truncates to int on each pass.
            while (popupHeight > 0.75 * screenHeight) {
                popupWidth *= 0.9;
                popupHeight *= 0.9;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE)// 横屏适配
        {
            // In landscape the height is 75% of the shorter side, and the width follows the ratio
            // and is capped at 75% of the longer side. For example, 1920x1080 with a 600x500 image
            // gives 972 x 810, which already fits.
            int max = screenWidth > screenHeight ? screenWidth : screenHeight;
            int min = screenWidth < screenHeight ? screenWidth : screenHeight;

            popupHeight = (int) (0.75 * min);
            popupWidth = (int) (0.75 * min * imageWidth / imageHeight);
            while ((popupWidth > 0.75 * max)) {
                popupWidth *= 0.9;
                popupHeight *= 0.9;
            }
        }

    }

    public final ImageView createCloseButton(final Context context) {

        final ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.c_union_close_2);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                (int) (31 * displayMetrics.density), (int) (31 * displayMetrics.density)
        );
        closeParams.gravity = Gravity.CENTER_HORIZONTAL;
        closeParams.topMargin = (int) (30 * displayMetrics.density);
        // The popup's own onDismiss undims the window, so only the inline path needs the explicit
        // undimWindow call here.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupShowing) {
                    dismissAd(false);
                } else {
                    closeAd();
                    undimWindow((Activity) context);
                }
            }
        });

        close.setLayoutParams(closeParams);
        return close;
    }

    /**
     * Builds a row as wide as the image, holding an optional countdown label on the left and a
     * close button at the bottom right; showType 1 keeps this row visible.
     */
    public final LinearLayout createBottomBar(final Context context, int width) {
        LinearLayout root = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                width,
                LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = (int) (15 * displayMetrics.density);
        // A negative bottom margin pulls the bar down into the space of the image frame that
        // follows it.
        lp.bottomMargin = (int) (-7 * displayMetrics.density);
        root.setLayoutParams(lp);

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.c_union_close_2);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShowing) {
                    dismissAd(false);
                } else {
                    closeAd();
                    undimWindow((Activity) context);
                }
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                (int) (31 * displayMetrics.density),
                (int) (31 * displayMetrics.density)
        );
        closeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        closeParams.bottomMargin = (int) (10 * displayMetrics.density);
        // The label takes the full width minus the 31 dp button, which pushes the close button to
        // the right edge.
        if (countdownEnabled) {
            countdownView = createCountdownView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width - (int) (31 * displayMetrics.density),
                    LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            countdownView.setLayoutParams(params);
            root.addView(countdownView);
        }

        root.addView(close, closeParams);
        return root;
    }

    /**
     * Builds the image frame: the ad image with rounded corners and a click handler, an ad badge
     * in the bottom right, an optional shake hint, and the close control passed in. It needs
     * adBitmap to be set and replaces it with the scaled copy.
     */
    public final FrameLayout createImageLayout(Context context, ImageView Close, float dp) {
        FrameLayout imageLayout = new FrameLayout(context);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        imageLayout.setLayoutParams(flp);
        adImageView = new ImageView(context);
        FrameLayout.LayoutParams ilp;
        // Integer arithmetic. In portrait the width is 3/4 of the screen width and the height
        // follows the bitmap ratio, for example 1080 gives 810 wide and a 600x500 bitmap gives 675
        // high. In landscape the height is 3/4 of the screen height.
        if (AdHelper.isPortrait(adView.getMyContext())) {
            ilp = new FrameLayout.LayoutParams(displayMetrics.widthPixels * 3 / 4, displayMetrics.widthPixels * 3 / 4 *
                    adBitmap.getHeight() / adBitmap.getWidth());
        } else {
            ilp = new FrameLayout.LayoutParams(displayMetrics.heightPixels * 3 / 4 * adBitmap.getWidth() / adBitmap.getHeight(),
                    displayMetrics.heightPixels * 3 / 4);
        }
        ilp.topMargin = (int) (14 * dp);
        // adBitmap now holds the bitmap scaled to the frame size, so a later rebuild scales from
        // this copy.
        adBitmap = AdHelper.scaleBitmap(adBitmap, ilp.width, ilp.height);
        adImageView.setImageBitmap(AdHelper.roundCorners(adBitmap, (int) (10 * dp)));
        // Called on every build, so the click actions are recreated each time and see the current
        // bid and interaction type.
        bindClickListener(adImageView);

        imageLayout.addView(adImageView, ilp);

        ImageView adIcon;
        adIcon = new ImageView(context);
        adIcon.setImageResource(R.drawable.c_union_adicon2);
        FrameLayout.LayoutParams adIconParams = new FrameLayout.LayoutParams((int) (32 * dp), (int) (18 * dp));
        adIconParams.rightMargin = (int) (16 * dp);
        adIconParams.bottomMargin = (int) (6 * dp);
        adIconParams.gravity = Gravity.END | Gravity.BOTTOM;
        adIcon.setLayoutParams(adIconParams);
        imageLayout.addView(adIcon, adIconParams);

        // The hint view is replaced on each build, and startShakeListener stops any earlier
        // detector before it creates a new one.
        if (shakeEnabled) {
            shakeView = ShakeDetector.createShakeHintView(context);
            FrameLayout.LayoutParams shakeParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            shakeParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            shakeParams.bottomMargin = (int) (40 * dp);
            shakeView.setLayoutParams(shakeParams);
            imageLayout.addView(shakeView);
            startShakeListener(context);
        }

        // A null control gets a new view; one that is still attached from an earlier build is
        // detached first, since a view can have only one parent.
        if (null == Close) {
            Close = new ImageView(context);
        } else if (null != Close.getParent()) {
            ((ViewGroup) Close.getParent()).removeView(Close);
        }
        Close.setImageResource(R.drawable.c_union_lp_close_btn);
        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShowing) {
                    dismissAd(false);
                } else {
                    closeAd();
                    undimWindow((Activity) context);
                }
            }
        });

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                (int) (30 * dp),
                (int) (30 * dp)
        );
        clp.gravity = Gravity.END | Gravity.TOP;
        // Places the corner close control 18 dp before the image's right edge.
        clp.leftMargin = (int) (ilp.width - 18 * dp);
        imageLayout.addView(Close, clp);
        return imageLayout;
    }

    public final void startShakeListener(Context context) {
        // A rebuild replaces the detector: the old one stops listening first.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        this.shakeDetector = new ShakeDetector(context, shakeLevel);
        // Re-arms the trigger for the new detector, so each build allows one shake.
        shakeTriggered = false;
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(boolean isShake, float[] values) {

                // Only the first shake counts: later callbacks return here until a rebuild re-arms
                // the flag.
                if (shakeTriggered) {
                    return;
                }

                shakeTriggered = true;

                // Kept so that the click action can tag its report with the readings; the detector
                // stops and the hint hides, so the shake acts like a single tap.
                shakeValues = values;
                shakeDetector.stop();
                if (shakeView != null) {
                    shakeView.setVisibility(GONE);
                }
                // Runs the same action as a tap on the image: 1 uses the download flow, and any
                // other value uses the landing page flow.
                if (interactionType == 1) {
                    TaskExecutor2.execute(downloadClickAction);
                } else {
                    TaskExecutor2.execute(landingClickAction);
                }
            }
        });
        shakeDetector.start();
    }

    /**
     * Creates two runnables that bindClickListener and the shake listener hand to TaskExecutor2.
     * Both build a ClickInfo from the last touch and timing fields, so those fields must be filled
     * before the runnables run.
     */
    public final void buildClickActions() {
        downloadClickAction = new Runnable() {
            @Override
            public void run() {

                try {

                    // The last argument is popupShownTime minus the later of renderStartTime and
                    // bidTime. For example, bid 1000, render 1200 and shown 1500 give 300.
                    ClickInfo info = new ClickInfo(bidId, (int) downX, (int) downY, (int) upX, (int) upY, getWidth(), getHeight(), upTime - downTime, popupShownTime - (renderStartTime >= bidTime ? renderStartTime : bidTime));

                    // Shake readings are stored times 100 as ints, so 1.234 becomes 123. They are
                    // then cleared so that a later tap is not tagged as a shake.
                    if (shakeTriggered && (null != shakeValues)) {
                        info.setShake(1);
                        info.setShakeX((int) (shakeValues[0] * 100));
                        info.setShakeY((int) (shakeValues[1] * 100));
                        info.setShakeZ((int) (shakeValues[2] * 100));
                        shakeValues = null;
                    }

                    JSONObject json = jsonBuilder.toJson();
                    // For these bids the download URL is first fetched as JSON, and data.dstlink
                    // and data.clickid replace the link and click id. A missing key throws, and
                    // the catch below then ends the action.
                    if (bid.getIsgdt() == 1) {
                        String url = bid.getAppDownLoadUrl();
                        Request request = new Request.Builder()
                                .url(url)
                                .build();
                        // OkHttp's execute blocks until the response arrives, so this runnable
                        // must not run on the main thread. A non-success response leaves the json
                        // unchanged.
                        Response response = HttpClientHolder2.getClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            JSONObject jsonObject = new JSONObject(body);
                            String appDownLoadUrl = jsonObject.getJSONObject("data").getString("dstlink");
                            String gdtId = jsonObject.getJSONObject("data").getString("clickid");
                            json.put("appDownLoadUrl", appDownLoadUrl);
                            json.put("gdt_id", gdtId);
                            info.setClickId(gdtId);
                        }
                        response.close();
                    }
                    // The dialog is built and shown on the main thread.
                    if (AdHelper.isValidUrl(json.optString("url"))) {
                        adView.mHandler.post(() -> showDownloadDialog(json, info, appName, appVersion, developer, privacyPolicy, iconUrl, permissionsLink));
                    }

                } catch (Throwable e) {
                    AdLogger.error(e);
                    e.printStackTrace();
                }
            }
        };
        // Reports click tracking and then opens the landing target. The listener hears about the
        // click only when the ad JSON carries a valid url.
        landingClickAction = new Runnable() {
            @Override
            public void run() {
                try {
                    ClickInfo info;
                    info = new ClickInfo(bidId, (int) downX, (int) downY,
                            (int) upX, (int) upY, getWidth(), getHeight(), upTime - downTime, (popupShownTime - (renderStartTime >= bidTime ? renderStartTime : bidTime)));

                    if (shakeTriggered && (null != shakeValues)) {
                        info.setShake(1);
                        info.setShakeX((int) (shakeValues[0] * 100));
                        info.setShakeY((int) (shakeValues[1] * 100));
                        info.setShakeZ((int) (shakeValues[2] * 100));
                        shakeValues = null;
                    }
                    JSONObject json = jsonBuilder.toJson();
                    // URLs from event code 11 are used as given; URLs from event code 104 each get
                    // "&ishc=1" appended. Other events are ignored.
                    List<String> clickUrls = new ArrayList<String>();
                    List<YunMobi.BidResponseBidTrackings> list = bid.getTrackingsList();
                    for (YunMobi.BidResponseBidTrackings trackings : list) {
                        if (trackings.getEvent() == 11) {
                            clickUrls.addAll(trackings.getUrlsList());
                        } else if (trackings.getEvent() == 104) {
                            for (String url : trackings.getUrlsList()) {
                                clickUrls.add(url + "&ishc=1");
                            }
                        }
                    }
                    AdHelper.reportTracking(context, clickUrls, bid.getPrice() + "", info);
                    if (AdHelper.isValidUrl(json.optString("url"))) {
                        String finalUrl = AdHelper.handleClick(context, json, bid.getPrice() + "", info);
                        adView.getListener().onAdClick(finalUrl);
                    }

                } catch (Exception e) {
                    AdLogger.error(e);
                    e.printStackTrace();
                }
            }

        };
    }

    /**
     * Attaches a listener that only queues one of the runnables built just before, so the tap
     * itself does no network work.
     */
    private void bindClickListener(View view) {
        buildClickActions();
        if (interactionType == 1) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskExecutor2.execute(downloadClickAction);
                }
            });
        } else {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskExecutor2.execute(landingClickAction);
                }
            });
        }
    }

    /**
     * The click is reported and the listener notified before the dialog appears, unless the host
     * turned the dialog off. The dialog instance is kept and reused across clicks.
     */
    public final void showDownloadDialog(JSONObject json, ClickInfo info, String appName, String appVersion,
                                    String developer, String appPrivacy, String appIcon, String appPermissions) {
        List<String> clickUrls = new ArrayList<String>();
        List<YunMobi.BidResponseBidTrackings> list = bid.getTrackingsList();
        for (YunMobi.BidResponseBidTrackings trackings : list) {
            if (trackings.getEvent() == 11) {
                clickUrls.addAll(trackings.getUrlsList());
            } else if (trackings.getEvent() == 104) {
                for (String url : trackings.getUrlsList()) {
                    clickUrls.add(url + "&ishc=1");
                }
            }
        }
        // Click tracking uses the same event 11 and 104 rules as the landing page action. The
        // listener gets the URL returned by handleDownloadClick.
        AdHelper.reportTracking(context, clickUrls, bid.getPrice() + "", info);
        String url = AdHelper.handleDownloadClick(context, json, info);
        adView.getListener().onAdClick(url);
        // When the host disables the dialog, only reporting and notification happen.
        if (!showDownloadDialog) {
            return;
        }
        if (downloadDialog == null) {
            downloadDialog = new CDownloadConfirmDialog(context);
        }
        downloadDialog.setReportParams(json, info)
                .setAppInfo(appName, appVersion, developer, appPrivacy, appIcon, appPermissions)
                .show();
        downloadDialog.show();
    }

    /**
     * With report true, a call made while the ad is already shown only refreshes lastShowTime.
     * Without a bitmap, it queues a new request and returns; ShowRetryTask can show the ad later.
     * Otherwise it reports the impression once, rebuilds the layout and opens a full-screen popup.
     * Rotation rebuilds pass false, so they report nothing.
     */
    public void showPopup(boolean report, final int type) {

        try {
            if (report) {
                if (shown) {
                    lastShowTime = System.currentTimeMillis();
                    return;
                }
                showRequested = true;
                lastShowTime = System.currentTimeMillis();

            }
        } catch (Exception e) {
            AdLogger.error(e);
            return;
        }

        ViewGroup rootContainer;
        try {
            showType = type;
            popupShowing = true;
            // popupShowing is already true here, so a later retry knows to use the popup path. A
            // request is queued only if none is in flight and destroy has not cleared
            // retryEnabled.
            if (null == adBitmap) {
                AdLogger.debug("bitmap == null");
                if (!requesting.get() && retryEnabled) {
                    new Handler(Looper.getMainLooper()).post(requestRunnable);
                }
                return;
            }

            loadDisplayMetrics();

            AdLogger.debug("bitmap != null");

            // Set before the build, so an exception later in the build still blocks a second
            // impression.
            shown = true;
            if (report) {
                adView.getListener().onAdShow();
                // Only the first tracking entry with event code 10 is used. Both size arguments
                // are 3/4 of the screen width.
                List<String> adShow = new ArrayList<String>();
                List<YunMobi.BidResponseBidTrackings> list = bid.getTrackingsList();
                for (YunMobi.BidResponseBidTrackings trackings : list) {
                    if (trackings.getEvent() == 10) {
                        adShow.addAll(trackings.getUrlsList());
                        break;
                    }
                }
                AdHelper.reportImpression(context, adShow, bidId, bid.getPrice() + "", displayMetrics.widthPixels * 3 / 4, displayMetrics.widthPixels * 3 / 4);
            }
            final Context ctx = adView.getMyContext();
            this.setOrientation(LinearLayout.VERTICAL);

            AdLogger.debug("Interstial.addAdImage");
            float dp = ScreenUtils.getDisplayMetrics(adView.getMyContext()).density;
            ImageView close = new ImageView(ctx);

            FrameLayout flImage = createImageLayout(ctx, close, dp);
            LinearLayout bottomBar = createBottomBar(ctx, adImageView.getLayoutParams().width);

            ImageView closeBtn = createCloseButton(ctx);

            // A popup closed or rotated away leaves this view, with its old content, in its old
            // container: both are let go before the new popup is built.
            this.removeAllViews();
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            this.addView(bottomBar);
            this.addView(flImage);
            this.addView(closeBtn);
            final Activity hostActivity = (Activity) ctx;
            rootContainer = (ViewGroup) hostActivity.getWindow().getDecorView();
            // Dimming happens before the window opens; the popup's onDismiss undims it.
            dimWindow((Activity) ctx);

            // The in-image close uses INVISIBLE rather than GONE, so its space in the frame is
            // kept; the other two controls collapse when hidden.
            switch (showType) {
                case 1:
                    close.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.GONE);
                    break;
                case 2:
                    bottomBar.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.GONE);
                    break;
                case 3:
                    bottomBar.setVisibility(View.GONE);
                    close.setVisibility(View.INVISIBLE);
                    break;
                default:
                    close.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.GONE);
                    break;
            }
            // The top margin shifts this view off exact centre to make room for the control below
            // or above the image. Type 3 adds half of the 30 dp margin plus the 31 dp button; type
            // 1 subtracts half of a 3 dp gap plus the 31 dp bar.
            int y = 0;
            if (showType == 3) {
                y = (adImageView.getHeight() + (int) (30 * displayMetrics.density) + (int) (31 * displayMetrics.density)) / 2
                        - adImageView.getHeight() / 2;
            } else if (showType == 1) {
                y = adImageView.getHeight() / 2 - (adImageView.getHeight() + (int) (3 * displayMetrics.density) + (int) (31 * displayMetrics.density)) / 2;
            }


            RelativeLayout rl = new RelativeLayout(ctx);
            rl.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(0, y, 0, 0);
            this.setLayoutParams(params);
            rl.addView(this);
            // The transparent RelativeLayout fills the screen and centres this view. The window is
            // focusable, so it takes key events while open.
            popupWindow = new PopupWindow(rl,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    true
            );
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // A dismiss caused by rotation leaves the ad state intact. Any other dismiss,
                    // including one started by dismissAd(false), passes through dismissAd(true),
                    // which notifies the listener.
                    if (!restoreAfterRotate) {
                        dismissAd(true);
                    }
                    undimWindow(hostActivity);
                }
            });

            // Outside touches are consumed, so they cannot close the popup; all other touches go
            // on to the content.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {// 拦截窗口外部的触摸
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            setPopupTouchModal(popupWindow, false);
        } catch (Exception e) {
            AdLogger.error(e);
            return;
        }

        try {
            popupWindow.showAtLocation(rootContainer, Gravity.CENTER, 0, 0);

            // popupShownTime is stamped only after the window opens, and the click timing measures
            // against it.
            popupShownTime = System.currentTimeMillis();

            if (countdownEnabled) {
                adView.mHandler.postDelayed(countdownTask, 200);
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }

        try {
            // Cleared only after a successful build; an early return leaves it set.
            restoreAfterRotate = false;
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }


    /**
     * Returns null if building the label fails; createBottomBar does not check for null.
     */
    public TextView createCountdownView(Context ctx) {

        TextView countdown = null;
        try {
            countdown = new TextView(ctx);
            countdown.setText(countdownRemaining + "秒后自动关闭");
            countdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (12 * ScreenUtils.getDisplayMetrics(ctx).density));
            countdown.setTextColor(0xccffffff);
        } catch (Exception e) {
            AdLogger.error(e);
        }
        return countdown;
    }

    /**
     * Marks render start; click reports subtract the later of this and bidTime from
     * popupShownTime.
     */
    public void markRenderStart() {
        renderStartTime = System.currentTimeMillis();
    }

    // 直接添加到窗口的 DecorView 中展示
    public boolean showInline(boolean report, final int type) {
        // Returns true when the ad is shown or was already shown, and false when there is no
        // bitmap or an exception occurs. Duplicate and retry handling match showPopup.
        try {
            if (report) {
                if (shown) {
                    lastShowTime = System.currentTimeMillis();
                    return true;
                }
                showRequested = true;
                lastShowTime = System.currentTimeMillis();

            }
        } catch (Exception e) {
            AdLogger.error(e);
            return false;
        }
        try {
            showType = type;
            // Cleared first, so that a retry while the bitmap is missing comes back through this
            // inline path.
            popupShowing = false;

            if (adBitmap != null) {
                loadDisplayMetrics();

                AdLogger.debug("bitmap != null");
                shown = true;

                if (report) {
                    adView.getListener().onAdShow();
                    List<String> adShow = new ArrayList<String>();
                    List<YunMobi.BidResponseBidTrackings> list = bid.getTrackingsList();
                    for (YunMobi.BidResponseBidTrackings trackings : list) {
                        if (trackings.getEvent() == 10) {
                            adShow.addAll(trackings.getUrlsList());
                            break;
                        }
                    }
                    AdHelper.reportImpression(context, adShow, bidId, bid.getPrice() + "", displayMetrics.widthPixels * 3 / 4, displayMetrics.widthPixels * 3 / 4);
                }
                final Context ctx = adView.getMyContext();
                this.setOrientation(LinearLayout.VERTICAL);

                AdLogger.debug("Interstial.addAdImage");
                float dp = ScreenUtils.getDisplayMetrics(adView.getMyContext()).density;
                ImageView close = new ImageView(ctx);

                FrameLayout flImage = createImageLayout(ctx, close, dp);
                LinearLayout bottomBar = createBottomBar(ctx, adImageView.getLayoutParams().width);

                ImageView closeBtn = createCloseButton(ctx);

                // Unlike showPopup, old children and the old parent are not cleared here;
                // onConfigurationChanged detaches the view before it calls this.
                this.addView(bottomBar);
                this.addView(flImage);
                this.addView(closeBtn);

                ViewGroup root = (ViewGroup) ((Activity) ctx).getWindow().getDecorView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                int y = 0;
                // The view must be focusable for the requestFocus call below to succeed and for
                // back key events to reach dispatchKeyEvent.
                this.setFocusable(true);
                this.setFocusableInTouchMode(true);

                // Type 1 falls through to the default branch; the bottom bar stays visible.
                switch (showType) {
                    case 2:
                        bottomBar.setVisibility(View.GONE);
                        closeBtn.setVisibility(View.GONE);
                        break;
                    case 3:
                        bottomBar.setVisibility(View.GONE);
                        close.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        close.setVisibility(View.INVISIBLE);
                        closeBtn.setVisibility(View.GONE);
                        break;
                }

                if (showType == 3) {
                    y = (adImageView.getHeight() + (int) (30 * displayMetrics.density) + (int) (31 * displayMetrics.density)) / 2
                            - adImageView.getHeight() / 2;
                } else if (showType == 1) {
                    y = adImageView.getHeight() / 2 - (adImageView.getHeight() + (int) (3 * displayMetrics.density) + (int) (31 * displayMetrics.density)) / 2;
                }

                params.topMargin = y;
                // Adding to the DecorView places the ad above the activity's content without a
                // separate window, so closeAd must later detach it by hand.
                root.addView(this, params);
                requestFocus();

                popupShownTime = System.currentTimeMillis();

                if (countdownEnabled && adView != null) {
                    adView.mHandler.postDelayed(countdownTask, 200);
                }

                return true;
            } else {
                AdLogger.debug("bitmap == null");
                if (!requesting.get() && retryEnabled) {
                    new Handler(Looper.getMainLooper()).post(requestRunnable);
                }
                return false;
            }
        } catch (Exception e) {
            AdLogger.error(e);
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//拦截返回键事件
        // Back closes the inline ad and consumes the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeAd();
            AdLogger.debug("click back key on normal show");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Teardown for the popup path. With notify false and the ad shown, it dismisses the window,
     * and the window's onDismiss calls back here with notify true, which notifies the listener.
     * With notify true the window is already closing, so it is not dismissed again.
     */
    public void dismissAd(boolean notify) {

        try {
            if (null != shakeDetector) {//停止摇一摇监听
                shakeDetector.stop();
            }

            //关闭自动关闭
            adView.mHandler.removeCallbacks(countdownTask);
            // The countdown is reset so the next show starts again from DEFAULT_COUNTDOWN.
            countdownRemaining = DEFAULT_COUNTDOWN;

            if (null != popupWindow && !notify && shown) {
                popupWindow.dismiss();
            }

            // Dropping the bitmap forces a new request before the next show can display anything.
            adBitmap = null;

            showRequested = false;

            if (notify) {
                adView.getListener().onAdDismissed();
            }

            shown = false;
            popupShowing = false;
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    /**
     * Teardown for the inline path. It detaches this view from the DecorView and always notifies
     * the listener, but it does not undim the window; the close handlers do that themselves.
     */
    public void closeAd() {

        try {
            if (null != shakeDetector) {
                shakeDetector.stop();
            }

            adView.mHandler.removeCallbacks(countdownTask);
            countdownRemaining = DEFAULT_COUNTDOWN;

            ViewGroup parent = (ViewGroup) getParent();
            this.removeAllViews();
            if (null != parent) {
                parent.removeView(this);
            }

            adBitmap = null;
            showRequested = false;

            adView.getListener().onAdDismissed();
            shown = false;
            AdLogger.debug("Interstial.onClosed");
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }


    /**
     * Coordinates in this view's own pixels, truncated to ints and stored as JSON strings.
     */
    public String getAbsoluteCoord() {
        String json = "";
        JSONObject jo = new JSONObject();
        try {
            jo.put("down_x", String.valueOf((int) downX));
            jo.put("down_y", String.valueOf((int) downY));
            jo.put("up_x", String.valueOf((int) upX));
            jo.put("up_y", String.valueOf((int) upY));
            json = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Scales coordinates to a 1000 by 1000 grid of the view size. For example, a 500 px wide view
     * with downX 250 gives 500.
     */
    public String getRelativeCoord() {
        String json = "";
        JSONObject jo = new JSONObject();
        try {
            double width = this.getWidth();
            double height = this.getHeight();
            AdLogger.debug("Interstial ad width= " + width + " height= " + height);
            double maxWidth = 1000.0;
            double scaleX = maxWidth / width;
            double scaleY = maxWidth / height;
            jo.put("down_x", String.valueOf((int) (scaleX * downX)));
            jo.put("down_y", String.valueOf((int) (scaleY * downY)));
            jo.put("up_x", String.valueOf((int) (scaleX * upX)));
            jo.put("up_y", String.valueOf((int) (scaleY * upY)));

            json = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Catches back before focused children see it and closes through the inline path,
        // consuming every back event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                closeAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AdLogger.debug("remove ad back key!!!");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any child gets the touch, so the coordinates and times are stored before an
        // image click queues its action. Coordinates are relative to this view. Every event still
        // goes on to super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = System.currentTimeMillis();//记录Down时刻的时间戳
                AdLogger.debug("chapin ad down X= " + downX + "    down Y = " + downY + "---------down X = " + ev.getX() + " down Y = " + ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                upX = ev.getX();
                upY = ev.getY();
                upTime = System.currentTimeMillis();//记录UP时刻的时间戳
                AdLogger.debug("chapin ad up X= " + upX + "    up Y = " + upY + "---------up X = " + ev.getX() + " up Y = " + ev.getY());
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void loadDisplayMetrics() {
        try {
            // A new metrics object is assigned before it is filled, so a failure leaves all of its
            // values at zero rather than null.
            displayMetrics = new DisplayMetrics();
            ((WindowManager) adView.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {
            AdLogger.warn(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // 横竖屏切换后按原展示方式重新布局
        try {
            // A rebuild happens only when an image exists. The inline path detaches and reshows
            // without reporting; the popup path sets restoreAfterRotate so that the dismiss does
            // not end the ad, then rebuilds it.
            if (adImageView != null && adImageView.getVisibility() == View.VISIBLE) {
                if (!popupShowing) {
                    ViewGroup group = (ViewGroup) this.getParent();
                    this.removeAllViews();
                    group.removeView(this);
                    showInline(false, showType);
                } else {
                    restoreAfterRotate = true;
                    if (null != popupWindow) {

                        popupWindow.dismiss();
                    }

                    this.removeAllViews();
                    this.showPopup(false, showType);
                }
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisibility = visibility;
    }

    /**
     * Reports the window visibility recorded in onWindowVisibilityChanged instead of the view's
     * own visibility flag.
     */
    @Override
    public int getVisibility() {
        return windowVisibility;
    }

    /**
     * Undims the host, stops further retries, tears down through the path matching the current
     * mode and detaches the view. Each stage has its own catch, so a failure in detaching does not
     * stop the bitmap step.
     */
    public void destroy() {
        try {
            undimWindow((Activity) context);
            retryEnabled = false;
            if (popupShowing) {
                dismissAd(false);
            } else if (shown) {
                closeAd();
            }

            this.removeAllViews();
        } catch (Exception e) {
            AdLogger.error(e);
            return;
        }
        try {
            if (null != getParent()) ((ViewGroup) getParent()).removeView(this);
        } catch (Exception e) {
            AdLogger.error(e);
        }
        try {
            // Both teardown paths null adBitmap, so this recycles only a bitmap that was loaded
            // but never shown.
            if (null != adBitmap && !adBitmap.isRecycled()) {
                adBitmap.recycle();
                adBitmap = null;
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }
}
