/*
 * Shares one OAID across the SDK's threads. init starts the lookup at most once and publishes a
 * latch, and the provider's callback stores the id and releases that latch. getAdId waits on the
 * latch before reading the id, so the first bid request sees the lookup's answer when it arrives
 * in time.
 */
package com.open.ad.polyunion;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.open.ad.device.oaid.OAIDException;
import com.open.ad.device.oaid.impl.CoolpadImpl;
import com.open.ad.device.oaid.impl.FreemeImpl;
import com.open.ad.device.oaid.impl.HonorImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's ad id (OAID). init picks the provider for the device's maker and fetches the id
 * once; getAdId gives it to every bid request, or "" while there is none. A request made while
 * the lookup runs waits up to two seconds for its answer, never on the main thread.
 */
public class DeviceInfo {
    /**
     * Volatile because the provider's callback thread writes it while bid threads read it; it
     * stays "" when the lookup fails or is unsupported.
     */
    private static volatile String adId = "";
    // Set by the first init; counted down when the lookup has answered or cannot run.
    private static volatile CountDownLatch answered;

    public static synchronized void init(Context context) {
        // The latch marks that a lookup has started, so later calls do nothing; a null context
        // returns without setting it, so a later call can still start the lookup.
        if (answered != null || context == null) {
            return;
        }
        final CountDownLatch lookup = answered = new CountDownLatch(1);
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        OaidProvider provider = createProvider(appContext);
        if (provider == null || !provider.isSupported()) {
            AdLogger.debug("OAID not supported on", Build.MANUFACTURER);
            // Released at once, so getAdId does not wait two seconds for an answer that will never
            // come.
            lookup.countDown();
            return;
        }
        provider.fetchOaid(new OaidCallback() {
            @Override
            public void onOaidReceived(String oaid) {
                adId = oaid == null ? "" : oaid;
                lookup.countDown();
            }

            @Override
            public void onOaidError(OAIDException error) {
                AdLogger.error(error);
                lookup.countDown();
            }
        });
    }

    private static OaidProvider createProvider(Context context) {
        String maker = Build.MANUFACTURER;
        // Makers are matched ignoring case; any other maker gets no provider, and so no id.
        if ("Coolpad".equalsIgnoreCase(maker)) {
            return new CoolpadImpl(context);
        } else if ("Freeme".equalsIgnoreCase(maker)) {
            return new FreemeImpl(context);
        } else if ("Honor".equalsIgnoreCase(maker)) {
            return new HonorImpl(context);
        }
        return null;
    }

    public static String getAdId() {
        CountDownLatch lookup = answered;
        // Before init the latch is null and the current id is returned at once; on the main thread
        // it never waits.
        if (lookup != null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // The await result is ignored: after the timeout the id is read as it stands,
                // which is "" if no answer has arrived.
                lookup.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        return adId;
    }
}
