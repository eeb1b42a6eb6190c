package com.open.ad.cloooud.view;

import android.view.ViewGroup;

import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.ScreenUtils;

public class CRewardVideoActivity$IconDelayRunnable$IconRemoveRunnable implements Runnable {
    public final CRewardVideoActivity$IconDelayRunnable iconRunnable;

    public CRewardVideoActivity$IconDelayRunnable$IconRemoveRunnable(CRewardVideoActivity$IconDelayRunnable iconRunnable) {
        this.iconRunnable = iconRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            float density = ScreenUtils.getDisplayMetrics(this.iconRunnable.activity).density;
            CRewardVideoActivity cRewardVideoActivity = this.iconRunnable.activity;
            cRewardVideoActivity.slideOut(CRewardVideoActivity.getAppInfoBar(cRewardVideoActivity), density);
            ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.iconRunnable.activity)).removeView(CRewardVideoActivity.getAppInfoBar(this.iconRunnable.activity));
        } catch (Exception e) {
            AdLogger.error(e);
        }
    }
}
