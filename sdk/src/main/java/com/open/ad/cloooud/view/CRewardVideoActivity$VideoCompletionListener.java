package com.open.ad.cloooud.view;

import android.media.MediaPlayer;
import android.view.View;

import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdManager;
import com.open.ad.polyunion.ClickInfo;

public class CRewardVideoActivity$VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final CRewardVideoActivity activity;

    public CRewardVideoActivity$VideoCompletionListener(CRewardVideoActivity activity) {
        this.activity = activity;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        CRewardVideoActivity.setVideoCompleted(this.activity, true);
        CRewardVideoActivity.setRewardArrived(this.activity, true);
        ClickInfo clickInfo = new ClickInfo(this.activity.adData.getAdId(), CRewardVideoActivity.getDownX(this.activity), CRewardVideoActivity.getDownY(this.activity), CRewardVideoActivity.getUpX(this.activity), CRewardVideoActivity.getUpY(this.activity), ((View) CRewardVideoActivity.getRootLayout(this.activity)).getWidth(), ((View) CRewardVideoActivity.getRootLayout(this.activity)).getHeight(), CRewardVideoActivity.getUpTime(this.activity) - CRewardVideoActivity.getDownTime(this.activity), 0L);
        CRewardVideoActivity cRewardVideoActivity = this.activity;
        AdHelper.reportTracking(cRewardVideoActivity, CRewardVideoActivity.getTrackUrls(cRewardVideoActivity, 105), this.activity.adData.getBid().getPrice() + "", clickInfo);
        CRewardVideoActivity cRewardVideoActivity2 = this.activity;
        AdHelper.reportTracking(cRewardVideoActivity2, CRewardVideoActivity.getTrackUrls(cRewardVideoActivity2, 104), this.activity.adData.getBid().getPrice() + "", clickInfo);
        this.activity.adData.getVideoInfo().setVideoIsPlayed(true);
        this.activity.handler.post(new CRewardVideoActivity$VideoCompletionListener$EndCardRunnable(this));
        AdManager.getInstance().notifyVideoComplete();
    }
}
