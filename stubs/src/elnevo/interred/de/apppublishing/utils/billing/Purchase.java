// Stand-in for the in-app billing helper's Purchase (Google's Play Billing sample code, which the
// app kept in utils.billing; not in the first commit): an owned product (the stand-in store reports none).
package elnevo.interred.de.apppublishing.utils.billing;

public class Purchase {

    private long purchaseTime;

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
