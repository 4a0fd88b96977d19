/*
 * Connects a Unity game to Google Play Billing for one-time in-app products: buying a product,
 * consuming a purchase token, and handing purchases that were never consumed back to the game.
 * PaySdk and ConsumePaySdk check their arguments and post messages to a main-looper Handler, which
 * calls pay or consumePay. While the billing client is not connected, those requests wait in
 * actionMap and a connection is started; onBillingSetupFinished then queries owned purchases and
 * replays the waiting requests through handleWaitingPay. A purchase goes through payInternal,
 * skuDetailsResponseListener, launchBilling and purchasesUpdatedListener, with curPayAction
 * holding the purchase in flight. Results end in onPaySuccess, onPayFail, onConsumeSuccess or
 * onConsumeFail, which call SdkBridge.UnitySendMessage and, on failure, show a toast and remove
 * the touch-blocking mask that PaySdk put up.
 */
package com.tortemex.googlesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tortemex.sdkbase.ActivityLifeCycle;
import com.tortemex.sdkbase.SdkBridge;
import com.tortemex.sdkbase.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity field used for the client, toasts and the mask is not declared here, so it comes
 * from ActivityLifeCycle. Each instance holds its own client, queues and purchase in flight.
 */
public class GooglePayPlugin extends ActivityLifeCycle {

    private static final String TAG = "[GooglePayPlugin]";

    /**
     * The what codes of mHandler messages, one for each kind of work that must run on the main
     * looper.
     */
    private static final int MSG_PAY = 101;
    private static final int MSG_CONSUME_PAY = 102;
    private static final int MSG_TOAST = 103;
    private static final int MSG_SHOW_MASK = 104;
    private static final int MSG_HIDE_MASK = 105;

    /**
     * Failure categories that pick the toast text in onPayFail. PAY_OK does not mean success:
     * passed as errorCode, it tells onPayFail to derive the category from the billing response
     * code.
     */
    private static final int PAY_OK = 0;
    private static final int PAY_ERROR = 1;
    private static final int PAY_ERROR_PAYING = 2;
    private static final int PAY_ERROR_SERVICE_TIMEOUT = 3;
    private static final int PAY_ERROR_USER_CANCELED = 4;
    private static final int PAY_ERROR_PRODUCT_DATA_ERROR = 5;
    private static final int PAY_ERROR_NOT_SUPPORTED = 6;

    /**
     * Goes through mHandler, so the Toast is always made on the main looper whatever thread calls
     * this. The text travels in a map under "content", which the MSG_TOAST case reads back.
     */
    private void showToast(String content) {
        Message msg = mHandler.obtainMessage(MSG_TOAST);
        HashMap<String, Object> map = new HashMap<>();
        map.put("content", content);
        msg.obj = map;
        msg.sendToTarget();
    }

    /**
     * Full-screen clickable overlay, made on first use and then reused. Because it is clickable
     * and drawn over the content, it takes the touches meant for the game while a purchase is
     * under way. It is on screen exactly while it has a parent.
     */
    private FrameLayout mMaskFrameLayout = null;

    /**
     * Posted rather than done here, because adding views must happen on the main thread and PaySdk
     * calls this from wherever Unity calls it.
     */
    private void showMaskView() {
        mHandler.obtainMessage(MSG_SHOW_MASK).sendToTarget();
    }

