/*
 * Binder glue for a remote service that returns the OAID with no arguments. asInterface wraps the
 * IBinder a service connection delivers, Proxy sends the empty call, and Stub's onTransact answers
 * it on the serving side. Both sides depend on the same DESCRIPTOR and code.
 */
package com.open.ad.polyunion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The vendor MSA service's binder interface, written as aidl generates it.
 */
public interface IdsSupplier extends IInterface {

    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements IdsSupplier {
        /**
         * Must match the token the remote side checks; a different string makes the call fail with
         * SecurityException over there.
         */
        public static final String DESCRIPTOR = "com.android.creator.IdsSupplier";
        /**
         * The single method uses the first user transaction code on both sides.
         */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IdsSupplier asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the service runs in this process, the local object is returned and no parcel is
            // marshalled.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IdsSupplier) {
                return (IdsSupplier) local;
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
                // Rejects a transaction written for another interface.
                data.enforceInterface(DESCRIPTOR);
                String result = getOaid();
                // Written before the result so that the proxy's readException finds the status
                // header first.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IdsSupplier {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Only the token is written, since getOaid takes no argument; the reply
                    // carries the string.
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycling in finally means a failed transact still returns both pooled
                    // parcels.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
