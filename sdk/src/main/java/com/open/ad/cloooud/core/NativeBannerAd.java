/*
 * Runs one refreshing banner slot. The constructor submits bidTask to CAdView's thread pool, and
 * buildBannerView creates two alternative layouts. refreshTask runs on adView's handler and shows
 * a loaded bitmap in whichever layout suits its shape. It then reschedules itself 28 seconds
 * later, or polls with a growing delay while a request is outstanding. Showing an image attaches a
 * visibility tracker and a touch recorder to the visible container. ImpressionTracker reports the
 * impression, and handleClick combines the recorded touches with the bid's tracking URLs to report
 * clicks. requestPending, bannerBitmap and retryDelay carry the refresh state from one run to the
 * next.
 */
package com.open.ad.cloooud.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.open.ad.R;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.view.CDownloadConfirmDialog;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.ClickInfo;
import com.open.ad.polyunion.DensityUtils;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.util.visib.VisibilityTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeBannerAd {


  public Context context;
  public ImageView backgroundImage;
  public LinearLayout bannerLayout;
  public LinearLayout bannerContent;
  public RelativeLayout bannerInfoLayout;
  public ImageView bannerCloseButton;

  public RelativeLayout nativeLayout;
  public RelativeLayout nativeTextContainer;
  public ImageView nativeImage;
  public TextView nativeTitleView;
  public ImageView adIcon;
  public ImageView nativeCloseButton;

  public int widthDp;
  public int heightDp;
  public long previousLoadTime;
  public long loadTime;
  public int actionType;
  public String appName;
  public String appVersion;
  public String appDeveloper;
  public String privacyPolicy;
  public String iconUrl;
  public String permissionsLink;
  public String title = "";
  public String desc;

  /**
   * This is the container last passed to attachImpressionView. Its pixel size goes into both
   * impression and click reports, and handleClick ignores clicks while it is null.
   */
  public View impressionView;
  public YunMobi.BidResponseBid bid;
  public String bidId;

  public boolean firstLoad = true;

  public TextView titleView;
  public AtomicBoolean loading = new AtomicBoolean(false);
  public RelativeLayout rootView;

  /**
   * Holds the shorter screen side in pixels. buildBannerView sets it, and refreshTask uses it to
   * size the native text column.
   */
  public int screenWidth;

  /**
   * Height-to-width ratio below which a bitmap counts as wide and goes into bannerLayout. At 0.2
   * or above it goes into nativeLayout.
   */
  public static final float ratioThreshold = 0.2f;
  /**
   * ImpressionTracker sets this when the ad first becomes visible. Once it is true,
   * startVisibilityTracking returns without creating a tracker.
   */
  public AtomicBoolean impressed = new AtomicBoolean(false);
  public Handler mainHandler = new Handler(Looper.getMainLooper());
  public int bannerWidth;
  public int bannerHeight;
  /**
   * The image area inside bannerContent, set by buildBannerView. refreshTask scales wide bitmaps
   * to exactly this size.
   */
  public int contentWidth;
  public int contentHeight;

  public VisibilityTracker visibilityTracker;
  public RelativeLayout.LayoutParams nativeImageParams;
  public RelativeLayout.LayoutParams nativeTextParams;
  public CAdView adView;
  /**
   * Compared with DensityUtils.nativeBannerErrorCounts. Once the count reaches that limit with no
   * request pending, refreshTask stops and reports failure.
   */
  public int errorCount = 0;
  /**
   * isScreenInteractive clears this when the screen is off. The first interactive check afterwards
   * sets it back and restarts the backoff at 2000 ms.
   */
  public boolean screenOn = true;

  public CDownloadConfirmDialog downloadDialog;

  /**
   * Coordinates are relative to impressionView and times are wall-clock milliseconds. handleClick
   * passes them, along with the press duration touchUpTime - touchDownTime, into ClickInfo.
   */
  public float touchDownX;
  public float touchDownY;
  public long touchDownTime;
  public float touchUpX;
  public float touchUpY;
  public long touchUpTime;

  public Bitmap bannerBitmap;
  public String slotId;
  /**
   * True from the moment bidTask is submitted until refreshTask shows an image. While it is true,
   * no new request is sent, and on the first load clicks are dropped.
   */
  public boolean requestPending;
  public JSONArray pendingTrackingArray = new JSONArray();
  public JSONArray trackingArray = new JSONArray();
  public AdsResponseHelper bidParser = new AdsResponseHelper();
  public long lastRefreshTime;
  /**
   * Delay in milliseconds before refreshTask checks again while waiting. It doubles after each
   * wait and resets to 2000 when an image is shown or the screen turns back on.
   */
  public int retryDelay = 2000;

  public Runnable refreshTask =
      new Runnable() {
        @Override
        public void run() {
          try {
            if (bannerBitmap != null) {
              float bitmapRatio;
              View adContainer;
              // Height over width of the loaded image. For example, 120 x 800 gives 0.15, which is
              // below ratioThreshold, so the wide banner layout is used.
              if ((bitmapRatio = (float) bannerBitmap.getHeight() / bannerBitmap.getWidth())
                  < ratioThreshold) {
                // 使用bannerLayout展示
                bannerLayout.setVisibility(View.VISIBLE);
                bannerCloseButton.setVisibility(View.VISIBLE);
                bannerInfoLayout.setVisibility(View.VISIBLE);
                nativeLayout.setVisibility(View.INVISIBLE);

                // The bitmap is scaled to exactly contentWidth x contentHeight, the size
                // buildBannerView gave adView (which holds backgroundImage). It is then rounded
                // with a 5 dp radius.
                bannerBitmap =
                    Bitmap.createScaledBitmap(bannerBitmap, contentWidth, contentHeight, true);
                bannerBitmap =
                    AdHelper.roundCorners(
                        bannerBitmap,
                        (int) (ScreenUtils.getDisplayMetrics(adView.getMyContext()).density * 5));

                backgroundImage.setImageBitmap(bannerBitmap);
                if (titleView != null) {
                  titleView.setText(title);
                }
                adContainer = bannerContent;
              } else {
                nativeLayout.setVisibility(View.VISIBLE);
                nativeTextContainer.setVisibility(View.VISIBLE);
                nativeCloseButton.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.INVISIBLE);

                // nativeImage is 70 dp tall, so a width of 70 dp / ratio keeps the aspect ratio.
                // With density 3 and ratio 0.5 this gives 420 px.
                int imageWidth =
                    (int)
                        (ScreenUtils.getDisplayMetrics(adView.getMyContext()).density
                            * 70
                            / bitmapRatio);
                nativeImage.setImageBitmap(bannerBitmap);

                // 调整图标和文字容器的参数

                nativeImageParams.width = imageWidth;

                // The text gets the remaining screen width minus 86.67 dp, capped at 202 dp. With
                // density 3: 1080 - 420 - 260 = 400 px, which is under the 606 px cap.
                int textwidth =
                    screenWidth
                        - imageWidth
                        - (int)
                            (ScreenUtils.getDisplayMetrics(adView.getMyContext()).density
                                * 86.67);
                if (textwidth
                    > (int)
                        (ScreenUtils.getDisplayMetrics(adView.getMyContext()).density
                            * 202))
                  textwidth =
                      (int)
                          (ScreenUtils.getDisplayMetrics(adView.getMyContext()).density
                              * 202);
                nativeTextParams.width = textwidth;

                if (nativeTitleView != null) {
                  // Falls back to desc when title is empty. If both are empty, the previous text
                  // stays.
                  if (AdHelper.isNotEmpty(title)) {
                    nativeTitleView.setText(title);
                  } else if (AdHelper.isNotEmpty(desc)) {
                    nativeTitleView.setText(desc);
                  }
                }
                adContainer = nativeLayout;
              }
              adContainer.setBackgroundResource(R.drawable.c_union_banner_back);
              AdLogger.debug("add native banner ad image success!!!");
              // 将加载的广告视图添加进去
              attachImpressionView(adContainer);

              // Records the show time used in handleClick's ClickInfo, and resets the backoff for
              // the next wait.
              lastRefreshTime = System.currentTimeMillis();
              retryDelay = 2000;
              // 设置下一次 refresh 任务
              adView.mHandler.postDelayed(this, 28 * 1000);
              // Clearing the bitmap makes the next run, 28 s later, take the request branch below
              // instead of showing the same image again.
              requestPending = false;
              bannerBitmap = null;
              return;
            }

            // 没有可展示的图片时重新请求，失败次数过多则放弃
            if (!requestPending && errorCount < DensityUtils.nativeBannerErrorCounts) {
              // A request is sent only when none is pending and errorCount is under the limit.
              // While the screen is off, no request is made and the check repeats every 30 s,
              // because 30000 is set again on each run.
              if (isScreenInteractive()) {
                pendingTrackingArray = trackingArray;
                requestPending = true;
                CAdView.MTHREADPOOL.execute(bidTask);
                // After a screen-off period, the backoff restarts from 2000 ms.
                if (!screenOn) {
                  retryDelay = 2000;
                  screenOn = true;
                }
              } else {
                retryDelay = 30000;
              }
            } else if (!requestPending) {
              AdLogger.debug(
                  "error counts === nativeBannerErrorCounts === "
                      + DensityUtils.nativeBannerErrorCounts
                      + "  return....! ");
              adView.mHandler.removeCallbacks(this);
              adView.getListener().onAdFailed("request failed,error code = 444");
              return;
            }
            // 按退避间隔再次检查
            adView.mHandler.removeCallbacks(this);
            // removeCallbacks first keeps at most one queued copy of this runnable. While
            // requestPending stays true, each run only reschedules, giving waits of 2, 4, 8 s and
            // so on.
            adView.mHandler.postDelayed(this, retryDelay);
            retryDelay = retryDelay * 2;
          } catch (Throwable throwable) {
            // Nothing reschedules the runnable on this path, so an exception ends the refresh
            // loop.
            AdLogger.error(throwable);
          }
        }
      };

  /**
   * Field initializers run before the constructor body, so this is already set when the
   * constructor submits it.
   */
  public Runnable bidTask = new BidRequestTask(this);

  /**
   * Creates the dialog once and reuses it. Every call refreshes the app details and report
   * parameters before showing it.
   */
  public final void showDownloadDialog(JSONObject ad, ClickInfo info) {
    if (downloadDialog == null) {
      downloadDialog = new CDownloadConfirmDialog(context);
    }
    downloadDialog
        .setAppInfo(
            appName, appVersion, appDeveloper, privacyPolicy, iconUrl, permissionsLink)
        .setReportParams(ad, info)
        .show();
  }

  /**
   * Setting the field to null makes ImpressionTracker ignore later callbacks and lets
   * startVisibilityTracking build a fresh tracker.
   */
  public final void stopTracking() {
    if (visibilityTracker != null) {
      visibilityTracker.destroy();
      visibilityTracker = null;
    }
  }

  // 附加曝光检测给库封装的组件
  public final void attachImpressionView(View view) {
    // A null view is ignored and leaves impressionView unchanged. Each refresh may pass the same
    // container again, and setOnTouchListener replaces the previous recorder rather than adding
    // another.
    if (view != null) {
      impressionView = view;
      startVisibilityTracking(context, impressionView);

      // 添加触摸事件监听器
      impressionView.setOnTouchListener(
          new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                  // 记录按下时的坐标和时间
                  touchDownX = event.getX();
                  touchDownY = event.getY();
                  touchDownTime = System.currentTimeMillis();
                  break;
                case MotionEvent.ACTION_UP:
                  // 记录抬起时的坐标和时间
                  touchUpX = event.getX();
                  touchUpY = event.getY();
                  touchUpTime = System.currentTimeMillis();
                  break;
                default:
                  break;
              }
              // 返回 false，让点击事件继续传递给原始视图
              return false;
            }
          });
    }
  }

  // 屏幕未亮起时记录状态并返回 false
  public final boolean isScreenInteractive() {
    // Uses isInteractive on API 20 and later, and isScreenOn before that. A false result also
    // clears screenOn, which lets refreshTask reset its backoff when the screen comes back.
    PowerManager powerManager =
        (PowerManager)
            adView.getMyContext().getApplicationContext().getSystemService(Context.POWER_SERVICE);
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= Build.VERSION_CODES.KITKAT_WATCH) {
      if (powerManager.isInteractive()) {
        return true;
      }
    } else if (sdkInt < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn()) {
      return true;
    }
    screenOn = false;
    return false;
  }

  /**
   * Creates the image view inside adView and starts the first request at once. requestPending stays true
   * until that request fails or its image is shown.
   */
  public NativeBannerAd(Context context, CAdView adView, String slotId, int widthDp, int heightDp) {
    this.context = context;
    this.widthDp = widthDp;
    this.heightDp = heightDp;

    this.adView = adView;
    this.slotId = slotId;
    // backgroundImage fills adView, and refreshTask later draws wide images into it.
    if (backgroundImage == null) {
      backgroundImage = new ImageView(adView.getMyContext());
      backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
      backgroundImage.setLayoutParams(
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      adView.addView(backgroundImage);
    }
    this.requestPending = true;
    CAdView.MTHREADPOOL.execute(bidTask);
  }

  // 开始曝光追踪
  public void startVisibilityTracking(Context context, View view) {
    try {
      // Once an impression has been counted, no new tracker is created for later refreshes.
      if (impressed.get()) {
        return;
      }
      // A refresh's tracker replaces the previous ad's one, which stops first.
      stopTracking();
      visibilityTracker = new VisibilityTracker(context.getApplicationContext());
      visibilityTracker.addView(view, 0, null);
      // ImpressionTracker receives this object and the view, and reacts only when that exact view
      // is reported visible.
      visibilityTracker.setVisibilityTrackerListener(new ImpressionTracker(this, view));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Builds the view tree on the first call only and returns the same rootView afterwards. The
   * native layout is stacked over the banner layout, both bottom-aligned, with their
   * image-specific parts hidden until refreshTask shows an image.
   */
  public RelativeLayout buildBannerView() {
    screenWidth = ScreenUtils.getDisplayMetrics(adView.getMyContext()).widthPixels;
    int screenHeight = ScreenUtils.getDisplayMetrics(adView.getMyContext()).heightPixels;
    // Takes the shorter screen side, so the width equals the portrait width in either orientation.
    screenWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
    float density = ScreenUtils.getDisplayMetrics(adView.getMyContext()).density;
    if (rootView == null) {
      rootView = new RelativeLayout(adView.getMyContext());

      if (nativeLayout == null) {
        nativeLayout = new RelativeLayout(adView.getMyContext());
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(screenWidth, (int) (100.2 * density));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nativeLayout.setLayoutParams(layoutParams);

        // Initialize and set up ad image view
        nativeImage = new ImageView(adView.getMyContext());
        // Width starts as wrap_content. refreshTask later sets it from the image ratio, keeping
        // the 70 dp height.
        nativeImageParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (70 * density));
        nativeImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nativeImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nativeImageParams.setMargins(
            (int) (10.3 * density), (int) (19.67 * density), (int) (24.3 * density), 0);
        nativeImage.setLayoutParams(nativeImageParams);
        // The text container is placed RIGHT_OF this ID, so the image needs one.
        // View.generateViewId exists only from API 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          nativeImage.setId(AdHelper.generateViewId());
        } else {
          nativeImage.setId(View.generateViewId());
        }
        nativeLayout.addView(nativeImage);

        // Initialize and set up ad title view and ad stamp view
        nativeTextContainer = new RelativeLayout(adView.getMyContext());
        nativeTextParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (100.2 * density));
        nativeTextParams.setMargins(0, (int) (0 * density), 0, (int) (0 * density));
        nativeTextParams.addRule(RelativeLayout.RIGHT_OF, nativeImage.getId());
        nativeTextContainer.setLayoutParams(nativeTextParams);
        nativeTitleView = new TextView(adView.getMyContext());

        nativeTitleView.setLines(2); // 限制为2行
        nativeTitleView.setEllipsize(TextUtils.TruncateAt.END); // 在末尾显示省略号
        nativeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (15 * density));
        nativeTitleView.setTextColor(Color.parseColor("#242424"));
        // The same 202 dp limit that refreshTask applies to the text container width.
        nativeTitleView.setMaxWidth((int) (202 * density));
        RelativeLayout.LayoutParams titleLayoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleLayoutParams.setMargins(0, (int) (25 * density), 0, 0);
        nativeTitleView.setLayoutParams(titleLayoutParams);

        adIcon = new ImageView(adView.getMyContext());
        adIcon.setImageResource(R.drawable.c_union_adicon2);
        RelativeLayout.LayoutParams adImageLayoutParams =
            new RelativeLayout.LayoutParams((int) (32 * density), (int) (18 * density));
        adImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adImageLayoutParams.setMargins(0, 0, 0, (int) (10.3 * density));
        adIcon.setLayoutParams(adImageLayoutParams);

        nativeTextContainer.addView(nativeTitleView);
        nativeTextContainer.addView(adIcon);

        nativeLayout.addView(nativeTextContainer);
        // Initialize and set up ad close view
        nativeCloseButton = new ImageView(adView.getMyContext());
        nativeCloseButton.setImageResource(R.drawable.c_union_banner_close2);
        RelativeLayout.LayoutParams closeIconLayoutParams =
            new RelativeLayout.LayoutParams(
                (int) (32 * density), (int) (32 * density));
        closeIconLayoutParams.setMargins((int) (20 * density), (int) (9.3 * density), 0, 0);
        closeIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nativeCloseButton.setLayoutParams(closeIconLayoutParams);
        nativeCloseButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                onCloseClicked();
              }
            });
        nativeLayout.addView(nativeCloseButton);

        // Add click listener
        nativeLayout.setOnClickListener(
            new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                handleClick(view);
              }
            });
        // Hidden until refreshTask shows an image in this layout.
        nativeTextContainer.setVisibility(View.INVISIBLE);
        nativeCloseButton.setVisibility(View.INVISIBLE);
      }

      if (bannerLayout == null) {
        bannerContent = new LinearLayout(adView.getMyContext());
        bannerContent.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams layoutParams;
        // A positive width from adView wins. Otherwise the banner spans the shorter screen side.
        if (adView.bannerWidth > 0) {
          bannerWidth = adView.bannerWidth;
        } else {
          bannerWidth = screenWidth;
        }

        // Image height follows the slot's aspect ratio, plus 50 dp for the 26 dp of adView margins
        // and the info row. Missing keys default to 800 x 120, and an unknown slot uses 0.15, the
        // same ratio. With 1080 px and density 3: (1080 - 75) * 0.15 gives 150 px, plus 150 px
        // makes 300 px.
        JSONObject slotSize = DensityUtils.slotSizes.get(slotId);
        if (slotSize != null) {
          int slotWidth = slotSize.optInt("width", 800);
          int slotHeight = slotSize.optInt("height", 120);
          this.bannerHeight =
              (int)
                      (((float) bannerWidth - (int) ((25.3) * density))
                          * ((float) slotHeight / slotWidth))
                  + (int) (50 * density);
        } else {
          this.bannerHeight =
              (int) (((float) bannerWidth - (int) ((25.3) * density)) * 0.15f)
                  + (int) (50 * density);
        }

        // The outer row is bannerHeight + 5.67 dp tall, and the extra matches bannerContent's top
        // margin.
        bannerLayout = new LinearLayout(adView.getMyContext());
        // 创建容器和封装的组件
        layoutParams =
            new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight + (int) ((5.67) * density));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
        bannerLayout.setLayoutParams(layoutParams);

        // 创建LayoutParams
        LinearLayout.LayoutParams contentLayoutParams =
            new LinearLayout.LayoutParams(bannerWidth, bannerHeight);
        contentLayoutParams.gravity = Gravity.TOP;
        contentLayoutParams.topMargin = (int) (5.67 * density);
        bannerContent.setLayoutParams(contentLayoutParams);

        // adView gets the image area, the size refreshTask scales wide bitmaps to. In the example
        // above this is 1005 x 150 px.
        contentWidth = bannerWidth - (int) ((25.3) * density);
        contentHeight = bannerHeight - (int) (50 * density);
        LinearLayout.LayoutParams bannerViewParams =
            new LinearLayout.LayoutParams(contentWidth, contentHeight);
        bannerViewParams.gravity =
            Gravity.LEFT; // 设置gravity属性为左对齐
        bannerViewParams.setMargins(
            (int) (12.67 * density),
            (int) (20 * density),
            0,
            (int) (6 * density));

        adView.setLayoutParams(bannerViewParams);
        bannerContent.addView(adView);
        // 创建信息栏容器
        bannerInfoLayout = new RelativeLayout(adView.getMyContext());
        LinearLayout.LayoutParams buttonsLayoutParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bannerInfoLayout.setLayoutParams(buttonsLayoutParams);
        // 创建 TextView
        titleView = new TextView(adView.getMyContext());
        titleView.setSingleLine(); // 设置每条信息占据一行
        titleView.setEllipsize(TextUtils.TruncateAt.END); // 在末尾显示省略号
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, (int) (12 * density));
        titleView.setTextColor(Color.parseColor("#222222"));
        RelativeLayout.LayoutParams titleLayoutParams =
            new RelativeLayout.LayoutParams(
                bannerWidth * 1 / 2,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLayoutParams.leftMargin = (int) (12.67 * density);
        titleView.setLayoutParams(titleLayoutParams);
        bannerInfoLayout.addView(titleView);

        ImageView adImageView = new ImageView(adView.getMyContext());
        RelativeLayout.LayoutParams adImageLayoutParams =
            new RelativeLayout.LayoutParams(
                (int) (31.67 * density), (int) (18 * density));
        adImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        adImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        adImageLayoutParams.setMargins(0, 0, (int) (12.67 * density), 0);
        adImageView.setImageResource(R.drawable.c_union_cp_ad_txt);
        adImageView.setLayoutParams(adImageLayoutParams);
        bannerInfoLayout.addView(adImageView);
        bannerContent.addView(bannerInfoLayout);

        // 创建关闭按钮
        bannerCloseButton = new ImageView(adView.getMyContext());
        bannerCloseButton.setImageResource(R.drawable.c_union_cp_close_banner);
        int closeButtonSize = (int) (30 * density);
        LinearLayout.LayoutParams closeButtonParams =
            new LinearLayout.LayoutParams(closeButtonSize, closeButtonSize);
        closeButtonParams.gravity = Gravity.TOP;
        // A negative left margin equal to its size pulls the button back over the top-right corner
        // of bannerContent. This keeps the row bannerWidth wide.
        closeButtonParams.leftMargin = -closeButtonSize;
        bannerCloseButton.setLayoutParams(closeButtonParams);
        bannerCloseButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                onCloseClicked();
              }
            });
        bannerLayout.addView(bannerContent);
        bannerLayout.addView(bannerCloseButton);
        // 添加点击监听器
        bannerContent.setOnClickListener(
            new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                handleClick(view);
              }
            });
        // Both stay hidden until refreshTask picks this layout.
        bannerInfoLayout.setVisibility(View.INVISIBLE);
        bannerCloseButton.setVisibility(View.INVISIBLE);
      }
      // nativeLayout is added last, so it draws above bannerLayout. The banner starts invisible,
      // and refreshTask decides which layout shows.
      rootView.addView(bannerLayout);
      rootView.addView(nativeLayout);
      bannerLayout.setVisibility(View.INVISIBLE);
      // The root takes the banner layout's height, not the native layout's 100.2 dp.
      ViewGroup.LayoutParams rootViewLayoutParams =
          new ViewGroup.LayoutParams(screenWidth, bannerLayout.getLayoutParams().height);
      // Set the new layout parameters to rootView
      rootView.setLayoutParams(rootViewLayoutParams);
    }
    return rootView;
  }

  /**
   * refreshTask sets bannerBitmap to null after each show, so only an image not yet shown is
   * recycled here.
   */
  public void releaseResources() {
    AdLogger.debug("banner view ondestroy");
    if (bannerBitmap != null && !bannerBitmap.isRecycled()) {
      bannerBitmap.recycle();
    }
    if (adView != null) {
      adView.removeAllViews(); // 移除所有视图
    }
    if (bannerLayout != null) {
      bannerLayout.removeAllViews(); // 移除所有视图
    }
    if (nativeLayout != null) {
      nativeLayout.removeAllViews(); // 移除所有视图
    }
  }

  /**
   * Removes the parent that holds rootView from its own parent, and reports dismissal only when
   * that removal happens. Without a grandparent, nothing changes and no callback fires.
   */
  public void removeBannerView() {
    try {
      if (rootView != null) {

        if (rootView.getParent() != null) {
          ViewGroup parent = (ViewGroup) rootView.getParent();
          if (parent.getParent() != null) {
            ((ViewGroup) parent.getParent()).removeView(parent);
            adView.getListener().onAdDismissed();
          }
        }
      }
    } catch (Exception e) {
      AdLogger.error(e);
    }
  }

  /**
   * Only notifies the listener and leaves the views attached.
   */
  public void onCloseClicked() {
    try {
      adView.getListener().onAdDismissed();
    } catch (Exception e) {
      if (adView != null) adView.getListener().onAdDismissed();
      AdLogger.error(e);
    }
  }

  public void handleClick(View view) {
    // Any call made off the main thread prints an error and ends the process.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      System.err.println("需在UI线程中调用该方法！");
      System.exit(-1);
    }

    // 如果是第一次加载不允许点击
    if (firstLoad && requestPending) {
      return;
    }

    // No click is reported before an image has been attached.
    if (impressionView == null) {
      return;
    }

    // 获得点击的坐标和container的高宽
    JSONObject ad = bidParser.toJson();
    // An ad whose parsed JSON has no url is not clickable.
    if (!AdHelper.isNotEmpty(ad.optString("url"))) {
      return;
    }

    // The last argument is lastRefreshTime - loadTime when that is positive, otherwise
    // lastRefreshTime - previousLoadTime. For example, 10000, 12000 and 7000 give 3000.
    ClickInfo clickInfo =
        new ClickInfo(
            bidId,
            (int) touchDownX,
            (int) touchDownY,
            (int) touchUpX,
            (int) touchUpY,
            impressionView.getWidth(),
            impressionView.getHeight(),
            touchUpTime - touchDownTime,
            lastRefreshTime - loadTime > 0
                ? lastRefreshTime - loadTime
                : lastRefreshTime - previousLoadTime);

    // 处理点击事件
    List<String> clickUrls = new ArrayList<>();
    // Every event 11 entry adds its URLs unchanged, and every event 104 entry adds them with
    // &ishc=1 appended. Unlike the impression path, the loop does not stop at the first match.
    for (YunMobi.BidResponseBidTrackings tracking : bid.getTrackingsList()) {
      if (tracking.getEvent() == 11) {
        clickUrls.addAll(tracking.getUrlsList());
      } else if (tracking.getEvent() == 104) {
        for (String url : tracking.getUrlsList()) {
          clickUrls.add(url + "&ishc=1");
        }
      }
    }
    AdHelper.reportTracking(context, clickUrls, bid.getPrice() + "", clickInfo);

    // actionType 1 goes through the download handler and opens the confirmation dialog. Any other
    // value uses the plain click handler with the price string.
    if (actionType == 1) {
      adView.getListener().onAdClick(AdHelper.handleDownloadClick(context, ad, clickInfo));
      showDownloadDialog(ad, clickInfo);
    } else {
      adView.getListener().onAdClick(AdHelper.handleClick(context, ad, bid.getPrice() + "", clickInfo));
    }
  }
}
