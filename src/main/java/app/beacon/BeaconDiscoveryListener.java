/*
 * Callback for a discovered BeaconDevice; the default does nothing.
 */
package app.beacon;

public abstract class BeaconDiscoveryListener {
	public void onDiscoveryBeacon(BeaconDevice device) {}
	
}
