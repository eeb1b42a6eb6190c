package com.open.ad.polyunion;

import android.content.Context;
import android.os.Build;

import com.open.ad.device.oaid.OAIDException;
import com.open.ad.device.oaid.impl.CoolpadImpl;
import com.open.ad.device.oaid.impl.FreemeImpl;
import com.open.ad.device.oaid.impl.HonorImpl;

/**
 * The device's ad id (OAID). init picks the provider for the device's maker and fetches the id
 * once; getAdId gives it to every bid request, or "" while there is none.
 */
public class DeviceInfo {
    private static boolean started;
    private static volatile String adId = "";

    public static synchronized void init(Context context) {
        if (started || context == null) {
            return;
        }
        started = true;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        OaidProvider provider = createProvider(appContext);
        if (provider == null || !provider.isSupported()) {
            AdLogger.debug("OAID not supported on", Build.MANUFACTURER);
            return;
        }
        provider.fetchOaid(new OaidCallback() {
            @Override
            public void onOaidReceived(String oaid) {
                adId = oaid == null ? "" : oaid;
            }

            @Override
            public void onOaidError(OAIDException error) {
                AdLogger.error(error);
            }
        });
    }

    private static OaidProvider createProvider(Context context) {
        String maker = Build.MANUFACTURER;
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
        return adId;
    }
}
