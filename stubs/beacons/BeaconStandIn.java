/*
 * Stand-in for the BLE beacons, which this machine does not have. Robolectric's Bluetooth shadows
 * are the radio: the stand-in builds the beacons' advertisements and hands them to every
 * LeScanCallback registered on the adapter, and plays a beacon's GATT peripheral, answering a
 * connection, reads and writes and keeping what is written, as a beacon keeps its settings.
 */
package beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.boivie.skip32.Skip32;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class BeaconStandIn {
    public static final UUID ENCRYPTED_BEACON_UUID = UUID.fromString("f4a6628e-647b-4794-8f12-3d24686081a8");

    // the configurable beacon's characteristics
    public static final String CONFIG_SERVICE = "A8B20001-61F4-4C3E-9D5A-0E7C3B1F2D40";
    public static final String UUID_CH = "ABCBE138-A00C-6B8E-7D44-4B63A80170C3";
    public static final String MAJOR_CH = "26B8A2DC-544D-008E-C343-5D8FAC910C6E";
    public static final String MINOR_CH = "0ACEA172-2A76-69A7-4E49-302ED371F6A8";
    public static final String MEASURED_POWER_CH = "E205929F-E016-ECBC-024B-62F0658FDACD";
    public static final String ADV_INTERVAL_CH = "EB1A067C-1F2C-4F9A-99E2-17D003C07E34";
    public static final String MGMT_ADV_INTERVAL_CH = "3806A4B1-9BB0-4137-8F2B-31AC46744967";
    public static final String LOCK_STATE_CH = "DC126B47-5F7B-4233-86B0-790316BD54D9";
    public static final String KEY_CH = "85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED";
    public static final String NONCE_CH = "F94E54B3-E2EF-49F0-9EAB-31C478AECA04";
    public static final String LOCK_CODE_CH = "31AFF97A-EA93-4FF7-AEE2-9808F695EB09";
    public static final String FINALIZE_CH = "957B3A81-7B13-4063-9C7A-962B19B950A9";
    public static final String PRIVACY_SERVICE = "6F05B178-9AE2-48CA-95B5-34C5FAF531B3";
    public static final String PRIVACY_CH = "3756D74E-0FAE-4AE0-9531-41281A653DBD";
    // OnyxBeacon's battery service
    public static final String ONYX_SERVICE = "2aaceb00-c5a5-44fd-0000-3fd42d703a4f";
    public static final String ONYX_BATTERY_CH = "2aaceb00-c5a5-44fd-0400-3fd42d703a4f";

    private static final SecureRandom random = new SecureRandom();

    /** A beacon's radio address, with the name it advertises (null for none). */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (name != null) {
            shadowOf(device).setName(name);
        }
        return device;
    }

    /** Delivers a scan record on the main thread to every scan callback registered then. */
    public static void advertise(final BluetoothDevice device, final int rssi, final byte[] record) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (BluetoothAdapter.LeScanCallback callback
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                    callback.onLeScan(device, rssi, record);
                }
            }
        });
    }

    // ---- Linc frames: header 02 01 05 11 07 + 16 bytes, then len FF 71 54 90 kind data ----

    /** Kind 0x00 short: battery only. */
    public static byte[] lincShort(int battery) {
        return linc(0x00, (byte) battery);
    }

    /** Kind 0x00 long: battery, major and minor (big-endian) and UUID. */
    public static byte[] lincLong(int battery, int major, int minor, UUID uuid) {
        ByteBuffer data = ByteBuffer.allocate(23);
        data.put((byte) battery).putShort((short) major).putShort((short) minor);
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return linc(0x00, data.array());
    }

    /** Kind 0x80: battery, matched with 0x81 by the radio address. */
    public static byte[] lincBattery(int battery) {
        return linc(0x80, (byte) battery);
    }

    /** Kind 0x01: major and minor, little-endian, after six other bytes. */
    public static byte[] lincMajorMinor(int major, int minor) {
        return linc(0x01, new byte[] {0, 0, 0, 0, 0, 0, (byte) major, (byte) (major >> 8), (byte) minor, (byte) (minor >> 8)});
    }

    /** Kind 0x81: an 8-byte hash, then address, major and minor AES-encrypted under a key derived from it. */
    public static byte[] lincEncrypted(String address, int major, int minor) throws Exception {
        byte[] hash = new byte[8];
        random.nextBytes(hash);
        byte[] plain = new byte[16];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            plain[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        plain[6] = (byte) major;
        plain[7] = (byte) (major >> 8);
        plain[8] = (byte) minor;
        plain[9] = (byte) (minor >> 8);
        byte[] key = MessageDigest.getInstance("MD5").digest(hash);
        for (int i = 0; i < key.length; i += 2) {
            key[i] ^= key[i + 1];
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return linc(0x81, ByteBuffer.allocate(24).put(hash).put(cipher.doFinal(plain)).array());
    }

    private static byte[] linc(int kind, byte... data) {
        ByteBuffer record = ByteBuffer.allocate(21 + 6 + data.length);
        record.put(new byte[] {0x02, 0x01, 0x05, 0x11, 0x07}).put(new byte[16]);
        record.put((byte) (5 + data.length)).put((byte) 0xFF).put((byte) 0x71).put((byte) 0x54).put((byte) 0x90).put((byte) kind);
        return record.put(data).array();
    }

    // ---- iBeacon layout: UUID at 9 to 24, major 25-26, minor 27-28, tx power 29, then the tail ----

    public static byte[] iBeacon(UUID uuid, int major, int minor, int txPower, byte... tail) {
        ByteBuffer record = ByteBuffer.allocate(30 + tail.length);
        record.put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) txPower);
        return record.put(tail).array();
    }

    /** A WBeacon in round i: its key (32 hex digits) with each byte XOR i as its UUID, each byte of major and minor XOR i. */
    public static byte[] wBeaconRound(String keyHex, int round, int major, int minor, int txPower) {
        long mask = 0x0101010101010101L * round;
        UUID uuid = new UUID(Long.parseUnsignedLong(keyHex.substring(0, 16), 16) ^ mask, Long.parseUnsignedLong(keyHex.substring(16), 16) ^ mask);
        return iBeacon(uuid, major ^ (257 * round), minor ^ (257 * round), txPower);
    }

    /**
     * The encrypted beacon's two records: the plain one, and the one whose UUID is the plain
     * UUID's hash, whose major keeps the plain major's high byte and whose minor, with the plain
     * minor, is the Skip32 encryption of the real major and minor.
     */
    public static byte[][] encryptedBeacon(int plainMajor, int realMajor, int realMinor, int txPower) throws Exception {
        int rotation = random.nextInt(256);
        byte[] id = {(byte) rotation, (byte) plainMajor, (byte) rotation, (byte) plainMajor};
        int idInt = ByteBuffer.wrap(id).getInt();
        byte[] key = new byte[10];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) ((idInt >> ((i % 4) * 8)) + i);
        }
        int cipher = Skip32.encrypt((realMajor << 16) | realMinor, key);

        byte[] uuid = ByteBuffer.allocate(16).putLong(ENCRYPTED_BEACON_UUID.getMostSignificantBits())
                .putLong(ENCRYPTED_BEACON_UUID.getLeastSignificantBits()).array();
        byte[] swapped = new byte[16];
        for (int i = 0; i < 16; i += 2) {
            swapped[i] = uuid[i + 1];
            swapped[i + 1] = uuid[i];
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(uuid);
        md.update(swapped);
        ByteBuffer hash = ByteBuffer.wrap(md.digest(uuid));
        UUID hashedUuid = new UUID(hash.getLong(), hash.getLong());

        return new byte[][] {
                iBeacon(ENCRYPTED_BEACON_UUID, plainMajor, cipher & 0xFFFF, txPower),
                iBeacon(hashedUuid, (plainMajor & 0xFF00) | rotation, cipher >>> 16, txPower)};
    }

    // ---- GATT ----

    /** A beacon's GATT side: its services, answering connections through the device's shadow. */
    public static class Peripheral implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        /** When set, every connection attempt fails, as with a beacon out of reach. */
        public boolean refuse;

        public BluetoothGattService addService(String uuid) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
            return service;
        }

        public void set(BluetoothGattService service, String uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value);
            service.addCharacteristic(characteristic);
        }

        /** The value the beacon holds now. */
        public byte[] value(String uuid) {
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    return characteristic.getValue();
                }
            }
            return null;
        }

        public void attachTo(BluetoothDevice device) {
            shadowOf(device).setGattConnectionInterceptor(this);
        }

        @Override
        public void onNewGattConnection(final BluetoothGatt gatt) {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            // connectGatt returns first: callers keep its result before the connection is reported
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (refuse) {
                        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                    } else {
                        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
                    }
                }
            });
        }
    }

    /** A configurable beacon with the given settings, and the privacy service if asked. */
    public static Peripheral configurableBeacon(UUID uuid, int major, int minor, boolean privacy) {
        Peripheral beacon = new Peripheral();
        BluetoothGattService config = beacon.addService(CONFIG_SERVICE);
        beacon.set(config, UUID_CH, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        beacon.set(config, MAJOR_CH, new byte[] {(byte) major, (byte) (major >> 8)});
        beacon.set(config, MINOR_CH, new byte[] {(byte) minor, (byte) (minor >> 8)});
        beacon.set(config, MEASURED_POWER_CH, new byte[] {(byte) -59});
        beacon.set(config, ADV_INTERVAL_CH, new byte[] {10});
        beacon.set(config, MGMT_ADV_INTERVAL_CH, new byte[] {20});
        beacon.set(config, LOCK_STATE_CH, new byte[] {0, 0});
        byte[] key = new byte[16];
        byte[] nonce = new byte[16];
        random.nextBytes(key);
        random.nextBytes(nonce);
        beacon.set(config, KEY_CH, key);
        beacon.set(config, NONCE_CH, nonce);
        beacon.set(config, LOCK_CODE_CH, new byte[16]);
        beacon.set(config, FINALIZE_CH, new byte[16]);
        if (privacy) {
            beacon.set(beacon.addService(PRIVACY_SERVICE), PRIVACY_CH, new byte[] {0, 5, 0});
        }
        return beacon;
    }

    /** An OnyxBeacon's battery service, holding the raw uint16 battery reading. */
    public static Peripheral onyxBeacon(int batteryReading) {
        Peripheral beacon = new Peripheral();
        beacon.set(beacon.addService(ONYX_SERVICE), ONYX_BATTERY_CH, new byte[] {(byte) batteryReading, (byte) (batteryReading >> 8)});
        return beacon;
    }
}
