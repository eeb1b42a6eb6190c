/*
 * Collects one click's values for AdHelper.fillClickMacros: the constructor fixes the touch, size
 * and timing values, and the setters add shake data and a click id afterwards.
 */
package com.open.ad.polyunion;

/**
 * One click as the trackers see it: touch coordinates, the clicked view's size and times in ms.
 * AdHelper puts these values into the macros of the click's tracking urls.
 */
public class ClickInfo {
    final String bidId;
    final int downX, downY, upX, upY, width, height;
    final long clickDuration;
    final long showToClickTime;
    /**
     * The shake values stay 0 unless a setter is called, so __SHAKE__ and its axes are then filled
     * with 0.
     */
    int shake;
    int shakeX, shakeY, shakeZ;
    /**
     * Null until setClickId is called; fillClickMacros then fills __CLICK_ID__ with "".
     */
    String clickId;

    public ClickInfo(String bidId, int downX, int downY, int upX, int upY, int width, int height,
                     long clickDuration, long showToClickTime) {
        this.bidId = bidId;
        this.downX = downX;
        this.downY = downY;
        this.upX = upX;
        this.upY = upY;
        this.width = width;
        this.height = height;
        this.clickDuration = clickDuration;
        this.showToClickTime = showToClickTime;
    }

    /** 1 when a shake made the click. */
    public void setShake(int shake) {
        this.shake = shake;
    }

    public void setShakeX(int shakeX) {
        this.shakeX = shakeX;
    }

    public void setShakeY(int shakeY) {
        this.shakeY = shakeY;
    }

    public void setShakeZ(int shakeZ) {
        this.shakeZ = shakeZ;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }
}
