// Stand-in for the store's billing service (the Play Billing 4 client is not on Maven Central): one
// product that the store sells.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
