// Stand-in for the store's billing service (the Play Billing 4 client is not on Maven Central): the
// response code of one request.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
