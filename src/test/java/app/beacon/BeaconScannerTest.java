/*
 * Checks BeaconScanner's Linc scan and EncryptedBeaconScanner's decryption by feeding
 * BeaconStandIn advertisements to the Robolectric adapter and then idling the main looper. A Linc
 * beacon is reported once both of its frames arrive, and only once per device. An encrypted Linc
 * frame is reported under the address it carries. A decrypt call reports the real major and minor
 * once, and only for the matching UUID.
 */
package app.beacon;

import static beacons.BeaconStandIn.advertise;
import static beacons.BeaconStandIn.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beacons.BeaconStandIn;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {
    final List<BeaconDevice> found = new ArrayList<BeaconDevice>();
    final BeaconScanner scanner = new BeaconScanner(BluetoothAdapter.getDefaultAdapter());
    final BeaconDiscoveryListener listener = new BeaconDiscoveryListener() {
        @Override
        public void onDiscoveryBeacon(BeaconDevice device) {
            found.add(device);
        }
    };

    /**
     * One idle pass runs the scan callbacks posted by the preceding advertise calls.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lincPairsAreReportedOnceWithMajorMinorAndBattery() throws Exception {
        scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), listener);
        BluetoothDevice plain = device("C0:00:00:00:00:01", null);
        advertise(plain, -60, BeaconStandIn.lincShort(87));
        advertise(plain, -60, BeaconStandIn.lincMajorMinor(1001, 21));
        // The repeated major/minor frame must not produce a second report, so found ends with two
        // entries.
        advertise(plain, -60, BeaconStandIn.lincMajorMinor(1001, 21));
        BluetoothDevice hidden = device("C0:00:00:00:00:02", null);
        // The battery frame arrives first and the encrypted frame second; the pair is reported
        // with battery 64 and with the address held in the encrypted frame, not the radio's
        // address.
        advertise(hidden, -70, BeaconStandIn.lincBattery(64));
        advertise(hidden, -70, BeaconStandIn.lincEncrypted("A1:B2:C3:D4:E5:F6", 1003, 23));
        idle();

        assertEquals(2, found.size());
        assertEquals(List.of(1001, 21, 87), List.of(found.get(0).getMajor(), found.get(0).getMinor(), found.get(0).getBatteryLevel()));
        assertEquals("C0:00:00:00:00:01", found.get(0).getAddress());
        assertEquals(List.of(1003, 23, 64), List.of(found.get(1).getMajor(), found.get(1).getMinor(), found.get(1).getBatteryLevel()));
        assertEquals("A1:B2:C3:D4:E5:F6", found.get(1).getAddress());
    }

    @Test
    public void otherHeadersAreDroppedAndNothingIsReportedAfterStop() {
        scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), listener);
        BluetoothDevice device = device("C0:00:00:00:00:03", null);
        byte[] otherHeader = BeaconStandIn.lincShort(50);
        // Overwriting byte 2 changes the frame header, so the scanner drops this frame, and the
        // major/minor frame that follows has no partner to be reported with.
        otherHeader[2] = 0x06;
        advertise(device, -60, otherHeader);
        advertise(device, -60, BeaconStandIn.lincMajorMinor(1001, 21));
        idle();
        assertTrue(found.isEmpty());

        scanner.stopScanLinBeacon();
        advertise(device, -60, BeaconStandIn.lincShort(50));
        advertise(device, -60, BeaconStandIn.lincMajorMinor(1001, 21));
        idle();
        assertTrue(found.isEmpty());

        // a device without a Bluetooth adapter: start and stop do nothing
        BeaconScanner noAdapter = new BeaconScanner(null);
        noAdapter.startScanLinBeacon(RuntimeEnvironment.getApplication(), listener);
        noAdapter.stopScanLinBeacon();
    }

    @Test
    public void encryptedBeaconResolvesOnceToTheRealMajorAndMinor() throws Exception {
        byte[][] records = BeaconStandIn.encryptedBeacon(0x1234, 1003, 23, -59);
        // Bytes 27 and 28 of the iBeacon record hold the advertised minor, high byte first; for
        // example, 0x12 and 0x34 would give 0x1234.
        int plainMinor = ((records[0][27] & 0xff) << 8) | (records[0][28] & 0xff);
        final List<String> resolved = new ArrayList<String>();
        EncryptedBeaconScanner.DecryptListener decryptListener = new EncryptedBeaconScanner.DecryptListener() {
            @Override
            public void onSuccess(int major, int minor) {
                resolved.add(major + "-" + minor);
            }
        };
        BluetoothDevice device = device("C0:00:00:00:00:04", null);

        new EncryptedBeaconScanner(RuntimeEnvironment.getApplication())
                .decrypt(BeaconStandIn.ENCRYPTED_BEACON_UUID.toString(), 0x1234, plainMinor, decryptListener);
        advertise(device, -60, records[0]);
        advertise(device, -60, records[1]);
        // records[1] is sent twice, but onSuccess still fires only once.
        advertise(device, -60, records[1]);
        idle();
        assertEquals(List.of("1003-23"), resolved);

        byte[] otherUuid = BeaconStandIn.iBeacon(UUID.randomUUID(), 0, 0, -59);
        // Bytes 25 to 28 of records[1] (major and minor) are copied into a beacon with a random
        // UUID. A fresh decrypt must ignore it, so resolved keeps a single entry.
        System.arraycopy(records[1], 25, otherUuid, 25, 4);
        new EncryptedBeaconScanner(RuntimeEnvironment.getApplication())
                .decrypt(BeaconStandIn.ENCRYPTED_BEACON_UUID.toString(), 0x1234, plainMinor, decryptListener);
        advertise(device, -60, otherUuid);
        idle();
        assertEquals(1, resolved.size());
    }
}
