/*
 * Stand-in for the Play Billing library's SkuDetails. The Play Store that the real library talks to is not
 * on these machines; the stand-in connects and answers unpaid: no purchases, and the purchase flow
 * ends cancelled.
 */
package com.android.billingclient.api;

/**
 * What the stand-in answers for an asked sku: no price is to be had here.
 */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " (" + type + "), price not available";
    }
}
