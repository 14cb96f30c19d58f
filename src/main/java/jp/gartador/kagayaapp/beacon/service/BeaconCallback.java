/*
 * Binder interface that carries beacon sightings across processes. Stub is the receiving side: it
 * registers itself under the interface descriptor and unpacks incoming parcels into onBeacon
 * calls. Proxy is the sending side: it writes the descriptor and the five arguments into a parcel
 * and sends it one-way. asInterface picks between the two, returning the local object for a binder
 * in the same process and wrapping any other binder in a Proxy.
 */
package jp.gartador.kagayaapp.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconCallback extends IInterface {
    public static abstract class Stub extends Binder implements BeaconCallback {
        private static class Proxy implements BeaconCallback {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }
            /**
             * Fallback used only when transact reports failure; as a static field with no
             * initializer it starts out null.
             */
            public static BeaconCallback sDefaultImpl;
            public void onBeacon(String uuid, String major, String minor, int distance, int power) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
                    data.writeString(uuid);
                    data.writeString(major);
                    data.writeString(minor);
                    // Field order must match onTransact's reads: three strings, then two ints.
                    data.writeInt(distance);
                    data.writeInt(power);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // passed and the receiver's failures are not seen here.
                    boolean status = remote.transact(Stub.TRANSACTION_onBeacon, data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onBeacon(uuid, major, minor, distance, power);
                    }
                } finally {
                    // The parcel comes from a pool, so it is recycled even when transact throws.
                    data.recycle();
                }
            }
        }

        public Stub() {
            this.attachInterface(this, "jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
        }

        public static BeaconCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
            // queryLocalInterface finds the Stub only inside its own process, which lets
            // same-process callers skip marshalling.
            if (iInterface != null && iInterface instanceof BeaconCallback) {
                return (BeaconCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static BeaconCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION answers with the descriptor; unknown codes fall through to
         * Binder's own handling.
         */
        public boolean onTransact(int tNum, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (tNum) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
                    return true;
                case TRANSACTION_onBeacon:
                    // enforceInterface rejects a parcel whose header token differs from this
                    // descriptor.
                    data.enforceInterface("jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
                    String uuid = data.readString();
                    String major = data.readString();
                    String minor = data.readString();
                    int distance = data.readInt();
                    int power = data.readInt();
                    onBeacon(uuid, major, minor, distance, power);
                    return true;
            }
            return super.onTransact(tNum, data, reply, flags);
        }

        /**
         * Proxy and Stub must use the same code for a call; onBeacon takes the first user call
         * code.
         */
        static final int TRANSACTION_onBeacon = (FIRST_CALL_TRANSACTION);
    }
    public void onBeacon(String uuid, String major, String minor, int distance, int power) throws RemoteException;
}
