package com.open.ad.cloooud.view;

import android.view.ViewGroup;

import com.open.ad.polyunion.AdData;
import com.open.ad.polyunion.AdHelper;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.ScreenUtils;

import org.json.JSONObject;

public class CRewardVideoActivity$VideoCompletionListener$EndCardRunnable implements Runnable {
    public final CRewardVideoActivity$VideoCompletionListener completionListener;

    public CRewardVideoActivity$VideoCompletionListener$EndCardRunnable(CRewardVideoActivity$VideoCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override // java.lang.Runnable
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
                endPageShown = CRewardVideoActivity.showEndPage(this.completionListener.activity, buttonText);
            } catch (Exception e) {
                AdLogger.error(e);
            }
            if (endPageShown) {
                return;
            }
        }
        if (CRewardVideoActivity.getOverlayLayout(this.completionListener.activity) != null && CRewardVideoActivity.getAppInfoBar(this.completionListener.activity) != null && CRewardVideoActivity.getAppInfoBar(this.completionListener.activity).getParent() == null) {
            ((ViewGroup) CRewardVideoActivity.getOverlayLayout(this.completionListener.activity)).addView(CRewardVideoActivity.getAppInfoBar(this.completionListener.activity));
            CRewardVideoActivity cRewardVideoActivity = this.completionListener.activity;
            cRewardVideoActivity.slideIn(CRewardVideoActivity.getAppInfoBar(cRewardVideoActivity), ScreenUtils.getDisplayMetrics(this.completionListener.activity).density);
        }
        if (CRewardVideoActivity.getRootLayout(this.completionListener.activity) != null && CRewardVideoActivity.getVideoView(this.completionListener.activity) != null && CRewardVideoActivity.getVideoView(this.completionListener.activity).getParent() == CRewardVideoActivity.getRootLayout(this.completionListener.activity)) {
            ((ViewGroup) CRewardVideoActivity.getRootLayout(this.completionListener.activity)).removeView(CRewardVideoActivity.getVideoView(this.completionListener.activity));
        }
        if (CRewardVideoActivity.getCoverBitmap(this.completionListener.activity) != null) {
            CRewardVideoActivity.getCoverView(this.completionListener.activity).setVisibility(0);
            CRewardVideoActivity.getCoverView(this.completionListener.activity).setImageBitmap(CRewardVideoActivity.getCoverBitmap(this.completionListener.activity));
        } else {
            CRewardVideoActivity.getCoverView(this.completionListener.activity).setVisibility(0);
        }
    }
}
