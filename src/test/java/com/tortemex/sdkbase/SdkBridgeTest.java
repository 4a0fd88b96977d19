/*
 * Checks SdkBridge's core contracts: which SDKs start with the activity and in what order
 * lifecycle callbacks reach them, how the CallMethodReturn methods find a method by name across
 * the SDK map, and what default comes back when nothing matches. It also checks how
 * UnitySendMessage builds its JSON and how the current activity and resource lookups resolve. The
 * private fields activityLifeCycles and sdkMap are read by reflection so tests can swap in
 * Recorder and ReturningSdk objects. Each test begins with a UnityHost, which resets the bridge
 * singleton and starts the activity.
 */
package com.tortemex.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tortemex.fairguardsdk.FairguardPlugin;
import com.tortemex.googlecore.wtgoogleplaycore;
import com.tortemex.googlesdk.GooglePayPlugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SdkBridgeTest {
    /**
     * Keys under which the tests put ReturningSdk entries into sdkMap.
     */
    private static final String WASABII = "com.tortemex.wasabiisdk.WasabiiSdkPlugin";
    private static final String APPSFLYER = "com.tortemex.wtappsflyer.AppsFlyer";

    /** Notes each callback it gets, with its own name. */
    private static class Recorder extends ActivityLifeCycle {
        private final String name;
        /**
         * All Recorders share one list, so its order shows the order across SDKs as well as across
         * callbacks.
         */
        private final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override public void onCreate(Activity activity, Bundle savedInstanceState) { calls.add(name + " onCreate"); }
        @Override public void onStart(Activity activity) { calls.add(name + " onStart"); }
        @Override public void onResume(Activity activity) { calls.add(name + " onResume"); }
        @Override public void onPause(Activity activity) { calls.add(name + " onPause"); }
        @Override public void onStop(Activity activity) { calls.add(name + " onStop"); }
        @Override public void onRestart(Activity activity) { calls.add(name + " onRestart"); }
        @Override public void onNewIntent(Activity activity, Intent intent) { calls.add(name + " onNewIntent"); }
        @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { calls.add(name + " onActivityResult"); }
        @Override public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { calls.add(name + " onRequestPermissionsResult"); }
        @Override public void onDestroy(Activity activity) { calls.add(name + " onDestroy"); }
    }

    /** An SDK whose methods return values, put in the bridge under a name that SdkDefine lists. */
    public static class ReturningSdk {
        private final String name;

        ReturningSdk(String name) {
            this.name = name;
        }

        /**
         * The two Echo forms let the tests check that a non-empty argument picks the one-parameter
         * form.
         */
        public String Echo(String text) { return name + ":" + text; }
        public String Echo() { return name; }
        public int Count() { return 7; }
        /**
         * 1L << 40 is 1099511627776, beyond int range, so CallMethodReturnLong has to carry the
         * long whole.
         */
        public long Total() { return 1L << 40; }
        public boolean Ready() { return true; }
    }

    /**
     * Reads a private field declared on SdkBridge from owner; the field is always looked up on
     * SdkBridge, whatever owner is.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = SdkBridge.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startLoadsTheSdksAndForwardsEveryCallbackInSdkDefineOrder() throws Exception {
        UnityHost host = new UnityHost();
        // The loaded array holds the SDKs in SdkDefine order, and each one must be bound to the
        // host's activity.
        ActivityLifeCycle[] loaded = (ActivityLifeCycle[]) field(SdkBridge.getInstance(), "activityLifeCycles");
        assertEquals(Arrays.asList(GooglePayPlugin.class, FairguardPlugin.class, wtgoogleplaycore.class),
                Arrays.asList(loaded[0].getClass(), loaded[1].getClass(), loaded[2].getClass()));
        assertEquals(3, loaded.length);
        for (ActivityLifeCycle sdk : loaded) {
            assertSame(host.controller.get(), sdk.activity);
        }

        List<String> calls = new ArrayList<>();
        // The entries are replaced in place in the very array the bridge holds, so a second
        // activity built afterwards drives every callback into the Recorders.
        loaded[0] = new Recorder("first", calls);
        loaded[1] = new Recorder("second", calls);
        loaded[2] = new Recorder("third", calls);
        ActivityController<TortemexUnityActivity> controller = Robolectric.buildActivity(TortemexUnityActivity.class);
        // restart followed by resume yields onRestart, onStart and onResume, which is why onStart
        // and onResume appear twice in the expected list.
        controller.create().start().resume().pause().stop().restart().resume();
        controller.newIntent(new Intent());
        // These two callbacks are invoked directly on the activity.
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        controller.get().onRequestPermissionsResult(2, new String[0], new int[0]);
        controller.pause().stop().destroy();

        List<String> expected = new ArrayList<>();
        // Each callback must reach first, second and third, in that order, before the next
        // callback begins: 14 callbacks times 3 SDKs gives 42 entries.
        for (String callback : new String[] {"onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onNewIntent", "onActivityResult",
                "onRequestPermissionsResult", "onPause", "onStop", "onDestroy"}) {
            expected.add("first " + callback);
            expected.add("second " + callback);
            expected.add("third " + callback);
        }
        assertEquals(expected, calls);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void callMethodFindsTheMethodOnTheNamedSdkOnTheFirstOrOnAll() throws Exception {
        // The host is built only to reset the bridge and run Init; it is not used afterwards.
        new UnityHost();
        SdkBridge bridge = SdkBridge.getInstance();
        HashMap<String, Object> sdkMap = (HashMap<String, Object>) field(bridge, "sdkMap");
        // The entries go into the live map, so lookups see them alongside the SDKs loaded at
        // start.
        sdkMap.put(WASABII, new ReturningSdk("wasabii"));
        sdkMap.put(APPSFLYER, new ReturningSdk("appsflyer"));

        // Echo has both forms, so a string picks Echo(String) on each SDK, even after one without it.
        assertEquals("wasabii:hi", bridge.CallMethodReturnString("Echo", "hi", WASABII, false));
        assertEquals("wasabii:hi", bridge.CallMethodReturnString("Echo", "hi", "", true));
        // Without firstOnly every SDK that has it runs, and the last one's value wins.
        assertEquals("appsflyer:hi", bridge.CallMethodReturnString("Echo", "hi", "", false));
        assertEquals(7, bridge.CallMethodReturnInt("Count", "", APPSFLYER, false));
        // Count's int is widened when it is asked for as a long: 7 becomes 7L.
        assertEquals(7L, bridge.CallMethodReturnLong("Count", "", "", true));
        assertEquals(1L << 40, bridge.CallMethodReturnLong("Total", "", APPSFLYER, false));
        // With firstOnly false and no sdkName, Ready runs on both ReturningSdk entries, and each
        // returns true.
        assertTrue(bridge.CallMethodReturnBool("Ready", "", "", false));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void callMethodGivesTheDefaultForAMissingMethodOrSdk() throws Exception {
        new UnityHost();
        SdkBridge bridge = SdkBridge.getInstance();
        ((HashMap<String, Object>) field(bridge, "sdkMap")).put(APPSFLYER, new ReturningSdk("appsflyer"));

        // Every miss returns the type's default: null for strings, 0 for int and long, and false
        // for booleans.
        assertNull(bridge.CallMethodReturnString("NoSuchMethod", "x", "", false));
        assertEquals(0, bridge.CallMethodReturnInt("NoSuchMethod", "", APPSFLYER, false));
        // An sdkName that is not a key, such as WASABII with a suffix, matches no SDK.
        assertFalse(bridge.CallMethodReturnBool("Ready", "", WASABII + ".Missing", false));
        assertEquals(0L, bridge.CallMethodReturnLong("", "", "", false));
        // A method whose value is not of the asked type gives the default too.
        assertEquals(0, bridge.CallMethodReturnInt("Echo", "x", APPSFLYER, false));
    }

    @Test
    public void unitySendMessageHandsTheJsonToUnityAndTheListener() throws Exception {
        UnityHost host = new UnityHost();
        // With sdkName, the JSON has three keys (method, msg and sdkName); the two-argument form
        // with a null msg leaves out both msg and sdkName.
        SdkBridge.getInstance().UnitySendMessage("OnPaySuccess", "ok", "sdk.Name");
        SdkBridge.getInstance().UnitySendMessage("OnPayFail", null);

        assertEquals("{\"method\":\"OnPaySuccess\",\"msg\":\"ok\",\"sdkName\":\"sdk.Name\"}", host.received.get(0).toString());
        assertEquals("{\"method\":\"OnPayFail\"}", host.received.get(1).toString());
        // Unity is sent the JSON through the object and method names given to Init, SdkBridge and
        // OnSdkMessage.
        assertEquals(Arrays.asList(
                "UnitySendMessage SdkBridge.OnSdkMessage({\"method\":\"OnPaySuccess\",\"msg\":\"ok\",\"sdkName\":\"sdk.Name\"})",
                "UnitySendMessage SdkBridge.OnSdkMessage({\"method\":\"OnPayFail\"})"), UnityHost.logs("Unity"));
    }

    @Test
    public void currentActivityIsUnitysAndStringsAreFoundByName() throws Exception {
        UnityHost host = new UnityHost();
        TortemexUnityActivity activity = host.controller.get();
        // getCurrentActivity must return UnityPlayer.currentActivity, and that must be the host's
        // activity.
        assertSame(UnityPlayer.currentActivity, SdkBridge.getInstance().getCurrentActivity());
        assertSame(activity, SdkBridge.getInstance().getCurrentActivity());
        // Utils resolves resources by type and name; pay_fail_error must resolve to googlesdk's R
        // id and its English text.
        assertEquals("The payment failed.", Utils.getStringByName(activity, "string", "pay_fail_error"));
        assertEquals(com.tortemex.googlesdk.R.string.pay_fail_error, Utils.getIdByName(activity, "string", "pay_fail_error"));
    }
}
