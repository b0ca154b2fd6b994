// Stand-in for the in-app billing helper's Inventory (Google's Play Billing sample code, which the
// app kept in utils.billing; not in the first commit): the purchases the user owns (none: the stand-in store answers unpaid).
package elnevo.interred.de.apppublishing.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
