/*
 * Envelope of the beacon-list response: a result string, an error message, and the content holding
 * the listed beacons.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

public class Beacon_list {
    public String result;
    public String error_msg;
    public Result_content result_content;

    public String getResult() {
        return result;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Result_content getResult_content() {
        return result_content;
    }
}
