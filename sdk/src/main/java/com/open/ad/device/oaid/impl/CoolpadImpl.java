/*
 * Reads the OAID from the device-id service of the com.coolpad.deviceidsupport package.
 * isSupported checks that this package is installed. fetchOaid binds to its DeviceIdService
 * through ServiceBinder, and the callback given there turns the binder into IDeviceIdManager and
 * asks for the id of this app's package. The result or failure is handled by ServiceBinder
 * together with the caller's OaidCallback.
 */
package com.open.ad.device.oaid.impl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.open.ad.device.oaid.OAIDException;
import com.open.ad.polyunion.IDeviceIdManager;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.OaidCallback;
import com.open.ad.polyunion.OaidProvider;

public class CoolpadImpl implements OaidProvider {
    public final Context context;

    public CoolpadImpl(Context context) {
        if (context instanceof Application) {
            // Keeps an application context, so any other context passed in, such as an Activity,
            // is replaced by its application context.
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
    }

    @Override
    public boolean isSupported() {
        if (context == null) {
            return false;
        }

        try {
            // getPackageInfo throws when the package is absent, which lands in the catch and
            // returns false.
            return context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0) != null;
        } catch (Exception e) {
            AdLogger.error(e);
        }

        return false;
    }

    @Override
    public void fetchOaid(final OaidCallback callback) {
        // With either one missing there is no binding and no callback at all.
        if (context == null || callback == null) {
            return;
        }

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(
                new ComponentName(
                        "com.coolpad.deviceidsupport",
                        "com.coolpad.deviceidsupport.DeviceIdService"
                )
        );
        ServiceBinder.bind(context, serviceIntent, callback, new ServiceBinder.ServiceCallback() {
            @Override
            public String callRemoteInterface(IBinder service) throws OAIDException, RemoteException {
                IDeviceIdManager deviceIdManager = IDeviceIdManager.Stub.asInterface(service);
                if (deviceIdManager != null) {
                    return deviceIdManager.getOaid(context.getPackageName());
                } else throw new OAIDException("IDeviceIdManager is null");
            }
        });
    }
}
