/*
 * Holds the list of AppBeacon records inside a beacon-list response.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

import java.util.List;

public class Result_content {
    public List<AppBeacon> listBeacons;

    public List<AppBeacon> getListBeacons() {
        return listBeacons;
    }
}
