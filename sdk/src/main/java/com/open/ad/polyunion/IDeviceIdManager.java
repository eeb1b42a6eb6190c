/*
 * Binder glue for a remote service that returns an OAID for a package name. asInterface turns the
 * IBinder from a service connection into a callable object, Proxy marshals getOaid across
 * processes, and Stub's onTransact unmarshals it on the serving side. Both sides must use the same
 * DESCRIPTOR and transaction code.
 */
package com.open.ad.polyunion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The vendor device-id service's binder interface, written as aidl generates it.
 */
public interface IDeviceIdManager extends IInterface {

    String getOaid(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdManager {
        /**
         * This is the interface token: writeInterfaceToken sends it and enforceInterface checks
         * it, so it must equal the name the remote service uses.
         */
        public static final String DESCRIPTOR = "com.coolpad.deviceidsupport.IDeviceIdManager";
        /**
         * FIRST_CALL_TRANSACTION is the first code open to user methods, and the proxy and
         * onTransact must agree on it.
         */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that lives in this process yields its own object, and
         * any other binder is wrapped in a Proxy.
         */
        public static IDeviceIdManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDeviceIdManager) {
                return (IDeviceIdManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getOaid) {
                // Throws SecurityException when the caller's token differs, before any argument is
                // read.
                data.enforceInterface(DESCRIPTOR);
                String result = getOaid(data.readString());
                // The no-exception header goes first because the proxy's readException consumes it
                // before reading the string.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Unknown codes, including the system ones, go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IDeviceIdManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid(String packageName) throws RemoteException {
                // Both parcels come from the pool and are returned in finally, even when transact
                // throws RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    // Rethrows an exception the service wrote in place of a result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
