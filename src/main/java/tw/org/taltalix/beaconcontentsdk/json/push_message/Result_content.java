/*
 * Push content: its contentType, with lists of products and coupons.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

import java.util.List;

public class Result_content {
    public String contentType;
    public List<Products> products;
    public List<Coupons> coupons;
}
