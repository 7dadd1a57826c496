/*
 * The record of one beacon, read and written with Gson. When the service reports a beacon, uuid
 * holds its "major-minor" pair, as in "1001-21".
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

public class AppBeacon {
    public String beaconID;
    public String uuid;
    public Integer major;
    public Integer minor;

    public String getBeaconID() {
        return beaconID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }
}
