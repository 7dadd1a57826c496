/*
 * The start example: does the host's and the app's part around the SDK, with Robolectric as
 * Android and the stand-ins of stubs/ as the content server and the beacons.
 *
 *   mvn -B test -Dtest=BeaconSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import app.beacon.BeaconConnectionListener;
import app.beacon.BeaconDevice;
import app.beacon.BeaconDiscoveryListener;
import app.beacon.BeaconScanner;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import beacons.BeaconStandIn;
import server.ContentServerStandIn;
import tw.org.taltalix.beaconcontentsdk.BeaconContent;
import tw.org.taltalix.beaconcontentsdk.BeaconContentService;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

@RunWith(RobolectricTestRunner.class)
public class BeaconSdkExample {
    static final String APP_KEY = "demo-app-key";
    static final UUID IBEACON_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    // the key the WBeacon was provisioned with: the SDK's primary round key
    static final String WBEACON_KEY = "5E3A91C07D2B48F6A1E4096C3B7D82F5";

    /**
     * Pumps the main looper for about the given wall time, running queued tasks every 100 ms, so
     * 1000 ms gives roughly ten passes. A timed loop is used because some results, such as HTTP
     * replies, come from background threads and land on the looper later.
     */
    static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void detectionService() throws Exception {
        ContentServerStandIn server = new ContentServerStandIn("stubs/server/content-server.json", 0);
        // Bluetooth must be on before the service starts; with it off, BeaconContentServiceTest
        // shows the service only sends 202.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Filled by the receiver on the sender's thread and read by the test loop, so both sides
        // lock it. The LinkedHashSet keeps first-report order and ignores repeats.
        final Set<String> seen = new LinkedHashSet<String>();

        // The service needs both server_ip and app_key; if either is missing it stops itself, as
        // BeaconContentServiceTest checks.
        Intent intent = new Intent()
                .putExtra("server_ip", server.address())
                .putExtra("app_key", APP_KEY)
                .putExtra("detect_timer", 10000)
                .putExtra("use_interval", true)
                .putExtra("receiver", new ResultReceiver(null) {
                    // With a null Handler, this callback runs on whichever thread sends the
                    // result, not on the main looper.
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        System.out.println("service: " + code + " " + data);
                        // Only code 300 carries a beacon, as AppBeacon JSON under "beaconJson";
                        // every other code is just printed.
                        if (code == 300) {
                            synchronized (seen) {
                                // The uuid of a reported beacon is its "major-minor" string, such
                                // as "1001-21", and that string is what the content lookup below
                                // is asked about.
                                seen.add(new Gson().fromJson(data.getString("beaconJson"), AppBeacon.class).getUuid());
                            }
                        }
                    }
                });
        // create must run before startCommand, which delivers the intent with flags 0 and startId
        // 1.
        ServiceController<BeaconContentService> service =
                Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);

        // the beacons around: a listed iBeacon with its battery byte, a WBeacon in round 3,
        // the encrypted beacon with its Linc frames, and an OnyxBeacon
        BluetoothDevice plusBeacon = BeaconStandIn.device("C0:00:00:00:00:21", "+Beacon");
        BluetoothDevice wBeacon = BeaconStandIn.device("C0:00:00:00:00:22", "WBeacon");
        BluetoothDevice encrypted = BeaconStandIn.device("C0:00:00:00:00:23", null);
        BluetoothDevice onyx = BeaconStandIn.device("C0:00:00:00:00:24", "OnyxBeacon");
        BeaconStandIn.onyxBeacon(341).attachTo(onyx);
        // Both records are advertised on every pass so the service can pair them;
        // BeaconContentServiceTest expects the pair to resolve to 1003-23.
        byte[][] encryptedRecords = BeaconStandIn.encryptedBeacon(0x4321, 1003, 23, -59);
        // The Linc frame carries its own address and 1003/23; BeaconScannerTest shows scanning
        // reports that address rather than the radio's.
        byte[] lincAddress = BeaconStandIn.lincEncrypted("A1:B2:C3:D4:E5:F6", 1003, 23);

        // Set.add returns false for a uuid already asked for, so the content of each beacon is
        // fetched at most once.
        Set<String> asked = new LinkedHashSet<String>();
        // On each pass, every beacon advertises again and the looper is then pumped for a second,
        // for about 25 seconds in all.
        for (int second = 0; second < 25; second++) {
            // The last extra byte, 87, is the battery level; the tests show it reaching the server
            // as "87.0".
            BeaconStandIn.advertise(plusBeacon, -62, BeaconStandIn.iBeacon(IBEACON_UUID, 1001, 21, -59, (byte) 0, (byte) 0, (byte) 87));
            // Round 3 of WBEACON_KEY, which is the same string as BeaconApiClient.primaryKeyHex,
            // so it corresponds to index 3 of primaryRoundKeys.
            BeaconStandIn.advertise(wBeacon, -70, BeaconStandIn.wBeaconRound(WBEACON_KEY, 3, 1002, 22, -59));
            BeaconStandIn.advertise(encrypted, -66, encryptedRecords[0]);
            BeaconStandIn.advertise(encrypted, -66, encryptedRecords[1]);
            BeaconStandIn.advertise(encrypted, -66, BeaconStandIn.lincBattery(64));
            BeaconStandIn.advertise(encrypted, -66, lincAddress);
            BeaconStandIn.advertise(onyx, -75, BeaconStandIn.iBeacon(IBEACON_UUID, 1004, 24, -59));
            runMainLooper(1000);

            // the app asks for the push content of each beacon the service reported
            List<String> reported;
            // The copy is taken under the lock, so the network lookups below run without holding
            // seen and the receiver can keep adding.
            synchronized (seen) {
                reported = new ArrayList<String>(seen);
            }
            for (String uuid : reported) {
                if (asked.add(uuid)) {
                    Push_message message = new BeaconContent(server.address()).beaconContent(uuid, APP_KEY);
                    System.out.println("push content for " + uuid + ": " + new Gson().toJson(message));
                }
            }
        }

        System.out.println("server's detection log: " + server.detectLog);
        System.out.println("server's battery levels: " + server.batteryLevels);
        // Destroying the service stops its scanning, as BeaconContentServiceTest checks by finding
        // no LE scan callbacks left.
        service.destroy();
        server.stop();
    }

    @Test
    public void configureBeacon() throws Exception {
        BluetoothDevice radio = BeaconStandIn.device("C0:00:00:00:00:31", null);
        // Passing true gives a locked peripheral; in BeaconDeviceTest such a peripheral gets an
        // access key written once a lock code is set.
        BeaconStandIn.Peripheral peripheral = BeaconStandIn.configurableBeacon(IBEACON_UUID, 1001, 21, true);
        peripheral.attachTo(radio);

        // the app scans for Linc beacons and takes the first one found
        final List<BeaconDevice> found = new ArrayList<BeaconDevice>();
        BeaconScanner scanner = new BeaconScanner(BluetoothAdapter.getDefaultAdapter());
        scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), new BeaconDiscoveryListener() {
            @Override
            public void onDiscoveryBeacon(BeaconDevice device) {
                found.add(device);
            }
        });
        // A Linc beacon is reported only after its short frame (battery 90 here) and its
        // major/minor frame have both been seen.
        BeaconStandIn.advertise(radio, -60, BeaconStandIn.lincShort(90));
        BeaconStandIn.advertise(radio, -60, BeaconStandIn.lincMajorMinor(1001, 21));
        runMainLooper(200);
        // Stopping the scan prevents later advertisements from adding to found.
        scanner.stopScanLinBeacon();
        // found.get(0) throws if no beacon was reported within the 200 ms pump.
        BeaconDevice beacon = found.get(0);
        System.out.println("found beacon " + beacon.getAddress() + " major " + beacon.getMajor()
                + " minor " + beacon.getMinor() + " battery " + beacon.getBatteryLevel());

        beacon.connect(RuntimeEnvironment.getApplication(), new BeaconConnectionListener() {
            @Override
            public void onConnectionSuccess() {
                System.out.println("connected");
            }

            @Override
            public void onGetManagedAttributes(HashMap<BeaconDevice.ManagedAttribute, String> attributes) {
                System.out.println("settings: " + attributes);
            }

            @Override
            public void onSetManagedAttribute() {
                System.out.println("setting changed");
            }
        });
        // The connection and the reads of all settings finish during this pump; a setter called
        // before connecting does nothing, as BeaconDeviceTest shows.
        runMainLooper(200);
        beacon.setMajor(2002);
        // The major is stored low byte first, so 2002 (0x07D2) is held as {D2, 07} and reads back
        // as 0x07 << 8 | 0xD2 = 2002.
        int major = (peripheral.value(BeaconStandIn.MAJOR_CH)[1] & 0xff) << 8 | (peripheral.value(BeaconStandIn.MAJOR_CH)[0] & 0xff);
        System.out.println("beacon now holds major " + major);
        // disconnect closes the GATT connection, as BeaconDeviceTest checks.
        beacon.disconnect();
        System.out.println("disconnected");
    }
}
