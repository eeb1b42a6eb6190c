package com.open.ad.cloooud.view;

import android.view.ViewGroup;

public class CRewardVideoActivity$VideoEventListener$DelayedAddViewRunnable implements Runnable {
    public final CRewardVideoActivity$VideoEventListener videoListener;

    public CRewardVideoActivity$VideoEventListener$DelayedAddViewRunnable(CRewardVideoActivity$VideoEventListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (CRewardVideoActivity.getAppInfoBar(this.videoListener.activity) == null || CRewardVideoActivity.getAppInfoBar(this.videoListener.activity).getParent() != null || CRewardVideoActivity.getOverlayLayout(this.videoListener.activity) == null) {
            return;
        }
        ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.videoListener.activity)).addView(CRewardVideoActivity.getAppInfoBar(this.videoListener.activity));
        CRewardVideoActivity cRewardVideoActivity = this.videoListener.activity;
        cRewardVideoActivity.slideIn(CRewardVideoActivity.getAppInfoBar(cRewardVideoActivity), this.videoListener.activity.density);
    }
}
