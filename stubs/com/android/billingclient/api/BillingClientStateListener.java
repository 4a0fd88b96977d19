// Stand-in for the store's billing service (the Play Billing 4 client is not on Maven Central): the
// listener of one kind of answer.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
