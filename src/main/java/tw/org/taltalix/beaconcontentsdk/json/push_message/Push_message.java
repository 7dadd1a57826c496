/*
 * Response of BeaconContent.beaconContent; result_content carries the products or coupons.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Push_message {
    public String resource;
    public String method;
    public String result;
    public String error_msg;
    public Result_content result_content;

    public String getResource() {
        return resource;
    }
}
