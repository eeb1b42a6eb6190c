/*
 * Reads the OAID from the MSA service in the com.android.creator package. isSupported checks that
 * this package is installed. fetchOaid binds by the android.service.action.msa action, limited to
 * that package, and reads getOaid from the IdsSupplier interface over the binder through
 * ServiceBinder.
 */
package com.open.ad.device.oaid.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.open.ad.device.oaid.OAIDException;
import com.open.ad.polyunion.IdsSupplier;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.OaidCallback;
import com.open.ad.polyunion.OaidProvider;

public class FreemeImpl implements OaidProvider {
    public final Context context;

    public FreemeImpl(Context context) {
        // Stored as given, unlike CoolpadImpl, which switches to the application context.
        this.context = context;
    }

    @Override
    public boolean isSupported() {
        if (context == null) {
            return false;
        }

        try {
            return context.getPackageManager().getPackageInfo("com.android.creator", 0) != null;
        } catch (Exception e) {
            AdLogger.error(e);
        }

        return false;
    }

    @Override
    public void fetchOaid(final OaidCallback callback) {
        if (context == null || callback == null) {
            return;
        }

        Intent serviceIntent = new Intent("android.service.action.msa");
        // Setting the package makes the action intent explicit to one app, as bindService requires
        // an explicit intent.
        serviceIntent.setPackage("com.android.creator");
        ServiceBinder.bind(context, serviceIntent, callback, new ServiceBinder.ServiceCallback() {
            @Override
            public String callRemoteInterface(IBinder service) throws OAIDException, RemoteException {
                IdsSupplier idsSupplier = IdsSupplier.Stub.asInterface(service);
                if (idsSupplier != null) {
                    // Unlike the Coolpad service, this call takes no package name.
                    return idsSupplier.getOaid();
                } else throw new OAIDException("IdsSupplier is null");
            }

        });
    }
}
