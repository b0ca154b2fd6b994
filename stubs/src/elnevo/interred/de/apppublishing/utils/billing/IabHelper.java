// Stand-in for the in-app billing helper IabHelper (Google's Play Billing sample code, which the
// app kept in utils.billing; not in the first commit). There is no store here, so it answers
// unpaid: setup succeeds, the inventory holds no purchase, nothing is consumed. Results arrive
// on the main thread after the call has returned, as from the store.
package elnevo.interred.de.apppublishing.utils.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every listener is called later through the main-thread Handler; only inventory queries and
 * consumes hold the single async flag, which is cleared just before their listener runs, so a
 * second one started earlier throws.
 */
public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /**
     * Both arguments are ignored; the library's helper keeps them to bind the billing service and
     * check signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    results.add(new IabResult(BILLING_RESPONSE_RESULT_OK));
                }
                flagEndAsync();
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /** There is no store to pay in: the purchase flow ends unpaid (as cancelled by the user). */
    public void launchPurchaseFlow(android.app.Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Unlike the library, this sets no async flag and starts no store activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
            }
        });
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
