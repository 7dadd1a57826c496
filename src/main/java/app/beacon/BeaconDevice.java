/*
 * Holds one beacon's identity and drives its GATT configuration. connect creates a GattSession
 * that reads the beacon's settings and unlocks it, while the set, enable and disable methods
 * encode values into byte arrays and write them to characteristics found by UUID. Reads and writes
 * only reach the beacon after service discovery, because findCharacteristic searches the services
 * the GATT client has discovered. GattSession reads and updates the package-private fields here
 * directly (gatt, attributes, key, lockCode, listeners, initialized, retryCount), so the two
 * classes share that state. Only identity fields travel through a Parcel; connection state does
 * not.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BeaconDevice implements Parcelable {
	String logTag = "LincBeaconDevice";

	/**
	 * Rebuilds instances through the Parcel constructor, so that constructor's read order must
	 * match writeToParcel.
	 */
	public static final Parcelable.Creator<BeaconDevice> CREATOR
		= new Parcelable.Creator<BeaconDevice>() {
			public BeaconDevice createFromParcel(Parcel in) {
				return new BeaconDevice(in);
			}
		
			public BeaconDevice[] newArray(int size) {
				return new BeaconDevice[size];
			}
		};
		
		
	BluetoothDevice device;
	private String address = "";
	private String deviceName = "";
	/**
	 * Set by connect and used by every read and write; while it is null, findCharacteristic
	 * returns null and requests are only logged.
	 */
	BluetoothGatt gatt = null;
	Context context = null;
	/**
	 * Counts reconnection attempts made by GattSession; connect resets it to 0 each time it opens
	 * a connection.
	 */
	int retryCount = 0;
	private String uuid = "";
	private int major =0;
	private int minor =0;
	private int batteryLevel = 0;
	/**
	 * False while GattSession's read chain after service discovery runs; each read handler starts
	 * the next read only while it is false, and it becomes true when the last read of the chain
	 * completes.
	 */
	boolean initialized = false;
	/**
	 * Replaced by a fresh map on every service discovery and filled as each read completes;
	 * onGetManagedAttributes receives this same instance, not a copy.
	 */
	HashMap<ManagedAttribute, String> attributes = null;
	BeaconConnectionListener connectionListener = null;
	SecureConfigListener secureConfigListener;
	PrivacyListener privacyListener;
	
	// 16-byte lock code, the app's own, set with setLockCode
	byte[] lockCode = null;
	/**
	 * Bytes read by GattSession from characteristic 85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED;
	 * computeAccessKey rejects them unless there are exactly 16.
	 */
	byte[] key = null;
	
	/**
	 * Makes a second connect return early until disconnect clears it, so only one GATT connection
	 * is opened at a time.
	 */
	private boolean connecting= false;
	
	BluetoothGattCallback gattCallback;
	/**
	 * Keys of attributes; GattSession stores decimal strings for the numeric entries and a
	 * lowercase UUID.toString() for BEACON_UUID.
	 */
	public enum ManagedAttribute {
		BEACON_UUID,
		BEACON_MAJOR,
		BEACON_MINOR,
		BEACON_MEASURED_POWER,
		BEACON_ADV_INTERVAL,
		BEACON_MGMT_ADV_INTERVAL,
		BEACON_LOCK_STATE,
		BEACON_PRIVACY_CONTROL,
	}	
	/**
	 * Notified from GattSession's write callback after the lock-code, lock-state or access-key
	 * writes succeed.
	 */
	public interface SecureConfigListener {
		public abstract void  onEnableSecureConfiguration();
		public abstract void onDisableSecureConfiguration();
		public abstract void onUnLockBeacon();
	}

	/**
	 * Notified after a successful privacy write, and only when the beacon exposes service
	 * 6F05B178-9AE2-48CA-95B5-34C5FAF531B3.
	 */
	public interface PrivacyListener {
		public abstract void  onEnablePrivacyControl();
		public abstract void onDisablePrivacyControl();
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; deviceName, lockCode, listeners and
	 * connection state are not in the Parcel and keep their defaults.
	 */
	BeaconDevice(Parcel in) {
		address =  in.readString();
		uuid = in.readString();
		major = in.readInt();
		minor = in.readInt();
		batteryLevel = in.readInt();
		device = in.readParcelable(BluetoothDevice.class.getClassLoader());
	}
	/**
	 * The address comes from the BluetoothDevice; uuid stays empty until setUuid is called.
	 */
	protected BeaconDevice(BluetoothDevice device, int major, int minor) {


		this.device = device;
		address = device.getAddress();
		this.major = major;
		this.minor = minor;
	}
	protected void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	protected String getDeviceName() {
		return deviceName;
	}
	public String getUuid() {
		return this.uuid;
	}
	public String getAddress() {
		return this.address;
	}
	public int getBatteryLevel() {
		return this.batteryLevel;
	}
	public int getMajor() {
		return this.major;
	}
	public int getMinor() {
		return this.minor;
	}
	protected void setAddress(String address) {
		this.address = address;
	}
	protected void setBatteryLevel(int level) {
		this.batteryLevel = level;
		
	}
	protected void setMajorValue(int major) {
		this.major = major;
	}
	protected void setMinorValue (int minor) {
		this.minor = minor;
	}
	protected void setUuid(String uuid) {
		this.uuid = uuid;
	}
	// enableSecureConfig locks the beacon with this code and connect unlocks it with the same code
	public void setLockCode(byte[] lockCode) {
		// Stored by reference; computeAccessKey returns null unless it is 16 bytes long.
		this.lockCode = lockCode;
	}
	
	private BluetoothGattCallback createGattCallback() {
		return new GattSession(this);
	}
	/**
	 * Context and listener are replaced on every call, but while a connection is in progress it
	 * returns before opening another, so the new listener receives the running session's events.
	 * autoConnect false makes a direct attempt; retries are handled by GattSession.
	 */
	public void connect(Context context, BeaconConnectionListener connectionListener) {
		this.context = context;
		this.connectionListener = connectionListener;
		if(connecting)
			return;
		connecting = true;
		gattCallback = createGattCallback();
		gatt = device.connectGatt(context, false, gattCallback);
		retryCount = 0;
		
	}
	/**
	 * Clearing connecting lets a later connect open a new connection; the GATT client is closed
	 * only if connect ever created one.
	 */
	public void disconnect() {
		connecting = false;

		if (gatt != null) {

			gatt.close();
		}
	}
	
	/**
	 * Returns the matching characteristic of the first discovered service that has one; with no
	 * client or no discovered services there is nothing to search and the result is null.
	 */
	private BluetoothGattCharacteristic findCharacteristic(String characteristicUUID) {
		if (gatt == null) {
			return null;
		}
		List<BluetoothGattService> services = gatt.getServices();
		
		for(BluetoothGattService service : services){
			
			BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(characteristicUUID));
			if(ch != null) {
				return ch;
			}
		}
		return null;
	}
	
	/**
	 * A missing characteristic is only logged, so no read callback follows and a GattSession read
	 * chain waiting on it stops here.
	 */
	final void readCharacteristic(String characteristicUUID) {
		
		BluetoothGattCharacteristic ch = findCharacteristic(characteristicUUID);
		if (ch == null) {
			Log.d(logTag, "Characteristic not found: " + characteristicUUID);
			return;
		}
		gatt.readCharacteristic(ch);

	}
	
	
	/**
	 * Sets the value on the characteristic and starts the write; the result arrives in
	 * GattSession.onCharacteristicWrite, which may notify listeners and finalize.
	 */
	void writeCharacteristic(String characteristicUUID, byte[] value) {

		BluetoothGattCharacteristic ch = findCharacteristic(characteristicUUID);
		if (ch == null) {
			Log.d(logTag, "Characteristic not found: " + characteristicUUID);
			return;
		}
		ch.setValue(value);
		gatt.writeCharacteristic(ch);
	}
	
	/**
	 * Serializes big-endian: bytes 0 to 7 come from the most significant half, highest byte first,
	 * then bytes 8 to 15 from the least significant half. For a UUID starting 12345678 byte 0 is
	 * 0x12 and byte 1 is 0x34; GattSession parses the read back in the same order.
	 */
	public void setUUID(UUID uuid) {
		
		long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        byte[] uuidBytes = new byte[16];

        uuidBytes[0] = (byte) ((msb >> 56) & 255);
        uuidBytes[1] = (byte) ((msb >> 48) & 255);
        uuidBytes[2] = (byte) ((msb >> 40) & 255);
        uuidBytes[3] = (byte) ((msb >> 32) & 255);
        uuidBytes[4] = (byte) ((msb >> 24) & 255);
        uuidBytes[5] = (byte) ((msb >> 16) & 255);
        uuidBytes[6] = (byte) ((msb >> 8) & 255);
        uuidBytes[7] = (byte) (msb & 255);
        uuidBytes[8] = (byte) ((lsb >> 56) & 255);
        uuidBytes[9] = (byte) ((lsb >> 48) & 255);
        uuidBytes[10] = (byte) ((lsb >> 40) & 255);
        uuidBytes[11] = (byte) ((lsb >> 32) & 255);
        uuidBytes[12] = (byte) ((lsb >> 24) & 255);
        uuidBytes[13] = (byte) ((lsb >> 16) & 255);
        uuidBytes[14] = (byte) ((lsb >> 8) & 255);
        uuidBytes[15] = (byte) (lsb & 255);
		writeCharacteristic("ABCBE138-A00C-6B8E-7D44-4B63A80170C3",uuidBytes);
	}
	
	/**
	 * Encodes the low 16 bits little-endian: 4660 (0x1234) becomes {0x34, 0x12}; higher bits are
	 * dropped, so 70000 is sent as 4464.
	 */
	public void  setMajor(int major){
		
		byte[] b = new byte[2];
		b[0] = (byte) (major & 0xff);
		b[1] = (byte) ((major >> 8) & 0xff);
		
		writeCharacteristic("26B8A2DC-544D-008E-C343-5D8FAC910C6E",b);
	}
	
	/**
	 * Same little-endian 16-bit encoding as setMajor, written to the characteristic GattSession
	 * reads as the minor value.
	 */
	public void  setMinor(int minor){
	
		byte[] b = new byte[2];
	
		b[0] = (byte) (minor & 0xff);
		b[1] = (byte) ((minor >> 8) & 0xff);

		writeCharacteristic("0ACEA172-2A76-69A7-4E49-302ED371F6A8",b);
	}
	
	/**
	 * Keeps only the low byte: -59 becomes 0xC5, which GattSession reads back as the signed value
	 * -59.
	 */
	public void setMeasuredPower(int measuredPower){

		byte[] b = new byte[1];
		b[0] = (byte) (measuredPower & 0xff);

		writeCharacteristic("E205929F-E016-ECBC-024B-62F0658FDACD",b);
	}
	
	/**
	 * Only the low 8 bits are sent, so 300 becomes 44.
	 */
	public void setAdvInterval(long interval){

		byte[] b = new byte[1];
		b[0] = (byte) (interval & 0xff);

		writeCharacteristic("EB1A067C-1F2C-4F9A-99E2-17D003C07E34",b);
	}
	
	/**
	 * Same one-byte truncation as setAdvInterval; when GattSession reads this value back, anything
	 * below 5 is stored as 5.
	 */
	public void setMgmtAdvInterval(long managedInterval){

		byte[] b = new byte[1];
		b[0] = (byte) (managedInterval & 0xff);

		writeCharacteristic("3806A4B1-9BB0-4137-8F2B-31AC46744967",b);
	}

	/**
	 * Writes 16 zero bytes to characteristic 957B3A81-7B13-4063-9C7A-962B19B950A9; GattSession
	 * calls this after successful configuration writes and logs an error if this write fails.
	 */
	final void finalizeConfiguration() {
		byte[] m = new byte[16];
		java.util.Arrays.fill(m, (byte) 0x00);
		writeCharacteristic("957B3A81-7B13-4063-9C7A-962B19B950A9", m);
	}
	
	
	/**
	 * Sends lockCode unchanged; on success GattSession reports onSetManagedAttribute and then
	 * writes {0x01, 0x00} to the lock-state characteristic, and that write's success fires
	 * onEnableSecureConfiguration.
	 */
	public void enableSecureConfig(SecureConfigListener listener) {
		secureConfigListener = listener;
		writeCharacteristic("31AFF97A-EA93-4FF7-AEE2-9808F695EB09", lockCode);
	}
	
	/**
	 * Writes {0x00, 0x00} directly to the lock-state characteristic; its write callback sees a
	 * first byte of 0 and fires onDisableSecureConfiguration.
	 */
	public void disableSecureConfig (SecureConfigListener listener) {
		byte[] data = {(byte) 0x00, (byte) 0x00};
		secureConfigListener = listener;
		writeCharacteristic("DC126B47-5F7B-4233-86B0-790316BD54D9",data);
	}
	
	/**
	 * enablePrivacy and disablePrivacy differ only in the first byte (1 or 0), which GattSession
	 * checks to choose the listener method; the trailing 0x05, 0x00 are sent as they are.
	 */
	public void enablePrivacy(PrivacyListener listener) {
		byte[] data = {(byte) 0x01, (byte) 0x05, (byte) 0x00};
		privacyListener = listener;
		writeCharacteristic("3756D74E-0FAE-4AE0-9531-41281A653DBD", data);
	}
	
	public void disablePrivacy(PrivacyListener listener) {
		byte[] data = {(byte) 0x00, (byte) 0x05, (byte) 0x00};
		privacyListener = listener;
		writeCharacteristic("3756D74E-0FAE-4AE0-9531-41281A653DBD", data);
	}
	
	
    /**
     * Returns null unless all three arrays are 16 bytes long; otherwise it returns the 16-byte MD5
     * of (nonce XOR key), then (nonce XOR lockCode), then lockCode. The equal-length checks also
     * mean xorBytes never returns null here.
     */
    final byte[] computeAccessKey(byte[] nonce, byte[] key, byte[] lockCode) {
    	
    	if (nonce.length != 16) {
    		Log.d(logTag, "Length of nonce is invalid");
    		return null;
    	}
    	if (lockCode.length != 16) {
    		Log.d(logTag, "Length of lockCode is invalid");
    		return null;
    	}
    	if (key.length != 16) {
    		Log.d(logTag, "UUID is invalid");
    		return null;
    	}
    	byte[] a1 = xorBytes(nonce, key);
    	byte[] a2 = xorBytes(nonce, lockCode);
    	try {
        	// Any exception while hashing also yields null, the same as a failed length check.
        	MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(a1, 0, a1.length);
    		md.update(a2, 0, a2.length);
    		md.update(lockCode, 0, lockCode.length);
    		
    		return md.digest();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
	
	/**
	 * XORs position by position; arrays of different lengths give null rather than a partial
	 * result.
	 */
	private byte[] xorBytes(byte[] a1, byte[] a2) {
		
		if (a1.length == a2.length) {
			
			byte result[] = new byte[a1.length];
		
			for (int idx = 0; idx < result.length; idx++) {
				result[idx] = (byte)((a1[idx] ^ a2[idx]) & 0xFF);
			}
			
			return result;
		} else {
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here defines the Parcel layout that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(address);
		out.writeString(uuid);
		out.writeInt(major);
		out.writeInt(minor);
		out.writeInt(batteryLevel);
		out.writeParcelable(device, flags);
	}
}
