package com.fennolor.stubs;

import android.app.Activity;

/**
 * Stand-in for Google Play billing (not rebuilt): the purchase is cancelled. It has no setter: only
 * test code may switch it to pay.
 */
public class PlayBillingStandIn {
    private static boolean pays = false;

    /** The purchase token, or null when the purchase is cancelled. */
    public static String purchase(Activity activity, String productId, String orderNum) {
        return pays ? purchaseToken(productId, orderNum) : null;
    }

    static String purchaseToken(String productId, String orderNum) {
        return "purchase-" + productId + "-" + orderNum;
    }
}
