/*
 * Binder interface through which a client registers and unregisters BeaconCallback objects with a
 * service in another process. Proxy sends each call one-way and passes the callback as its binder.
 * Stub reads that binder back and rebuilds the callback with BeaconCallback.Stub.asInterface
 * before calling the abstract method. asInterface returns the local object for a binder in the
 * same process and a Proxy for any other.
 */
package jp.gartador.kagayaapp.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconControl extends IInterface {
    public static abstract class Stub extends Binder implements BeaconControl {
        private static class Proxy implements BeaconControl {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public static BeaconControl sDefaultImpl;

            public void unregisterCallback(BeaconCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
                    // A null callback is written as a null binder, and
                    // BeaconCallback.Stub.asInterface on the receiving side turns it back into
                    // null.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // One-way: the call returns without waiting for the service to process the
                    // change.
                    boolean status = remote.transact(Stub.TRANSACTION_unregisterCallback, data, null, android.os.IBinder.FLAG_ONEWAY);
                    // If transact reports failure, the same callback goes to the default
                    // implementation, if one is set.
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterCallback(callback);
                    }
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void registerCallback(BeaconCallback callback) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = remote.transact(Stub.TRANSACTION_registerCallback, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(callback);
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            this.attachInterface(this, "jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
        }

        public static BeaconControl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
            // Within the Stub's own process the object itself is returned, so calls skip
            // marshalling.
            if (iInterface != null && iInterface instanceof BeaconControl) {
                return (BeaconControl) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static BeaconControl getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int tNum, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tNum) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
                    // For a binder from another process, asInterface yields a
                    // BeaconCallback.Proxy, so later onBeacon calls on it go back over IPC.
                    BeaconCallback rcb = BeaconCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(rcb);
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
                    BeaconCallback ucb = BeaconCallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(ucb);
                    return true;
            }
            return super.onTransact(tNum, data, reply, flags);
        }

        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION: register is +0 and unregister +1, and
         * both sides must agree on this.
         */
        static final int TRANSACTION_registerCallback = (FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_unregisterCallback = (FIRST_CALL_TRANSACTION + 1);

    }

    void registerCallback(BeaconCallback callback) throws RemoteException;

    void unregisterCallback(BeaconCallback callback) throws RemoteException;

}
