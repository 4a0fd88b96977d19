/*
 * Exercises GooglePayPlugin's pay and consume paths through the bridge, with BillingClient's
 * static switches deciding whether purchases come back paid or pending. Each test builds a
 * UnityHost, sends calls, and then checks the messages Unity received, the toasts, and how many
 * views sit in the activity's content frame. A count of 2 means the payment mask is still shown; 1
 * means it is gone. unpaid resets both switches after every test, because they are static and
 * would otherwise carry into the next test.
 */
package com.tortemex.googlesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.tortemex.sdkbase.SdkBridge;
import com.tortemex.sdkbase.UnityHost;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    private static final String SDK = GooglePayPlugin.class.getName();

    @After
    public void unpaid() {
        BillingClient.setPaid(false);
        BillingClient.setPending(false);
    }

    private static String pay(String productId, String cpOrderId) throws Exception {
        return new JSONObject().put("productId", productId).put("cpOrderId", cpOrderId).toString();
    }

    private static int contentViews(UnityHost host) {
        // Counts the children of android.R.id.content; the mask adds one child while a payment is
        // in flight.
        return ((ViewGroup) host.controller.get().findViewById(android.R.id.content)).getChildCount();
    }

    private static JSONObject purchaseInfo(JSONObject message) throws Exception {
        // Unity's msg is a JSON array in string form; its first element holds purchaseInfo, which
        // is itself a JSON string and is parsed again.
        return new JSONObject(new JSONArray(message.getString("msg")).getJSONObject(0).getString("purchaseInfo"));
    }

    @Test
    public void paidPurchaseSucceedsHidesTheMaskAndIsConsumed() throws Exception {
        BillingClient.setPaid(true);
        UnityHost host = new UnityHost();
        host.call("InitSdk", "", SDK);

        // Called on the bridge directly instead of through host.call, so the looper is not drained
        // and the mask can be seen mid-payment.
        SdkBridge.getInstance().CallMethodReturnVoid("PaySdk", pay("gem_60", "order-1"), SDK, false);
        // runOneTask runs only the first posted task, after which the mask must be up; idle then
        // runs the rest, after which it must be gone.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("the mask covers the game", 2, contentViews(host));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, contentViews(host));

        assertEquals(Collections.singletonList("OnPaySuccess"), host.methods());
        JSONObject paid = new JSONArray(host.received.get(0).getString("msg")).getJSONObject(0);
        // A paid purchase must carry a non-empty signature alongside purchaseInfo.
        assertTrue(paid.getString("signature").length() > 0);
        JSONObject info = new JSONObject(paid.getString("purchaseInfo"));
        assertEquals("gem_60", info.getString("productId"));
        // The pay call's cpOrderId is expected back in the purchase's account id field.
        assertEquals("order-1", info.getString("obfuscatedAccountId"));

        String token = info.getString("purchaseToken");
        // The token from purchaseInfo is consumed; OnConsumeSuccess must echo the same token, and
        // no toast shows anywhere on this path.
        host.call("ConsumePaySdk", token, SDK);
        assertEquals("OnConsumeSuccess", host.methods().get(1));
        assertEquals(token, host.received.get(1).getString("msg"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void unpaidPaysMadeBeforeConnectingAreQueuedThenFailWithoutToast() throws Exception {
        UnityHost host = new UnityHost();
        // The second pay comes while the first one's mask is shown.
        SdkBridge.getInstance().CallMethodReturnVoid("PaySdk", pay("gem_60", "order-2a"), SDK, false);
        host.call("PaySdk", pay("gem_60", "order-2"), SDK);

        // Two pays yield a single OnPayFail, no toast and no mask left behind.
        assertEquals(Collections.singletonList("OnPayFail"), host.methods());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, contentViews(host));
    }

    @Test
    public void pendingPurchaseFailsAsStillPaying() throws Exception {
        BillingClient.setPending(true);
        UnityHost host = new UnityHost();
        host.call("InitSdk", "", SDK);
        host.call("PaySdk", pay("gem_later", "order-6"), SDK);

        assertEquals(Collections.singletonList("OnPayFail"), host.methods());
        // A pending purchase ends as OnPayFail with the in-progress toast rather than as a
        // success.
        assertEquals("A payment is already in progress.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, contentViews(host));
    }

    @Test
    public void ownedPurchaseIsReportedOnConnectAndCantBeBoughtAgain() throws Exception {
        BillingClient.setPaid(true);
        // The first host buys gem_owned and is torn down without consuming it, so the purchase is
        // still owned when the next host connects.
        UnityHost first = new UnityHost();
        first.call("PaySdk", pay("gem_owned", "order-3"), SDK);
        String token = purchaseInfo(first.received.get(0)).getString("purchaseToken");
        first.controller.pause().stop().destroy();

        UnityHost host = new UnityHost();
        // InitSdk on the new host is expected to report the unconsumed purchase as
        // OnLastPaySuccess with the same token.
        host.call("InitSdk", "", SDK);
        assertEquals(Collections.singletonList("OnLastPaySuccess"), host.methods());
        assertEquals(token, purchaseInfo(host.received.get(0)).getString("purchaseToken"));

        host.call("PaySdk", pay("gem_owned", "order-4"), SDK);
        // Buying the owned item fails, with the response code in parentheses in the toast, and the
        // owned purchase is reported again as OnLastPaySuccess.
        assertEquals(Arrays.asList("OnLastPaySuccess", "OnPayFail", "OnLastPaySuccess"), host.methods());
        assertEquals("This item is not available.  (7)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, contentViews(host));

        host.call("ConsumePaySdk", token, SDK);
        host.call("ConsumePaySdk", token, SDK);
        // subList(3, 5) skips the three earlier messages: the first consume succeeds, and the
        // second, on a token already consumed, fails.
        assertEquals(Arrays.asList("OnConsumeSuccess", "OnConsumeFail"), host.methods().subList(3, 5));
    }

    @Test
    public void badPayArgumentsOrAnUnknownTokenFail() throws Exception {
        UnityHost host = new UnityHost();
        // An empty productId and a missing cpOrderId each fail with the generic payment-failed
        // toast.
        host.call("PaySdk", pay("", "order-5"), SDK);
        host.call("PaySdk", "{\"productId\":\"gem_60\"}", SDK);
        assertEquals(Arrays.asList("OnPayFail", "OnPayFail"), host.methods());
        assertEquals("The payment failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, contentViews(host));

        // An unknown token fails, and msg carries the token back so Unity can tell which consume
        // failed.
        host.call("ConsumePaySdk", "token-never-sold", SDK);
        assertEquals("OnConsumeFail", host.methods().get(2));
        assertEquals("token-never-sold", host.received.get(2).getString("msg"));
    }
}
