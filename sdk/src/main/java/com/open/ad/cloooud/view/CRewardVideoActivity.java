/*
 * Runs a full-screen rewarded video ad from the AdData held by the AdManager singleton. onCreate
 * builds the layout, initPlayback picks a local or remote video source and wires taps, slides and
 * shakes to cached click tasks, and CVideoView callbacks drive everything after that. When the
 * video first goes live, a CountdownTask ticks once a second to update the seconds label and
 * report quarter-progress events, while an IconTimerTask steps a percent counter from 0 to 100 to
 * fire configured checkpoint URLs; both are posted on one main-thread Handler and are paused and
 * resumed together with the player. On completion the activity reports finish events and swaps in
 * an end card, or falls back to the cover image and app info bar. onDestroy releases the player,
 * deletes the cached file and restores the volume read at start.
 */
package com.open.ad.cloooud.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.open.ad.R;
import com.open.ad.cloooud.core.CVideoView;
import com.open.ad.cloooud.core.RewardVideoImage;
import com.open.ad.cloooud.core.YunMobi;
import com.open.ad.polyunion.AdData;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.AdManager;
import com.open.ad.polyunion.ClickInfo;
import com.open.ad.polyunion.HttpClientHolder2;
import com.open.ad.polyunion.ScreenUtils;
import com.open.ad.polyunion.ShakeDetector;
import com.open.ad.polyunion.TaskExecutor2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CRewardVideoActivity extends Activity {

    /**
     * Stays false until the completion listener sets it. While it is false, the close bar pauses
     * playback and either shows the exit popup or reports close events before finishing; once it
     * is true, a close tap just stops playback and finishes.
     */
    public boolean canClose = false;
    public RelativeLayout rootLayout;
    public CVideoView videoView;
    /**
     * Static, so its value is shared by every instance of this activity. When true, an early close
     * tap opens the exit popup; when false, it reports events 113 and 105 and finishes at once.
     */
    public static boolean allowSkip = true;
    public ImageView thumbView;
    /**
     * Set on completion and on every early-close path. Once it is true, the back key is no longer
     * blocked, slides stop producing clicks and resumeVideo no longer restarts playback.
     */
    public boolean videoCompleted = false;
    public ImageView soundIcon;
    /**
     * Set by pauseVideo and cleared by resumeVideo, so resume work only runs after a real pause.
     * initVideoView skips its initial seek while this is true.
     */
    public boolean wasPaused = false;
    /**
     * Music stream volume read at the start of initPlayback, before any mute. onDestroy writes it
     * back, and applyVoiceState falls back to it when no pre-mute volume was saved.
     */
    public int initialVolume;
    public LinearLayout topLayout;
    public RelativeLayout timerLayout;
    public TextView durationText;
    public boolean isPrepared = false;
    /**
     * Video length in whole seconds, truncated from milliseconds in createDurationView. The
     * countdown starts from it and iconDelay is derived from it.
     */
    public int duration;
    public int countdown;
    /**
     * Milliseconds between IconTimerTask steps, set to duration*1000/100 so the 101 steps from 0
     * to 100 span about the whole video; for a 20 second video this is 200 ms.
     */
    public long iconDelay;
    /**
     * Percent passed to reportVideoPercent, running from 0 through 100.
     */
    public int progress;
    public int pendingValue = 0;
    public int spareCounter = 0;
    public int spareValue;
    /**
     * Main-looper handler that carries both timers, the end card and the info bar runnables;
     * releaseResources clears everything posted to it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public AdData adData;
    public Bitmap coverImage;
    public BroadcastReceiver closeDialogReceiver;
    public static final String PAUSE_POS_KEY = "pause_pos";
    public MediaPlayer mediaPlayer;
    public boolean startReported = false;
    public PopupWindow exitPopup;
    public static int debugCounter = 0;
    public int volumeBeforeMute = 0;
    public boolean voiceOn = false;
    public boolean orientationLocked = false;
    public int orientation = 0;
    public boolean shakeTriggered = false;
    /**
     * Touch coordinates and times copied into every ClickInfo. The playback touch listener stores
     * view-relative values, while the end card button stores raw screen values.
     */
    public int downX, downY, upX, upY;
    public long touchUpTime, touchDownTime;
    /**
     * Both tasks are created together in onVideoLive the first time the video goes live. Code that
     * pauses or resumes them checks for null, because they do not exist before then.
     */
    public CountdownTask countdownTask;
    public IconTimerTask iconTask;
    public final int closeEvent = 104;
    /**
     * Display density used to convert dp sizes into pixels, read once when the instance is
     * constructed.
     */
    public final float density = ScreenUtils.getDisplayMetrics(this).density;
    /**
     * lockPortrait sets it to false; showEndCard declines to build the end card while it is true.
     */
    public boolean rotationLocked = false;
    public LinearLayout bottomAdLayout;
    public ShakeDetector shakeDetector;
    public CDownloadConfirmDialog downloadDialog; // 下载确认弹窗
    public boolean shakeDisabled = false; // 播放期间摇一摇是否已主动停止
    public float[] shakeValues; // 摇一摇触发时的传感器数值
    /**
     * Built once by prepareClickTasks and shared by the root click listener, handleSlide and the
     * shake listener.
     */
    public Runnable downloadClickTask; // 启动下载任务缓存
    public Runnable plainClickTask; // 纯跳转任务缓存

    // 系统对话框关闭广播的 reason 取值
    public static final String REASON_KEY = "reason";
    public static final String HOMEKEY_KEY = "homekey";
    public static final String RECENTAPPS_KEY = "recentapps";
    /**
     * CountdownTask.resume subtracts pause time minus tick time from 1000 ms, so a second that was
     * partly elapsed before a pause does not restart from full.
     */
    public long countdownPauseTime; // 记录暂停时间
    public long countdownTickTime; // 记录最后一次执行时间
    public long iconPauseTime; // 记录暂停时间
    public long iconTickTime; // 记录最后一次执行时间
    public RelativeLayout overlayLayout; // 视频上方的浮层（倒计时、关闭栏、应用信息栏）
    public LinearLayout appInfoBar; // 左下角应用信息栏
    public boolean appInfoPending = false; // 信息栏到时但尚未创建，视频显示后再加入

    /**
     * Maps the configuration orientation to 1 for landscape and 0 for portrait; any other value
     * leaves the previous setting, which starts at 0. The result selects a 16 dp or 32 dp top
     * margin for the timer box and the close bar.
     */
    public final void updateOrientation() {
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = 1;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.orientation = 0;
        }
    }

    public final void initPlayback() {
        // Read before initVideoView and the close bar can change the stream volume, so onDestroy
        // can restore what the user had before the ad.
        initialVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        // onCreate has already checked hasAdData before calling here, so later calls on adData
        // assume it is present.
        adData = AdManager.getInstance().getAdData();
        // Runs before setupClickListener; both need rootLayout, which onCreate creates first.
        initVideoView(); // 初始化视频播放
        setupClickListener(adData.getInteractionType(), adData.getAppDetailName(), adData.getAppDetailVersion(),
                adData.getAppDetailDev(), adData.getPrivacyFile(), adData.getAppIconUrl(), adData.getAppPermission(),
                adData.getAppPkgName());

    }

    /**
     * 获取指定事件的跟踪 URL 列表
     *
     * @param eventType 事件类型
     * @return URL 列表，如果没有找到则返回空列表
     */
    public final List<String> findTrackingUrls(int eventType) {
        // Only the first tracking entry whose event matches contributes; later entries with the
        // same event are ignored. The result is a fresh ArrayList, which callers rely on when they
        // addAll further URLs to it. With no match the list is empty.
        List<String> targetUrls = new ArrayList<>();
        List<YunMobi.BidResponseBidTrackings> trackings = adData.getBid().getTrackingsList();
        for (YunMobi.BidResponseBidTrackings tracking : trackings) {
            if (tracking.getEvent() == eventType) {
                targetUrls.addAll(tracking.getUrlsList());
                break;
            }
        }
        return targetUrls;
    }

    /**
     * 获取 hc 跟踪地址列表（104 事件）
     *
     * @return 带 ishc=1 标记的 URL 列表
     */
    public final List<String> getHcTrackingList() {
        // Takes the URLs of the first event-104 entry and appends the flag as literal text, so
        // t?a=1 becomes t?a=1&ishc=1. A URL without a query string gets the same suffix unchanged.
        List<String> hcTrackingUrls = new ArrayList<>();
        List<YunMobi.BidResponseBidTrackings> trackings = adData.getBid().getTrackingsList();
        // 添加 ishc=1 参数到 104 事件的 URL
        for (YunMobi.BidResponseBidTrackings tracking : trackings) {
            if (tracking.getEvent() == 104) {
                for (String url : tracking.getUrlsList()) {
                    hcTrackingUrls.add(url + "&ishc=1");
                }
                break;
            }
        }
        return hcTrackingUrls;
    }

    /**
     * 准备点击任务（初始化时缓存，避免重复创建）
     */
    public final void prepareClickTasks(final String appDetailName, final String appDetailVersion,
                                   final String appDetailDev, final String privacyFile, final String appIconUrl,
                                   final String appPermission) {
        // 下载任务：弹窗并下载
        downloadClickTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Built for each tap from the latest touch fields and the root layout size;
                    // the last argument is fixed at 0.
                    ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                            rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);

                    // 检测是否为摇一摇点击，如果是则传递传感器数值
                    if (shakeDisabled && shakeValues != null) {
                        clickInfo.setShake(1); // shak=1 表示摇一摇触发
                        clickInfo.setShakeX((int) (shakeValues[0] * 100)); // 转换为整数百分比
                        clickInfo.setShakeY((int) (shakeValues[1] * 100));
                        clickInfo.setShakeZ((int) (shakeValues[2] * 100));
                        shakeValues = null; // 清除已使用的值
                    }

                    JSONObject params = adData.getClickParams();

                    // 优量汇广告动态地址解析重定向（套娃请求）
                    if (adData.getBid().getIsgdt() == 1) {
                        String url = adData.getBid().getAppDownLoadUrl();

                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        Response response = HttpClientHolder2.getClient()
                                .newCall(request)
                                .execute();

                        if (response.isSuccessful()) {
                            String responseData = response.body().string();
                            JSONObject json = new JSONObject(responseData);
                            JSONObject dataObj = json.getJSONObject("data");

                            String dstLink = dataObj.getString("dstlink");
                            String clickId = dataObj.getString("clickid");

                            params.put("appDownLoadUrl", dstLink);
                            params.put("gdt_id", clickId);
                            // 将套娃成功解析出来的 clickid 同步到 ClickInfo 中
                            clickInfo.setClickId(clickId);
                        }
                        response.close();
                    }

                    // 上报点击事件（11）及 104 事件（ishc=1）
                    List<String> eventUrlList = findTrackingUrls(11);
                    eventUrlList.addAll(getHcTrackingList());

                    AdHelper.reportTracking(CRewardVideoActivity.this, eventUrlList,
                            adData.getBid().getPrice() + "", clickInfo);

                    // 执行下载跳转逻辑（传入修改后的 params）
                    String url = AdHelper.handleDownloadClick(CRewardVideoActivity.this, params, clickInfo);
                    AdManager.getInstance().onAdClicked(url);

                    // 显示下载确认弹窗（主线程）
                    runOnUiThread(() -> showDownloadDialog(params, clickInfo, appDetailName, appDetailVersion,
                            appDetailDev, privacyFile, appIconUrl, appPermission));

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // 纯跳转任务：直接跳转
        plainClickTask = new Runnable() {
            @Override
            public void run() {
                try {
                    ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                            rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);

                    // 检测是否为摇一摇点击，如果是则传递传感器数值
                    if (shakeDisabled && shakeValues != null) {
                        clickInfo.setShake(1); // shak=1 表示摇一摇触发
                        clickInfo.setShakeX((int) (shakeValues[0] * 100)); // 转换为整数百分比
                        clickInfo.setShakeY((int) (shakeValues[1] * 100));
                        clickInfo.setShakeZ((int) (shakeValues[2] * 100));
                        shakeValues = null; // 清除已使用的值
                    }

                    // 上报点击事件（11）及 104 事件（ishc=1）
                    List<String> eventUrlList = findTrackingUrls(11);
                    eventUrlList.addAll(getHcTrackingList());

                    AdHelper.reportTracking(CRewardVideoActivity.this, eventUrlList,
                            adData.getBid().getPrice() + "", clickInfo);

                    // 直接执行跳转逻辑
                    String url = AdHelper.handleClick(CRewardVideoActivity.this, adData.getClickParams(),
                            adData.getBid().getPrice() + "", clickInfo);
                    AdManager.getInstance().onAdClicked(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * 设置全屏点击监听器（使用缓存的任务）
     */
    public final void setupClickListener(final int interactType, final String appDetailName,
                                    final String appDetailVersion, final String appDetailDev,
                                    final String privacyFile, final String appIconUrl,
                                    final String appPermission, String packageName) {
        // 准备点击任务（初始化时创建，避免重复创建）
        prepareClickTasks(appDetailName, appDetailVersion, appDetailDev, privacyFile, appIconUrl, appPermission);

        // 设置点击监听器
        rootLayout.setOnClickListener(new View.OnClickListener() {
            // interactType is captured when the listener is set. Type 1 goes to the download task
            // and every other value goes to the plain task; both run on TaskExecutor2, so the
            // network step stays out of the click callback.
            public void onClick(View view) {
                if (interactType == 1) {
                    // 交互类型1：弹窗下载
                    TaskExecutor2.execute(downloadClickTask);
                } else {
                    // 交互类型0或其他：直接跳转
                    TaskExecutor2.execute(plainClickTask);
                }
            }
        });
    }

    /**
     * 播放中的上下滑动算一次点击，与轻触走同一任务。按下时 rootLayout 进入按压态，这里取消按压态，
     * 所以一次触摸只点击一次，抬起时也不再触发轻触的点击。
     */
    public final void handleSlide() {
        if (videoCompleted || !rootLayout.isPressed()) {
            return;
        }
        rootLayout.setPressed(false);
        // Chooses the task from the ad's interaction type using the same rule as the click
        // listener: 1 means download, anything else means plain.
        TaskExecutor2.execute(adData.getInteractionType() == 1 ? downloadClickTask : plainClickTask);
    }

    /**
     * 显示下载确认弹窗（延迟创建单例）
     */
    public final void showDownloadDialog(JSONObject params, ClickInfo clickInfo, String appDetailName,
                                    String appDetailVersion, String appDetailDev, String privacyFile,
                                    String appIconUrl, String appPermission) {
        // 创建弹窗实例（如果不存在）
        if (downloadDialog == null) {
            downloadDialog = new CDownloadConfirmDialog(this);
        }

        // 设置应用信息和点击参数
        downloadDialog.setAppInfo(appDetailName, appDetailVersion, appDetailDev, privacyFile, appIconUrl, appPermission)
                .setReportParams(params, clickInfo)
                .show();
    }

    // 声音控制
    public final void applyVoiceState(Context context, boolean defaultVoiceOn) {
        // With defaultVoiceOn false, the stream is muted and voiceOn is left untouched, so the
        // mute button keeps muting. With it true, each call toggles: muting saves the current
        // volume first, and unmuting restores that volume, or initialVolume when the saved value
        // is 0. Because voiceOn starts false, the first call from createCloseBar unmutes to
        // initialVolume and marks voice on.
        try {
            // Returns before touching audio if the close bar has not created the icon yet.
            if (soundIcon == null) {
                return;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (!defaultVoiceOn) {
                // 默认静音
                soundIcon.setImageResource(R.drawable.c_union_video_sound_off);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                if (voiceOn) {
                    // 静音：记录当前音量，然后静音
                    volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    soundIcon.setImageResource(R.drawable.c_union_video_sound_off);
                    voiceOn = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    // 取消静音：恢复静音前的音量
                    int targetVolume = volumeBeforeMute != 0 ? volumeBeforeMute : initialVolume;
                    soundIcon.setImageResource(R.drawable.c_union_video_sound_on);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                    voiceOn = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 视频
    public final void initVideoView() {
        // 初始化缩略图
        thumbView = new ImageView(this);
        thumbView.setImageBitmap(adData.getCoverBitmap());
        // 初始化视频视图
        videoView = new CVideoView(this, adData.getVideoInfo(), ScreenUtils.getDisplayMetrics(this).widthPixels,
                thumbView, new VideoEventListener(this));
        // A local path is used only when it is non-empty and the file exists; otherwise the remote
        // URL is played.
        if (TextUtils.isEmpty(adData.getLocalVideoPath())) {
            videoView.setVideoPath(adData.getVideoUrl());
        } else {
            if (!new File(adData.getLocalVideoPath()).exists()) {
                videoView.setVideoPath(adData.getVideoUrl());
            } else {
                videoView.setVideoPath(adData.getLocalVideoPath());
            }
        }
        videoView.setOnCompletionListener(new VideoCompletionListener(this));

        // The video view starts at 1x1 pixels, centred in the root. The thumbnail is added after
        // it, so the thumbnail draws on top of the video view.
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(1, 1);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(videoView, videoParams);

        // On a fresh start this seeks to the position held in the video info, which pauseVideo
        // keeps up to date.
        if (!wasPaused) {
            videoView.requestFocus();
            videoView.seekTo(adData.getVideoInfo().position);
        }

        RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        thumbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(thumbView, thumbParams);

        // startReported limits the start callback, the event-10 report and the info bar timer to
        // one run per activity.
        if (startReported) return;
        AdManager.getInstance().onVideoStart();
        // 上报视频开始播放事件
        ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                downX, downY, upX, upY, rootLayout.getWidth(),
                rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
        AdHelper.reportTracking(this, findTrackingUrls(10),
                adData.getBid().getPrice() + "", clickInfo);

        JSONObject jsonObject = adData.getEndCardJson();
        coverImage = adData.getCoverBitmap();
        // The info bar appears after iconstarttime seconds, so 3 becomes a 3000 ms delay; with no
        // end card JSON the runnable is posted with no delay. If it fires before onVideoShow has
        // built the bar, it only sets appInfoPending.
        handler.postDelayed(new IconDelayRunnable(this, jsonObject),
                jsonObject != null ? jsonObject.optInt("iconstarttime", 0) * 1000 : 0);

        startReported = true;
    }

    /**
     * 启动摇一摇检测（播放期间）
     */
    public final void startShakeDetection() {
        // Called from onVideoLive when shake is enabled. On the first shake the listener stops
        // detection, stores the sensor values and hides the hint bar, then runs the same click
        // task a tap would; the stored values make that task report the click as a shake.
        // shakeDisabled then stays true, so resumeVideo does not restart detection and the end
        // card omits its shake bar.
        shakeDetector = new ShakeDetector(this, adData.getShakeConfig());
        shakeDisabled = false; // 重置状态
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(boolean isSuccess, float[] sensitivityValues) {
                // 播放期间检测到摇一摇，主动停止摇一摇监听
                shakeDetector.stop();
                shakeDisabled = true;

                // 保存摇一摇触发时的传感器数值
                shakeValues = sensitivityValues;

                // 播放期间摇一摇后隐藏摇一摇广告栏
                if (bottomAdLayout != null) {
                    bottomAdLayout.setVisibility(View.GONE);
                }

                // 根据交互类型触发对应操作
                if (adData.getInteractionType() == 1) {
                    // 交互类型1：触发下载
                    TaskExecutor2.execute(downloadClickTask);
                } else {
                    // 交互类型0或其他：触发跳转
                    TaskExecutor2.execute(plainClickTask);
                }
            }
        });

        shakeDetector.start();
    }

    /**
     * 创建应用信息栏（左下角）
     */
    public final LinearLayout createAppInfoBar() {
        // 创建主容器
        LinearLayout container = new LinearLayout(this);
        container.setGravity(Gravity.CENTER);
        container.setOrientation(LinearLayout.HORIZONTAL);
        AdHelper.applyInfoBarBackground(this, container);

        // 设置容器参数（左下角）
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                (int) (339 * density),
                (int) (80 * density));
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerParams.setMargins((int) (10 * density), 0, 0, (int) (10 * density));
        container.setLayoutParams(containerParams);

        // 1. 应用图标（优先使用大图标）
        ImageView iconView = new ImageView(this);
        // With no icon, the view gets a null bitmap and stays empty.
        Bitmap iconBitmap = adData.getIcon();
        Bitmap appIconBitmap = iconBitmap != null
                ? AdHelper.roundCorners(iconBitmap, (int) (8 * density))
                : null;
        iconView.setImageBitmap(appIconBitmap);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                (int) (53 * density),
                (int) (53 * density));
        iconParams.setMargins(0, 0, (int) (10 * density), 0);
        iconView.setLayoutParams(iconParams);
        container.addView(iconView);

        // 2. 文字区域（垂直排列）
        RelativeLayout textArea = new RelativeLayout(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                (int) (155 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, (int) (25 * density), 0);
        textArea.setLayoutParams(textParams);

        // 应用名称（endtitle 或标题）
        TextView titleText = new TextView(this);
        String titleTextStr = null;
        String descTextStr = null;
        JSONObject endJson = adData.getEndCardJson();
        if (endJson != null) {
            titleTextStr = AdHelper.readString(endJson, "endtitle");
            descTextStr = AdHelper.readString(endJson, "enddesc");
        }
        titleText.setText(AdHelper.isNotEmpty(titleTextStr) ? titleTextStr : adData.getTitle());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTextColor(Color.parseColor("#222222"));
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, (int) (6 * density));
        // The title needs a view id because the description is placed BELOW it.
        // View.generateViewId exists only from API 17, so older devices use the helper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleText.setId(AdHelper.generateViewId());
        } else {
            titleText.setId(View.generateViewId());
        }
        titleText.setLayoutParams(layoutParams);
        // 简介/描述（enddesc 或描述）
        TextView descText = new TextView(this);
        descText.setText(AdHelper.isNotEmpty(descTextStr) ? descTextStr : adData.getDescription());
        descText.setSingleLine();
        descText.setEllipsize(TextUtils.TruncateAt.END);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descText.setTextColor(Color.parseColor("#444444"));
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.addRule(RelativeLayout.BELOW, titleText.getId());
        descText.setLayoutParams(descParams);
        textArea.addView(titleText);
        textArea.addView(descText);
        container.addView(textArea);

        // 3. 下载按钮
        ImageView downloadBtn = new ImageView(this);
        // Interaction types 2, 3 and 6 show the download image; every other type shows the other
        // image.
        if (adData.getInteractionType() == 2 || adData.getInteractionType() == 3 || adData.getInteractionType() == 6) {
            downloadBtn.setImageResource(R.drawable.c_union_video_down);
        } else {
            downloadBtn.setImageResource(R.drawable.c_union_video_lp);
        }
        downloadBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                (int) (60 * density),
                (int) (30 * density));
        downloadBtn.setLayoutParams(buttonParams);
        container.addView(downloadBtn);

        return container;
    }

    /**
     * Wraps the shake hint view from ShakeDetector, centred at the bottom with y dp of bottom
     * margin; playback uses 95 and the end card uses 180.
     */
    public final LinearLayout createBottomBar(int y) {
        LinearLayout bottomContainer = ShakeDetector.createShakeHintView(this);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomParams.bottomMargin = (int) (y * density);
        bottomContainer.setLayoutParams(bottomParams);
        return bottomContainer;
    }

    /**
     * 视频播放界面右上角的静音/关闭栏
     */
    public final LinearLayout createCloseBar() {
        // Builds the top-right bar with a mute area and a close area; onVideoShow calls it each
        // time it builds the overlay.
        LinearLayout closeBar = new LinearLayout(this);
        closeBar.setOrientation(LinearLayout.HORIZONTAL);
        closeBar.setGravity(Gravity.CENTER);
        AdHelper.applyBarBackground(this, closeBar);
        RelativeLayout.LayoutParams closeBarParams = new RelativeLayout.LayoutParams(
                (int) (78 * density),
                (int) (23 * density));
        closeBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // 32 dp from the top in portrait and 16 dp in landscape, matching createDurationView.
        float topMarginDp = orientation == 0 ? 32 : 16;
        closeBarParams.setMargins(0, (int) (topMarginDp * density), (int) (10 * density), 0);

        closeBar.setLayoutParams(closeBarParams);

        // 静音按钮
        RelativeLayout mutePart = new RelativeLayout(this);
        LinearLayout.LayoutParams muteParams = new LinearLayout.LayoutParams(
                (int) (25 * density),
                (int) (23 * density));
        mutePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap goes through applyVoiceState with the ad's default voice flag, which
                // either toggles sound or keeps it muted.
                applyVoiceState(CRewardVideoActivity.this, adData.isVoiceOn());
            }
        });
        mutePart.setLayoutParams(muteParams);

        RelativeLayout closePart = new RelativeLayout(this);
        closePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are three paths. Before completion with allowSkip set, playback and both
                // timers pause (only when the video is playing and both tasks exist), the exit
                // popup opens and event 110 is reported. Before completion without allowSkip,
                // playback stops and events 113 and 105 are reported before finishing. After
                // completion, the tap only stops playback and finishes.
                if (!canClose) {
                    // 暂停视频和计时器
                    if (videoView != null && videoView.isPlaying()) {
                        if (countdownTask != null && iconTask != null) {
                            videoView.pause();
                            countdownTask.pause();
                            iconTask.pause();
                        }
                    }
                    if (allowSkip) {
                        // 动态生成挽留弹层
                        showExitPopup();

                        // 上报事件（110）
                        ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                                rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                        AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(110),
                                adData.getBid().getPrice() + "", clickInfo);
                    } else {
                        // 不启动挽留直接关闭广告
                        if (exitPopup != null) exitPopup = null;
                        // videoCompleted is set before finish, so the back key is unblocked and
                        // resumeVideo will not restart playback while the activity winds down.
                        videoView.stopPlayback();
                        rootLayout.removeAllViews();
                        videoCompleted = true;
                        ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                                rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                        // 上报关闭事件
                        AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(113),
                                adData.getBid().getPrice() + "", clickInfo);
                        // 上报关闭tracking
                        AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(105),
                                adData.getBid().getPrice() + "", clickInfo);
                        finish();
                    }
                } else {
                    videoView.stopPlayback();
                    rootLayout.removeAllViews();
                    videoCompleted = true;
                    finish();
                }
            }


        });
        closePart.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (52 * density),
                (int) (23 * density)));

        // The sound icon is created once and kept across overlay rebuilds. Its first creation also
        // applies the default voice state and, when voice is on by default, starts listening for
        // volume changes.
        if (soundIcon == null) {
            soundIcon = new ImageView(this);
            soundIcon.setImageResource(R.drawable.c_union_video_sound_on);

            RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(
                    (int) (11 * density),
                    (int) (11 * density));
            soundParams.setMargins((int) (8 * density), 0, (int) (6 * density), 0);
            soundParams.addRule(RelativeLayout.CENTER_VERTICAL);
            soundIcon.setLayoutParams(soundParams);

            applyVoiceState(CRewardVideoActivity.this, adData.isVoiceOn());
            registerVolumeReceiver(adData.isVoiceOn());
        }
        // A rebuilt bar reuses the same icon, so the icon is detached from its old parent first;
        // addView throws if the child still has a parent.
        if (soundIcon.getParent() != null) {
            ((ViewGroup) soundIcon.getParent()).removeView(soundIcon);
        }
        mutePart.addView(soundIcon);
        closeBar.addView(mutePart);

        // 分隔线
        View sep = new View(this);
        sep.setBackgroundColor(Color.parseColor("#66ffffff"));
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(
                (int) (1 * density),
                (int) (9 * density));
        sep.setLayoutParams(sepLp);
        closeBar.addView(sep);

        // 关闭文本
        TextView closeText = new TextView(this);
        closeText.setText("关闭广告");
        // The size is given in pixels, so 9.33 dp is multiplied by density first; at density 3
        // this gives 27 pixels.
        closeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (9.33 * density));
        closeText.setTextColor(Color.parseColor("#ffffff"));

        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeLp.setMargins((int) (6 * density), 0, 0, 0);
        closeText.setLayoutParams(closeLp);
        closePart.addView(closeText);
        closeBar.addView(closePart);

        return closeBar;
    }

    /**
     * 注册音量广播接收器
     * 在音量键变化时同步更新 soundIcon 图标
     */
    public final void registerVolumeReceiver(final boolean defaultVoiceOn) {
        // Does nothing when voice is off by default, so no receiver is registered and onDestroy
        // skips unregistering.
        if (!defaultVoiceOn) {
            return;
        }
        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the icon and voiceOn in step with the hardware volume keys. Reaching 0
                // while voice is on switches to muted, and rising above 0 while muted switches
                // back. The receiver reads the stream volume itself rather than the broadcast
                // extras.
                if (!VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
                    return;
                }
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (currentVolume == 0 && voiceOn) {
                    // 音量降到0，切换到静音图标
                    volumeBeforeMute = currentVolume;
                    soundIcon.setImageResource(R.drawable.c_union_video_sound_off);
                    voiceOn = false;
                } else if (currentVolume > 0 && !voiceOn) {
                    // 音量恢复，切换到有声图标
                    soundIcon.setImageResource(R.drawable.c_union_video_sound_on);
                    voiceOn = true;
                }
            }
        };

        // 注册广播接收
        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        registerReceiver(volumeReceiver, filter);
    }

    /**
     * Declared below its first use, but as an instance field it is initialised at construction,
     * before any method can read it.
     */
    public final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    public BroadcastReceiver volumeReceiver;

    /**
     * Builds the top-left timer box. The text view is created once, and duration is computed at
     * the same time from the video length in milliseconds, so 15600 becomes 15. Later rebuilds
     * reuse the text view, detaching it from its old box first.
     */
    public final RelativeLayout createDurationView() {
        RelativeLayout timerContainer = new RelativeLayout(this);
        AdHelper.applyBarBackground(this, timerContainer);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                (int) (50 * density),
                (int) (23 * density));
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        float topMarginDp = orientation == 0 ? 32 : 16;
        containerParams.setMargins((int) (10 * density), (int) (topMarginDp * density), 0, 0);
        timerContainer.setLayoutParams(containerParams);
        // 倒计时文本
        if (durationText == null) {
            durationText = new TextView(this);
            duration = videoView.getDuration() / 1000;
            durationText.setText(duration + "秒");
            durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            durationText.setTextColor(Color.parseColor("#ffffff"));
        }
        if (durationText.getParent() != null)
            ((ViewGroup) durationText.getParent()).removeView(durationText);
        RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        timerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        timerContainer.addView(durationText, timerParams);

        return timerContainer;
    }

    /**
     * Replaces everything in rootLayout with a white end card. It shows the cover image, an
     * optional rounded icon, the title, an optional rating row, an optional quoted description, a
     * bottom button labelled with text, a close button, and the shake bar when shaking is enabled
     * and was not used during playback. It returns false without touching the layout when there is
     * no cover, no ad data, rotationLocked is set or rootLayout is null, so the caller can fall
     * back.
     */
    public final boolean showEndCard(String text) {
        final float density = ScreenUtils.getDisplayMetrics(this).density;
        LinearLayout endcardLayout = new LinearLayout(this);
        endcardLayout.setOrientation(LinearLayout.VERTICAL);
        endcardLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        endcardLayout.setBackgroundColor(Color.WHITE);
        if (coverImage == null && adData != null) {
            coverImage = adData.getCoverBitmap();
        }
        if (coverImage == null || adData == null || rotationLocked) return false;// 回退处理
        // 1. 封面图
        RewardVideoImage endcardImage = new RewardVideoImage(this);
        endcardImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (202 * density));

        endcardImage.setImageBitmap(coverImage);
        endcardImage.setLayoutParams(imageParams);
        endcardLayout.addView(endcardImage);
        // 2. 应用图标 (圆角, 70dp)
        Bitmap appIconBitmap = adData.getIcon();
        if (appIconBitmap != null) {
            appIconBitmap = AdHelper.roundCorners(appIconBitmap, (int) (12 * density));
            ImageView appIconView = new ImageView(this);
            appIconView.setImageBitmap(appIconBitmap);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    (int) (70 * density),
                    (int) (70 * density));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The negative top margin pulls the icon up over the bottom of the 202 dp cover.
            iconParams.setMargins(0, -(int) (29 * density), 0, (int) (20 * density));
            appIconView.setLayoutParams(iconParams);
            endcardLayout.addView(appIconView);
        }

        // 3. 应用名称
        TextView appNameView = new TextView(this);
        appNameView.setSingleLine();
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        String titleTextStr = "";
        String descTextStr = "";
        int endratings = 0;
        int endcommentCount = 0;
        JSONObject endJson = adData.getEndCardJson();
        if (endJson != null) {
            titleTextStr = AdHelper.readString(endJson, "endtitle");
            descTextStr = AdHelper.readString(endJson, "enddesc");
            endratings = endJson.optInt("endrating", 0);
            endcommentCount = endJson.optInt("endcomments", 0);
        }
        // With no endcomments value, a random count from 1500 to 1999 is shown.
        if (endcommentCount == 0) {
            endcommentCount = ((int) (Math.random() * 500)) + 1500;
        }
        appNameView.setText(AdHelper.isNotEmpty(titleTextStr) ? titleTextStr : adData.getTitle());
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (21 * density));
        appNameView.setTextColor(Color.parseColor("#232323"));
        appNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        endcardLayout.addView(appNameView);

        // The rating row appears only for a positive endrating. The value is shown as an integer
        // with .0 appended, so 4 gives 4.0 with four filled stars and one empty star. A value
        // above 5 draws that many filled stars and no empty ones.
        if (endratings > 0) {
            // 评分容器
            LinearLayout ratingContainer = new LinearLayout(this);
            ratingContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            containerParams.setMargins(0, (int) (20 * density), 0, 0);
            ratingContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            endcardLayout.addView(ratingContainer, containerParams);

            // 评分数字 (如 4.0)
            TextView ratingNumber = new TextView(this);
            ratingNumber.setSingleLine();
            ratingNumber.setEllipsize(TextUtils.TruncateAt.END);
            ratingNumber.setText(endratings + ".0");
            ratingNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (13 * density)); // 字号 13dp
            ratingNumber.setTextColor(Color.parseColor("#232323"));
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            numberParams.gravity = Gravity.CENTER_VERTICAL;
            ratingContainer.addView(ratingNumber, numberParams);

            // 星星容器
            LinearLayout starsContainer = new LinearLayout(this);
            starsContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams starsContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            starsContainerParams.gravity = Gravity.CENTER_VERTICAL;
            starsContainer.setLayoutParams(starsContainerParams);

            // 星号
            int sizePx = (int) (9 * density);
            LinearLayout.LayoutParams starLps = new LinearLayout.LayoutParams(
                    sizePx,
                    sizePx
            );
            starLps.gravity = Gravity.CENTER_VERTICAL;
            starLps.setMargins((int) (6 * density), 0, 0, 0);
            // 实心星星（实际分数）
            for (int i = 0; i < endratings; i++) {
                ImageView star = new ImageView(this);
                star.setImageResource(R.drawable.c_union_xx_on);
                starsContainer.addView(star, starLps);
            }

            // 空心星星（补足满分 5 星）
            for (int i = 0; i < 5 - endratings; i++) {
                ImageView star = new ImageView(this);
                star.setImageResource(R.drawable.c_union_xx_off);
                starsContainer.addView(star, starLps);
            }
            ratingContainer.addView(starsContainer);
            View dividerView = new View(this);
            dividerView.setBackgroundColor(Color.parseColor("#a0a0a0"));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    (int) (1 * density),
                    (int) (15 * density)
            );
            dividerParams.gravity = Gravity.CENTER_VERTICAL;
            dividerParams.setMargins((int) (10 * density), 0, 0, 0); // 左侧间距
            ratingContainer.addView(dividerView, dividerParams);

            TextView ratingText = new TextView(this);
            ratingText.setSingleLine();
            ratingText.setEllipsize(TextUtils.TruncateAt.END);
            // 评论数
            ratingText.setText(String.valueOf(endcommentCount) + "评论");
            ratingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (13 * density));
            ratingText.setTextColor(Color.parseColor("#232323"));
            LinearLayout.LayoutParams ratingTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ratingTextParams.setMargins((int) (10 * density), 0, 0, 0);
            ratingTextParams.gravity = Gravity.CENTER_VERTICAL;
            ratingContainer.addView(ratingText, ratingTextParams);
        }

        // Falls back to the ad description; if neither has text, the description line is left out.
        if (!AdHelper.isNotEmpty(descTextStr)) {
            descTextStr = adData.getDescription();
        }
        if (AdHelper.isNotEmpty(descTextStr)) {
            // 4. 应用描述
            TextView appDescView = new TextView(this);
            appDescView.setSingleLine();
            appDescView.setEllipsize(TextUtils.TruncateAt.END);
            appDescView.setText("\"" + descTextStr + "\"");
            appDescView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16 * density));
            appDescView.setTextColor(Color.parseColor("#444444"));
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descParams.setMargins(0, (int) (30 * density), 0, 0);
            endcardLayout.addView(appDescView, descParams);
        }
        // 5. 点击按钮（底部居中）
        final RelativeLayout clickButton = new RelativeLayout(this);
        // The end card button always uses handleClick, whatever the interaction type, and reports
        // the same event-11 and flagged event-104 URLs as a playback click. It runs directly in
        // the click callback, not through TaskExecutor2.
        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                        rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                List<String> eventUrlList = findTrackingUrls(11);
                eventUrlList.addAll(getHcTrackingList());
                AdHelper.reportTracking(CRewardVideoActivity.this, eventUrlList,
                        adData.getBid().getPrice() + "", clickInfo);
                String url = AdHelper.handleClick(CRewardVideoActivity.this, adData.getClickParams(),
                        adData.getBid().getPrice() + "", clickInfo);
                AdManager.getInstance().onAdClicked(url);
            }
        });

        // 记录按下/抬起的坐标与时间，并切换按钮的按压样式
        clickButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        touchDownTime = System.currentTimeMillis();
                        AdHelper.applyButtonPressedStyle(CRewardVideoActivity.this, clickButton);
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = (int) event.getRawX();
                        upY = (int) event.getRawY();
                        touchUpTime = System.currentTimeMillis();
                        AdHelper.applyButtonStyle(CRewardVideoActivity.this, clickButton);
                        break;
                }
                return false; // 不消耗事件，以便继续触发点击回调
            }
        });

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                (int) (237 * density),
                (int) (38 * density));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.setMargins(0, 0, 0, (int) (123 * density));
        clickButton.setLayoutParams(buttonParams);

        AdHelper.applyButtonStyle(this, clickButton);

        // 6. 按钮文字
        TextView clickBtnText = new TextView(this);
        clickBtnText.setSingleLine();
        clickBtnText.setEllipsize(TextUtils.TruncateAt.END);
        clickBtnText.setText(text);
        clickBtnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (16 * density));
        clickBtnText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        clickBtnText.setLayoutParams(btnParams);
        clickButton.addView(clickBtnText);
        // 7. 关闭按钮（顶部右上角）
        ImageView closeBtn = new ImageView(this);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                (int) (27 * density),
                (int) (27 * density));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.setMargins(0, (int) (14 * density), (int) (12 * density), 0);
        closeBtn.setLayoutParams(closeParams);
        closeBtn.setImageResource(R.drawable.c_union_end_page_close);
        // On the end card, close only finishes; the completion events were already reported by the
        // completion listener.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout.addView(endcardLayout, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // Added after the end card, so the button and close icon draw on top of it.
            rootLayout.addView(clickButton);

            rootLayout.addView(closeBtn);
            // 摇一摇广告栏 (底部)，播放期间已摇过则不再显示
            if (adData.isShakeEnabled() && !shakeDisabled) {
                bottomAdLayout = createBottomBar(180);
                rootLayout.addView(bottomAdLayout);
            }
            return true;
        }
        return false;
    }

    /**
     * 上报到达指定播放进度的监测地址，已上报的检查点从列表中移除
     */
    public final void reportVideoPercent(int percent) {
        // Checkpoints that match have their URLs sent with macros replaced and are dropped, while
        // all others are copied into the new list. Writing that list back means each checkpoint
        // fires at most once. A checkpoint above 1.0 never matches, since percent stops at 100, so
        // it stays in the list.
        try {
            JSONArray array = adData.getPercentTrackings();
            JSONArray newArray = new JSONArray();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject checkpointJson = array.getJSONObject(i);
                double checkpoint = AdHelper.round(checkpointJson.optDouble("checkpoint"));
                // Checkpoints are fractions, so after rounding 0.25 matches percent 25. A checkpoint
                // fires only on the run whose percent equals it (rounded: 0.55 * 100 is 55.00000000000001).
                if (Math.round(checkpoint * 100) == percent) {
                    JSONArray jsonArray = checkpointJson.optJSONArray("urls");
                    AdLogger.debug("doVideoPercentMonitor: " + " --------------------------" + percent);
                    for (int a = 0; jsonArray != null && a < jsonArray.length(); a++) {
                        String url = jsonArray.optString(a);
                        AdHelper.sendTracking(this, AdHelper.replaceMacros(url), true);
                    }
                } else {
                    newArray.put(checkpointJson);
                }
            }
            adData.setPercentTrackings(newArray);
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    /**
     * 监听 Home 键与最近任务键
     */
    public final void registerHomeReceiver() {
        // Registers for ACTION_CLOSE_SYSTEM_DIALOGS and compares the reason extra with the home
        // and recent-apps values; a failed registration is only logged.
        closeDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(REASON_KEY);
                    try {
                        if (HOMEKEY_KEY.equals(reason)) {
                            // home
                        } else if (RECENTAPPS_KEY.equals(reason)) {
                            // recent

                        }
                    } catch (Exception e) {
                        AdLogger.debug(e);
                    }
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            registerReceiver(closeDialogReceiver, intentFilter);
        } catch (Exception e) {
            AdLogger.debug(e);
        }
    }

    /**
     * 显示退出弹窗
     */
    public final void showExitPopup() {
        // Creates a new full-screen PopupWindow on each call, with content from
        // AdHelper.createExitDialog. onClose ends the ad the same way as a close without the
        // popup, reporting 113 and 105. onContinue restarts the player unless it has completed,
        // resumes the icon timer, and resumes the countdown only if it was paused with time left.
        exitPopup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout dialogLayout = AdHelper.createExitDialog(this, exitPopup, "观看完整视频才可以获得奖励!", new PopupCallback() {
            @Override
            public void onClose() {
                exitPopup = null;
                videoView.stopPlayback();
                rootLayout.removeAllViews();
                videoCompleted = true;
                ClickInfo clickInfo = new ClickInfo(adData.getAdId(), downX, downY, upX, upY,
                        rootLayout.getWidth(), rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(113),
                        adData.getBid().getPrice() + "", clickInfo);

                AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(105),
                        adData.getBid().getPrice() + "", clickInfo);
                finish();
            }

            @Override
            public void onContinue() {
                exitPopup = null;
                // 用户想继续观看
                if (videoView != null && iconTask != null && countdownTask != null) {
                    if (!videoCompleted) {
                        videoView.start();
                    }
                    iconTask.resume();
                    // The countdown > 0 check keeps a countdown that already reached zero from
                    // being scheduled again.
                    if (countdownTask.paused && countdown > 0) {
                        countdownTask.resume();
                    }
                }
            }
        });
        RelativeLayout popupRoot = new RelativeLayout(this);
        popupRoot.addView(dialogLayout);
        popupRoot.setFocusable(true);
        popupRoot.setFocusableInTouchMode(true);
        exitPopup.setContentView(popupRoot);
        // 设置为false，确保点击外部不会消失
        exitPopup.setFocusable(false);
        exitPopup.setOutsideTouchable(false);

        // 设置返回键处理
        popupRoot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true; // 拦截返回键
                }
                return false;
            }
        });
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        try {
            exitPopup.showAtLocation(decorView, Gravity.CENTER, 0, 0);
            // pauseVideo calls the matching onPopupDismissed when it dismisses a showing popup.
            AdHelper.onPopupShown(this);
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why the window is
        // configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout outerContainer = new RelativeLayout(this);
        setContentView(outerContainer, params);
        // Orientation is forced to portrait before the rest of the layout is built;
        // updateOrientation later reads the configuration to choose margins.
        lockPortrait();
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        outerContainer.addView(rootLayout);
        // Without ad data the activity finishes at once. rootLayout already exists at this point,
        // so releaseResources in onDestroy still has a layout to clear, while adData stays null.
        if (!AdManager.getInstance().hasAdData()) {
            finish();
            return;
        }
        updateOrientation();
        initPlayback();
    }

    public void lockPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Clearing rotationLocked lets showEndCard build the end card.
        rotationLocked = false;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered only if they were created. releaseResources then stops
        // playback, clears posted callbacks and deletes the cached file before AdManager is reset.
        if (closeDialogReceiver != null) {
            unregisterReceiver(closeDialogReceiver);
        }
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
        }
        try {
            releaseResources();
            AdManager.reset();
            // 恢复进入时的媒体音量
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Restores the music volume read in initPlayback, undoing the ad's mute or unmute.
                // Without ad data initPlayback never ran, and the volume was not touched.
                if (adData != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            AdLogger.error(e);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            // Exceptions from pauseVideo are logged so that super.onPause always runs.
            pauseVideo();
        } catch (Exception e) {
            AdLogger.error(e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Exceptions from resumeVideo are logged so that super.onResume always runs.
            resumeVideo();
        } catch (Exception e) {
            AdLogger.error(e);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 视频播放完成前禁用返回键
     * 返回 true 表示拦截返回键，否则交给系统处理。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!videoCompleted) {
                AdLogger.debug("RewardVideo palying!!");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Acts only after pauseVideo and only when the keyguard is not restricting input; otherwise
     * nothing changes, and a later onResume tries again. If the player reports position 0, the
     * source is set again and the player seeks to the saved position. Otherwise playback restarts
     * directly, and any paused timer resumes with its remaining delay.
     */
    public void resumeVideo() {
        Context context = CRewardVideoActivity.this;
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
        if (wasPaused && !isKeyguardLocked) {
            if (shakeDetector != null && !shakeDisabled) {
                AdLogger.debug("onVideoResume----->startShake");
                shakeDetector.start();
            }

            wasPaused = false;
            if (videoView != null && !videoCompleted) {
                if (videoView.getCurrentPosition() == 0) {
                    if (adData.getLocalVideoPath() != null) {
                        if (!new File(adData.getLocalVideoPath()).exists()) {
                            videoView.setVideoPath(adData.getVideoUrl());
                        } else {
                            videoView.setVideoPath(adData.getLocalVideoPath());
                        }
                    } else {
                        videoView.setVideoPath(adData.getVideoUrl());
                    }
                    videoView.requestFocus();
                    videoView.seekTo(adData.getVideoInfo().position);

                } else {
                    videoView.start();
                    if (countdownTask.paused) {
                        countdownTask.resume();
                    }
                    if (iconTask.paused) {
                        iconTask.resume();
                    }
                }
            } else if (videoCompleted) {
                // After completion, only the cover thumbnail is shown again.
                thumbView.setVisibility(View.VISIBLE);
            }
            if (shakeDetector != null && !shakeDisabled) {
                shakeDetector.start();
            }
        }

    }

    /**
     * Marks the pause, and pauses the player and both timers only if the video was playing. A
     * showing exit popup is dismissed and dropped, so when the user returns, resumeVideo restarts
     * the video instead of leaving the popup up. Shake detection is stopped in every case.
     */
    public void pauseVideo() {
        wasPaused = true;
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                if (countdownTask != null) {
                    countdownTask.pause();
                }
                if (iconTask != null) {
                    iconTask.pause();
                }
            }
            // The saved position is what initVideoView and resumeVideo seek to after a reload.
            adData.getVideoInfo().position = videoView.getCurrentPosition();
            if (exitPopup != null && exitPopup.isShowing()) {
                exitPopup.dismiss();
                exitPopup = null;
                AdHelper.onPopupDismissed(this);
            }
            // The thumbnail covers the video while it is paused; onVideoLive hides it again.
            thumbView.setVisibility(View.VISIBLE);
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
        }

    }

    /**
     * Moves the view from 90 dp below its place up to its place over 700 ms; fill-after keeps the
     * final frame once the animation ends.
     */
    public void slideIn(View view, final float density) {
        view.clearAnimation();
        Animation animation = new TranslateAnimation(0, 0, (int) (90 * density), 0);
        animation.setDuration(700);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Reverse of slideIn, ending 90 dp lower. Clearing any running animation first lets a
     * slide-out interrupt a slide-in.
     */
    public void slideOut(View view, final float density) {
        view.clearAnimation();
        Animation animation = new TranslateAnimation(0, 0, 0, (int) (90 * density));
        animation.setDuration(700);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Serialises the last down and up coordinates as string values, and returns an empty string if
     * building the JSON fails.
     */
    public String getDownUpJson() {
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("down_x", String.valueOf(downX));
            jsonObject.put("down_y", String.valueOf(downY));
            jsonObject.put("up_x", String.valueOf(upX));
            jsonObject.put("up_y", String.valueOf(upY));
            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 获取按比例缩放的点击坐标
    public String getScaledPositionJson(View view) {
        // Maps the coordinates onto a 0 to 1000 scale of the given view's size and truncates, so
        // on a 1080-pixel-wide view a downX of 540 becomes 500. A width or height of 0 makes the
        // scale infinite, so a non-zero coordinate is cast to Integer.MAX_VALUE and a zero
        // coordinate to 0.
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            double viewWidth = view.getWidth();
            double viewHeight = view.getHeight();

            double xScale = 1000.0 / viewWidth;
            double yScale = 1000.0 / viewHeight;

            jsonObject.put("down_x", String.valueOf((int) (downX * xScale)));
            jsonObject.put("down_y", String.valueOf((int) (downY * yScale)));
            jsonObject.put("up_x", String.valueOf((int) (upX * xScale)));
            jsonObject.put("up_y", String.valueOf((int) (upY * yScale)));

            result = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void releaseResources() {
        // Clearing the handler first keeps both timers and any pending info bar or end card
        // runnable from running against released views. The local video file is deleted only after
        // the player has been stopped.
        handler.removeCallbacksAndMessages(null);
        AdManager.getInstance().release();
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            videoView.stopPlayback();
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
        }
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
        if (adData != null) {
            if (AdHelper.isNotEmpty(adData.getLocalVideoPath())) {
                File file = new File(adData.getLocalVideoPath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Each run lowers countdown by one and updates the label, then reschedules itself one second
     * later while time remains; removing before posting keeps at most one pending copy. The
     * quarter milestones compare against integer fractions of duration. For 20 seconds, events
     * 101, 102 and 103 fire at 15, 10 and 5 seconds left; for 30 seconds they fire at 23, 15 and
     * 9. Reaching 0 reports 104 and stops.
     */
    public class CountdownTask implements Runnable {
        public boolean paused = false;

        @Override
        public void run() {
            countdown--;
            pendingValue = (duration - countdown) + 1;
            durationText.setText(countdown + "秒");
            if (countdown > 0) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000);
                countdownTickTime = System.currentTimeMillis(); // 记录最后一次执行时间
                if (countdown == duration - (duration / 4)) {
                    // 上报25%进度
                    ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                            downX, downY, upX, upY, rootLayout.getWidth(),
                            rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                    AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(101),
                            adData.getBid().getPrice() + "", clickInfo);
                } else if (countdown == duration - (duration / 2)) {
                    // 上报50%进度
                    ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                            downX, downY, upX, upY, rootLayout.getWidth(),
                            rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                    AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(102),
                            adData.getBid().getPrice() + "", clickInfo);
                } else if (countdown == duration - ((duration / 4) * 3)) {
                    // 上报75%进度
                    ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                            downX, downY, upX, upY, rootLayout.getWidth(),
                            rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                    AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(103),
                            adData.getBid().getPrice() + "", clickInfo);
                }
            } else {
                // 上报100%进度
                ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                        downX, downY, upX, upY, rootLayout.getWidth(),
                        rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
                AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(104),
                        adData.getBid().getPrice() + "", clickInfo);
                handler.removeCallbacks(this);
            }
        }

        /**
         * Records the pause time and cancels the pending tick; event 110 is reported on every
         * pause.
         */
        public void pause() {
            paused = true;
            countdownPauseTime = System.currentTimeMillis();
            handler.removeCallbacks(this);
            // 上报110事件
            ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                    downX, downY, upX, upY, rootLayout.getWidth(),
                    rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
            AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(110),
                    adData.getBid().getPrice() + "", clickInfo);
        }

        public void resume() {
            paused = false;
            // A countdown paused 600 ms after its last tick resumes after 400 ms, and one paused
            // more than a second after the tick resumes at once.
            long delay = 1000 - (countdownPauseTime - countdownTickTime);
            handler.postDelayed(this, delay > 0 ? delay : 0);
            // 上报100事件
            ClickInfo clickInfo = new ClickInfo(adData.getAdId(),
                    downX, downY, upX, upY, rootLayout.getWidth(),
                    rootLayout.getHeight(), touchUpTime - touchDownTime, 0L);
            AdHelper.reportTracking(CRewardVideoActivity.this, findTrackingUrls(100),
                    adData.getBid().getPrice() + "", clickInfo);
        }
    }

    /**
     * Each run reports the current percent and then advances it, so every percent from 0 through
     * 100 is passed once, and rescheduling stops after 100. Pause and resume keep the unused part
     * of iconDelay, the same way the countdown does.
     */
    public class IconTimerTask implements Runnable {
        public boolean paused = false;

        @Override
        public void run() {
            reportVideoPercent(progress);
            progress++;
            if (progress <= 100) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, iconDelay);
                iconTickTime = System.currentTimeMillis(); // 记录最后一次执行时间
            } else {
                handler.removeCallbacks(this);
            }
        }

        public void pause() {
            paused = true;
            iconPauseTime = System.currentTimeMillis();
            handler.removeCallbacks(this);
        }

        public void resume() {
            paused = false;
            long delay = iconDelay - (iconPauseTime - iconTickTime);
            handler.postDelayed(this, delay > 0 ? delay : 0);
        }
    }

    /**
     * Receives CVideoView state callbacks and drives the activity; the nested runnable and touch
     * listener reach the activity through this listener.
     */
    public static class VideoEventListener implements CVideoView.VideoStateListener {
        public final CRewardVideoActivity activity;

        @Override
        public void onVideoPlayError() {
            AdManager.getInstance().notifyVideoError("video play error!!");
            this.activity.finish();
        }

        public VideoEventListener(CRewardVideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onVideoResume() {
            // Does nothing until onVideoLive has created both timers. After that it resumes only
            // timers that are paused, and resumes the countdown only while time remains.
            CRewardVideoActivity.CountdownTask countdownTask = this.activity.countdownTask;
            if (countdownTask == null || this.activity.iconTask == null) {
                return;
            }
            if (countdownTask.paused && this.activity.countdown > 0) {
                this.activity.countdownTask.resume();
            }
            CRewardVideoActivity.IconTimerTask iconTask = this.activity.iconTask;
            if (iconTask.paused) {
                iconTask.resume();
            }
        }

        @Override
        public void onVideoLive() {
            AdLogger.debug("onVideoLive");
            this.activity.thumbView.setVisibility(View.INVISIBLE);
            if (this.activity.countdownTask != null && this.activity.iconTask != null) {
                return;
            }
            ClickInfo clickInfo = new ClickInfo(this.activity.adData.getAdId(), this.activity.downX, this.activity.downY, this.activity.upX, this.activity.upY, this.activity.rootLayout.getWidth(), this.activity.rootLayout.getHeight(), this.activity.touchUpTime - this.activity.touchDownTime, 0L);
            AdHelper.reportTracking(this.activity, this.activity.findTrackingUrls(100), this.activity.adData.getBid().getPrice() + "", clickInfo);
            this.activity.countdownTask = this.activity.new CountdownTask();
            this.activity.iconTask = this.activity.new IconTimerTask();
            this.activity.countdown = this.activity.duration;
            this.activity.durationText.setText(this.activity.countdown + "秒");
            this.activity.iconDelay = (this.activity.duration * 1000) / 100;
            this.activity.progress = 0;
            this.activity.handler.postDelayed(this.activity.countdownTask, 1000L);
            this.activity.countdownTickTime = System.currentTimeMillis();
            this.activity.handler.post(this.activity.iconTask);
            if (this.activity.adData.isShakeEnabled()) {
                this.activity.startShakeDetection();
            }
        }

        @Override
        public void onVideoShow(int width, int height) {
            AdLogger.debug("onVideoShow");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.activity.thumbView.setLayoutParams(layoutParams);
            this.activity.overlayLayout = new RelativeLayout(this.activity);
            this.activity.overlayLayout.addView(this.activity.createDurationView());
            this.activity.overlayLayout.addView(this.activity.createCloseBar());
            this.activity.appInfoBar = this.activity.createAppInfoBar();
            this.activity.rootLayout.setOnTouchListener(new ViewTouchListener(this));
            if (this.activity.appInfoPending) {
                this.activity.handler.postDelayed(new DelayedAddViewRunnable(this), 300L);
                this.activity.appInfoPending = false;
            }
            if (this.activity.adData.isShakeEnabled()) {
                this.activity.bottomAdLayout = this.activity.createBottomBar(95);
                this.activity.overlayLayout.addView(this.activity.bottomAdLayout);
            }
            RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.activity.rootLayout.addView(this.activity.overlayLayout, overlayParams);
        }

        /**
         * Adds the pending info bar to the overlay and slides it in, after checking that
         * IconDelayRunnable or the end card fallback has not already attached it.
         */
        public static class DelayedAddViewRunnable implements Runnable {
            public final VideoEventListener videoListener;

            public DelayedAddViewRunnable(VideoEventListener videoListener) {
                this.videoListener = videoListener;
            }

            @Override
            public void run() {
                if (this.videoListener.activity.appInfoBar == null || this.videoListener.activity.appInfoBar.getParent() != null || this.videoListener.activity.overlayLayout == null) {
                    return;
                }
                this.videoListener.activity.overlayLayout.addView(this.videoListener.activity.appInfoBar);
                this.videoListener.activity.slideIn(this.videoListener.activity.appInfoBar, this.videoListener.activity.density);
            }
        }

        /**
         * Returns false for every event, so the root's click listener and pressed state still
         * work. Down and up events store view-relative coordinates and times. A move more than 25
         * pixels above or below the down point calls handleSlide; for example, a down at y 400
         * followed by a move to 430 counts.
         */
        public static class ViewTouchListener implements View.OnTouchListener {
            public final VideoEventListener videoListener;

            public ViewTouchListener(VideoEventListener videoListener) {
                this.videoListener = videoListener;
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action != MotionEvent.ACTION_UP) {
                        if (action == MotionEvent.ACTION_MOVE) {
                            int y = (int) motionEvent.getY();
                            // A vertical move of more than 25 pixels counts as a slide
                            if (y - this.videoListener.activity.downY > 25) {
                                this.videoListener.activity.handleSlide();
                            } else if (this.videoListener.activity.downY - y > 25) {
                                this.videoListener.activity.handleSlide();
                            }
                        }
                    } else {
                        this.videoListener.activity.upX = (int) motionEvent.getX();
                        this.videoListener.activity.upY = (int) motionEvent.getY();
                        this.videoListener.activity.touchUpTime = System.currentTimeMillis();
                    }
                } else {
                    this.videoListener.activity.downX = (int) motionEvent.getX();
                    this.videoListener.activity.downY = (int) motionEvent.getY();
                    this.videoListener.activity.touchDownTime = System.currentTimeMillis();
                }
                return false;
            }
        }
    }

    /**
     * On completion it marks the video done and closable, reports events 105 and 104, flags the
     * video info as played, posts the end card to the handler and notifies AdManager. The end card
     * runs in a later message, after this callback returns.
     */
    public static class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
        public final CRewardVideoActivity activity;

        public VideoCompletionListener(CRewardVideoActivity activity) {
            this.activity = activity;
        }

        public void onCompletion(MediaPlayer mediaPlayer) {
            this.activity.videoCompleted = true;
            this.activity.canClose = true;
            ClickInfo clickInfo = new ClickInfo(this.activity.adData.getAdId(), this.activity.downX, this.activity.downY, this.activity.upX, this.activity.upY, this.activity.rootLayout.getWidth(), this.activity.rootLayout.getHeight(), this.activity.touchUpTime - this.activity.touchDownTime, 0L);
            AdHelper.reportTracking(this.activity, this.activity.findTrackingUrls(105), this.activity.adData.getBid().getPrice() + "", clickInfo);
            AdHelper.reportTracking(this.activity, this.activity.findTrackingUrls(104), this.activity.adData.getBid().getPrice() + "", clickInfo);
            this.activity.adData.getVideoInfo().setVideoIsPlayed(true);
            this.activity.handler.post(new EndCardRunnable(this));
            AdManager.getInstance().notifyVideoComplete();
        }

        /**
         * Picks the button label from endbutton, or otherwise by interaction type, and tries
         * showEndCard; an exception there is logged and treated as not shown. The fallback
         * attaches the info bar if it is detached, removes the video view from rootLayout, and
         * shows the thumbnail with the cover image when one exists.
         */
        public static class EndCardRunnable implements Runnable {
            public final VideoCompletionListener completionListener;

            public EndCardRunnable(VideoCompletionListener completionListener) {
                this.completionListener = completionListener;
            }

            @Override
            public void run() {
                AdData adData = this.completionListener.activity.adData;
                if (adData != null) {
                    JSONObject extraConfig = adData.getEndCardJson();
                    String buttonText = "";
                    if (extraConfig != null) {
                        buttonText = AdHelper.readString(extraConfig, "endbutton");
                    }
                    if (!AdHelper.isNotEmpty(buttonText)) {
                        // Interaction types 2, 3 and 6 get the download label
                        if (this.completionListener.activity.adData.getInteractionType() != 2 && this.completionListener.activity.adData.getInteractionType() != 3 && this.completionListener.activity.adData.getInteractionType() != 6) {
                            buttonText = "查看详情";
                        } else {
                            buttonText = "立即下载";
                        }
                    }
                    boolean endPageShown = false;
                    try {
                        endPageShown = this.completionListener.activity.showEndCard(buttonText);
                    } catch (Exception e) {
                        AdLogger.error(e);
                    }
                    if (endPageShown) {
                        return;
                    }
                }
                if (this.completionListener.activity.overlayLayout != null && this.completionListener.activity.appInfoBar != null && this.completionListener.activity.appInfoBar.getParent() == null) {
                    this.completionListener.activity.overlayLayout.addView(this.completionListener.activity.appInfoBar);
                    this.completionListener.activity.slideIn(this.completionListener.activity.appInfoBar, ScreenUtils.getDisplayMetrics(this.completionListener.activity).density);
                }
                if (this.completionListener.activity.rootLayout != null && this.completionListener.activity.videoView != null && this.completionListener.activity.videoView.getParent() == this.completionListener.activity.rootLayout) {
                    this.completionListener.activity.rootLayout.removeView(this.completionListener.activity.videoView);
                }
                if (this.completionListener.activity.coverImage != null) {
                    this.completionListener.activity.thumbView.setVisibility(View.VISIBLE);
                    this.completionListener.activity.thumbView.setImageBitmap(this.completionListener.activity.coverImage);
                } else {
                    this.completionListener.activity.thumbView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the info bar once its start delay has elapsed, and with a positive iconoffsettime
     * schedules its removal that many seconds later. With iconstarttime 3 and iconoffsettime 5,
     * the bar appears at 3 s and is removed at 8 s.
     */
    public static class IconDelayRunnable implements Runnable {
        public final CRewardVideoActivity activity;
        public final JSONObject iconConfig;

        public IconDelayRunnable(CRewardVideoActivity activity, JSONObject iconConfig) {
            this.activity = activity;
            this.iconConfig = iconConfig;
        }

        @Override
        public void run() {
            if (this.activity.overlayLayout != null && this.activity.appInfoBar != null && this.activity.appInfoBar.getParent() == null) {
                this.activity.overlayLayout.addView(this.activity.appInfoBar);
                float density = ScreenUtils.getDisplayMetrics(this.activity).density;
                this.activity.slideIn(this.activity.appInfoBar, density);
            } else if (this.activity.appInfoBar == null) {
                // The bar is not built yet; it is added once the video shows
                this.activity.appInfoPending = true;
            }
            if (this.iconConfig == null || this.iconConfig.optInt("iconoffsettime", 0) <= 0) {
                return;
            }
            this.activity.handler.postDelayed(new IconRemoveRunnable(this), this.iconConfig.optInt("iconoffsettime", 0) * 1000);
        }

        /**
         * Starts the slide-out and removes the bar from the overlay in the same call; any failure,
         * such as a missing overlay or bar, is logged.
         */
        public static class IconRemoveRunnable implements Runnable {
            public final IconDelayRunnable iconRunnable;

            public IconRemoveRunnable(IconDelayRunnable iconRunnable) {
                this.iconRunnable = iconRunnable;
            }

            @Override
            public void run() {
                try {
                    float density = ScreenUtils.getDisplayMetrics(this.iconRunnable.activity).density;
                    this.iconRunnable.activity.slideOut(this.iconRunnable.activity.appInfoBar, density);
                    this.iconRunnable.activity.overlayLayout.removeView(this.iconRunnable.activity.appInfoBar);
                } catch (Exception e) {
                    AdLogger.error(e);
                }
            }
        }
    }

    /**
     * Implemented in showExitPopup and passed to AdHelper.createExitDialog, which decides when
     * each callback runs.
     */
    public interface PopupCallback {
        void onContinue();

        void onClose();
    }

}
