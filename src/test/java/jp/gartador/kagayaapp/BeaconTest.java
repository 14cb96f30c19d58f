package jp.gartador.kagayaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import beacon.BeaconData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.gartador.kagayaapp.PopupDialogTest.Recording;
import jp.gartador.kagayaapp.beacon.service.BeaconCallback;
import jp.gartador.kagayaapp.beacon.service.BeaconControl;
import jp.gartador.kagayaapp.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kagayaapp.beacon.service.iBeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

import parser.ScanRecordParser;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static final String KNOWN = "d5a3f1c2-7b64-4e8a-9c1f-2a6b3e8d4f70";

    /**
     * An advertisement: the flags structure, then manufacturer data of the given company bytes.
     */
    static byte[] record(String company, String uuid, String majorMinorPower) {
        // 02 01 06 is a length-2 flags structure; 1a ff opens a manufacturer structure of 26 bytes
        // after its length byte (type 1, company 2, 02 15 2, UUID 16, then major, minor and power
        // 5). The company bytes go in as given, so "4c00" is the id written little-endian. A
        // shorter majorMinorPower leaves the record short of that announced length.
        String hex = "020106" + "1aff" + company + "0215" + uuid.replace("-", "") + majorMinorPower;
        // Two hex characters make one byte: a full record is 60 characters, so 30 bytes.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255 and the cast wraps anything above 127, so "c5" (197) becomes
            // -59, the power the tests expect.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A second callback registered straight on the service binder must get the same sighting as
     * the app, as uuid/major/minor/distance/power: the rssi -60 passed to onLeScan arrives as the
     * distance, and "00010002c5" yields major 1, minor 2 and power -59.
     */
    @Test
    public void eachAdvertisementGoesToEveryCallbackAndAKnownBeaconAlerts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The service is created and bound first, and its binder is registered with the shadow
        // application, so the app's bindService for iBeaconService is answered with this binder
        // and both callbacks hang off one service.
        IBinder binder = Robolectric.buildService(iBeaconService.class).create().get()
                .onBind(new Intent(BeaconControl.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), binder);
        List<String> other = new ArrayList<>();
        BeaconControl.Stub.asInterface(binder).registerCallback(new BeaconCallback.Stub() {
            @Override
            public void onBeacon(String uuid, String major, String minor, int distance, int power) {
                other.add(uuid + "/" + major + "/" + minor + "/" + distance + "/" + power);
            }
        });
        AppStart.server();
        RootActivityImpl a = AppStart.launch();

        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>();
        // addAll returns true only once the list changed, so the wait ends as soon as the service
        // has started at least one LE scan; index 0 is then that scan's callback.
        AppStart.waitUntil(() -> scans.addAll(shadowOf(adapter).getLeScanCallbacks()));
        scans.get(0).onLeScan(null, -60, record("4c00", KNOWN, "00010002c5"));
        // Runs the work the sighting posted to the main looper, which the alert check needs,
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(KNOWN + "/1/2/-60/-59", other.get(0));
        Intent alert = shadowOf(a).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(KNOWN, alert.getStringExtra("UUID"));
    }

    /**
     * Two sightings of KNOWN with different distances must give one alert, and the added "other"
     * entry its own, so exactly two alert activities are started.
     */
    @Test
    public void eachKnownBeaconAlertsOnce() throws Exception {
        // The second beacon is appended to the settings before launch, so the app loads it
        // together with KNOWN.
        AppStart.server().get("settings").getJSONArray("beacons").put(new org.json.JSONObject().put("uuid", "other").put("message", "Other shop"));
        RootActivityImpl a = AppStart.launch();
        a.beaconCallback.onBeacon(KNOWN, "1", "2", -60, -59);
        a.beaconCallback.onBeacon(KNOWN, "1", "2", -61, -59);
        a.beaconCallback.onBeacon("other", "1", "2", -60, -59);
        shadowOf(Looper.getMainLooper()).idle();

        // The newest first.
        assertEquals("other", shadowOf(a).getNextStartedActivity().getStringExtra("UUID"));
        assertEquals(KNOWN, shadowOf(a).getNextStartedActivity().getStringExtra("UUID"));
        // A third started activity would mean KNOWN alerted twice.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Positive button: the dialog shows the configured message for KNOWN and starts the app with
     * the UUID, which then moves to the stamp screen. Negative button: a second alert activity
     * built from the same intent finishes, and the keyguard it disabled while shown is enabled
     * again once it is destroyed.
     */
    @Test
    public void alertShowsTheMessageOpensTheAppWithTheUuidAndCloses() throws Exception {
        AppStart.server();
        RootActivityImpl a = AppStart.launch();
        a.beaconCallback.onBeacon(KNOWN, "1", "2", -60, -59);
        shadowOf(Looper.getMainLooper()).idle();
        // This intent is reused below to build the alert activity twice, once for each button.
        Intent alert = shadowOf(a).getNextStartedActivity();

        iBeaconAlertDialogActivity opened = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RootActivityImpl.appConfig.getBeaconMessage(KNOWN),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(opened).getNextStartedActivity();
        assertEquals(KNOWN, open.getStringExtra("UUID"));
        // Recording writes down the moves the app makes, so its start from the alert's intent can
        // be checked for move_stamp.
        Recording app = Robolectric.buildActivity(Recording.class, open).setup().get();
        AppStart.settle(app);
        assertTrue(app.moves.contains("move_stamp"));

        ActivityController<iBeaconAlertDialogActivity> closed = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert).setup();
        // The lock is read through its shadow; isEnabled false here means setting up the alert
        // activity disabled the keyguard, and destroy below must undo it.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
        assertFalse(keyguard.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        closed.destroy();
        assertTrue(keyguard.isEnabled());
    }

    /**
     * Counts live threads with a frame from a class whose name ends in $BeaconScanner anywhere in
     * their stack; the break counts each thread once even when several frames match. It is a
     * snapshot that may include threads left by earlier tests, so callers compare it with a value
     * taken beforehand.
     */
    static int scannerThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("$BeaconScanner")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * The callback holds each call for 300 ms, and a second sighting delivered while the first is
     * still inside must reach it too, so two minors are seen. Destroying the service must then
     * bring the scanner thread count back to where it started.
     */
    @Test
    public void sightingsThatArriveTogetherAllReachTheCallbackAndTheScannersEndWithTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Taken before the service exists, so scanner threads left by other tests cannot fail the
        // final wait.
        int before = scannerThreads();
        ServiceController<iBeaconService> service = Robolectric.buildService(iBeaconService.class).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(new Intent(BeaconControl.class.getName()));
        // Written from two threads at once, hence the thread-safe list.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch inside = new CountDownLatch(1);
        BeaconControl.Stub.asInterface(binder).registerCallback(new BeaconCallback.Stub() {
            @Override
            public void onBeacon(String uuid, String major, String minor, int distance, int power) {
                seen.add(minor);
                inside.countDown();
                try {
                    // Awaiting a latch that nobody counts down is a plain 300 ms pause, which
                    // keeps the first call inside the callback while the second sighting arrives.
                    new CountDownLatch(1).await(300, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>();
        AppStart.waitUntil(() -> scans.addAll(shadowOf(adapter).getLeScanCallbacks()));

        // The first sighting runs on its own thread because its callback blocks.
        Thread first = new Thread(() -> scans.get(0).onLeScan(null, -60, record("4c00", KNOWN, "00010001c5")));
        first.start();
        // Waits until the first call has entered the callback, so the second sighting below
        // overlaps it.
        inside.await();
        scans.get(0).onLeScan(null, -60, record("4c00", KNOWN, "00010002c5"));
        // Joined before the size check so the first call has fully returned.
        first.join();
        assertEquals(2, seen.size());

        service.destroy();
        // Scanner threads may end after destroy returns, so the count is polled instead of checked
        // once.
        AppStart.waitUntil(() -> scannerThreads() <= before);
    }

    /**
     * Major and minor are read as unsigned big-endian 16-bit values and the power as a signed
     * byte: "0102fffec5" gives 0x0102 = 258, 0xfffe = 65534 and 0xc5 = -59.
     */
    @Test
    public void parserReadsMajorMinorBigEndianAndPowerSigned() {
        BeaconData beacon = new ScanRecordParser().parse(record("4c00", KNOWN, "0102fffec5"));
        assertEquals(KNOWN, beacon.getUuid());
        assertEquals("258", beacon.getMajor());
        assertEquals("65534", beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
    }

    @Test
    public void recordsThatAreNoIBeaconGiveNoUuid() {
        ScanRecordParser parser = new ScanRecordParser();
        // The company id written big-endian, another company, a cut record, and Eddystone.
        assertNull(parser.parse(record("004c", KNOWN, "00010002c5")).getUuid());
        assertNull(parser.parse(record("5900", KNOWN, "00010002c5")).getUuid());
        // With "0001" the record ends three bytes before the 26 its length byte announces.
        assertNull(parser.parse(record("4c00", KNOWN, "0001")).getUuid());
        // A lone length-3 structure of type 0x03, with no manufacturer data at all.
        assertNull(parser.parse(new byte[] {3, 3, (byte) 0xaa, (byte) 0xfe}).getUuid());
    }
}
