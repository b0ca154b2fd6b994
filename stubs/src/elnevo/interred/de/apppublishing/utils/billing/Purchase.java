// Stand-in for the in-app billing helper's Purchase (Google's Play Billing sample code, which the
// app kept in utils.billing; not in the first commit): an owned product.
package elnevo.interred.de.apppublishing.utils.billing;

public class Purchase {

    private final String sku;
    private final long purchaseTime;

    Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