    /**
     * Runs from the MSG_SHOW_MASK case. With no activity, nothing is built or shown.
     */
    private void showMaskViewInternal() {
        if (activity == null) {
            return;
        }
        if (mMaskFrameLayout == null) {
            mMaskFrameLayout = new FrameLayout(activity);
            mMaskFrameLayout.setClickable(true);
        }

        // A View can have only one parent, so a mask that is already shown stays as it is.
        if (mMaskFrameLayout.getParent() != null) {
            return;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // addContentView adds the mask on top of the existing content, filling it in both
        // directions.
        activity.addContentView(mMaskFrameLayout, params);
    }

    private void hideMaskView() {
        mHandler.obtainMessage(MSG_HIDE_MASK).sendToTarget();
    }

    /**
     * Both early returns make hiding repeatable: with no mask, or one already detached, nothing
     * happens, so every failure and success path can call hideMaskView without checking first.
     */
    private void hideMaskViewInternal() {
        if (mMaskFrameLayout == null) {
            return;
        }
        if (mMaskFrameLayout.getParent() == null) {
            return;
        }
        ((ViewGroup) mMaskFrameLayout.getParent()).removeView(mMaskFrameLayout);
    }

    /**
     * Built by InitBillingClient and rebuilt by onCreate. Methods that touch it directly, other
     * than the listeners, call InitBillingClient first or check for null.
     */
    private BillingClient billingClient;

    /**
     * Bound to the main looper, so pay, consume, toast and mask work all run on the UI thread in
     * the order they were posted. Each sender stores a HashMap in msg.obj with the keys its case
     * reads, and the unchecked casts depend on that.
     */
    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PAY:
                    HashMap<String, Object> payArgs = (HashMap<String, Object>) msg.obj;
                    String productId = (String) payArgs.get("productId");
                    String cpOrderId = (String) payArgs.get("cpOrderId");
                    pay(productId, cpOrderId);
                    break;
                case MSG_CONSUME_PAY:
                    HashMap<String, Object> consumePayArgs = (HashMap<String, Object>) msg.obj;
                    String purchaseToken = (String) consumePayArgs.get("purchaseToken");
                    consumePay(purchaseToken);
                    break;
                case MSG_TOAST:
                    HashMap<String, Object> args = (HashMap<String, Object>) msg.obj;
                    String content = (String) args.get("content");
                    Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
                    break;
                case MSG_SHOW_MASK:
                    showMaskViewInternal();
                    break;
                case MSG_HIDE_MASK:
                    hideMaskViewInternal();
                    break;
            }
        }
    };

    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // A dropped connection is restored here only when requests are waiting. Otherwise the
            // next pay or consume that finds the client disconnected starts a connection itself.
            if (hasWaitingPay()) {
                checkConnectState();
            }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            Log.e(TAG, "onBillingSetupFinished    " + responseCode);
            // On connect, owned purchases are queried so that purchases never consumed reach Unity
            // as OnLastPaySuccess. The query is asynchronous, so the waiting consumes and pay are
            // replayed without waiting for its result.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if(billingClient != null){
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
                }
                handleWaitingPay();
            } else {
                // Any setup failure, BILLING_UNAVAILABLE or another, fails the queued pay, as
                // connecting again at once would only fail again. The next request starts a new
                // connection.
                // Order matters. handleWaitingPay runs any queued pay, which sets curPayAction.
                // Without that, onPayFail would return early and Unity would get no OnPayFail.
                if (hasWaitingPay()) { // 支付失败，通知unity
                    handleWaitingPay();
                    onPayFail(responseCode);
                }
            }
        }
    };

    /**
     * Second step of a purchase, after payInternal asked for the details of curPayAction's
     * product. It launches the flow only for details whose SKU equals that productId. For example,
     * asking for "gem_100" and receiving only "gem_500" ends in PAY_ERROR_PRODUCT_DATA_ERROR.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
            int responseCode = billingResult.getResponseCode();
            // A query that did not succeed has its code mapped to a category inside onPayFail.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                onPayFail(responseCode);
                return;
            }

            if (skuDetails == null || skuDetails.isEmpty()) {
                onPayFail(responseCode, PAY_ERROR_PRODUCT_DATA_ERROR);
                return;
            }
            // If curPayAction was cleared while the query ran, nothing matches, and the onPayFail
            // call below returns at once because no action is current.
            if (curPayAction != null) {
                for (SkuDetails details : skuDetails) {
                    if (details.getSku().equals(curPayAction.getProductId())) {
                        launchBilling(details);
                        return;
                    }
                }
            }
            onPayFail(responseCode, PAY_ERROR_PRODUCT_DATA_ERROR);
        }
    };

    /**
     * Receives queries made after connecting and after ITEM_ALREADY_OWNED. A failed query is
     * dropped with no callback to Unity.
     */
    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            onQueryPurchasesSuccess(list);
        }
    };

    /**
     * Registered on the client in InitBillingClient, so it receives the outcome of every billing
     * flow started by launchBilling, as well as purchase updates the library reports to the
     * listener.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // ITEM_ALREADY_OWNED means an earlier purchase of this product was never consumed.
                // Querying again sends it to Unity as OnLastPaySuccess so it can be consumed,
                // while this pay still fails below.
                if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && billingClient != null){
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
                }
                // 返回的交易中有当前充值订单时才通知失败
                if (purchases == null || purchases.isEmpty() || curPayAction == null) {
                    onPayFail(responseCode);
                    return;
                }
                int size = purchases.size();
                for (int i = 0; i < size; i++) {
                    Purchase purchase = purchases.get(i);
                    if (purchase == null) {
                        continue;
                    }
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    ArrayList<String> skus = purchase.getSkus();
                    int skuSize = skus.size();
                    for (int j = 0; j < skuSize; j++) {
                        String sku = skus.get(j);
                        // launchBilling sets cpOrderId as both the account id and the profile id,
                        // so either one can identify the order.
                        if (curPayAction.isSame(GooglePayAction.ACTION_TYPE_PAY, sku, accountIdentifiers.getObfuscatedAccountId())) {
                            onPayFail(responseCode);
                            return;
                        } else if (curPayAction.isSame(GooglePayAction.ACTION_TYPE_PAY, sku, accountIdentifiers.getObfuscatedProfileId())) {
                            onPayFail(responseCode);
                            return;
                        }
                    }
                }
                // No returned purchase matched: nothing reaches Unity, curPayAction stays set and
                // the mask stays shown.
                return;
            }

            // A pending purchase (a deferred payment method) is not paid yet: the pay fails as
            // still paying, and the purchase reaches Unity as OnLastPaySuccess once it is paid.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        onPayFail(responseCode, PAY_ERROR_PAYING);
                        return;
                    }
                }
            }
            // OK with no pending purchase: every returned purchase goes to Unity, as OnPaySuccess
            // or OnLastPaySuccess depending on whether it matches curPayAction.
            onPaySuccess(purchases);
        }
    };

    /**
     * OK reports success. ITEM_NOT_OWNED, or any other code while the client is still connected,
     * reports failure. Otherwise the consume goes back through consumePay, which queues it until
     * the client connects again.
     */
    private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                onConsumeSuccess(purchaseToken);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED || isConnectState()) {
                onConsumeFail(purchaseToken);
            } else {
                consumePay(purchaseToken);
            }
        }
    };

    /**
     * Requests made while disconnected, listed under ACTION_TYPE_PAY or ACTION_TYPE_CONSUME. Each
     * list is created on first use and emptied, not removed, when handleWaitingPay replays it.
     */
    private HashMap<Integer, ArrayList<GooglePayAction>> actionMap = new HashMap<>();
    /**
     * The purchase in flight. payInternal sets it; onPaySuccess clears it on a matching purchase
     * and onPayFail clears it when clearAction is set. While it is set, pay drops new requests.
     */
    private GooglePayAction curPayAction = null;


    /**
     * One waiting or current request. A pay fills productId and cpOrderId; a consume fills only
     * purchaseToken. The unused fields stay null.
     */
    private class GooglePayAction {
        public static final int ACTION_TYPE_NONE = 0;
        public static final int ACTION_TYPE_PAY = 1;
        public static final int ACTION_TYPE_CONSUME = 2;
        private int actionType = ACTION_TYPE_NONE;
        private String productId;
        private String cpOrderId;
        private String purchaseToken;

        public GooglePayAction(int actionType, String productId, String cpOrderId, String purchaseToken) {
            this.actionType = actionType;
            this.productId = productId;
            this.cpOrderId = cpOrderId;
            this.purchaseToken = purchaseToken;
        }

        public int getActionType() {
            return actionType;
        }

        public String getProductId() {
            return productId;
        }

        public String getCpOrderId() {
            return cpOrderId;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        public boolean isSame(int actionType) {
            if (actionType == ACTION_TYPE_NONE) {
                return true;
            }
            return false;
        }

        /**
         * Used by consumePay to skip a token already waiting in the queue.
         */
        public boolean isSame(int actionType, String purchaseToken) {
            if (actionType != ACTION_TYPE_CONSUME) {
                return false;
            }
            if (this.purchaseToken.equals(purchaseToken)) {
                return true;
            }
            return false;
        }

        /**
         * True when ACTION_TYPE_PAY is passed and both strings equal this action's. Used both to
         * drop duplicate pays and to match returned purchases against curPayAction.
         */
        public boolean isSame(int actionType, String productId, String cpOrderId) {
            if (actionType != ACTION_TYPE_PAY) {
                return false;
            }
            if (this.productId.equals(productId) && this.cpOrderId.equals(cpOrderId)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds the client once and does not connect it. The billing library requires
     * enablePendingPurchases before build. Pending purchases are then delivered too, which is why
     * onPurchasesUpdated and onQueryPurchasesSuccess check for PENDING.
     */
    private void InitBillingClient() {
        if (billingClient != null) {
            return;
        }
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Only reports the state and never starts a connection, unlike checkConnectState.
     */
    private boolean isConnectState() {
        InitBillingClient();
        return billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    /**
     * Starts a connection only when the client is neither connected nor connecting, so calls made
     * while a connection is under way don't start a second one. Returns true only when already
     * connected, in which case the caller can go ahead at once.
     */
    private boolean checkConnectState() {
        InitBillingClient();
        // 连接到Google服务
        int connectState = billingClient.getConnectionState();
        if (connectState != BillingClient.ConnectionState.CONNECTED) {
            if (connectState != BillingClient.ConnectionState.CONNECTING) {
                billingClient.startConnection(billingClientStateListener);
            }
            return false;
        }
        return true;
    }


    /**
     * True when at least one consume or pay is waiting. onBillingServiceDisconnected uses it to
     * decide whether to reconnect, and the setup-failure branch to decide whether to report.
     */
    private boolean hasWaitingPay() {
        if ((actionMap.containsKey(GooglePayAction.ACTION_TYPE_PAY) && !actionMap.get(GooglePayAction.ACTION_TYPE_PAY).isEmpty())
                || (actionMap.containsKey(GooglePayAction.ACTION_TYPE_CONSUME) && !actionMap.get(GooglePayAction.ACTION_TYPE_CONSUME).isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Consumes run first, each one replayed. For pays, only the newest waiting request runs and
     * the older ones are dropped without a callback: a queue of [A, B] runs B. Both lists are
     * emptied afterwards.
     */
    private void handleWaitingPay() {
        // 处理未完成的订单消耗
        if (actionMap.containsKey(GooglePayAction.ACTION_TYPE_CONSUME)) {
            ArrayList<GooglePayAction> actions = actionMap.get(GooglePayAction.ACTION_TYPE_CONSUME);
            if (!actions.isEmpty()) {
                for (GooglePayAction action : actions) {
                    consumePayInternal(action);
                }
                actions.clear();
            }
        }
        // 处理未下单
        if (actionMap.containsKey(GooglePayAction.ACTION_TYPE_PAY)) {
            ArrayList<GooglePayAction> actions = actionMap.get(GooglePayAction.ACTION_TYPE_PAY);
            if (!actions.isEmpty()) {
                GooglePayAction action = actions.get(actions.size() - 1);
                if(action != null){
                    payInternal(action);
                }
                actions.clear();
            }
        }
    }


    /**
     * While a purchase is current, a new request returns here with no callback to Unity.
     * Disconnected requests wait in the ACTION_TYPE_PAY list, skipping any with the same productId
     * and cpOrderId, and the connection is started. A connected client goes straight to
     * payInternal.
     */
    private void pay(String productId, String cpOrderId) {
        if (curPayAction != null) {
            return;
        }
        GooglePayAction action = new GooglePayAction(GooglePayAction.ACTION_TYPE_PAY, productId, cpOrderId, null);
        //没有连接到Google服务
        if (!isConnectState()) {
            ArrayList<GooglePayAction> actions;
            if (!actionMap.containsKey(GooglePayAction.ACTION_TYPE_PAY)) {
                actions = new ArrayList<>();
                actionMap.put(GooglePayAction.ACTION_TYPE_PAY, actions);
            } else {
                actions = actionMap.get(GooglePayAction.ACTION_TYPE_PAY);
            }
            // 去重
            for (GooglePayAction queuedAction : actions) {
                if (queuedAction.isSame(GooglePayAction.ACTION_TYPE_PAY, productId, cpOrderId)) {
                    return;
                }
            }

            actions.add(action);
            checkConnectState();
            return;
        }
        // 连接到Google服务
        payInternal(action);
    }

    /**
     * First step of a live purchase. It becomes curPayAction before the product query, so
     * skuDetailsResponseListener, launchBilling and the purchase callbacks can all match against
     * it.
     */
    private void payInternal(GooglePayAction payAction) {
        if (billingClient == null) {
            onPayFail(BillingClient.BillingResponseCode.OK, PAY_ERROR);
            Log.e(TAG, "not find valid activity");
            return;
        }
        curPayAction = payAction;

        List<String> skuList = new ArrayList<>();
        skuList.add(payAction.getProductId());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    private void launchBilling(SkuDetails skuDetails) {
        if (activity == null || billingClient == null) {
            onPayFail(BillingClient.BillingResponseCode.OK, PAY_ERROR);
            Log.e(TAG, "not find valid activity");
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(curPayAction.getCpOrderId())
                .setObfuscatedProfileId(curPayAction.getCpOrderId());

        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            onPayFail(responseCode);
        }
    }

    /**
     * Disconnected requests are queued with duplicate tokens skipped, then replayed by
     * handleWaitingPay once connected.
     */
    private void consumePay(String purchaseToken) {
        GooglePayAction action = new GooglePayAction(GooglePayAction.ACTION_TYPE_CONSUME, null, null, purchaseToken);
        //没有连接到Google服务
        if (!isConnectState()) {
            ArrayList<GooglePayAction> actions;
            if (!actionMap.containsKey(GooglePayAction.ACTION_TYPE_CONSUME)) {
                actions = new ArrayList<>();
                actionMap.put(GooglePayAction.ACTION_TYPE_CONSUME, actions);
            } else {
                actions = actionMap.get(GooglePayAction.ACTION_TYPE_CONSUME);
            }
            // 去重
            for (GooglePayAction queuedAction : actions) {
                if (queuedAction.isSame(GooglePayAction.ACTION_TYPE_CONSUME, purchaseToken)) {
                    return;
                }
            }

            actions.add(action);
            checkConnectState();
            return;
        }
        // 连接到Google服务
        consumePayInternal(action);
    }

    /**
     * Sends one consume for the action's token. The result comes back to consumeResponseListener
     * with the same token.
     */
    private void consumePayInternal(GooglePayAction payAction) {
        if (billingClient == null) {
            onPayFail(BillingClient.BillingResponseCode.OK, PAY_ERROR);
            Log.e(TAG, "billingClient is NULL !!!");
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(payAction.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }


    /**
     * A new activity ends and drops any old client, then builds one bound to this activity.
     * Connecting is left to InitSdk or to the first pay or consume.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        InitBillingClient();
    }

    /**
     * Coming back to the foreground reconnects when the connection is down, without waiting for a
     * pay.
     */
    @Override
    public void onRestart(Activity activity) {
        super.onRestart(activity);
        checkConnectState();
    }

    /**
     * Ends the connection but keeps the reference. The next onCreate ends it again and replaces
     * it.
     */
    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    // 处理未完成订单
    private void onQueryPurchasesSuccess(List<Purchase> purchaseList) {
        if(purchaseList.isEmpty()){
            return;
        }
        int size = purchaseList.size();
        // 回调给Unity
        String jsonStr = null;
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                Purchase purchase = purchaseList.get(i);
                if (purchase == null || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    continue;
                }
                JSONObject jObj = new JSONObject();
                // Each entry holds the purchase's signature and its original JSON from Google
                // Play.
                jObj.put("signature", purchase.getSignature());
                jObj.put("purchaseInfo", purchase.getOriginalJson());
                jsonArray.put(jObj);
            }
            jsonStr = jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SdkBridge.getInstance().UnitySendMessage("OnLastPaySuccess", jsonStr, GooglePayPlugin.class.getName());
    }

    // 支付成功
    private void onPaySuccess(List<Purchase> purchases) {
        boolean curPayHandled = false;
        // 回调给Unity
        String jsonStr = null;
        try {
            JSONArray jsonArray = new JSONArray();
            int size = purchases.size();
            for (int i = 0; i < size; i++) {
                Purchase purchase = purchases.get(i);
                if (purchase == null) {
                    continue;
                }
                JSONObject jObj = new JSONObject();
                jObj.put("signature", purchase.getSignature());
                jObj.put("purchaseInfo", purchase.getOriginalJson());
                jsonArray.put(jObj);

                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                ArrayList<String> skus = purchase.getSkus();
                // After the first match, the rest of the purchases are only added to the array.
                if (!curPayHandled && curPayAction != null) {
                    int skuSize = skus.size();
                    for (int j = 0; j < skuSize; j++) {
                        String sku = skus.get(j);
                        if (curPayAction.isSame(GooglePayAction.ACTION_TYPE_PAY, sku, accountIdentifiers.getObfuscatedAccountId())
                                || curPayAction.isSame(GooglePayAction.ACTION_TYPE_PAY, sku, accountIdentifiers.getObfuscatedProfileId())) {
                            curPayHandled = true;
                            break;
                        }
                    }
                }
            }
            jsonStr = jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (curPayHandled) {
            curPayAction = null;
            SdkBridge.getInstance().UnitySendMessage("OnPaySuccess", jsonStr, GooglePayPlugin.class.getName());
        } else {
            SdkBridge.getInstance().UnitySendMessage("OnLastPaySuccess", jsonStr, GooglePayPlugin.class.getName());
        }
        hideMaskView();
    }

    // 支付失败
    private void onPayFail(int responseCode) {
        onPayFail(responseCode, PAY_OK);
    }

    /**
     * clearAction true: the failure belongs to the current purchase, which is cleared.
     */
    private void onPayFail(int responseCode, int errorCode) {
        onPayFail(responseCode, errorCode, true);
    }

    /**
     * Reports failure at most once per purchase. With no current action it returns before
     * notifying, toasting or hiding the mask. Without clearAction the failure is of a request that
     * never became the current action, so it is always reported and the current action is kept.
     */
    private void onPayFail(int responseCode, int errorCode, boolean clearAction) {
        if (curPayAction == null && clearAction) {
            return;
        }
        if (clearAction) {
            curPayAction = null;
        }
        SdkBridge.getInstance().UnitySendMessage("OnPayFail", null, GooglePayPlugin.class.getName());
        // Maps the code to a category. For example, USER_CANCELED becomes PAY_ERROR_USER_CANCELED,
        // and an unlisted code such as DEVELOPER_ERROR becomes PAY_ERROR. OK leaves PAY_OK in
        // place.
        if (errorCode == PAY_OK) {
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    errorCode = PAY_ERROR_SERVICE_TIMEOUT;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    errorCode = PAY_ERROR_PRODUCT_DATA_ERROR;
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    errorCode = PAY_ERROR_NOT_SUPPORTED;
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    errorCode = PAY_ERROR_USER_CANCELED;
                    break;
                default:
                    errorCode = PAY_ERROR;
                    break;
            }
        }

        String key = null;
        // default shares the PAY_ERROR branch, so a PAY_OK left over from an OK code also gets
        // "pay_fail_error". A user cancel leaves key null, so no toast is shown.
        switch (errorCode) {
            default:
            case PAY_ERROR:
                key = "pay_fail_error";
                break;
            case PAY_ERROR_PAYING:
                key = "pay_fail_paying";
                break;
            case PAY_ERROR_SERVICE_TIMEOUT:
                key = "pay_fail_server_timeout";
                break;
            case PAY_ERROR_USER_CANCELED:
                break;
            case PAY_ERROR_PRODUCT_DATA_ERROR:
                key = "pay_fail_item_unavailable";
                break;
            case PAY_ERROR_NOT_SUPPORTED:
                key = "pay_fail_not_supported";
                break;
        }
        if (!TextUtils.isEmpty(key)) {
            String content = Utils.getStringByName(activity, "string", key);
            // Appends the raw response code when it is not OK. For example, onPayFail(OK,
            // PAY_ERROR) shows the "pay_fail_error" text with no suffix.
            if(responseCode != BillingClient.BillingResponseCode.OK){   // 输出发生意外错误的错误码
                content = content + "  (" + responseCode + ")";
            }
            showToast(content);
        }
        // Each failure that gets this far removes the mask, toast or not.
        hideMaskView();
    }

    /**
     * The token goes back with the result so Unity can tell which consume finished.
     */
    private void onConsumeSuccess(String purchaseToken) {
        SdkBridge.getInstance().UnitySendMessage("OnConsumeSuccess", purchaseToken, GooglePayPlugin.class.getName());
    }

    private void onConsumeFail(String purchaseToken) {
        SdkBridge.getInstance().UnitySendMessage("OnConsumeFail", purchaseToken, GooglePayPlugin.class.getName());
    }

    // ----------------------------- sdkbridge -------------------------
    public void InitSdk() {
        // 在ActivityLifeCycle::onCreate中提前执行InitBillingClient函数
        checkConnectState();
    }

    /**
     * The mask is shown before the arguments are validated. JSONObject.getString throws when a
     * field is missing, and that takes the catch branch. Bad arguments are reported without
     * touching the purchase in flight.
     */
    public void PaySdk(String args) {
        showMaskView();
        String productId;
        String cpOrderId;
        try {
            JSONObject jObj = new JSONObject(args);
            productId = jObj.getString("productId");
            cpOrderId = jObj.getString("cpOrderId");
        } catch (Exception e) {
            e.printStackTrace();
            onPayFail(BillingClient.BillingResponseCode.OK, PAY_ERROR, false);
            return;
        }
        // 参数错误
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(cpOrderId)) {
            Log.e(TAG, "[PaySdk] productId or cpOrderId can not null");
            onPayFail(BillingClient.BillingResponseCode.OK, PAY_ERROR, false);
            return;
        }
        // 交给消息队列处理
        Message msg = mHandler.obtainMessage(MSG_PAY);
        // These keys must match the ones the MSG_PAY case reads. Purchase state is checked only
        // when the message runs on the main looper.
        HashMap<String, Object> map = new HashMap<>();
        map.put("cpOrderId", cpOrderId);
        map.put("productId", productId);
        msg.obj = map;
        msg.sendToTarget();
    }

    /**
     * An empty token fails at once with OnConsumeFail. Otherwise the consume is posted to the main
     * looper, where consumePay sends it or queues it until connected.
     */
    public void ConsumePaySdk(String purchaseToken) {
        if (TextUtils.isEmpty(purchaseToken)) {
            Log.e(TAG, "[ConsumePaySdk] args can not null");
            onConsumeFail(purchaseToken);
            return;
        }
        Message msg = mHandler.obtainMessage(MSG_CONSUME_PAY);
        HashMap<String, Object> map = new HashMap<>();
        map.put("purchaseToken", purchaseToken);
        msg.obj = map;
        msg.sendToTarget();
    }
}
