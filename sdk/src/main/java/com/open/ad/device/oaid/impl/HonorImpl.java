/*
 * Fetches the OAID through the Huawei HMS AdvertisingIdClient, off the main thread. fetchOaid
 * hands requestOaid to a fresh background thread, which makes the blocking lookup. requestOaid
 * then posts exactly one outcome, the id or an OAIDException, back to the main-thread handler. So
 * the callback always runs on the main thread.
 */
package com.open.ad.device.oaid.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.open.ad.device.oaid.OAIDException;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.OaidCallback;
import com.open.ad.polyunion.OaidProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HonorImpl implements OaidProvider {
    public final Context context;
    /**
     * Main-looper handler through which postOaid and postError deliver results.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public HonorImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSupported() {
        if (context == null) {
            return false;
        }
        // Availability is decided by the library for this context; no package check is made here.
        return AdvertisingIdClient.isAdvertisingIdAvailable(context);
    }

    @Override
    public void fetchOaid(final OaidCallback callback) {
        // With either one missing there is no lookup and no callback at all.
        if (context == null || callback == null) {
            return;
        }

        // Each call gets its own single-thread executor, so the blocking lookup stays off the main
        // thread; it is shut down, so its thread ends once the lookup is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                requestOaid(callback);
            }
        });
        executor.shutdown();
    }

    public final void requestOaid(OaidCallback callback) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info == null) {
                postError(callback, new OAIDException("Advertising identifier info is null"));
                return;
            }
            // When the user has limited ad tracking, the id is not passed on and the callback gets
            // an error instead.
            if (info.isLimitAdTrackingEnabled()) {
                postError(callback, new OAIDException("User has disabled advertising identifier"));
                return;
            }

            // getId is passed on as returned, so a null id reaches onOaidReceived as null.
            postOaid(callback, info.getId());
        } catch (Exception e) {
            AdLogger.error(e);
            // Any exception from the lookup is logged and wrapped, so the callback still hears
            // back once.
            postError(callback, new OAIDException(e));
        }
    }

    public final void postOaid(final OaidCallback callback, final String oaid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onOaidReceived(oaid);
            }
        });
    }

    public final void postError(final OaidCallback callback, final OAIDException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onOaidError(error);
            }
        });
    }
}
