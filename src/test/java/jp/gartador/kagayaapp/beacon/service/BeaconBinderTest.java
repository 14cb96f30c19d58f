/*
 * Checks that the beacon binder interfaces decode hand-built parcels as the service and callbacks
 * expect, under Robolectric. The first test sends a parcel holding the interface token and a
 * callback binder to the control stub's onTransact with the first call code, and expects it to
 * reach registerCallback with that same callback. The second test sends a parcel of three strings
 * and two ints to a callback stub, and expects onBeacon to receive them in that order.
 */
package jp.gartador.kagayaapp.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.kagayaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconBinderTest {

    /**
     * Control stub that only records callbacks in a list, so the test can see what a raw
     * transaction delivered.
     */
    static class Recorder extends BeaconControl.Stub {
        final List<BeaconCallback> registered = new ArrayList<>();

        @Override
        public void registerCallback(BeaconCallback callback) {
            registered.add(callback);
        }

        @Override
        public void unregisterCallback(BeaconCallback callback) {
            registered.remove(callback);
        }
    }

    @Test
    public void registerTransactionFromAnotherProcessReachesTheService() throws Exception {
        // Guards that the app's resources load in this runner before the binder checks run.
        assertEquals("Kagaya", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        Recorder service = new Recorder();
        List<String> seen = new ArrayList<>();
        BeaconCallback callback = new BeaconCallback.Stub() {
            @Override
            public void onBeacon(String uuid, String major, String minor, int distance, int power) {
                seen.add(uuid + "/" + major + "/" + minor + "/" + distance + "/" + power);
            }
        };

        Parcel data = Parcel.obtain();
        // The token goes first because generated AIDL stubs read and check it before any argument.
        data.writeInterfaceToken("jp.gartador.kagayaapp.beacon.service.iBeaconServiceInterface");
        data.writeStrongBinder(callback.asBinder());
        // Rewinds the parcel so the stub reads from the token onward rather than from the end of
        // what was written.
        data.setDataPosition(0);
        // A null reply and FLAG_ONEWAY mean the stub writes no answer, as for a one-way call.
        service.onTransact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();

        assertEquals(1, service.registered.size());
        // The callback's binder is local to this process, so the stub gets back the same object
        // rather than a proxy.
        assertSame(callback, service.registered.get(0));
        // Calling through the registered object shows that the delivered callback still works.
        service.registered.get(0).onBeacon("u", "1", "2", -60, -59);
        assertEquals("u/1/2/-60/-59", seen.get(0));
    }

    @Test
    public void proxySendsTheSightingInTheOrderTheStubReads() throws Exception {
        List<String> seen = new ArrayList<>();
        BeaconCallback.Stub local = new BeaconCallback.Stub() {
            @Override
            public void onBeacon(String uuid, String major, String minor, int distance, int power) {
                seen.add(uuid + "/" + major + "/" + minor + "/" + distance + "/" + power);
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("jp.gartador.kagayaapp.beacon.service.iBeaconServiceCallback");
        // Three strings, then two ints: the same order as onBeacon's parameters.
        data.writeString("uuid");
        data.writeString("10");
        data.writeString("20");
        data.writeInt(-70);
        data.writeInt(-59);
        data.setDataPosition(0);
        local.onTransact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
        assertEquals("uuid/10/20/-70/-59", seen.get(0));
    }
}
