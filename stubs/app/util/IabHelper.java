// Stand-in for the store's in-app billing service: there is no store here, so the premium item is
// never owned and every purchase answers unpaid.
package app.util;

import android.content.Context;

public class IabHelper {

    /** The store's broadcast after the user's purchases change. */
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public IabHelper(Context context) {
    }

    public boolean isPremiumOwned() {
        return false;
    }

    public void purchasePremium() throws ResultException {
        throw new ResultException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable: the purchase was not completed");
    }
}
