// Stand-in for the store's billing service (the Play Billing 4 client is not on Maven Central): a paid
// or pending purchase, with its JSON and a signature derived from that JSON.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final AccountIdentifiers accountIdentifiers;
    final String purchaseToken;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;

    Purchase(String sku, String obfuscatedAccountId, String obfuscatedProfileId, String purchaseToken, int purchaseState) {
        skus.add(sku);
        this.purchaseState = purchaseState;
        accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId);
        this.purchaseToken = purchaseToken;
        try {
            originalJson = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId)
                    .put("purchaseState", purchaseState)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            // The signature is a plain SHA-256 digest of the JSON, not the store's RSA signature,
            // so it fails any check against the app's public license key.
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
