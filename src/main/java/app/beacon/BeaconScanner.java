/*
 * Scans Bluetooth LE advertisements and builds BeaconDevice entries from records that start with a
 * fixed header and contain a matching vendor structure. Each entry is reported to the listener
 * once its major, minor and battery level are all nonzero. startScanLinBeacon clears the pending
 * list, stores the listener and registers the shared scan callback, and stopScanLinBeacon
 * unregisters that same callback object. The callback merges partial data from separate frame
 * kinds into one pending entry per device, so a beacon is usually reported only after several
 * advertisements. One kind carries an AES block whose key md5Fold derives from bytes in the same
 * frame, and decryptAes decrypts it.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class BeaconScanner
{
    private static String LOG_TAG                = "LincBeaconLib";

    private Context context = null;

    private BeaconDiscoveryListener listener = null;

    private BluetoothAdapter adapter = null;

    /**
     * Pending beacons that still lack major, minor or battery level; an entry is removed as soon
     * as it is reported.
     */
    private ArrayList<BeaconDevice> beacons = new ArrayList<BeaconDevice>();

    /**
     * Held in a field because stopScanLinBeacon must pass the same callback instance that
     * startScanLinBeacon registered.
     */
    private android.bluetooth.BluetoothAdapter.LeScanCallback scanCallback =

        new android.bluetooth.BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            // Only handle records with the expected advertisement header
            if (scanRecord == null || scanRecord.length < 5)
                return;

            // Fixed five-byte prefix compared byte by byte; a record that starts any other way is
            // dropped before parsing.
            if (scanRecord[0] != 0x02 || scanRecord[1] != 0x01
                    || scanRecord[2] != 0x05 || scanRecord[3] != 0x11
                    || scanRecord[4] != 0x07)
                return;

            // Hex dump for debug logging only, e.g. bytes {0x02, 0x01} become "02 01 "; parsing
            // does not use it.
            StringBuilder    builder = new StringBuilder(scanRecord.length);
            for (byte byteChar: scanRecord)
                builder.append(String.format("%02X ", byteChar));

            Log.d("+++ scanRecord", builder.toString());

            // Walks length-prefixed structures: byte i holds the length of the bytes that follow,
            // so the next structure starts at i + Len + 1. The bound length - 3 keeps the reads at
            // i+1 to i+3 inside the array.
            for (int i = 0; i< scanRecord.length - 3;)
            {
                int     Len					= scanRecord[i] & 0xff;
                int		id1					= scanRecord[i + 1] & 0xff;
                int		id2					= scanRecord[i + 2] & 0xff;
                int		frameType			= scanRecord[i + 3] & 0xff;
                // Only a structure whose three bytes after the length match this vendor id pair
                // and frame type is parsed; any other structure is stepped over.
                if (id1 == 0xff && id2 == 0x71 && frameType == 0x54)
                {
                    // Keeps the copy below in range for short or truncated structures, e.g. Len 27
                    // at i = 3 needs a record of at least 31 bytes.
                    if (Len < 5 || i + Len + 1 > scanRecord.length)
                        break;

                    int         battery_level = 0;
                    int         major = 0;
                    int         minor = 0;

                    String      UUID = "";

                    String      linBeaconDeviceAddress = "";

                    boolean     bBeaconFound = false;

                    int         subType	= 0;

                    byte[]  record = new byte[Len];
                    // Copies Len-1 bytes starting at the id2 byte, so record[0] is id2, record[1]
                    // the frame type, record[2] the subtype and record[3] the kind that picks a
                    // branch below.
                    System.arraycopy(scanRecord, i+2, record, 0, Len-1);

                    subType = record[2] & 0xff;

                    // With any other subtype this structure is left alone and the walk moves to
                    // the next one; only this subtype reaches the reporting step and the break.
                    if (subType == 0x90)
                    {
                        // Kind 0 carries the battery level in record[4]; a record shorter than 28
                        // bytes holds only that, a longer one also holds major, minor and UUID.
                        if ((record[3] & 0xff) == 0) {
                            battery_level = record[4] & 0xff;
                            if (record.length < 28) {
                                // Merges into an existing entry with the same address; a battery
                                // level that is already nonzero is kept, so the first reading
                                // wins.
                                for (BeaconDevice beacon : beacons) {
                                    if (beacon.getAddress().compareTo(device.getAddress()) == 0) {
                                        bBeaconFound = true;

                                        //	Find and set battery level if not yet set
                                        if (beacon.getBatteryLevel() == 0)
                                            beacon.setBatteryLevel(battery_level);
                                        break;
                                    }
                                }
                                if (!bBeaconFound) {
                                    // major and minor are still 0 here, so this entry stays
                                    // pending until a kind 0x01 frame for the same address fills
                                    // them in.
                                    BeaconDevice beacon = new BeaconDevice(device, major, minor);
                                    beacon.setBatteryLevel(battery_level);
                                    beacons.add(beacon);
                                }
                            } else {
                                // Big-endian 16-bit values: record[5] = 0x01 and record[6] = 0x02
                                // give major 0x0102 = 258.
                                major = ((record[5] & 0xff) << 8) | (record[6] & 0xff);
                                minor = ((record[7] & 0xff) << 8) | (record[8] & 0xff);

                                // Bytes 9 to 24 printed as uppercase hex in 8-4-4-4-12 groups;
                                // %02X on a byte gives two digits even for negative values.
                                UUID = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                                        record[9],
                                        record[10],
                                        record[11],
                                        record[12],
                                        record[13],
                                        record[14],
                                        record[15],
                                        record[16],
                                        record[17],
                                        record[18],
                                        record[19],
                                        record[20],
                                        record[21],
                                        record[22],
                                        record[23],
                                        record[24]);

                                BeaconDevice    beacon = new BeaconDevice(device, major, minor);
                                beacon.setBatteryLevel(battery_level);
                                beacon.setUuid(UUID);
                                beacons.add(beacon);
                            }
                        }
                        else if ((record[3] & 0xff) == 0x80)
                        {
                            battery_level = record[4] & 0xff;
                            for (BeaconDevice beacon: beacons)
                            {
                                // Kind 0x80 looks up entries by device name, which this branch and
                                // the 0x81 branch set to the advertiser's address, not by
                                // getAddress.
                                if (beacon.getDeviceName().compareTo(device.getAddress()) ==0)
                                {
                                    bBeaconFound = true;
                                    //	Find and set battery level if not yet set
                                    if ((beacon.getBatteryLevel() == 0))
                                        beacon.setBatteryLevel(battery_level);
                                    break;
                                }
                            }
                            if (!bBeaconFound)
                            {
                                BeaconDevice	beacon = new BeaconDevice(device, major, minor);
                                beacon.setDeviceName(device.getAddress());
                                beacon.setBatteryLevel(battery_level);
                                beacons.add(beacon);
                            }
                        }
                        else if ((record[3] & 0xff) == 0x01 )
                        {
                            // Kind 0x01 reads up to record[13] and is accepted only for records
                            // shorter than 28 bytes; otherwise the callback returns without
                            // running the reporting step.
                            if (record.length < 14 || record.length >= 28)
                                return;

                            // Little-endian, unlike kind 0: record[10] = 0x02 and record[11] =
                            // 0x01 give major 0x0102 = 258.
                            major = ((record[11] & 0xff) << 8) | (record[10] & 0xff);
                            minor = ((record[13] & 0xff) << 8) | (record[12] & 0xff);

                            for (BeaconDevice beacon: beacons)
                            {
                                if (beacon.getAddress().compareTo(device.getAddress()) ==0)
                                {
                                    bBeaconFound = true;
                                    //	Find and set Major/Minor value if not yet set
                                    if ((beacon.getMajor() == 0) && (beacon.getMinor() == 0))
                                    {
                                        beacon.setMajorValue(major);
                                        beacon.setMinorValue(minor);
                                    }
                                    break;
                                }
                            }
                            if (!bBeaconFound)
                            {
                                BeaconDevice	beacon = new BeaconDevice(device, major, minor);
                                beacons.add(beacon);
                            }
                        }
                        else if ((record[3] & 0xff) == 0x81 )
                        {
                            // Kind 0x81 reads record[4] through record[27], so at least 28 bytes
                            // are required.
                            if (record.length < 28)
                                return;

                            // record[4..11] is the 8-byte input to key derivation and
                            // record[12..27] the 16-byte ciphertext, exactly one AES block.
                            byte[]  eddystone_uuid_hash	= {record[4],record[5],record[6],record[7],record[8],record[9],record[10],record[11]};
                            byte[]  eddystone_uuid = {record[12],record[13],record[14],record[15],record[16],record[17],record[18],record[19],
                                    record[20],record[21],record[22],record[23],record[24],record[25],record[26],record[27]};
                            byte[]  aesKey = md5Fold(eddystone_uuid_hash);

                            try
                            {
                                // An exception from decryption or formatting skips every list
                                // update below, because the catch swallows it.
                                byte[]  decrypted = decryptAes(eddystone_uuid, aesKey);
                                // The first six plaintext bytes are printed in reverse order as a
                                // colon-separated address, so decrypted[5] comes first.
                                linBeaconDeviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", decrypted[5], decrypted[4], decrypted[3], decrypted[2], decrypted[1], decrypted[0]);

                                // Little-endian pairs: decrypted[6] = 0x34 and decrypted[7] = 0x12
                                // give major 0x1234 = 4660.
                                major = ((decrypted[7] & 0xff) << 8) | (decrypted[6] & 0xff);
                                minor = ((decrypted[9] & 0xff) << 8) | (decrypted[8] & 0xff);

                                for (BeaconDevice beacon: beacons)
                                {
                                    if (beacon.getDeviceName().compareTo(device.getAddress()) ==0)
                                    {
                                        bBeaconFound = true;
                                        //	Find and set Major/Minor value if not yet set
                                        if ((beacon.getMajor() == 0) && (beacon.getMinor() == 0))
                                        {
                                            beacon.setMajorValue(major);
                                            beacon.setMinorValue(minor);
                                            // The decrypted address replaces the stored one only
                                            // while major and minor are both still unset.
                                            beacon.setAddress(linBeaconDeviceAddress);
                                        }
                                        break;
                                    }
                                }
                                if (!bBeaconFound)
                                {
                                    BeaconDevice	beacon = new BeaconDevice(device, major, minor);
                                    beacon.setAddress(linBeaconDeviceAddress);
                                    beacon.setDeviceName(device.getAddress());
                                    beacons.add(beacon);
                                }
                            }
                            catch (Exception e)
                            {
                                //	Ignore records that fail to decrypt
                            }
                        }
                        else if (((record[3] & 0xff) == 0x05) || ((record[3] & 0xff) == 0x85) )
                        {
                            //	Nothing is done for these frame types
                        }

                        //	Report beacons that have major, minor and battery level set
                        Iterator<BeaconDevice>  iterator = beacons.iterator();
                        // Each beacon with nonzero major, minor and battery level goes to the
                        // listener and is removed through the iterator, so the list is not changed
                        // behind the loop. Here 0 means unset, so a beacon that advertises major
                        // or minor 0 stays pending.
                        while (iterator.hasNext())
                        {
                            BeaconDevice beacon = iterator.next();
                            // Without a listener nothing is reported or removed.
                            if (beacon.getMajor() != 0 && beacon.getMinor() != 0 && beacon.getBatteryLevel() != 0
                                    && listener != null)
                            {
                                listener.onDiscoveryBeacon(beacon);
                                iterator.remove();
                            }
                        }
                        // Ends the walk after the first structure of this subtype.
                        break;
                    }
                }
                i += Len+1;
            }
        }
    };

    public BeaconScanner(BluetoothAdapter adapter)
    {
        this.adapter = adapter;

        // The adapter is kept even when it is null or disabled. Without an adapter the start and
        // stop methods do nothing.
        if (this.adapter == null || !this.adapter.isEnabled())
            Log.d(LOG_TAG, "get BluetoothManager fail");
    }

    /**
     * Clears entries left over from an earlier scan before registering the callback; the context
     * is only stored.
     */
    public void startScanLinBeacon(Context context, BeaconDiscoveryListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.beacons.clear();
        if (this.adapter != null)
            this.adapter.startLeScan(this.scanCallback);
    }

    public void stopScanLinBeacon()
    {
        if (this.adapter != null)
            this.adapter.stopLeScan(this.scanCallback);
    }

    /**
     * Hashes the 8-byte input with MD5 and XORs each byte pair into its even slot, e.g. output[0]
     * = 0x0F and output[1] = 0xF0 make output[0] = 0xFF, while odd slots keep their digest bytes.
     * The result stays 16 bytes, which gives an AES-128 key. Returns null if MD5 cannot be
     * obtained.
     */
    private byte[] md5Fold(byte[]   hashed_uuid)
    {
        try
        {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(hashed_uuid, 0, hashed_uuid.length);
            byte[]  output = md.digest();
            int     size = output.length/2;
            for(int i = 0; i < size; ++i)
            {
                final byte tmp = (byte)(output[i*2] ^ output[i*2+1]);
                output[i*2] = tmp;
            }
            return output;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * AES decryption in ECB mode without padding, so the input length must be a multiple of 16 and
     * the key 16, 24 or 32 bytes; the 16-byte result of md5Fold selects AES-128. Exceptions go to
     * the caller.
     */
    protected static byte[] decryptAes(byte[] bStr, final byte[] md5key) throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException
    {
        javax.crypto.spec.SecretKeySpec  aesKey = new javax.crypto.spec.SecretKeySpec(md5key, "AES");
        javax.crypto.Cipher              cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey);

        return cipher.doFinal(bStr);
    }
}
