/*
 * Checks BeaconDevice against BeaconStandIn peripherals attached to Robolectric Bluetooth devices.
 * It covers setting reads on connect, access-key writes, setters, the secure and privacy toggles,
 * refused connections and parcelling. Every listener callback appends to the shared calls list or
 * the attributes map, so assertions can check the order of events. The connect helper attaches the
 * peripheral, sets the lock code, connects and idles the main looper, so the GATT callbacks have
 * run before any assertion.
 */
package app.beacon;

import static beacons.BeaconStandIn.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.Parcel;

import app.beacon.BeaconDevice.ManagedAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beacons.BeaconStandIn;
import beacons.BeaconStandIn.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class BeaconDeviceTest {
    static final UUID BEACON_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    /**
     * The app-side lock code: enableSecureConfig writes it to LOCK_CODE_CH, and connect mixes it
     * into the access key.
     */
    static final byte[] LOCK_CODE = "the app's code!!".getBytes();

    /**
     * JUnit builds a new instance for each test, so calls and attributes start empty every time.
     */
    final List<String> calls = new ArrayList<String>();
    final Map<ManagedAttribute, String> attributes = new HashMap<ManagedAttribute, String>();
    final BeaconConnectionListener connectionListener = new BeaconConnectionListener() {
        @Override
        public void onConnectionSuccess() {
            calls.add("connected");
        }

        @Override
        public void onConnectionFailure() {
            calls.add("failed");
        }

        @Override
        public void onGetManagedAttributes(HashMap<ManagedAttribute, String> read) {
            attributes.putAll(read);
        }

        @Override
        public void onSetManagedAttribute() {
            calls.add("set");
        }
    };

    /**
     * Order matters here. The peripheral must be attached before connect so the GATT connection
     * finds it, and the lock code must be set before connect because connect uses it to derive the
     * access key. A null lock code skips the key write.
     */
    BeaconDevice connect(Peripheral peripheral, String address, byte[] lockCode) {
        BluetoothDevice device = device(address, null);
        peripheral.attachTo(device);
        BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        beacon.setLockCode(lockCode);
        beacon.connect(RuntimeEnvironment.getApplication(), connectionListener);
        // Runs the queued GATT callbacks, so by the time this returns the reads and any key write
        // are done.
        shadowOf(Looper.getMainLooper()).idle();
        return beacon;
    }

    @Test
    public void connectReadsEverySettingAndWritesTheAccessKey() {
        Peripheral peripheral = BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, true);
        // Copied before connecting because connect overwrites NONCE_CH with the access key.
        // Without the clone, the original nonce would be lost and the key could not be recomputed.
        byte[] nonce = peripheral.value(BeaconStandIn.NONCE_CH).clone();
        BeaconDevice beacon = connect(peripheral, "C0:00:00:00:01:01", LOCK_CODE);

        assertEquals(List.of("connected"), calls);
        assertEquals(BEACON_UUID.toString(), attributes.get(ManagedAttribute.BEACON_UUID).toLowerCase());
        assertEquals("1001", attributes.get(ManagedAttribute.BEACON_MAJOR));
        assertEquals("21", attributes.get(ManagedAttribute.BEACON_MINOR));
        assertEquals("-59", attributes.get(ManagedAttribute.BEACON_MEASURED_POWER));
        assertEquals("10", attributes.get(ManagedAttribute.BEACON_ADV_INTERVAL));
        assertEquals("20", attributes.get(ManagedAttribute.BEACON_MGMT_ADV_INTERVAL));
        assertEquals("0", attributes.get(ManagedAttribute.BEACON_LOCK_STATE));
        assertEquals("0", attributes.get(ManagedAttribute.BEACON_PRIVACY_CONTROL));
        // The expected key is derived from the pre-connect nonce, the peripheral's KEY_CH value
        // and LOCK_CODE, and connect wrote it back over the nonce characteristic.
        assertArrayEquals(beacon.computeAccessKey(nonce, peripheral.value(BeaconStandIn.KEY_CH), LOCK_CODE),
                peripheral.value(BeaconStandIn.NONCE_CH));

        // without the app's lock code no access key is written
        attributes.clear();
        Peripheral unlocked = BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, false);
        nonce = unlocked.value(BeaconStandIn.NONCE_CH).clone();
        connect(unlocked, "C0:00:00:00:01:02", null);
        // Seven settings, fewer than the eight checked above for the locked peripheral.
        assertEquals(7, attributes.size());
        // The nonce is still the original, which shows that no access key was written when the
        // lock code is null.
        assertArrayEquals(nonce, unlocked.value(BeaconStandIn.NONCE_CH));
    }

    @Test
    public void changedSettingsAreHeldByTheBeacon() {
        Peripheral peripheral = BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, false);
        BeaconDevice beacon = connect(peripheral, "C0:00:00:00:01:03", null);
        // Drops the "connected" entry, so only the setters' callbacks are counted below.
        calls.clear();

        beacon.setMajor(2002);
        beacon.setMeasuredPower(-65);

        // 2002 is 0x07D2, stored low byte first as {D2, 07}. Measured power is a single signed
        // byte.
        assertArrayEquals(new byte[] {(byte) 0xD2, 0x07}, peripheral.value(BeaconStandIn.MAJOR_CH));
        assertArrayEquals(new byte[] {(byte) -65}, peripheral.value(BeaconStandIn.MEASURED_POWER_CH));
        // Each setter produces exactly one "set" callback.
        assertEquals(List.of("set", "set"), calls);
    }

    @Test
    public void settersWithoutTheCharacteristicDoNothing() {
        BluetoothDevice device = device("C0:00:00:00:01:08", null);
        BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        // Before connect there is no characteristic to write, so this call has no effect and fires
        // no callback.
        beacon.setMajor(2002);

        // The Onyx peripheral connects successfully but yields no settings, so attributes stays
        // empty and the second setMajor does nothing either.
        BeaconStandIn.onyxBeacon(341).attachTo(device);
        beacon.connect(RuntimeEnvironment.getApplication(), connectionListener);
        shadowOf(Looper.getMainLooper()).idle();
        beacon.setMajor(2002);

        assertEquals(List.of("connected"), calls);
        assertTrue(attributes.isEmpty());
    }

    @Test
    public void secureConfigurationAndPrivacyOnAndOff() {
        Peripheral peripheral = BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, true);
        BeaconDevice beacon = connect(peripheral, "C0:00:00:00:01:04", LOCK_CODE);
        BeaconDevice.SecureConfigListener secure = new BeaconDevice.SecureConfigListener() {
            public void onEnableSecureConfiguration() {
                calls.add("secure on");
            }

            public void onDisableSecureConfiguration() {
                calls.add("secure off");
            }

            public void onUnLockBeacon() {
                calls.add("unlocked");
            }
        };
        BeaconDevice.PrivacyListener privacy = new BeaconDevice.PrivacyListener() {
            public void onEnablePrivacyControl() {
                calls.add("privacy on");
            }

            public void onDisablePrivacyControl() {
                calls.add("privacy off");
            }
        };
        calls.clear();

        beacon.enableSecureConfig(secure);
        assertArrayEquals(LOCK_CODE, peripheral.value(BeaconStandIn.LOCK_CODE_CH));
        assertArrayEquals(new byte[] {1, 0}, peripheral.value(BeaconStandIn.LOCK_STATE_CH));
        beacon.disableSecureConfig(secure);
        assertArrayEquals(new byte[] {0, 0}, peripheral.value(BeaconStandIn.LOCK_STATE_CH));
        beacon.enablePrivacy(null);
        // A null listener is accepted; the privacy characteristic is still written.
        assertArrayEquals(new byte[] {1, 5, 0}, peripheral.value(BeaconStandIn.PRIVACY_CH));
        beacon.enablePrivacy(privacy);
        beacon.disablePrivacy(privacy);

        // Only one "set" appears, and it comes before "secure on"; enablePrivacy(null) adds no
        // entry.
        assertEquals(List.of("set", "secure on", "secure off", "privacy on", "privacy off"), calls);
    }

    @Test
    public void refusedConnectionFailsAfterRetriesAndDisconnectCloses() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Peripheral peripheral = BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, false);
        // The peripheral refuses every connection attempt, so connect can only end in failure.
        peripheral.refuse = true;
        BluetoothDevice device = device("C0:00:00:00:01:05", null);
        peripheral.attachTo(device);
        BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        beacon.connect(RuntimeEnvironment.getApplication(), connectionListener);
        // With retryCount set to 4 after connect has started, the assertions below expect two GATT
        // objects for the device and one "failed" callback.
        beacon.retryCount = 4;
        // Polls until the first callback arrives, for at most 200 passes of 50 ms, which is about
        // 10 seconds.
        for (int i = 0; i < 200 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(List.of("failed"), calls);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        // The last GATT object is closed after the failure is reported.
        assertTrue(shadowOf(beacon.gatt).isClosed());

        BeaconDevice reachable = connect(BeaconStandIn.configurableBeacon(BEACON_UUID, 1001, 21, false), "C0:00:00:00:01:06", null);
        // disconnect closes the GATT of a connection that succeeded.
        reachable.disconnect();
        assertTrue(shadowOf(reachable.gatt).isClosed());
    }

    @Test
    public void parcelKeepsTheBeacon() {
        // Major 1001 and minor 21 are given to the constructor, while uuid and battery are set
        // afterwards; all five values must survive the parcel.
        BeaconDevice beacon = new BeaconDevice(device("C0:00:00:00:01:07", null), 1001, 21);
        beacon.setUuid(BEACON_UUID.toString());
        beacon.setBatteryLevel(77);
        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);

        BeaconDevice copy = BeaconDevice.CREATOR.createFromParcel(parcel);

        assertEquals(List.of("C0:00:00:00:01:07", BEACON_UUID.toString(), 1001, 21, 77),
                List.of(copy.getAddress(), copy.getUuid(), copy.getMajor(), copy.getMinor(), copy.getBatteryLevel()));
        // The BluetoothDevice itself is restored from the parcel, not only the address string.
        assertEquals("C0:00:00:00:01:07", copy.device.getAddress());
    }
}
