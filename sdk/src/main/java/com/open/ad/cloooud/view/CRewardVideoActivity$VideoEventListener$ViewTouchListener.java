package com.open.ad.cloooud.view;

import android.view.MotionEvent;
import android.view.View;

public class CRewardVideoActivity$VideoEventListener$ViewTouchListener implements View.OnTouchListener {
    public final CRewardVideoActivity$VideoEventListener videoListener;

    public CRewardVideoActivity$VideoEventListener$ViewTouchListener(CRewardVideoActivity$VideoEventListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    int y = (int) motionEvent.getY();
                    // A vertical move of more than 25 pixels counts as a slide
                    if (y - CRewardVideoActivity.getDownY(this.videoListener.activity) > 25) {
                        CRewardVideoActivity.handleSlide(this.videoListener.activity);
                    } else if (CRewardVideoActivity.getDownY(this.videoListener.activity) - y > 25) {
                        CRewardVideoActivity.handleSlide(this.videoListener.activity);
                    }
                }
            } else {
                CRewardVideoActivity.setUpX(this.videoListener.activity, (int) motionEvent.getX());
                CRewardVideoActivity.setUpY(this.videoListener.activity, (int) motionEvent.getY());
                CRewardVideoActivity.setUpTime(this.videoListener.activity, System.currentTimeMillis());
            }
        } else {
            CRewardVideoActivity.setDownX(this.videoListener.activity, (int) motionEvent.getX());
            CRewardVideoActivity.setDownY(this.videoListener.activity, (int) motionEvent.getY());
            CRewardVideoActivity.setDownTime(this.videoListener.activity, System.currentTimeMillis());
        }
        return false;
    }
}
