/*
 * Stand-in for the app store's billing service, which cannot run here. It answers "not purchased"
 * unless a test's own call sets the answer, makes no key and checks none.
 */
package store;

import android.content.Context;
import android.content.Intent;

public class BillingStandIn {
    /** The broadcast the store sends when the user's purchases change. */
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    public static final int OK = 0;

    private static boolean purchased = false;
    private static int responseCode = OK;

    public static class Result {
        public final int responseCode;
        public final boolean purchased;

        Result(int responseCode, boolean purchased) {
            this.responseCode = responseCode;
            this.purchased = purchased;
        }
    }

    /** Asks for the full package; publicKey is the key the store signs its answers with. */
    public static Result queryPurchases(String publicKey) {
        return new Result(responseCode, responseCode == OK && purchased);
    }

    /** For tests only: sets the store's answer and sends its purchases-updated broadcast. */
    public static void setPurchased(Context context, boolean value) {
        purchased = value;
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED));
    }

    /** For tests only: makes the next queries fail with this code (OK to answer again). */
    public static void setResponseCode(int code) {
        responseCode = code;
    }
}
