package com.open.ad.cloooud.view;

import android.view.ViewGroup;

import com.open.ad.polyunion.ScreenUtils;

import org.json.JSONObject;

public class CRewardVideoActivity$IconDelayRunnable implements Runnable {
    public final CRewardVideoActivity activity;
    public final JSONObject iconConfig;

    public CRewardVideoActivity$IconDelayRunnable(CRewardVideoActivity activity, JSONObject iconConfig) {
        this.activity = activity;
        this.iconConfig = iconConfig;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (CRewardVideoActivity.getOverlayLayout(this.activity) != null && CRewardVideoActivity.getAppInfoBar(this.activity) != null && CRewardVideoActivity.getAppInfoBar(this.activity).getParent() == null) {
            ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.activity)).addView(CRewardVideoActivity.getAppInfoBar(this.activity));
            float density = ScreenUtils.getDisplayMetrics(this.activity).density;
            CRewardVideoActivity cRewardVideoActivity = this.activity;
            cRewardVideoActivity.slideIn(CRewardVideoActivity.getAppInfoBar(cRewardVideoActivity), density);
        } else if (CRewardVideoActivity.getAppInfoBar(this.activity) == null) {
            // The bar is not built yet; it is added once the video shows
            CRewardVideoActivity.setAppInfoPending(this.activity, true);
        }
        JSONObject jSONObject = this.iconConfig;
        if (jSONObject == null || jSONObject.optInt("iconoffsettime", 0) <= 0) {
            return;
        }
        this.activity.handler.postDelayed(new CRewardVideoActivity$IconDelayRunnable$IconRemoveRunnable(this), this.iconConfig.optInt("iconoffsettime", 0) * 1000);
    }
}
