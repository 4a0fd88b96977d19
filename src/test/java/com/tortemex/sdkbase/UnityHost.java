/*
 * Resets SdkBridge's static sdkBridge field, sets up the launcher activity, invokes the private
 * Init with the object and method names Unity uses, and then installs a listener that parses each
 * outgoing message into received. The reset comes first, so the activity's start loads the SDKs
 * into a new bridge, and Init and the listener then act on that same bridge. call, methods and
 * logs let tests send calls as Unity does and read back what Unity received or what was logged.
 */
package com.tortemex.sdkbase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the launcher activity on a new SdkBridge (the singleton outlives a test) and plays Unity's
 * part: Init over "JNI", and a listener that keeps each message Unity receives.
 */
public class UnityHost {
    public final List<JSONObject> received = new ArrayList<>();
    public final ActivityController<TortemexUnityActivity> controller;

    public UnityHost() throws Exception {
        Field singleton = SdkBridge.class.getDeclaredField("sdkBridge");
        singleton.setAccessible(true);
        // Nulling the field makes the next getInstance build a new bridge.
        singleton.set(null, null);
        controller = Robolectric.buildActivity(TortemexUnityActivity.class).setup();
        Method init = SdkBridge.class.getDeclaredMethod("Init", String.class, String.class);
        init.setAccessible(true);
        init.invoke(SdkBridge.getInstance(), "SdkBridge", "OnSdkMessage");
        // Each message is parsed as JSON; a message that isn't JSON fails the test with an
        // AssertionError, because the lambda cannot throw the checked JSONException.
        SdkBridge.getInstance().SetUnitySendMessageListener((method, json, sdkName) -> {
            try {
                received.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Calls the method on the named SDK as Unity does, then runs the main looper. */
    public void call(String methodName, String argument, String sdkName) {
        SdkBridge.getInstance().CallMethodReturnVoid(methodName, argument, sdkName, false);
        // idle runs all queued main-looper tasks, so work the SDKs post has finished before call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The methods of the messages Unity received, in order. */
    public List<String> methods() throws Exception {
        List<String> methods = new ArrayList<>();
        for (JSONObject message : received) {
            methods.add(message.getString("method"));
        }
        return methods;
    }

    /** The messages logged under the tag, in order. */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the message text is kept; the level and any throwable are dropped.
            lines.add(item.msg);
        }
        return lines;
    }
}
