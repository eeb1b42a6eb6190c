/*
 * Renders one splash ad inside a host CAdView. The constructor starts loadAdTask on
 * CAdView.MTHREADPOOL, which requests a bid and passes the first bid to renderBid. renderBid
 * downloads a GIF, a bitmap, or a cover plus a video, and posts the matching show task to the main
 * looper. Each show task makes the view visible, adds a countdown, records showTime and starts
 * visibility tracking; the first visible report sends the impression, calls onAdShow, and starts
 * shake detection and the countdown. Button, whole-view and shake clicks run the prepared click
 * runnables through TaskExecutor2, while taps on the video mask report inline; dismissAd ends the
 * ad and destroy clears handlers, views and the bitmap.
 */
package com.open.ad.cloooud.core;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.open.ad.R;
import com.open.ad.cloooud.api.CAdType;
import com.open.ad.cloooud.api.CAdView;
import com.open.ad.cloooud.api.CNativeVideoResponse;
import com.open.ad.cloooud.api.CNativeVideoView;
import com.open.ad.cloooud.api.listener.CVideoPlayListener;
import com.open.ad.cloooud.view.CDownloadConfirmDialog;
import com.open.ad.cloooud.view.CScaleImageView;
import com.open.ad.cloooud.view.CountDownView;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.AdMaterial;
import com.open.ad.polyunion.ClickInfo;
import com.open.ad.polyunion.DensityUtils;
import com.open.ad.polyunion.DeviceInfo;
import com.open.ad.polyunion.GifLibraryChecker;
import com.open.ad.polyunion.HttpClientHolder2;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.ShakeDetector;
import com.open.ad.polyunion.TaskExecutor2;
import com.open.ad.polyunion.util.visib.VisibilityTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SplashAdView extends RelativeLayout {

    /**
     * Set by renderBid when the bid's action value is 1. It is copied into the video response, and
     * when false a tap on the video mask also pauses playback.
     */
    public boolean isAppAd;
    public CAdView adView;
    public Context context;
    /**
     * Holds the static image or the video cover. renderBid or loadImage fills it off the main
     * thread, VideoDownloadTask hands it to the video response, and destroy recycles it.
     */
    public Bitmap adBitmap;
    public File videoFile;
    public String slotId;
    public GifImageView gifView;
    public ImageView imageView;
    public final Button actionButton;
    /**
     * Worker threads post all their view work here. destroy clears every pending message, which
     * also cancels delayed posts such as the 4 s label reveal.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the bid set in loadAdTask. Its toJson() supplies the click payload, and a click is
     * only reported when that payload's url field is non-empty.
     */
    public AdsResponseHelper adsResponseHelper = new AdsResponseHelper();
    public CNativeVideoResponse videoResponse;
    public String gifPath;
    public CountDownView countDownView;
    /**
     * Flipped once the ad is first reported visible. Later startVisibilityTracking calls then
     * return at once instead of creating another tracker.
     */
    public AtomicBoolean exposed = new AtomicBoolean(false);
    public CNativeVideoView videoView;
    /**
     * Makes dismissAd report onAdDismissed only once.
     */
    public boolean dismissed = false;
    public String bidId;
    /**
     * The bid being shown. The click runnables, the shake listener and the impression report read
     * this field when they run, not when they are created.
     */
    public YunMobi.BidResponseBid bid;
    /**
     * Sound state flipped by soundToggleView. It starts false and is pushed to the video view once
     * the video source is bound.
     */
    public boolean voiceOn;
    public VisibilityTracker visibilityTracker;
    //add splash skip
    public TextView skipTextView;
    public RelativeLayout videoLabelView;
    //倒计时显示
    public TextView countdownLabel;
    public LinearLayout videoControlBar;
    //跳过倒计时
    public int skipSeconds = 5;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Fallback one-second countdown. It starts when countDownView.startCountDown throws and
     * resumes after the download dialog closes. Starting from 5, the runs show 跳过 4, 3, 2, 1, and
     * the fifth run reaches 0 and calls dismissAd. Removing callbacks before each re-post keeps
     * only one pending copy.
     */
    public Runnable skipCountdownTask = new Runnable() {
        @Override
        public void run() {
            skipSeconds--;
            // Stops re-posting at zero, so dismissAd is reached once per countdown run.
            if (skipSeconds <= 0) {
                uiHandler.removeCallbacks(skipCountdownTask);
                dismissAd();
            } else {
                if (skipTextView != null) {
                    skipTextView.setText("跳过 " + skipSeconds);
                }
                uiHandler.removeCallbacks(skipCountdownTask);
                uiHandler.postDelayed(skipCountdownTask, 1000);
            }
        }
    };
    /**
     * Set to the video duration by showVideoTask and lowered by countdownTask.
     */
    public int countdownSeconds;
    /**
     * Posted after the video ends or the label is tapped. showVideoTask removes it first. It goes
     * through dismissAd, so the countdown and the video's end give one onAdDismissed. Listener
     * exceptions are caught so the main looper keeps running.
     */
    public Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                dismissAd();
            } catch (Exception e) {
                AdLogger.error(e);
            }
        }
    };
    public ImageView bannerImageView;
    public ImageView soundToggleView;
    /**
     * Each run lowers countdownSeconds by one and writes it as e.g. "2s" into countdownLabel. It
     * re-posts itself a second later only while the value is still above 0, so starting from 3 the
     * label reads 2s, 1s, 0s and then stops.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            if (countdownLabel != null) {
                countdownLabel.setText(countdownSeconds + "s");
            }
            if (countdownSeconds > 0) {
                mainHandler.removeCallbacks(this);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    // 摇一摇相关
    public ShakeDetector shakeDetector;
    /**
     * Set through setShakeEnable. configureClickArea, loadAdTask and startShakeDetection each read
     * it at the moment they run: it prefixes the button text, adds the hint view and allows
     * detection.
     */
    public boolean shakeEnabled = false;
    /**
     * Set by the first shake. It blocks later shakes from clicking again and tells getAdClickObj
     * to mark the click as a shake.
     */
    public boolean shakeTriggered = false;
    /**
     * Sensor values from the shake that fired. getAdClickObj copies them into ClickInfo scaled by
     * 100 and then clears them.
     */
    public float[] shakeValues;
    public LinearLayout shakeHintLayout;
    /**
     * Passed as-is to the ShakeDetector constructor.
     */
    public int shakeLevel;

    /**
     * Builds the two click runnables used by the button, the whole-view click and shake. They read
     * the bid field when they run, not when they are built. loadAdTask calls this for the bid it
     * renders.
     */
    public final void prepareClickTasks(String appDetailName,
                                        String appDetailVersion,
                                        String appDetailDev,
                                        String privacyFile,
                                        String appIconUrl,
                                        String appPermission) {
        // Click path for action type 1. It collects tracking URLs, may look up a download link,
        // reports tracking, calls onAdClick and then, unless turned off, posts the download
        // dialog.
        openThirdPartyAppTask = new Runnable() {

            @Override
            public void run() {
                try {
                    // The payload comes from the bid stored in adsResponseHelper. Nothing is
                    // reported for a click whose url field is empty.
                    JSONObject jsonObject = adsResponseHelper.toJson();
                    // This is null when the coordinate string is not valid JSON. A non-numeric
                    // coordinate throws instead, and the catch below ends this click.
                    ClickInfo clickInfo = getAdClickObj();
                    if (AdHelper.isNotEmpty(jsonObject.optString("url"))) {
                        List<String> clicks = new ArrayList<>();
                        // Tracking entries with event 11 are added as given. Event 104 URLs get
                        // "&ishc=1" appended, so "…?a=1" becomes "…?a=1&ishc=1". Entries with any
                        // other event are skipped.
                        for (YunMobi.BidResponseBidTrackings bidResponseBidTrackings : bid.getTrackingsList()) {
                            if (bidResponseBidTrackings.getEvent() == 11) {
                                clicks.addAll(bidResponseBidTrackings.getUrlsList());
                            } else if (bidResponseBidTrackings.getEvent() == 104) {
                                for (String url : bidResponseBidTrackings.getUrlsList()) {
                                    clicks.add(url + "&ishc=1");
                                }
                            }
                        }
                        // When getIsgdt() is 1, the app download URL is fetched synchronously. The
                        // response's data.dstlink replaces appDownLoadUrl in the payload, and
                        // data.clickid becomes gdt_id and the ClickInfo click id. A missing key
                        // throws JSONException; the outer catch swallows it, so that click reports
                        // neither tracking nor onAdClick.
                        if (bid.getIsgdt() ==1 ){
                            String url = bid.getAppDownLoadUrl();
                            Request request = new Request.Builder().url(url).build();
                            Response response = HttpClientHolder2.getClient().newCall(request).execute();
                            if (response.isSuccessful()){
                                String result = response.body().string();
                                JSONObject responseJSON = new JSONObject(result);
                                JSONObject dstObj = responseJSON.getJSONObject("data") ;
                                String installUrl =dstObj.getString("dstlink") ;
                                String gdtId =dstObj.getString("clickid") ;
                                jsonObject.put("appDownLoadUrl",installUrl) ;
                                jsonObject.put("gdt_id",gdtId) ;
                                clickInfo.setClickId(gdtId) ;
                            }
                            // Reached after success or a non-2xx status. On a non-2xx status the
                            // payload keeps its original download URL and the click goes on.
                            response.close();

                        }
                        AdHelper.reportTracking(context, clicks, bid.getPrice() + "", clickInfo);
                        // The listener receives the result of handleDownloadClick. This happens
                        // before the dialog is posted, so the host hears of the click first.
                        adView.getListener().onAdClick(AdHelper.handleDownloadClick(context, jsonObject, clickInfo));
                        // The dialog is built and shown on the main thread, unless the host turned it off.
                        if (downloadDialogEnabled) {
                            mainHandler.post(() -> showDownloadDialog(jsonObject, clickInfo,
                                    appDetailName,
                                    appDetailVersion,
                                    appDetailDev,
                                    privacyFile,
                                    appIconUrl,
                                    appPermission));
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

            }
        };
        // Click path for every action value other than 1. It builds the same tracking list but
        // does no download-link lookup and shows no dialog, and it passes the bid price to
        // handleClick.
        openDetailPageTask = new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = adsResponseHelper.toJson();
                    if (AdHelper.isNotEmpty(jsonObject.optString("url"))) {
                        List<String> clicks = new ArrayList<>();
                        for (YunMobi.BidResponseBidTrackings bidResponseBidTrackings : bid.getTrackingsList()) {
                            if (bidResponseBidTrackings.getEvent() == 11) {
                                clicks.addAll(bidResponseBidTrackings.getUrlsList());
                            } else if (bidResponseBidTrackings.getEvent() == 104) {
                                for (String url : bidResponseBidTrackings.getUrlsList()) {
                                    clicks.add(url + "&ishc=1");
                                }
                            }
                        }
                        AdHelper.reportTracking(context, clicks, bid.getPrice() + "", getAdClickObj());
                        adView.getListener().onAdClick(AdHelper.handleClick(context, jsonObject, bid.getPrice() + "", getAdClickObj()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public Runnable openThirdPartyAppTask;

    public Runnable openDetailPageTask;

    /**
     * Wires the click for one bid. With hotArea 1 only the button is clickable, and its text names
     * the action; any other value hides the button and makes the whole view clickable.
     * interactionType 1 picks openThirdPartyAppTask, and any other value picks openDetailPageTask.
     */
    public final void configureClickArea(final int hotArea, final int interactionType, String bundlePkg) {
        AdLogger.debug("setHotAreaAndInteractionType");
        if (hotArea == 1) {
            String interactionDesc = interactionType == 1
                    ? "点击前往至第三方应用" : "点击跳转详情页";
            // With shake on, 点击跳转详情页 becomes 摇一摇或点击跳转详情页.
            if (shakeEnabled) {
                interactionDesc = "摇一摇或" + interactionDesc;
            }
            actionButton.setText(interactionDesc);
            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (interactionType == 1) {
                        // The runnable field is read at click time, so a later prepareClickTasks
                        // call changes what this listener runs.
                        TaskExecutor2.execute(openThirdPartyAppTask);
                    } else {
                        TaskExecutor2.execute(openDetailPageTask);
                    }
                }
            });
        } else {
            // The button is hidden rather than removed, so it still takes its place in the layout
            // tree.
            actionButton.setVisibility(View.GONE);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (interactionType == 1) {
                        TaskExecutor2.execute(openThirdPartyAppTask);
                    } else {
                        TaskExecutor2.execute(openDetailPageTask);
                    }
                }
            });
        }
    }

    /**
     * Builds a white container holding a full-size image view, an optional GIF view and a bottom
     * action button. It then starts loadAdTask and adds itself, hidden and at full size, to
     * adView. width and height are in dp.
     */
    public SplashAdView(Context context, final CAdView adView, String slotId, int width, int height) {
        super(context);
        this.slotId = slotId;
        this.context = context;
        // Kept in dp; loadAdTask converts both to pixels for the bid request.
        widthDp = width;
        heightDp = height;
        this.adView = adView;
        setBackgroundColor(Color.WHITE);
        imageView = new CScaleImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // fullLayoutParams is assigned here so that addGifView, called next, can reuse it. Calling
        // addGifView before this line would hand it null params.
        imageView.setLayoutParams(fullLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imageView);
        addGifView();

        float density = ScreenUtils.getDisplayMetrics(context).density;
        actionButton = new Button(context);
        actionButton.setText("点击前往至第三方应用");
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackgroundColor(Color.BLACK);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        actionButton.setTextColor(Color.WHITE);
        // setAlpha needs API 11; on older devices the button stays opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionButton.setAlpha(.40f);
        }
        // At density 2.0 this gives 100 px padding on the sides and 30 px on top and bottom.
        int padding50 = (int) (50 * density);
        int padding15 = (int) (15 * density);
        actionButton.setPadding(padding50, padding15, padding50, padding15);
        RelativeLayout.LayoutParams buttonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Places the button 100 dp above the bottom edge, above the shake hint, which sits at 40
        // dp.
        int bottomMargin = (int) (100 * density);
        buttonLp.setMargins(0, 0, 0, bottomMargin);
        buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Replaces the plain black background set above with a rounded black one, using corner
        // value 30.
        AdHelper.setRoundBackground(context, actionButton, Color.parseColor("#000000"), 30);

        actionButton.setLayoutParams(buttonLp);
        addView(actionButton);
        // The ad request starts here; the host later hears either onAdReady or onAdFailed from it.
        CAdView.MTHREADPOOL.execute(loadAdTask);
        // Stays GONE until a show task has something to display.
        setVisibility(GONE);
        adView.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public final void addGifView() {
        // Without the GIF library, gifView stays null; showImageTask checks for that, and
        // renderBid fails the ad before posting showGifTask.
        if (GifLibraryChecker.isGifSupported()) {
            gifView = new GifImageView(context);
            gifView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(gifView, fullLayoutParams);
        }
    }

    /**
     * Returns -1 before rendering, 1 for a static image, 2 for a GIF, and 3 after loadImage has
     * shown its bitmap.
     */
    public int getAdMaterialType() {
        return materialType;
    }

    /**
     * Downloads the image on the calling thread, then posts the main-thread layout: a banner, a
     * video control bar with a countdown and a sound toggle, and a 视频 label. It returns whether
     * the download produced a bitmap; the posted part does nothing when it did not.
     */
    public final boolean loadImage(final String imageUrl) {
        adBitmap = AdHelper.loadBitmap(imageUrl, HttpClientHolder2.getClient());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (adBitmap == null) {
                    return;
                }
                // materialType becomes 3 only after a bitmap arrived.
                materialType = 3;
                AdMaterial adMaterial = new AdMaterial();

                adMaterial.price = bid.getPrice();
                adMaterial.imageUrl = imageUrl;
                adMaterial.title = bid.getTitle();
                adMaterial.desc = bid.getDesc();
                adMaterial.lurl = bid.getLurl();
                adMaterial.nurl = bid.getNurl();
                adMaterial.bidId = bid.getId();
                // Here onAdReady fires on the main thread, while renderBid sends it through
                // TaskExecutor2.
                adView.getListener().onAdReady(adMaterial);

                float density = ScreenUtils.getDisplayMetrics(context).density;

                bannerImageView = new ImageView(context);
                bannerImageView.setImageBitmap(adBitmap);
                bannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(bannerImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                videoControlBar = new LinearLayout(context);
                videoControlBar.setOrientation(LinearLayout.HORIZONTAL);
                // At density 3.0 the bar is 210 × 90 px: a 90 px countdown square, then a 90 px
                // sound icon 30 px to its right.
                int videoControlBarWidth = (int) (70 * density);
                int videoControlBarHeight = (int) (30 * density);
                LayoutParams lp = new LayoutParams(videoControlBarWidth, videoControlBarHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int margin20 = (int) (20 * density);
                int margin32 = (int) (32.5 * density);
                lp.setMargins(margin20, margin32, 0, 0);
                videoControlBar.setLayoutParams(lp);
                // Added to adView rather than to this view, so it draws above the ad and lasts
                // until destroy clears adView. It stays hidden until showVideoTask shows it.
                adView.addView(videoControlBar);
                videoControlBar.setVisibility(INVISIBLE);

                RelativeLayout videoCountDownView = new RelativeLayout(context);
                videoControlBar.addView(videoCountDownView, new LinearLayout.LayoutParams(videoControlBarHeight, videoControlBarHeight));
                int bgColor = Color.parseColor("#BF000000");
                // fontSize also serves as the countdown background's corner value; at density 2.0
                // both are 30 px.
                int fontSize = (int) (15 * density);
                AdHelper.setRoundBackground(context, videoCountDownView, bgColor, fontSize);
                countdownLabel = new TextView(context);
                countdownLabel.setLines(1);
                countdownLabel.setEllipsize(TextUtils.TruncateAt.END);
                countdownLabel.setTextColor(Color.parseColor("#FFFFFF"));
                countdownLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                clp.addRule(CENTER_IN_PARENT);
                videoCountDownView.addView(countdownLabel, clp);

                soundToggleView = new ImageView(context);
                soundToggleView.setImageResource(R.drawable.c_union_sound_off);
                soundToggleView.setOnClickListener(new OnClickListener() {

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    public void onClick(View view) {
                        // Flips the icon and the flag together, then applies the new state to a
                        // playing video if one exists.
                        if (voiceOn) {
                            soundToggleView.setImageResource(R.drawable.c_union_sound_off);
                            voiceOn = false;
                        } else {
                            soundToggleView.setImageResource(R.drawable.c_union_sound_on);
                            voiceOn = true;
                        }
                        if (videoView != null) {
                            videoView.setVoiceOn(voiceOn);
                        }
                    }
                });
                // Sound starts off, matching the off icon set above.
                voiceOn = false;

                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(videoControlBarHeight, videoControlBarHeight);
                int margin10 = (int) (10 * density);
                ilp.setMargins(margin10, 0, 0, 0);
                videoControlBar.addView(soundToggleView, ilp);

                videoLabelView = new RelativeLayout(context);
                int labelBgColor = Color.parseColor("#BF000000");
                int itemRadius = (int) (13 * density);
                AdHelper.setRoundBackground(context, videoLabelView, labelBgColor, itemRadius);
                int itemWidth = (int) (52.0f * density);
                int itemHeight = (int) (26.0f * density);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin36 = (int) (36.5 * density);
                rlp.setMargins(0, margin36, margin20, 0);
                // Also placed on adView, at top-right, 36.5 dp down and 20 dp in.
                adView.addView(videoLabelView, rlp);
                videoLabelView.setVisibility(INVISIBLE);
                // Tapping 视频 pauses any video and posts dismissTask, which ends the ad through
                // dismissAd.
                videoLabelView.setOnClickListener(new OnClickListener() {

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    public void onClick(View view) {
                        if (videoView != null) {
                            videoView.pauseVideo();
                        }
                        mainHandler.post(dismissTask);
                    }
                });
                TextView videoTextView = new TextView(context);
                videoTextView.setText("视频");
                videoTextView.setLines(1);
                videoTextView.setEllipsize(TextUtils.TruncateAt.END);
                videoTextView.setTextColor(Color.parseColor("#FFFFFF"));
                videoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                RelativeLayout.LayoutParams vlp =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoLabelView.addView(videoTextView, vlp);

                setVisibility(VISIBLE);
                // The label appears 4 s after the banner shows, unless destroy has cleared
                // mainHandler first.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoLabelView != null) {
                            videoLabelView.setVisibility(VISIBLE);
                        }
                    }
                }, 4000);
                showCountDown(adView);
                // showTime feeds the show delay in ClickInfo and the 4 s cut-off in
                // VideoDownloadTask.
                showTime = System.currentTimeMillis();
                startVisibilityTracking(context, adView);
            }
        });
        return adBitmap != null;
    }

    /**
     * Runs on CAdView.MTHREADPOOL. It requests a splash bid for this slot at the converted pixel
     * size, then configures and renders the first bid. Failures reach the listener through
     * TaskExecutor2, with separate messages for a null response, an empty bid list and any thrown
     * exception.
     */
    public Runnable loadAdTask = new Runnable() {

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void run() {
            try {
                Context appContext = adView.getMyContext().getApplicationContext();
                String adId = DeviceInfo.getAdId();
                int adType = CAdType.SplashAd.getValue();
                int widthPx = AdHelper.dp2px(context, widthDp);
                int heightPx = AdHelper.dp2px(context, heightDp);
                YunMobi.BidResponse bidResponse =
                        AdHelper.requestBid(appContext, adId, slotId, adType, widthPx, heightPx);
                // Marks when the response arrived. ClickInfo later receives showTime -
                // responseTime, the gap between response and display.
                responseTime = System.currentTimeMillis();
                if (bidResponse != null) {
                    // An empty bid list is reported like a missing seat bid, as "BidList is null".
                    if (bidResponse.getSeatBid() != null && bidResponse.getSeatBid().getBidList().size() > 0) {
                        // Only the first bid is rendered, as the banner and interstitial take theirs.
                        for (int i = 0; i < bidResponse.getSeatBid().getBidList().size(); i++) {
                            YunMobi.BidResponseBid bid = bidResponse.getSeatBid().getBidList().get(i);
                            int actionType = bid.getActionValue();
                            // Always 1 here, so configureClickArea uses the button and never the
                            // whole-view click.
                            int hotArea = 1;
                            String appDetailName = bid.getApp().getName();
                            String appDetailVersion = bid.getApp().getVersion();
                            String appDetailDev = bid.getApp().getDeveloper();
                            String privacyFile = bid.getApp().getPrivatePolicy();
                            String appIconUrl = bid.getApp().getIconUrl();
                            String appPermission = bid.getApp().getPermissionsLink();
                            // The click tasks are built before configureClickArea wires listeners
                            // to those fields.
                            prepareClickTasks(appDetailName, appDetailVersion, appDetailDev,
                                    privacyFile, appIconUrl, appPermission);
                            configureClickArea(hotArea, actionType, bid.getApp().getBundle());
                            // Stored before renderBid so that the click payload matches the bid on
                            // screen.
                            adsResponseHelper.setBid(bid);
                            renderBid(bid);
                            // renderBid never sets 3, so the skip button is added unless loadImage
                            // has already run.
                            if (materialType != 3) {
                                addSkipButton(context);
                            }
                            // The hint is only added when shake was enabled before this line ran.
                            if (shakeEnabled) {
                                addShakeHintView(context);
                            }
                            break;
                        }
                    } else {
                        TaskExecutor2.execute(new Runnable() {

                            @Override
                            public void run() {
                                adView.getListener().onAdFailed("no ad returned,error_code: BidList is null ");
                            }
                        });
                    }
                } else {
                    TaskExecutor2.execute(new Runnable() {

                        @Override
                        public void run() {
                            adView.getListener().onAdFailed("request ad failed,error_code: bidResponse is null ");
                        }
                    });
                }
            } catch (Exception e) {
                if (adView != null) {
                    TaskExecutor2.execute(new Runnable() {

                        @Override
                        public void run() {
                            adView.getListener().onAdFailed("no ad returned!!");
                        }
                    });
                }
                AdLogger.error(e);
            }
        }
    };

    /**
     * Posts the creation of the top-right 跳过 label to the main thread. The label starts GONE. A
     * tap stops the fallback countdown and reports onAdSkip without calling dismissAd.
     */
    public final void addSkipButton(final Context context) {
        if (context == null) {
            return;
        }
        // A null context returns before posting, so no label is made.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                skipTextView = new TextView(context);
                skipTextView.setGravity(Gravity.CENTER);
                skipTextView.setText("跳过 " + skipSeconds);
                skipTextView.setTextColor(Color.WHITE);
                skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                skipTextView.setGravity(Gravity.CENTER);
                skipTextView.setPadding(
                        AdHelper.dp2px(context, 12), AdHelper.dp2px(context, 6),
                        AdHelper.dp2px(context, 12), AdHelper.dp2px(context, 6));

                // Half-transparent black background with a 16 dp corner value converted to px.
                AdHelper.setRoundBackground(context, skipTextView, Color.parseColor("#80000000"), AdHelper.dp2px(context, 16));

                skipTextView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(
                        0, AdHelper.dp2px(context, 16), AdHelper.dp2px(context, 16), 0);
                skipTextView.setLayoutParams(params);
                //防止重复添加
                if (skipTextView.getParent() != null) {
                    ((ViewGroup) skipTextView.getParent()).removeView(skipTextView);
                }
                SplashAdView.this.addView(skipTextView);

                skipTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        uiHandler.removeCallbacks(skipCountdownTask);
                        adView.getListener().onAdSkip();
                    }
                });
            }
        });
    }

    /**
     * Posts a hint built by ShakeDetector, centred 40 dp above the bottom edge. The shake listener
     * hides it on the first shake.
     */
    public final void addShakeHintView(final Context context) {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                float density = ScreenUtils.getDisplayMetrics(context).density;
                shakeHintLayout = ShakeDetector.createShakeHintView(context);
                RelativeLayout.LayoutParams shakeLayoutParams =
                        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                shakeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                shakeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                shakeLayoutParams.bottomMargin = (int) (40 * density);
                shakeHintLayout.setLayoutParams(shakeLayoutParams);
                SplashAdView.this.addView(shakeHintLayout);
            }
        });
    }

    /**
     * Called after the first exposure. It does nothing when shake is off or a shake has already
     * fired. Otherwise it creates a new detector and resets the trigger flag before starting it.
     */
    public final void startShakeDetection() {
        if (!shakeEnabled) return;
        if (shakeDetector != null && shakeTriggered) {
            return;
        }
        shakeDetector = new ShakeDetector(context, shakeLevel);
        shakeTriggered = false;
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(boolean shaked, float[] values) {
                // Ignores callbacks that arrive after the first one, including any delivered
                // before stop() takes effect.
                if (shakeTriggered) return;
                shakeTriggered = true;
                shakeDetector.stop();
                shakeValues = values;
                if (shakeHintLayout != null) {
                    shakeHintLayout.setVisibility(View.GONE);
                }
                // Picks the task by the bid's action value, the same split the button makes with
                // interactionType.
                if (bid.getActionValue() == 1) {
                    TaskExecutor2.execute(openThirdPartyAppTask);
                } else {
                    TaskExecutor2.execute(openDetailPageTask);
                }

            }
        });
        shakeDetector.start();
    }

    /**
     * Nulling the field makes a second call do nothing and stops the visibility callback from
     * reporting again.
     */
    public final void releaseVisibilityTracker() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
            visibilityTracker = null;
        }
    }

    /**
     * -1 until something is rendered; getAdMaterialType returns it.
     */
    public int materialType = -1;

    /**
     * Runs on the loadAdTask thread and chooses the media. The picture is the video cover, or else
     * the first image. A URL ending in .gif is downloaded and shown by showGifTask, and any other
     * URL is shown as a bitmap by showImageTask. After that, if the bid has a video,
     * VideoDownloadTask fetches it. Exceptions become onAdFailed carrying the exception's class
     * name.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void renderBid(final YunMobi.BidResponseBid bid) {
        try {
            // Stored first, because the onAdReady tasks and later click paths read the field
            // rather than the parameter.
            this.bid = bid;
            this.bidId = bid.getId();
            int adMaterialType = 2;
            // With an empty cover and two images, images[0] is used. With an empty cover and no
            // images, the result is "", which ends in the image_url failure below.
            final String imageUrl = !bid.getVideo().getCoverUrl().isEmpty() ? bid.getVideo().getCoverUrl()
                    : bid.getImagesCount() > 0 ? bid.getImagesList().get(0).getUrl() : "";
            final String videoUrl = bid.getVideo().getUrl();
            // A cover without a video URL fails through VideoUrlMissingTask. A bid with neither a
            // video URL nor a cover carries on as an image ad.
            if (videoUrl.isEmpty() && !bid.getVideo().getCoverUrl().isEmpty()) {
                TaskExecutor2.execute(new VideoUrlMissingTask(this));
                return;
            }
            // Read by showVideoTask for the countdown label and countdownSeconds.
            videoDuration = bid.getVideo().getDuration();
            if (bid.getActionValue() == 1) {
                isAppAd = true;
            }

            AdLogger.debug("materialType== " + adMaterialType);
            if (AdHelper.isNotEmpty(imageUrl)) {
                // Only the suffix is checked, so "x.gif?a=1" does not end with .gif and takes the
                // static-image path.
                if (imageUrl.endsWith(".gif")) {
                    if (GifLibraryChecker.isGifSupported()) {
                        // onAdReady is queued before the GIF download starts.
                        TaskExecutor2.execute(new Runnable() {

                            @Override
                            public void run() {
                                AdMaterial adMaterial = new AdMaterial();
                                adMaterial.price = bid.getPrice();
                                adMaterial.imageUrl = imageUrl;
                                adMaterial.title = bid.getTitle();
                                adMaterial.desc = bid.getDesc();
                                adMaterial.lurl = SplashAdView.this.bid.getLurl();
                                adMaterial.nurl = SplashAdView.this.bid.getNurl();
                                adMaterial.bidId = SplashAdView.this.bid.getId();
                                adView.getListener().onAdReady(adMaterial);
                            }
                        });
                        materialType = 2;
                        // Blocks this thread until the file is saved. A null path makes new File
                        // throw inside showGifTask, which then reports download img error.
                        gifPath = AdHelper.downloadGif(context, imageUrl, HttpClientHolder2.getClient());
                        mainHandler.post(showGifTask);
                    } else {
                        TaskExecutor2.execute(new Runnable() {

                            @Override
                            public void run() {
                                adView.getListener().onAdFailed("集成SDK需要依赖gif库，请参考相关接入文档");
                            }
                        });
                    }
                } else {
                    TaskExecutor2.execute(new Runnable() {

                        @Override
                        public void run() {
                            AdMaterial adMaterial = new AdMaterial();
                            adMaterial.price = bid.getPrice();
                            adMaterial.imageUrl = imageUrl;
                            adMaterial.title = bid.getTitle();
                            adMaterial.desc = bid.getDesc();
                            adMaterial.lurl = SplashAdView.this.bid.getLurl();
                            adMaterial.nurl = SplashAdView.this.bid.getNurl();
                            adMaterial.bidId = SplashAdView.this.bid.getId();
                            adView.getListener().onAdReady(adMaterial);
                        }
                    });
                    materialType = 1;
                    // Downloaded on this thread; showImageTask reports download img error when the
                    // result is null.
                    adBitmap = AdHelper.loadBitmap(imageUrl, HttpClientHolder2.getClient());
                    Log.e("cloooud_log", "loadImg run: ");
                    if (mainHandler != null && showImageTask != null) {
                        mainHandler.post(showImageTask);
                    }
                }
                // Started after the cover's show is posted, so the cover is on screen when the file arrives.
                if (!videoUrl.isEmpty()) {
                    // The file name comes from the URL's hashCode, so the same URL always maps to
                    // the same cache file; for example, a hash of -12 gives splash_-12.mp4. The
                    // download starts only after the picture's show task is queued.
                    CAdView.MTHREADPOOL.execute(new VideoDownloadTask(this, videoUrl,
                            new File(context.getCacheDir(), "splash_" + videoUrl.hashCode() + ".mp4"), bid));
                }
            } else {
                TaskExecutor2.execute(new Runnable() {

                    @Override
                    public void run() {
                        adView.getListener().onAdFailed("response error:image_url is null");
                    }
                });
            }
        } catch (final Exception e) {
            AdLogger.error(e);
            TaskExecutor2.execute(new Runnable() {

                public void run() {
                    adView.getListener().onAdFailed("renderSplashAd error: " + e.getClass().getSimpleName());
                }
            });
        }
    }

    public int videoDuration;
    /**
     * Runs on the main thread once the GIF is saved. It hides the static image view, shows the
     * decoded GIF, and then runs the same display steps as showImageTask.
     */
    public Runnable showGifTask = new Runnable() {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void run() {
            try {
                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
                // Checks that the file exists before decoding; a missing file reports download img
                // error rather than throwing.
                File gifImage = new File(gifPath);
                if (gifImage.exists()) {
                    GifDrawable gifDrawable = new GifDrawable(gifPath);
                    gifView.setImageDrawable(gifDrawable);
                    gifView.setVisibility(View.VISIBLE);
                    setVisibility(VISIBLE);
                    showCountDown(adView);
                    showTime = System.currentTimeMillis();
                    startVisibilityTracking(context, adView);
                } else {
                    TaskExecutor2.execute(new Runnable() {

                        @Override
                        public void run() {
                            adView.getListener().onAdFailed("download img error");
                        }
                    });
                }
            } catch (Exception e) {
                AdLogger.error(e);
                TaskExecutor2.execute(new Runnable() {

                    @Override
                    public void run() {
                        adView.getListener().onAdFailed("download img error");
                    }
                });
            }
        }
    };

    /**
     * Reports onAdDismissed, then cancels the circular countdown and resets skipSeconds. It is
     * called from the countdown's end, a countdown tap, the fallback skip countdown and
     * dismissTask. It removes no views; destroy does that.
     */
    public final void dismissAd() {
        // A null adView returns without setting dismissed, since there is no listener to notify.
        if (dismissed || adView == null) {
            return;
        }
        dismissed = true;
        adView.getListener().onAdDismissed();
        if (countDownView != null) {
            countDownView.cancelCountDown();
        }
        skipSeconds = 5;
    }

    /**
     * Adds the ad icon to the parent's bottom-right once. It then adds a new 36 dp CountDownView
     * at the top-right, whose end or tap calls dismissAd. Each call adds another countdown view,
     * and countDownView points to the newest.
     */
    public void showCountDown(final CAdView parentView) {

        Bitmap icon;
        // The icon is made only on the first call, and only if the drawable decodes.
        if (adIconView == null
                && (icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_union_adicon2)) != null) {
            adIconView = new ImageView(parentView.getMyContext());
            adIconView.setClickable(false);
            adIconView.setFocusable(false);
            adIconView.setImageBitmap(icon);
            float density = ScreenUtils.getDisplayMetrics(parentView.getMyContext()).density;

            int w = (int) (32.0f * density);
            int h = (int) (18.0f * density);
            RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(w, h);
            iconLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            iconLp.setMargins(0, 0, AdHelper.dp2px(parentView.getContext(), 20), AdHelper.dp2px(parentView.getMyContext(), 50));
            parentView.addView(adIconView, iconLp);
            AdLogger.info("splash adicon initialized");
        }

        float density = ScreenUtils.getDisplayMetrics(context).density;
        countDownView = new CountDownView(parentView.getMyContext());
        int width = (int) (36.0f * density);
        int height = (int) (36.0f * density);
        RelativeLayout.LayoutParams countLp = new RelativeLayout.LayoutParams(width, height);
        countLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin30 = (int) (30.5 * density);
        int margin20 = (int) (20 * density);
        countLp.setMargins(0, margin30, margin20, 0);
        adView.addView(countDownView, countLp);
        countDownView.setVisibility(View.VISIBLE);
        countDownView.setIsJump(true);
        // The countdown is only started after exposure, in startVisibilityTracking, or the
        // fallback countdown runs instead.
        countDownView.setAddCountDownListener(() -> {
            dismissAd();
        }
        );
        countDownView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAd();
            }
        });
    }

    /**
     * Runs on the main thread once the video file is ready. It lays a full-size video view and a
     * transparent click mask over the picture, binds the source on the video view's queue, shows
     * the control bar, and sets the countdown to the video duration.
     */
    public Runnable showVideoTask = new Runnable() {

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void run() {
            mainHandler.removeCallbacks(dismissTask);
            if (videoResponse != null) {
                videoView = new CNativeVideoView(context, true);
                addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Added after the video view, so it draws above it and receives taps over the
                // video.
                final RelativeLayout maskLayout = new RelativeLayout(context);
                maskLayout.setBackgroundColor(Color.TRANSPARENT);
                addView(maskLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                maskLayout.setOnClickListener(new OnClickListener() {

                    public void onClick(View view) {
                        try {
                            // Built from adView's recorded touch coordinates. A non-numeric value
                            // throws, is logged, and drops the click.
                            final JSONObject jsonObject = new JSONObject(adView.getAbsoluteCoord());
                            final ClickInfo clickInfo = new ClickInfo(bidId,
                                    Integer.parseInt(jsonObject.optString("down_x")),
                                    Integer.parseInt(jsonObject.optString("down_y")),
                                    Integer.parseInt(jsonObject.optString("up_x")),
                                    Integer.parseInt(jsonObject.optString("up_y")), adView.getWidth(),
                                    adView.getHeight(), adView.getClickDuration(), showTime - responseTime);
                            JSONObject responseJson;
                            if (AdHelper.isNotEmpty((responseJson = adsResponseHelper.toJson()).optString("url"))) {
                                List<String> clicks = new ArrayList<>();
                                for (YunMobi.BidResponseBidTrackings bidResponseBidTrackings : bid.getTrackingsList()) {
                                    if (bidResponseBidTrackings.getEvent() == 11) {
                                        clicks.addAll(bidResponseBidTrackings.getUrlsList());
                                    } else if (bidResponseBidTrackings.getEvent() == 104) {
                                        for (String url : bidResponseBidTrackings.getUrlsList()) {
                                            clicks.add(url + "&ishc=1");
                                        }
                                    }
                                }
                                AdHelper.reportTracking(context, clicks, bid.getPrice() + "", clickInfo);
                                adView.getListener().onAdClick(AdHelper.handleClick(context, responseJson,
                                        bid.getPrice() + "", clickInfo));
                            }
                            // App ads keep playing after a tap; other ads pause.
                            if (!isAppAd && videoView != null) {
                                videoView.pauseVideo();
                            }
                        } catch (Exception e) {
                            AdLogger.warn(e);
                        }

                    }
                });

                // Posting defers binding the source until the video view's own main-thread queue
                // runs.
                videoView.post(new Runnable() {

                    public void run() {
                        videoView.setVideoSource(videoResponse, new CVideoPlayListener() {

                            @Override
                            public void onVideoPlayStart() {
                                if (adView != null) {
                                    adView.getVideoListener().onVideoPlayStart();
                                }
                            }

                            @Override
                            public void onVideoPlayPause() {
                                if (adView != null) {
                                    adView.getVideoListener().onVideoPlayPause();
                                }
                            }

                            @Override
                            public void onVideoPlayEnd() {
                                if (adView != null) {
                                    adView.getVideoListener().onVideoPlayEnd();
                                }
                                // The end of playback ends the ad through dismissTask.
                                mainHandler.post(dismissTask);
                            }

                            @Override
                            public void onVideoError() {
                                if (adView != null) {
                                    adView.getVideoListener().onVideoError();
                                }
                            }
                        });
                        videoView.setVoiceOn(voiceOn);
                    }
                });
                if (videoControlBar != null) {
                    videoControlBar.setVisibility(VISIBLE);
                }
                if (countdownLabel != null) {
                    countdownLabel.setText(videoDuration + "s");
                }
                // For a 15 s video, the label reads 15s and countdownSeconds starts at 15.
                countdownSeconds = videoDuration;
                // countDownView now refers to this new view, which is the one later cancelled by
                // dismissAd and destroy.
                showCountDown(adView);
                showTime = System.currentTimeMillis();
                // Returns at once if the cover was already seen, so no second impression tracker
                // is created then.
                startVisibilityTracking(context, adView);
            } else {
                // Called directly on the main thread, unlike the other failures, which go through
                // TaskExecutor2.
                adView.getListener().onAdFailed("video file error");
            }
        }
    };
    /**
     * Main-thread half of a static image. It hides any GIF view, shows the bitmap and runs the
     * shared display steps; a null bitmap reports download img error.
     */
    public Runnable showImageTask = new Runnable() {

        public void run() {
            Log.e("cloooud_log", "loadImg run: ");

            if (adBitmap != null) {
                if (gifView != null) {
                    gifView.setVisibility(INVISIBLE);
                }
                imageView.setImageBitmap(adBitmap);
                imageView.setVisibility(VISIBLE);
                setVisibility(VISIBLE);
                showCountDown(adView);
                showTime = System.currentTimeMillis();
                startVisibilityTracking(context, adView);
            } else {
                TaskExecutor2.execute(new Runnable() {

                    @Override
                    public void run() {
                        adView.getListener().onAdFailed("download img error");
                    }
                });

            }
        }
    };

    /**
     * Stops both countdowns, so nothing is dismissed after this. Views are removed before the
     * bitmap is recycled so nothing draws it afterwards.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (countDownView != null) {
            countDownView.cancelCountDown();
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
        if (adView != null) {
            // Removes this view together with every icon, bar, label and countdown that was added
            // to adView.
            adView.removeAllViews();
            AdLogger.info("splashad ondestroy parentview  remove all view");
        }

        if (adBitmap != null && !adBitmap.isRecycled()) {
            adBitmap.recycle();
            adBitmap = null;
            AdLogger.info("splashad ondestroy recycle bitmap!");
        }
        System.gc();
    }

    /**
     * Watches view until it is first reported visible. It then stops watching it, sets exposed,
     * and reports the impression with the bid's impression list. On the main thread it sends
     * onAdShow, starts shake detection and starts the countdown. Errors in setup or in the
     * callback are swallowed.
     */
    public void startVisibilityTracking(final Context context, final View view) {
        try {
            if (exposed.get()) {
                return;
            }
            visibilityTracker = new VisibilityTracker(context.getApplicationContext());
            visibilityTracker.addView(view, 0, null);
            visibilityTracker.setVisibilityTrackerListener(new VisibilityTracker.VisibilityTrackerListener() {

                @Override
                public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {
                    if (visibleViews == null) {
                        return;
                    }
                    for (int i = 0; i < visibleViews.size(); ++i) {
                        try {
                            // After releaseVisibilityTracker nulls the field, later callbacks fail
                            // this check and report nothing more.
                            if (visibleViews.get(i) == view && visibilityTracker != null) {
                                visibilityTracker.removeView(view);
                                exposed.set(true);
                                AdHelper.reportImpression(SplashAdView.this.context,
                                        bid.getImpList(),
                                        bidId,
                                        bid.getPrice() + "",
                                        adView.getWidth(),
                                        adView.getHeight());
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        adView.getListener().onAdShow();
                                        startShakeDetection();
                                        // If startCountDown throws, including when countDownView
                                        // is null, the fallback skip countdown starts instead.
                                        try {
                                            countDownView.startCountDown();
                                        } catch (Throwable throwable) {
                                            uiHandler.post(skipCountdownTask);
                                        }
                                    }
                                });
                                releaseVisibilityTracker();
                            }
                        } catch (Throwable throwable) {
                            return;
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Pauses the skip countdown while the dialog is open and, if it was running, resumes it one
     * second after the dialog closes. The dialog is reused across clicks.
     */
    public final void showDownloadDialog(final JSONObject jsonObject,
                                         final ClickInfo clickInfo,
                                         String appDetailName,
                                         String appDetailVersion,
                                         String appDetailDev,
                                         String privacyFile,
                                         String appIconUrl,
                                         String appPermission) {

        // uiHandler carries only skipCountdownTask.
        final boolean skipRunning = uiHandler.hasMessages(0);
        uiHandler.removeCallbacks(skipCountdownTask);

        // App info and report params are set on every show, so the reused dialog reflects the
        // latest click.
        if (downloadDialog == null) {
            downloadDialog = new CDownloadConfirmDialog(context);
        }
        downloadDialog
                .setAppInfo(appDetailName, appDetailVersion, appDetailDev,
                        privacyFile, appIconUrl, appPermission)
                .setReportParams(jsonObject, clickInfo).show();
        // Set after show(), replacing the listener from the previous click, so only this call's
        // skipRunning decides whether the countdown resumes.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (skipRunning) {
                    uiHandler.postDelayed(skipCountdownTask, 1000);
                }
            }
        });
    }

    public CDownloadConfirmDialog downloadDialog;
    /**
     * Shared by the image and GIF views; assigned once in the constructor.
     */
    public final RelativeLayout.LayoutParams fullLayoutParams;
    public ImageView adIconView;
    /**
     * Both are System.currentTimeMillis values. ClickInfo receives showTime - responseTime, so a
     * response at 1000 and a show at 1750 gives 750.
     */
    public long showTime, responseTime;
    public int widthDp, heightDp;
    /**
     * When false, the third-party click path still reports the click but shows no dialog.
     */
    public boolean downloadDialogEnabled = true;

    /**
     * Builds the ClickInfo for a click from adView's touch coordinates, its size, the press
     * duration and the response-to-show gap. It returns null if the coordinate string is not JSON;
     * a non-numeric coordinate throws NumberFormatException to the caller.
     */
    private ClickInfo getAdClickObj() {
        ClickInfo clickInfo = null;
        try {
            final JSONObject jsonObject = new JSONObject(adView.getAbsoluteCoord());
            clickInfo = new ClickInfo(bidId,
                    Integer.parseInt(jsonObject.optString("down_x")),
                    Integer.parseInt(jsonObject.optString("down_y")),
                    Integer.parseInt(jsonObject.optString("up_x")),
                    Integer.parseInt(jsonObject.optString("up_y")), adView.getWidth(),
                    adView.getHeight(), adView.getClickDuration(), showTime - responseTime);
            // After a shake, it adds the shake flag and each axis value times 100, so 1.257
            // becomes 125. It then clears the values, so later clicks carry none.
            if (shakeTriggered && shakeValues != null) {
                clickInfo.setShake(1);
                clickInfo.setShakeX((int) (shakeValues[0] * 100));
                clickInfo.setShakeY((int) (shakeValues[1] * 100));
                clickInfo.setShakeZ((int) (shakeValues[2] * 100));
                shakeValues = null;
            }
        } catch (JSONException e) {
            AdLogger.warn(e);
        }
        return clickInfo;
    }

    public void setShakeLevel(int shakeLevel) {
        this.shakeLevel = shakeLevel;
    }

    /**
     * configureClickArea, loadAdTask and startShakeDetection read this flag whenever each one
     * runs.
     */
    public void setShakeEnable(boolean shakeEnable) {
        this.shakeEnabled = shakeEnable;
    }

    public void setShowDownLoadDialog(boolean showDialog) {
        this.downloadDialogEnabled = showDialog;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Ends the ad on the main thread through dismissTask and so through dismissAd.
     */
    public void postDismissTask() {
        mainHandler.post(dismissTask);
    }
}
