/*
 * Answers one OAID query per binding: the connection callback calls the provider's
 * ServiceCallback, reports the id or the error to OaidCallback, then unbinds in a finally block.
 */
package com.open.ad.device.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.open.ad.device.oaid.OAIDException;
import com.open.ad.polyunion.AdLogger;
import com.open.ad.polyunion.OaidCallback;

/**
 * Binds a vendor id service, asks it through the provider's ServiceCallback once connected,
 * answers the OaidCallback with the id or the error, and unbinds. A refused binding is an error
 * too.
 */
public final class ServiceBinder {

    public interface ServiceCallback {
        String callRemoteInterface(IBinder service) throws OAIDException, RemoteException;
    }

    public static void bind(final Context context, Intent intent, final OaidCallback callback,
                            final ServiceCallback serviceCallback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs in onServiceConnected; the finally unbinds whether the call succeeds or
                // fails, so each binding serves a single query.
                try {
                    callback.onOaidReceived(serviceCallback.callRemoteInterface(service));
                } catch (OAIDException e) {
                    callback.onOaidError(e);
                } catch (Exception e) {
                    AdLogger.error(e);
                    callback.onOaidError(new OAIDException(e));
                } finally {
                    context.unbindService(this);
                }
            }

            // Nothing to do: the connection is unbound right after its first answer.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound;
        try {
            // A false result and an exception thrown by bindService both count as a refused
            // binding.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AdLogger.error(e);
            bound = false;
        }
        if (!bound) {
            // The message carries the intent's string form, naming what was bound.
            callback.onOaidError(new OAIDException("Service binding failed: " + intent));
        }
    }
}
