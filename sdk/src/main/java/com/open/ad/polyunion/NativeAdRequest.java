/*
 * Wraps the settings of one native-ad request (context, slot, ad type, timeout, retry count). It
 * creates a NativeAdTask when load is called, sends event reports for the slot, and destroys the
 * task on release.
 */
package com.open.ad.polyunion;

import android.content.Context;

import com.open.ad.cloooud.api.listener.CNativeAdsListener;

public final class NativeAdRequest {

    public NativeAdTask loader;
    public Context context;
    public String slotId;
    public int timeout;
    public int retryCount;
    public int adType;

    public NativeAdRequest(Context context, String slotId, int adType, int timeout, int retryCount) {
        this.context = context;
        this.slotId = slotId;
        this.adType = adType;
        this.timeout = timeout;
        this.retryCount = retryCount;
    }

    public void load(final CNativeAdsListener listener) {
        // Each call builds a new task with the stored settings and passes this request in as well;
        // the new task replaces the reference to any earlier one.
        loader = new NativeAdTask(context, this, slotId, listener, adType, timeout, retryCount);
    }

    public void reportEvent(int eventType, int requestId) {
        NativeAdTask.reportEvent(slotId, eventType, requestId);
    }

    public void release() {
        // Calling release twice is harmless, because the field is cleared after destroy.
        if (null != loader) {
            loader.destroy();
            loader = null;
        }
    }
}
