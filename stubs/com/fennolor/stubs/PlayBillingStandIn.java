package com.fennolor.stubs;

import android.app.Activity;

/**
 * Stand-in for Google Play billing (not rebuilt): the purchase is cancelled, unless a test's own
 * call sets it to pay.
 */
public class PlayBillingStandIn {
    private static boolean pays = false;

    public static void setPays(boolean value) {
        pays = value;
    }

    /** The purchase token, or null when the purchase is cancelled. */
    public static String purchase(Activity activity, String productId, String orderNum) {
        return pays ? purchaseToken(productId, orderNum) : null;
    }

    static String purchaseToken(String productId, String orderNum) {
        return "purchase-" + productId + "-" + orderNum;
    }
}
