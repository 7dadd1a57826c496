/*
 * Receives GattSession's connection, failure, attribute-read and attribute-write events; every
 * default does nothing, so subclasses override only what they need.
 */
package app.beacon;

import app.beacon.BeaconDevice.ManagedAttribute;

import java.util.HashMap;

public abstract class BeaconConnectionListener {

	public void onConnectionSuccess() {
	}
	
	public void onConnectionFailure() {
	}
	public void onGetManagedAttributes(HashMap<ManagedAttribute, String> attributes) {
	}
	
	public void onSetManagedAttribute() {
		
	}
	
	
}
