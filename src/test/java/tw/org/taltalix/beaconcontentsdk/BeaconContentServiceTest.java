/*
 * Runs BeaconContentService under Robolectric against a fresh ContentServerStandIn for each test,
 * with beacons simulated by BeaconStandIn. Results reach the test through a ResultReceiver that
 * records every code and keeps the code-300 bundles. What the server received is read from its
 * detectLog and batteryLevels. runUntil drives the main looper while re-advertising every half
 * second until a condition holds, because the HTTP replies arrive from background threads at
 * unpredictable times.
 */
package tw.org.taltalix.beaconcontentsdk;

import static beacons.BeaconStandIn.advertise;
import static beacons.BeaconStandIn.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import beacons.BeaconStandIn;
import server.ContentServerStandIn;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {
    static final UUID IBEACON_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

    /**
     * With a null Handler, the receiver runs on whichever thread sends the result, so both lists
     * are synchronized, and readers copy them before iterating.
     */
    final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Bundle> reported = Collections.synchronizedList(new ArrayList<Bundle>());
    ContentServerStandIn server;
    ServiceController<BeaconContentService> service;

    @Before
    public void setUp() throws Exception {
        server = new ContentServerStandIn("stubs/server/content-server.json", 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The list is static and outlives each test in the same JVM, so it is emptied first.
        BeaconContentService.unupdated_linc_list.clear();
    }

    @After
    public void tearDown() {
        // service is null when a test has already destroyed it itself.
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    Intent intent(String serverIp, String appKey) {
        Intent intent = new Intent().putExtra("server_ip", serverIp).putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                codes.add(code);
                if (code == 300) {
                    reported.add(data);
                }
            }
        });
        // A null appKey leaves out the app_key extra, to exercise the missing-key case.
        return appKey == null ? intent : intent.putExtra("app_key", appKey);
    }

    void start(Intent intent) {
        service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper, calling each every half second, until done or the time is up. */
    void runUntil(long millis, BooleanSupplier done, Runnable each) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The done condition is checked before each 100 ms tick, and each runs on ticks 0, 5, 10
        // and so on. With 5000 ms, that gives about 50 ticks and about 10 calls to each.
        for (int tick = 0; !done.getAsBoolean() && System.currentTimeMillis() < end; tick++) {
            if (tick % 5 == 0 && each != null) {
                each.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    List<String> reportedBeacons() {
        List<String> beacons = new ArrayList<String>();
        // The loop works on a copy because the receiver may append while it iterates, and
        // iterating a synchronizedList is not itself locked.
        for (Bundle bundle : new ArrayList<Bundle>(reported)) {
            beacons.add(new Gson().fromJson(bundle.getString("beaconJson"), AppBeacon.class).getUuid());
        }
        return beacons;
    }

    boolean batteryReached(String major, String minor) {
        // The entries are maps of strings, so major and minor are compared as text, such as
        // "1001".
        for (Map<String, String> level : new ArrayList<Map<String, String>>(server.batteryLevels)) {
            if (level.get("major").equals(major) && level.get("minor").equals(minor)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startChecksBluetoothAndExtras() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(intent(server.address(), "demo-app-key"));
        // With Bluetooth off, the only code sent is 202.
        assertEquals(List.of(202), codes);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(intent(server.address(), null));
        // A missing app_key or an empty server_ip makes the service stop itself without sending a
        // code, so codes still holds only the 202 from above.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        start(intent("", "demo-app-key"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(List.of(202), codes);
    }

    @Test
    public void listedBeaconIsReportedWithItsBatteryAndDestroyStopsScanning() throws Exception {
        start(intent(server.address(), "demo-app-key").putExtra("use_interval", false));
        final BluetoothDevice plusBeacon = device("C0:00:00:00:02:01", "+Beacon");
        final BluetoothDevice rue = device("C0:00:00:00:02:07", "RuE");
        // The condition needs both battery levels, and each half second both beacons advertise
        // again. The RuE beacon has major 65535 and minor 200.
        runUntil(5000, () -> batteryReached("1001", "21") && batteryReached("65535", "200"), () -> {
            advertise(plusBeacon, -65, BeaconStandIn.iBeacon(IBEACON_UUID, 1001, 21, -59, (byte) 0, (byte) 0, (byte) 87));
            // a RuE beacon's battery byte is its minor's low byte, here 200
            advertise(rue, -65, BeaconStandIn.iBeacon(IBEACON_UUID, 65535, 200, -59));
        });
        assertTrue(batteryReached("65535", "200"));

        // 303 is the first code the service sends.
        assertEquals(303, (int) codes.get(0));
        Bundle bundle = reported.get(reportedBeacons().indexOf("1001-21"));
        AppBeacon beacon = new Gson().fromJson(bundle.getString("beaconJson"), AppBeacon.class);
        // For beacon 1001-21, the reported beaconID is "21", the uuid is the "major-minor" string,
        // and the major is the number 1001.
        assertEquals(List.of("21", "1001-21", 1001), List.of(beacon.getBeaconID(), beacon.getUuid(), beacon.getMajor()));
        assertEquals(-65, bundle.getInt("rssi"));
        assertEquals(-59, bundle.getInt("tx_power"));
        // The expected distance is 10^((tx_power - rssi)/20). With -59 and -65 that is 10^(6/20),
        // about 1.995.
        assertEquals(Math.pow(10, 6 / 20d), bundle.getDouble("distance"), 1e-9);
        // iBeacon battery levels reach the server as a decimal string ("87.0") together with the
        // app key.
        assertTrue(server.batteryLevels.contains(Map.of("major", "1001", "minor", "21", "battery", "87.0", "key", "demo-app-key")));

        service.destroy();
        service = null;
        // Destroying the service removes all of its LE scan callbacks from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void unknownKeyReportsNothingAndNoServerSends203() throws Exception {
        start(intent(server.address(), "unknown-key").putExtra("use_interval", false));
        // With an unknown key, nothing at all is reported for 1.5 seconds.
        runUntil(1500, () -> false, null);
        assertTrue(codes.isEmpty());
        service.destroy();

        // The server is stopped before the second start, so the service gets no answer and the
        // only code is 203.
        server.stop();
        start(intent(server.address(), "demo-app-key"));
        runUntil(5000, () -> !codes.isEmpty(), null);
        assertEquals(List.of(203), codes);
    }

    @Test
    public void scanCyclesStartAndStop() throws Exception {
        start(intent(server.address(), "demo-app-key"));
        // Without use_interval set to false, the codes within 8 seconds are exactly 301 then 302.
        runUntil(8000, () -> codes.contains(302), null);
        assertEquals(List.of(301, 302), codes);
    }

    @Test
    public void detectionLogReachesTheServerThen204WhenItFails() throws Exception {
        // detect_timer of 1000 lets the detection log reach the server within the 5 second wait.
        start(intent(server.address(), "demo-app-key").putExtra("use_interval", false).putExtra("detect_timer", 1000));
        final BluetoothDevice listed = device("C0:00:00:00:02:02", null);
        runUntil(5000, () -> !server.detectLog.isEmpty(), () -> advertise(listed, -70, BeaconStandIn.iBeacon(IBEACON_UUID, 1001, 21, -59)));
        assertEquals("1001-21", server.detectLog.get(0).get("beacon_uuid"));
        assertEquals("demo-app-key", server.detectLog.get(0).get("appkey"));

        server.stop();
        // Once the server is down, sending the next detection fails and 204 is reported.
        runUntil(5000, () -> codes.contains(204), () -> advertise(listed, -70, BeaconStandIn.iBeacon(IBEACON_UUID, 1001, 21, -59)));
        assertTrue(codes.contains(204));
    }

    @Test
    public void wBeaconRoundAndEncryptedBeaconAreResolved() throws Exception {
        start(intent(server.address(), "demo-app-key").putExtra("use_interval", false));
        // Advertising starts only after code 303 has arrived.
        runUntil(3000, () -> codes.contains(303), null);
        final BluetoothDevice wBeacon = device("C0:00:00:00:02:03", "WBeacon");
        final BluetoothDevice encrypted = device("C0:00:00:00:02:04", null);
        // A round-7 advertisement built from the backup key; the service must still resolve it to
        // 1002-22.
        final byte[] round = BeaconStandIn.wBeaconRound(BeaconApiClient.backupKeyHex, 7, 1002, 22, -59);
        final byte[][] records = BeaconStandIn.encryptedBeacon(0x4321, 1003, 23, -59);
        runUntil(5000, () -> reportedBeacons().containsAll(List.of("1002-22", "1003-23")), () -> {
            advertise(wBeacon, -60, round);
            advertise(encrypted, -60, records[0]);
            advertise(encrypted, -60, records[1]);
        });
        assertTrue(reportedBeacons().containsAll(List.of("1002-22", "1003-23")));
    }

    @Test
    public void onyxBatteryIsReadOverGatt() throws Exception {
        start(intent(server.address(), "demo-app-key").putExtra("use_interval", false));
        // onyxUpdated is static, so it is reset in case an earlier test left it set.
        BeaconContentService.onyxUpdated = false;
        final BluetoothDevice onyx = device("C0:00:00:00:02:05", "OnyxBeacon");
        final BluetoothDevice plusBeacon = device("C0:00:00:00:02:08", "+Beacon");
        BeaconStandIn.onyxBeacon(341).attachTo(onyx);
        // another listed beacon is seen before the Onyx battery read completes
        runUntil(5000, () -> batteryReached("1004", "24"), () -> {
            advertise(onyx, -60, BeaconStandIn.iBeacon(IBEACON_UUID, 1004, 24, -59));
            advertise(plusBeacon, -60, BeaconStandIn.iBeacon(IBEACON_UUID, 1001, 21, -59, (byte) 0, (byte) 0, (byte) 87));
        });
        // The battery of the peripheral built by onyxBeacon(341) reaches the server as "50.0" with
        // the app key, even though a +Beacon is seen while the Onyx read is running.
        assertTrue(server.batteryLevels.contains(Map.of("major", "1004", "minor", "24", "battery", "50.0", "key", "demo-app-key")));
    }

    @Test
    public void lincBatteryReachesTheServerThroughTheScanCycle() throws Exception {
        // Scanning runs in cycles here (use_interval is not set to false), which is why the wait
        // allows up to 30 seconds.
        start(intent(server.address(), "demo-app-key"));
        final BluetoothDevice encrypted = device("C0:00:00:00:02:06", null);
        final byte[][] records = BeaconStandIn.encryptedBeacon(0x4321, 1003, 23, -59);
        final byte[] lincAddress = BeaconStandIn.lincEncrypted("A1:B2:C3:D4:E5:F6", 1003, 23);
        runUntil(30000, () -> batteryReached("1003", "23"), () -> {
            advertise(encrypted, -60, records[0]);
            advertise(encrypted, -60, records[1]);
            advertise(encrypted, -60, BeaconStandIn.lincBattery(64));
            advertise(encrypted, -60, lincAddress);
        });
        assertTrue(batteryReached("1003", "23"));
        // The Linc level is the first battery entry sent. It arrives as "64", with no decimal part
        // and no "key" field, unlike iBeacon levels.
        assertEquals("64", server.batteryLevels.get(0).get("battery"));
        assertFalse(server.batteryLevels.get(0).containsKey("key"));
    }
}
