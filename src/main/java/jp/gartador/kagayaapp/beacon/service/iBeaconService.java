/*
 * Background service that scans for Bluetooth LE advertisements in cycles and parses each scan
 * record into beacon fields. It sends the fields of each sighting to every registered
 * BeaconCallback. A client binds with BeaconControl's class name as the action and registers its
 * callbacks through the returned binder. onCreate and each onStartCommand start a BeaconScanner on
 * its own thread. A scanner loops while its running flag is set, and onDestroy or a newer start
 * clears the flag of the current scanner.
 */
package jp.gartador.kagayaapp.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import beacon.BeaconData;

import java.util.ArrayList;

import parser.ScanRecordParser;

public class iBeaconService extends Service {
    private String logTag = "iBeaconService";
    BluetoothManager bluetoothManager;
    BeaconScanner scanner;
    /**
     * One cycle is a 2000 ms scan followed by a 5000 ms pause, about 7 s; with Bluetooth off or a
     * failed start, only the 5000 ms pause runs.
     */
    final long scanDurationMs = 2000;
    final long scanIntervalMs = 5000;

    /**
     * RemoteCallbackList keys entries by each callback's binder and drops an entry when that
     * client's process dies.
     */
    private RemoteCallbackList<BeaconCallback> callbacks = new RemoteCallbackList<>();

    private synchronized void broadcastBeacon(String uuid, String major, String minor, int rssi, int txPower) {
        // beginBroadcast takes a snapshot of the list. finishBroadcast must run before the next
        // beginBroadcast, or that call throws IllegalStateException, so sightings that arrive
        // together wait for each other here.
        final int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // A RemoteException from one client is swallowed so the remaining clients still
                // get the sighting.
                callbacks.getBroadcastItem(i).onBeacon(uuid, major, minor, rssi, txPower);
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    private BeaconControl.Stub binder = new BeaconControl.Stub() {
        @Override
        public void registerCallback(BeaconCallback callback) {
            iBeaconService.this.callbacks.register(callback);
        }

        @Override
        public void unregisterCallback(BeaconCallback callback) {
            // Matching is by binder, so the Proxy rebuilt for this call removes the entry made at
            // registration.
            iBeaconService.this.callbacks.unregister(callback);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action equals BeaconControl's class name gets the binder; any other
        // bind gets null and no connection.
        if (BeaconControl.class.getName().equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; the scanner looks the adapter up
        // again in its loop.
        scanner = new BeaconScanner(bluetoothManager.getAdapter());
        new Thread(scanner).start();
    }

    @Override
    public void onDestroy() {
        // The scanner sees this through its volatile flag, but it only exits at its next loop
        // check, up to one full cycle later.
        scanner.running = false;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The scanner running so far ends after its pause, and this one takes its place.
        scanner.running = false;
        scanner = new BeaconScanner(bluetoothManager.getAdapter());
        new Thread(scanner).start();
        // START_STICKY asks the system to restart the service after it is killed; that restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter = null;
        private ArrayList<BeaconData> beacons;
        private volatile boolean running = true;

        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Each advertisement is parsed and broadcast straight from the scan callback; rssi
                // comes from the scan and the other fields from the record.
                BeaconData beacon = new ScanRecordParser().parse(scanRecord);
                // rssi and txPower fill the distance and power parameters of onBeacon.
                broadcastBeacon(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), rssi, beacon.getTxPower());
            }
        };

        private BeaconScanner(BluetoothAdapter adapter) {
            this.adapter = adapter;
            beacons = new ArrayList<BeaconData>();
        }

        @Override
        public void run() {
            // Both loops test the same flag, so the inner loop ends only when running turns false,
            // and the outer loop then exits too.
            while (running) {
                while (running) {
                    try {
                        // A null adapter is looked up again on each pass, in case it was
                        // unavailable when the scanner was created.
                        if (this.adapter == null) {
                            this.adapter = bluetoothManager.getAdapter();
                        }
                        if (this.adapter != null && this.adapter.isEnabled()) {
                            // scan for a short period, then pause before the next scan
                            if (adapter.startLeScan(scanCallback)) {
                                Thread.sleep(scanDurationMs);
                                this.adapter.stopLeScan(scanCallback);
                                Thread.sleep(scanIntervalMs);
                            } else {
                                // Toast is posted to the main looper because it needs a Looper
                                // thread; the scan is retried after the pause.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Thread.sleep(scanIntervalMs);
                            }
                        } else {
                            Thread.sleep(scanIntervalMs);
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }
}
