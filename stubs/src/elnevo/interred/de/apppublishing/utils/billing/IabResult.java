// Stand-in for the in-app billing helper's IabResult (Google's Play Billing sample code, which the
// app kept in utils.billing; not in the first commit): the outcome of a billing operation.
package elnevo.interred.de.apppublishing.utils.billing;

public class IabResult {

    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
