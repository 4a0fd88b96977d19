// Stand-in for the store's billing service (the Play Billing 4 client is not on Maven Central): it
// acts as the store of this device and answers on the main looper. A purchase ends unpaid unless a
// test's own call switches the store to paid or pending; a paid purchase stays owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    // The device's owned, unconsumed purchases, shared by every client.
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid = false;
    private static boolean pending = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is unused here, while the real client binds to the store's service through
        // it.
        return new Builder();
    }

    /**
     * Only a test calls this: while paid, the store takes payment for every purchase.
     */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /**
     * Only a test calls this: while pending, every purchase is made with a payment method that
     * pays later, and it stays pending.
     */
    public static void setPending(boolean pending) {
        BillingClient.pending = pending;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        handler.post(() -> {
            if (connectionState == ConnectionState.CONNECTING) {
                connectionState = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        // Every sku asked for comes back as a product, while the real store returns only the
        // products it knows.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        // This runs whether or not the client is connected, while the real client answers
        // SERVICE_DISCONNECTED; no purchase screen is shown.
        int responseCode = paid || pending ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        List<Purchase> purchases = null;
        if (responseCode == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(sku, params.obfuscatedAccountId, params.obfuscatedProfileId,
                    UUID.randomUUID().toString(), paid ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING);
            if (paid) {
                owned.add(purchase);
            }
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        BillingResult result = new BillingResult(responseCode);
        List<Purchase> bought = purchases;
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // Pending purchases are never listed here, while the real query also returns them in the
        // PENDING state.
        List<Purchase> purchases = new ArrayList<>(owned);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.purchaseToken.equals(params.purchaseToken)) {
                owned.remove(purchase);
                responseCode = BillingResponseCode.OK;
                break;
            }
        }
        BillingResult result = new BillingResult(responseCode);
        handler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // This builds even without a listener or enablePendingPurchases, while the real
            // builder throws IllegalArgumentException.
            return new BillingClient(listener);
        }
    }
}
