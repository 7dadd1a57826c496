/*
 * One coupon from a push-message response, filled by Gson through its public fields; the setters
 * only assign and check nothing. The seller and coupon texts, the photo URL and the validity dates
 * all stay plain strings. The two counts are typed as Number, so their JSON values are kept
 * without being forced into int.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Coupons {
    public String sellerName;
    public String sellerDescription;
    public String couponBriefDescription;
    public String couponDetailDescription;
    public String others;
    /**
     * A boxed Number, so a count missing from the JSON stays null instead of becoming 0.
     */
    public Number quantity;
    public Number surplus;
    public String photoUrl;
    /**
     * Dates are kept exactly as the server sent them; nothing in this class parses or compares
     * them.
     */
    public String validStartDate;
    public String validEndDate;

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setCouponBriefDescription(String couponBriefDescription) {
        this.couponBriefDescription = couponBriefDescription;
    }

    public void setCouponDetailDescription(String couponDetailDescription) {
        this.couponDetailDescription = couponDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setQuantity(Number quantity) {
        this.quantity = quantity;
    }

    public void setSurplus(Number surplus) {
        this.surplus = surplus;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }
}
