/*
 * Receives the Android GATT callbacks for one BeaconDevice and drives it through a fixed sequence
 * by reading and changing the device's package-private fields. A successful connection starts
 * service discovery, which starts a chain of reads: each read handler stores its value in
 * device.attributes and issues the next read, so only one read is pending at a time. After the
 * lock state has been read, the map goes to onGetManagedAttributes, and the last two reads feed
 * computeAccessKey, whose result is written back. Successful configuration writes notify listeners
 * and then call finalizeConfiguration, and failed connections are retried up to five times before
 * onConnectionFailure.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.beacon.BeaconDevice.ManagedAttribute;

import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

class GattSession extends BluetoothGattCallback {
	/**
	 * The beacon whose fields this callback reads and updates; a new session is created on each
	 * connect that opens a connection.
	 */
	final BeaconDevice device;
	
	GattSession(BeaconDevice device) {
		this.device = device;
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt _gatt,
			final int status, final int newState) {

		// Any non-success status, and any state other than CONNECTED, counts as a failure and
		// leads to a retry or to giving up.
		boolean restart = false;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (device.connectionListener != null) {
					// Success is reported before discovery starts, so the listener hears of it
					// before any attribute has been read.
					device.connectionListener.onConnectionSuccess();
				}
				_gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				restart = true;
			} else {
				restart = true;
			}
		} else {
			restart = true;
		}

		if (restart) {
			// Example: with retryCount at 4 a failure is still retried and raises the count to 5;
			// the next failure goes to the else branch, disconnects and reports
			// onConnectionFailure.
			if (device.retryCount < 5) {

				Log.d("+++", "retry");
				if (device.gatt != null) {
					device.gatt.close();
				}
				// turn the Bluetooth adapter off and let a delayed task handle the restart
				BluetoothAdapter adapter = BluetoothAdapter
						.getDefaultAdapter();
				if (adapter.isEnabled()) {
					adapter.disable();
					final Timer timer = new Timer();
					// The task runs once after 1500 ms and receives this session, the adapter and
					// its own Timer.
					timer.schedule(new AdapterResetTask(this, adapter, timer), 1500);
				}
				// The attempt is counted even when the adapter was already off and no task was
				// scheduled.
				device.retryCount++;
			} else {
				Log.d("+++", "Max retry count!!");
				device.disconnect();
				if (device.connectionListener != null) {
					device.connectionListener.onConnectionFailure();
				}
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Resetting the flag and the map on each discovery restarts the read chain from the UUID
		// characteristic, even if an earlier discovery finished it.
		device.initialized = false;
		device.attributes = new HashMap<ManagedAttribute, String>();
		device.readCharacteristic("ABCBE138-A00C-6B8E-7D44-4B63A80170C3");
	}
	

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		byte[]value = characteristic.getValue();

		// A failed read or a null value is only logged, so the chain stops there and
		// onGetManagedAttributes is not called for this discovery.
		if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
			// The key and nonce branches come first, so they handle those two reads whatever the
			// value of initialized.
			if ( characteristic.getUuid().compareTo(UUID.fromString("85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED")) == 0) {
				
				device.key = value;
				device.readCharacteristic("F94E54B3-E2EF-49F0-9EAB-31C478AECA04");
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
				
				// With no lock code or no key, no access key is written, but initialized still
				// becomes true, which ends the chain.
				if (device.lockCode != null && device.key != null) {
					
					byte[] acceptKey = device.computeAccessKey(value, device.key, device.lockCode);
					device.writeCharacteristic("F94E54B3-E2EF-49F0-9EAB-31C478AECA04", acceptKey);
				}
				device.initialized = true;
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("ABCBE138-A00C-6B8E-7D44-4B63A80170C3")) == 0) {
		    
		        // Rebuilds the UUID in the byte order setUUID writes; %02X prints a negative byte
		        // as its unsigned value, for example (byte) 0xC5 as C5, so each byte gives exactly
		        // two digits.
		        UUID uuid = UUID.fromString(String.format(
		                                  "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",

		                                                 value[0], value[1], value[2],  value[3],
		                                                 value[4], value[5], value[6],  value[7],
		                                                 value[8], value[9], value[10], value[11],
		                                                 value[12], value[13], value[14], value[15]));

		        device.attributes.put(ManagedAttribute.BEACON_UUID, uuid.toString());
		        // A read leads to the next one only during the chain; a later read of this
		        // characteristic only updates the map.
		        if (device.initialized == false) {
		        	device.readCharacteristic("26B8A2DC-544D-008E-C343-5D8FAC910C6E");
		        }
		        
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("26B8A2DC-544D-008E-C343-5D8FAC910C6E")) == 0) {
		        
		        // Little-endian, the reverse of setMajor: {0x34, 0x12} gives 4660, and masking
		        // both bytes keeps the result between 0 and 65535.
		        int major = ((value[1] & 0xff) << 8) | (value[0] & 0xff);
		        device.attributes.put(ManagedAttribute.BEACON_MAJOR, 
		        		String.format("%d",  major));
		        if (device.initialized == false) {
		        	device.readCharacteristic("0ACEA172-2A76-69A7-4E49-302ED371F6A8");
		        }
		        
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("0ACEA172-2A76-69A7-4E49-302ED371F6A8")) == 0) {
		        
		        // Same little-endian decoding as the major value: {0x01, 0x00} gives 1.
		        int minor = ((value[1] & 0xff) << 8) | (value[0] & 0xff);
		        device.attributes.put(ManagedAttribute.BEACON_MINOR,
		        		String.format("%d",  minor));
		        if (device.initialized == false) {
		        	device.readCharacteristic("E205929F-E016-ECBC-024B-62F0658FDACD");
		        }
		        
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("E205929F-E016-ECBC-024B-62F0658FDACD")) == 0) {
		        
		        // Kept as a signed byte, so 0xC5 is stored as "-59".
		        byte measuredPower = value[0];
		        device.attributes.put(ManagedAttribute.BEACON_MEASURED_POWER,
		        		String.format("%d",  measuredPower));
		        
		        if (device.initialized == false) {
		        	device.readCharacteristic("EB1A067C-1F2C-4F9A-99E2-17D003C07E34");
		        }
			} else if (characteristic.getUuid().compareTo(UUID.fromString("EB1A067C-1F2C-4F9A-99E2-17D003C07E34")) == 0) {
				// Masked to an unsigned value, so 0xC8 gives 200, not -56.
				int advInterval = value[0] & 0xff;
		        device.attributes.put(ManagedAttribute.BEACON_ADV_INTERVAL,
		        		String.format("%d",  advInterval));
		        
		        if (device.initialized == false) {
		        	device.readCharacteristic("3806A4B1-9BB0-4137-8F2B-31AC46744967");
		        }
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("3806A4B1-9BB0-4137-8F2B-31AC46744967")) == 0) {
		    	// Clamped before storing, so a read value of 3 is stored as "5".
		    	int managedAdvInterval = value[0] & 0xff;
		    	//valid range from 5 to 255
		    	if (managedAdvInterval < 5) {
		    		managedAdvInterval = 5;
		    	}
		    	if (managedAdvInterval > 255) {
		    		managedAdvInterval = 255;
		    	}
				device.attributes.put(ManagedAttribute.BEACON_MGMT_ADV_INTERVAL,
						String.format("%d",  managedAdvInterval));
		         if (device.initialized == false) {
		
		        	 // When service 6F05B178-9AE2-48CA-95B5-34C5FAF531B3 is absent the privacy
		        	 // read is skipped, and BEACON_PRIVACY_CONTROL never appears in the map.
		        	 if (gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3")) != null) {
	        			device.readCharacteristic("3756D74E-0FAE-4AE0-9531-41281A653DBD");
	        		 } else {
		        		device.readCharacteristic("DC126B47-5F7B-4233-86B0-790316BD54D9");
	        		 }
		         	
			    }
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("3756D74E-0FAE-4AE0-9531-41281A653DBD")) == 0) {
		    	// The first byte is stored as a signed decimal value.
		    	byte privacy = value[0];
		    	
		    	device.attributes.put(ManagedAttribute.BEACON_PRIVACY_CONTROL,
						String.format("%d",  privacy));
		         if (device.initialized == false) {
		
		        	device.readCharacteristic("DC126B47-5F7B-4233-86B0-790316BD54D9");
			    }
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("DC126B47-5F7B-4233-86B0-790316BD54D9")) == 0) {
		
		        // {0x01, 0x00}, the bytes written after enableSecureConfig succeeds, reads as 1,
		        // and {0x00, 0x00} reads as 0.
		        int lockState = (value[1] << 8) | value[0];
		        device.attributes.put(ManagedAttribute.BEACON_LOCK_STATE, 
		        		String.format("%d",  lockState));
		        if (device.initialized == false) {
		        	if (device.connectionListener != null) {
		        		// The map is handed over before the key and access-key steps, so every
		        		// attribute has been read but the unlock has not run yet.
		        		device.connectionListener.onGetManagedAttributes(device.attributes);
		        	}
		        	device.readCharacteristic("85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED");
		        }
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED")) == 0) {
				
				device.key = value;
		        if (device.initialized == false) {
		        	device.readCharacteristic("F94E54B3-E2EF-49F0-9EAB-31C478AECA04");
		        }
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
				if (device.initialized == false) {
					if (device.lockCode != null && device.key != null) {
						
						byte[] acceptKey = device.computeAccessKey(value, device.key, device.lockCode);
						device.writeCharacteristic("F94E54B3-E2EF-49F0-9EAB-31C478AECA04", acceptKey);
						device.initialized = true;
					}
				}
			} else {
			System.out.println(String.format("No action for ch: %s ",
					characteristic.getUuid().toString()));
			}
		} else {
			Log.d("+++", "Read Characteristic Fail");
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		// Holds the bytes that were set for this write, so the lock-state and privacy branches
		// test the first byte this app sent.
		byte[] value = characteristic.getValue();

		Log.d("+++", "onCharacteristicWrite status:" + status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Lock code accepted: reports a set attribute, then writes {0x01, 0x00} to the
			// lock-state characteristic, and that write's success is handled in a branch below.
			if ( characteristic.getUuid().compareTo(UUID.fromString("31AFF97A-EA93-4FF7-AEE2-9808F695EB09")) == 0) {
		
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}

				byte[] data = {(byte) 0x01, (byte) 0x00};
				device.writeCharacteristic("DC126B47-5F7B-4233-86B0-790316BD54D9", data);

			} else if ( characteristic.getUuid().compareTo(UUID.fromString("F94E54B3-E2EF-49F0-9EAB-31C478AECA04")) == 0) {
				// The access key written by the read chain was accepted; onUnLockBeacon fires only
				// if a secure-config listener was set earlier.
				Log.d("+++", "onCharacteristicWrite: access key");
				if (device.secureConfigListener != null) {
					device.secureConfigListener.onUnLockBeacon();
				}
				device.finalizeConfiguration();
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("DC126B47-5F7B-4233-86B0-790316BD54D9")) == 0) {
				// only handled when a secure configuration listener is set
				if (device.secureConfigListener != null) {
				    // A first byte of 1 means enable and 0 means disable; any other first byte
				    // notifies nobody but still finalizes.
				    if (value[0] == (byte) (0x01) ) {
				    	device.secureConfigListener.onEnableSecureConfiguration(); 
				    } else if (value[0] == (byte)(0) ) {
				    	device.secureConfigListener.onDisableSecureConfiguration(); 
				    }
				    device.finalizeConfiguration();
				}
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("3756D74E-0FAE-4AE0-9531-41281A653DBD")) == 0) {
				// When service 6F05B178-9AE2-48CA-95B5-34C5FAF531B3 is absent, nothing happens,
				// not even finalizeConfiguration.
				if (gatt.getService(UUID.fromString("6F05B178-9AE2-48CA-95B5-34C5FAF531B3")) != null) {
					if (device.privacyListener != null) {
						if (value[0] == (byte) (0x01) ) {
					    	device.privacyListener.onEnablePrivacyControl(); 
					    } else if (value[0] == (byte)(0) ) {
					    	device.privacyListener.onDisablePrivacyControl(); 
					    }
					}
				    device.finalizeConfiguration();
				}

			} else if ( characteristic.getUuid().compareTo(UUID.fromString("ABCBE138-A00C-6B8E-7D44-4B63A80170C3")) == 0) {
				// This branch and the five after it handle the plain setters in the same way:
				// report the write, then finalize.
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
		    } else if ( characteristic.getUuid().compareTo(UUID.fromString("26B8A2DC-544D-008E-C343-5D8FAC910C6E")) == 0) {
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
		    } else if ( characteristic.getUuid().compareTo(UUID.fromString("0ACEA172-2A76-69A7-4E49-302ED371F6A8")) == 0) {
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
		    } else if ( characteristic.getUuid().compareTo(UUID.fromString("E205929F-E016-ECBC-024B-62F0658FDACD")) == 0) {
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
		    } else if (characteristic.getUuid().compareTo(UUID.fromString("EB1A067C-1F2C-4F9A-99E2-17D003C07E34")) == 0) {
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
			} else if ( characteristic.getUuid().compareTo(UUID.fromString("3806A4B1-9BB0-4137-8F2B-31AC46744967")) == 0) {
				if (device.connectionListener != null) {
					device.connectionListener.onSetManagedAttribute();
				}
				device.finalizeConfiguration();
		    }  
		
		} else {
			// Only a failed finalize write is logged; failed writes of other characteristics reach
			// no listener.
			if ( characteristic.getUuid().compareTo(UUID.fromString("957B3A81-7B13-4063-9C7A-962B19B950A9")) == 0) {
				Log.e(device.logTag, "finalizing configuration is fail");
			}
		}
	}

	/**
	 * Change notifications are ignored.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
	}
}
