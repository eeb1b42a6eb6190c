package com.open.ad.cloooud.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.open.ad.cloooud.core.CVideoView;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.AdManager;
import com.open.ad.polyunion.ClickInfo;

public class CRewardVideoActivity$VideoEventListener implements CVideoView.VideoStateListener {
    public final CRewardVideoActivity activity;

    @Override // com.open.ad.cloooud.core.CVideoView.VideoStateListener
    public void onVideoPlayError() {
        AdManager.getInstance().notifyVideoError("video play error!!");
        this.activity.finish();
    }

    public CRewardVideoActivity$VideoEventListener(CRewardVideoActivity activity) {
        this.activity = activity;
    }

    @Override // com.open.ad.cloooud.core.CVideoView.VideoStateListener
    public void onVideoResume() {
        CRewardVideoActivity.CountdownTask countdownTask = this.activity.countdownTask;
        if (countdownTask == null || this.activity.iconTask == null) {
            return;
        }
        if (countdownTask.paused && CRewardVideoActivity.getRemainingSeconds(this.activity) > 0) {
            this.activity.countdownTask.resume();
        }
        CRewardVideoActivity.IconTimerTask iconTask = this.activity.iconTask;
        if (iconTask.paused) {
            iconTask.resume();
        }
    }

    @Override // com.open.ad.cloooud.core.CVideoView.VideoStateListener
    public void onVideoLive() {
        AdLogger.debug("onVideoLive");
        CRewardVideoActivity.getCoverView(this.activity).setVisibility(4);
        if (this.activity.countdownTask != null && this.activity.iconTask != null) {
            return;
        }
        ClickInfo clickInfo = new ClickInfo(this.activity.adData.getAdId(), CRewardVideoActivity.getDownX(this.activity), CRewardVideoActivity.getDownY(this.activity), CRewardVideoActivity.getUpX(this.activity), CRewardVideoActivity.getUpY(this.activity), ((View) CRewardVideoActivity.getRootLayout(this.activity)).getWidth(), ((View) CRewardVideoActivity.getRootLayout(this.activity)).getHeight(), CRewardVideoActivity.getUpTime(this.activity) - CRewardVideoActivity.getDownTime(this.activity), 0L);
        CRewardVideoActivity cRewardVideoActivity = this.activity;
        AdHelper.reportTracking(cRewardVideoActivity, CRewardVideoActivity.getTrackUrls(cRewardVideoActivity, 100), this.activity.adData.getBid().getPrice() + "", clickInfo);
        CRewardVideoActivity cRewardVideoActivity2 = this.activity;
        cRewardVideoActivity2.countdownTask = cRewardVideoActivity2.new CountdownTask();
        CRewardVideoActivity cRewardVideoActivity3 = this.activity;
        cRewardVideoActivity3.iconTask = cRewardVideoActivity3.new IconTimerTask();
        CRewardVideoActivity.setRemainingSeconds(this.activity, CRewardVideoActivity.getVideoDuration(this.activity));
        CRewardVideoActivity.getCountdownText(this.activity).setText(CRewardVideoActivity.getRemainingSeconds(this.activity) + "秒");
        CRewardVideoActivity.setProgressInterval(this.activity, (long) ((CRewardVideoActivity.getVideoDuration(this.activity) * 1000) / 100));
        CRewardVideoActivity.setProgress(this.activity, 0);
        this.activity.handler.postDelayed(this.activity.countdownTask, 1000L);
        this.activity.countdownTickTime = System.currentTimeMillis();
        this.activity.handler.post(this.activity.iconTask);
        if (this.activity.adData.isShakeEnabled()) {
            CRewardVideoActivity.startShake(this.activity);
        }
    }

    @Override // com.open.ad.cloooud.core.CVideoView.VideoStateListener
    public void onVideoShow(int width, int height) {
        AdLogger.debug("onVideoShow");
        if (CRewardVideoActivity.isVideoShown(this.activity)) {
            return;
        }
        CRewardVideoActivity.setVideoShown(this.activity, true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(13);
        ((View) CRewardVideoActivity.getCoverView(this.activity)).setLayoutParams(layoutParams);
        CRewardVideoActivity.setOverlayLayout(this.activity, new RelativeLayout(this.activity));
        ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.activity)).addView(CRewardVideoActivity.buildDurationViewOf(this.activity));
        ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.activity)).addView(CRewardVideoActivity.createCloseBarOf(this.activity));
        CRewardVideoActivity cRewardVideoActivity = this.activity;
        CRewardVideoActivity.setAppInfoBar(cRewardVideoActivity, CRewardVideoActivity.createAppInfoBarOf(cRewardVideoActivity));
        ((View) CRewardVideoActivity.getRootLayout(this.activity)).setOnTouchListener(new CRewardVideoActivity$VideoEventListener$ViewTouchListener(this));
        if (CRewardVideoActivity.isAppInfoPending(this.activity)) {
            this.activity.handler.postDelayed(new CRewardVideoActivity$VideoEventListener$DelayedAddViewRunnable(this), 300L);
            CRewardVideoActivity.setAppInfoPending(this.activity, false);
        }
        if (this.activity.adData.isShakeEnabled()) {
            CRewardVideoActivity cRewardVideoActivity2 = this.activity;
            CRewardVideoActivity.setBottomBar(cRewardVideoActivity2, CRewardVideoActivity.createBottomBarOf(cRewardVideoActivity2, 95));
            ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.activity)).addView(CRewardVideoActivity.getBottomBar(this.activity));
        }
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams2.addRule(13);
        ((ViewGroup) CRewardVideoActivity.getRootLayout(this.activity)).addView(CRewardVideoActivity.getOverlayLayout(this.activity), layoutParams2);
    }
}
