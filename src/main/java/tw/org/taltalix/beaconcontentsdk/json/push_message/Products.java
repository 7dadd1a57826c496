/*
 * One product from a push-message response, filled by Gson through its public fields; the setters
 * only assign. The two prices, the quantity and the surplus are Number, and discount is a String.
 * Dates and the photo URL stay as the server's strings, unparsed.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

public class Products {
    public String sellerName;
    public String sellerDescription;
    public String productBriefDescription;
    public String productDetailDescription;
    public String others;
    /**
     * Prices are boxed Numbers, so a missing price stays null rather than reading as 0.
     */
    public Number originPrice;
    public Number sellPrice;
    /**
     * A String, unlike the numeric prices, so whatever text the server sends is kept unchanged.
     */
    public String discount;
    public Number quantity;
    public Number surplus;
    public String photoUrl;
    /**
     * The validity window is stored as two raw strings; no ordering between them is checked.
     */
    public String validStartDate;
    public String validEndDate;

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setProductBriefDescription(String productBriefDescription) {
        this.productBriefDescription = productBriefDescription;
    }

    public void setProductDetailDescription(String productDetailDescription) {
        this.productDetailDescription = productDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setOriginPrice(Number originPrice) {
        this.originPrice = originPrice;
    }

    public void setSellPrice(Number sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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
