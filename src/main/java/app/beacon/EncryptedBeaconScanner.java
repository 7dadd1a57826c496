/*
 * Finds the real major and minor of an encrypted beacon. decrypt hashes the given UUID into an
 * expected 16-byte UUID, splits the given major and minor into bytes and scans for 3000 ms. The
 * scan callback looks for an advertisement with that derived UUID whose first major byte equals
 * the given one. It then joins broadcast and given bytes into a Skip32 block and key, decrypts the
 * block and reports the result. The fields set by decrypt are shared state that the callback
 * reads, so decrypt has to run before any match is possible.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.boivie.skip32.Skip32;

import java.util.Arrays;

public class EncryptedBeaconScanner {
    private Context context;

    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    private DecryptListener listener;

    private byte[] majorBytes;
    private byte[] minorBytes;
    private byte[] targetEid;
    /**
     * Set after the first report so that later matching advertisements in the same scan are
     * ignored; each decrypt call clears it.
     */
    private boolean resolved;

    private BluetoothAdapter.LeScanCallback scanCallback;

    public interface DecryptListener {
        void onSuccess(int major, int minor);
    }

    public EncryptedBeaconScanner(Context context) {
        this.context = context;
        scanCallback = createScanCallback();

    }

    /**
     * The no-argument Handler below uses the calling thread's Looper, so this must be called on a
     * thread that has one; the scan stops after 3000 ms whether or not a match was found. With no
     * adapter it returns and the listener is never called.
     */
    public void decrypt(String uuid,int major, int minor, DecryptListener
            listener) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        if (adapter == null) {
            return;
        }

        uuid = uuid.replaceAll("-", "");
        // Dashes are removed, so a 36-character UUID becomes 32 hex digits and then 16 bytes
        // before hashing.
        targetEid = hashWithSwap(hexToBytes(uuid));

        // Big-endian split: major 0x1234 gives {0x12, 0x34}.
        majorBytes = new byte[] { (byte) (major >>> 8), (byte)major };
        minorBytes = new byte[] { (byte) (minor >>> 8), (byte) minor };

        this.listener = listener;
        resolved = false;

        adapter.startLeScan(scanCallback);

        //Stop scanning after 3 seconds
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(scanCallback);
            }
        }, 3000);
    }

    private BluetoothAdapter.LeScanCallback createScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[]
                    scanRecord) {
                boolean eidFound = false;
                int scanDataPtr;

                if (scanRecord == null) {
                    return;
                }

                // Tries start offsets 2 to 5 for a fixed two-byte marker at ptr+2 and ptr+3; the
                // length check keeps those reads in range, and scanDataPtr keeps the offset where
                // the marker was found.
                for (scanDataPtr = 2; scanDataPtr <= 5 && scanDataPtr + 3 < scanRecord.length; scanDataPtr++) {
                    if ((scanRecord[scanDataPtr + 2] & 0xff) == 0x02 &&
                        (scanRecord[scanDataPtr + 3] & 0xff) == 0x15 ) {
                        eidFound = true;
                        break;
                    }
                }

                // The 16-byte UUID follows the marker at ptr+4, major sits at ptr+20..21 and minor
                // at ptr+22..23, so index ptr+23 must lie inside the record.
                if (eidFound && scanDataPtr + 23 < scanRecord.length) {
                    byte[] beaconUUID = new byte[16];
                    System.arraycopy(scanRecord, scanDataPtr + 4,
                            beaconUUID, 0, 16);

                    if (Arrays.equals(targetEid, beaconUUID) && !resolved) {
                        byte[] majorFrame = new byte[] { scanRecord[scanDataPtr +
                                20], scanRecord[scanDataPtr + 21] };

                        byte[] minorFrame = new byte[] { scanRecord[scanDataPtr +
                                22], scanRecord[scanDataPtr + 23] };

                        // Only the high major byte is compared; the broadcast low byte and the
                        // given low byte then form the 2-byte key source.
                        if (majorBytes[0] == majorFrame[0]) {
                            //Decrypt Minor frame

                            byte[] beaconId = new byte[] { majorFrame[1],
                                    majorBytes[1] };

                            // 32-bit block made of the broadcast minor bytes and then the given
                            // minor bytes, e.g. {0xAA, 0xBB, 0x00, 0x07} is read as 0xAABB0007.
                            byte[] dataForDecryption = { minorFrame[0], minorFrame[1], minorBytes[0], minorBytes[1] };

                            byte[] decryptedData = decryptPayload(dataForDecryption, expandKey(beaconId));

                            //Parse major and minor
                            int majorEncrypted = ((decryptedData[0] & 0xff) << 8) + (decryptedData[1]  & 0xff);
                            // The upper two bytes of the decrypted block give the major and the
                            // lower two the minor, e.g. 0x00120034 gives 18 and 52.
                            int minorEncrypted = ((decryptedData[2] & 0xff) << 8) + (decryptedData[3]  & 0xff);

                            listener.onSuccess(majorEncrypted, minorEncrypted);

                            resolved = true;
                        }
                    }
                }
            }
        };
    }

    /**
     * Packs the four bytes big-endian, runs Skip32 decryption with the 10-byte key and unpacks the
     * result the same way.
     */
    private byte[] decryptPayload(final byte[] toDecrypt,
                                  final byte[] expandedKey) {
        return intToBytes(Skip32.decrypt(bytesToInt(toDecrypt), expandedKey));
    }

    private byte[] expandKey(final byte[] key) {
        return buildNonce(widenBytes(key));
    }

    /**
     * Repeats a 2-byte key into 4 bytes, so {0x12, 0x34} becomes {0x12, 0x34, 0x12, 0x34}; any
     * other length gives null.
     */
    private byte[] widenBytes(final byte[] source) {
        if (source.length != 2) {
            return null;
        }

        byte[] widened = new byte[4];

        for (int i = 0; i < source.length; i++) {
            widened[i] = widened[i + 2] = source[i];
        }

        return widened;
    }

    private byte[] buildNonce(final byte[] source) {
        byte[] nonce = new byte[10];

        int sourceInt = bytesToInt(source);

        for (int i = 0; i < nonce.length; i++) {
            // Byte i is the (i % 4)-th byte of sourceInt counted from the least significant end,
            // plus i, kept to 8 bits; for 0x12341234 the key starts 0x34, 0x13, 0x36, 0x15, 0x38.
            nonce[i] = (byte)(((sourceInt >> ((i % 4) * 8)) + i) & 0xff);
        }

        return nonce;
    }

    /**
     * Big-endian read of the first four bytes: {0x00, 0x00, 0x01, 0x02} gives 258.
     */
    private int bytesToInt(byte[] bytes) {
        return (bytes[3] & 0xff) +
            ((bytes[2] & 0xff) << 8) +
            ((bytes[1] & 0xff) << 16) +
            ((bytes[0] & 0xff) << 24);
    }

    private byte[] intToBytes(int value) {
        return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)
                (value >>> 8), (byte)value };
    }

    /**
     * Expects an even number of hex digits; with an odd count the last charAt reads past the end.
     */
    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Swaps neighbouring bytes, so {0xAB, 0xCD, 0x01, 0x02} becomes {0xCD, 0xAB, 0x02, 0x01}; the
     * input length must be even.
     */
    private static byte[] swapBytePairs(byte[] input) {
        byte[] output = new byte[input.length];
        for(int i = 0; i < input.length; i += 2) {
                output[i] = input[i + 1];
                output[i + 1] = input[i];
        }
        return output;
    }

    /**
     * MD5 over the input, its pair-swapped copy and the input again gives the 16 bytes compared
     * with each advertised UUID; on failure it returns null, and Arrays.equals then never matches.
     */
    private static byte[] hashWithSwap(byte[] input) {
        byte[] output = swapBytePairs(input);

        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(input, 0, input.length);
            md.update(output, 0, output.length);
            md.update(input, 0, input.length);
            return md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
