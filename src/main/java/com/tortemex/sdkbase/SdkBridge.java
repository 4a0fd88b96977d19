/*
 * Loads a fixed list of SDK plugin classes by reflection, then lets callers run a named method on
 * one or all of them and fans Activity lifecycle events out to those that extend
 * ActivityLifeCycle. The private constructor, reached through getInstance, fills sdkMap and
 * activityLifeCycles, which every later call reads. CallMethod finds each target method through
 * FindValidMethod, and the typed CallMethodReturn wrappers turn its Object result into a bool,
 * int, long or String with a fallback. UnitySendMessage wraps a message as JSON and hands it to
 * the Unity player by reflection and to an optional listener.
 */
package com.tortemex.sdkbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SdkBridge {
    private static final String TAG = "[SdkBridge]";

    /**
     * Marked volatile so that a thread skipping the lock in getInstance sees a fully built bridge,
     * which double-checked locking needs.
     */
    private static volatile SdkBridge sdkBridge;
    public static SdkBridge getInstance() {
        if (sdkBridge == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building a bridge and loading every SDK twice.
            synchronized (SdkBridge.class) {
                if (sdkBridge == null) {
                    sdkBridge = new SdkBridge();
                }
            }
        }
        return sdkBridge;
    }

    private SdkBridge() {
        // Collects the lifecycle-aware SDKs in sdkNames order, which is later the order each
        // lifecycle event reaches them.
        ArrayList<ActivityLifeCycle> list = new ArrayList<>();

        int length = SdkDefine.sdkNames.length;
        for (int i = 0; i < length; i++) {
            try {
                String sdkName = SdkDefine.sdkNames[i];
                if (!TextUtils.isEmpty(sdkName)) {
                    // Each name must be a full class name with a public no-argument constructor; a
                    // class that is absent or fails to build throws here, is printed by the catch
                    // below, and is left out of sdkMap while the loop goes on with the next name.
                    Class<?> sdkClass = Class.forName(sdkName);
                    Object sdkObject = sdkClass.newInstance();
                    sdkMap.put(sdkName, sdkObject);

                    if (sdkObject instanceof ActivityLifeCycle) {
                        list.add((ActivityLifeCycle)sdkObject);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When no SDK extends ActivityLifeCycle the array stays null, which is why each lifecycle
        // method below checks for null first.
        if (!list.isEmpty()) {
            activityLifeCycles = new ActivityLifeCycle[list.size()];
            list.toArray(activityLifeCycles);
        }
    }

    private UnitySendMessageListener listener;
    private Class<?> unityPlayerClass = null;
    private Activity currentActivity = null;
    private Method unitySendMessageMethod = null;
    private String callbackGoName = null;
    private String callbackMethodName = null;

    /**
     * Keyed by the full class name from SdkDefine.sdkNames, so a caller picking one SDK must pass
     * that exact string as sdkName. Although declared below the constructor, this initializer runs
     * before the constructor body, so the map exists when the loop fills it.
     */
    private HashMap<String, Object> sdkMap = new HashMap<>();
    private ActivityLifeCycle[] activityLifeCycles;

    /**
     * getMethod only sees public methods, inherited ones included; hasString chooses between one
     * String parameter and no parameters, and a missing method gives null instead of an exception.
     */
    private Method FindValidMethod(Class<?> classObject, String methodName, boolean hasString) {

        try {
            if (hasString) {
                return classObject.getMethod(methodName, String.class);
            }
            else {
                return classObject.getMethod(methodName);
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * With an empty sdkName every loaded SDK is tried in sdkNames order, otherwise only the named
     * one. The result is whatever the last successful invoke returned, or defaultValue when
     * nothing ran; a void method yields null through Method.invoke, so the wrappers then fall back
     * to their own defaults.
     */
    private Object CallMethod(String methodName, String reservedString, String sdkName, boolean firstOnly, Object defaultValue) {
        if (TextUtils.isEmpty(methodName)) {
            Log.e(TAG, "methodName is NULL !!!");
            return defaultValue;
        }

        // Example: reservedString "" gives hasString false, so m() is looked up first; if only
        // m(String) exists, it is then invoked with "" as its argument.
        boolean hasString = !TextUtils.isEmpty(reservedString);
        if (TextUtils.isEmpty(sdkName)) {
            boolean isExecute = false;
            Object sdkObject;
            Class<?> classObject;
            Method method;

            int length = SdkDefine.sdkNames.length;
            for (int i = 0; i < length; i++) {
                sdkName = SdkDefine.sdkNames[i];
                sdkObject = sdkMap.get(sdkName);
                // Names whose class failed to load in the constructor have no map entry and are
                // skipped without a log line.
                if (sdkObject == null) continue;

                classObject = sdkObject.getClass();
                // Reset for every SDK because the fallback below may have flipped it while
                // handling the previous one.
                hasString = !TextUtils.isEmpty(reservedString);
                method = FindValidMethod(classObject, methodName, hasString);
                if (method == null) {
                    // When the first signature is missing, the other one is tried. Each SDK is
                    // probed first with the signature that reservedString asks for.
                    hasString = !hasString;
                    method = FindValidMethod(classObject, methodName, hasString);
                }

                if (method != null) {
                    try {
                        if (hasString)
                            defaultValue = method.invoke(sdkObject, reservedString);
                        else
                            defaultValue = method.invoke(sdkObject);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An SDK counts as run once its method is found, even if the invoke threw;
                    // with firstOnly the loop stops at that SDK, and without it each later SDK
                    // whose call returns overwrites defaultValue, so the last one wins.
                    isExecute = true;
                    if (firstOnly) {
                        break;
                    }
                }
            }

            if (!isExecute) {
                Log.e(TAG, "All Sdk is not exist method " + methodName);
            }
        }
        else {
            Object sdkObject = sdkMap.get(sdkName);
            if (sdkObject == null) {
                Log.e(TAG, sdkName + " sdk is not valid !!!");
                return defaultValue;
            }

            boolean isExecute = false;
            Class<?> classObject = sdkObject.getClass();
            Method method = FindValidMethod(classObject, methodName, hasString);
            if (method == null) {
                hasString = !hasString;
                method = FindValidMethod(classObject, methodName, hasString);
            }

            if (method != null) {
                try {
                    if (hasString)
                        defaultValue = method.invoke(sdkObject, reservedString);
                    else
                        defaultValue = method.invoke(sdkObject);

                    // Set only after a successful invoke, so a method that throws also leads to
                    // the log line below.
                    isExecute = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!isExecute) {
                Log.e(TAG, sdkName + " sdk is not exist method " + methodName);
            }
        }

        return defaultValue;
    }

    /**
     * Caches the Unity player class after the first successful lookup; without the Unity runtime
     * each call throws ClassNotFoundException.
     */
    private Class<?> getUnityPlayerClass() throws ClassNotFoundException {
        if (unityPlayerClass == null) {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        }
        return unityPlayerClass;
    }

    /**
     * Looks up the static UnitySendMessage(String, String, String) once and keeps it for later
     * sends.
     */
    private Method getUnitySendMessageMethod() throws NoSuchMethodException, IllegalArgumentException, ClassNotFoundException {
        if (unitySendMessageMethod == null) {
            Class<?> unityPlayer = getUnityPlayerClass();
            unitySendMessageMethod = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
        }
        return unitySendMessageMethod;
    }

    //-------------------------------
    // Unity v
    //-------------------------------
    private void Init(String goName, String methodName) {
        // UnitySendMessage forwards to Unity only while both names are non-empty, so messages sent
        // before they are set reach only the listener.
        this.callbackGoName = goName;
        this.callbackMethodName = methodName;
    }

    public void CallMethodReturnVoid(String methodName, String reservedString, String sdkName, boolean firstOnly) {
        CallMethod(methodName, reservedString, sdkName, firstOnly, null);
    }

    public boolean CallMethodReturnBool(String methodName, String reservedString, String sdkName, boolean firstOnly) {
        boolean result = false;
        // The false default means that no method found, a void method and a non-Boolean result all
        // end as false.
        Object obj = CallMethod(methodName, reservedString, sdkName, firstOnly, false);
        if (obj != null && obj instanceof Boolean) {
            result = (boolean)obj;
        }
        return result;
    }

    public int CallMethodReturnInt(String methodName, String reservedString, String sdkName, boolean firstOnly) {
        int result = 0;
        // The default 0 is boxed to Integer, so when no SDK runs the Integer branch returns 0; a
        // Long or any other result type also gives 0.
        Object obj = CallMethod(methodName, reservedString, sdkName, firstOnly, 0);
        if (obj != null && obj instanceof Integer) {
            result = (int)obj;
        }
        return result;
    }

    public long CallMethodReturnLong(String methodName, String reservedString, String sdkName, boolean firstOnly) {
        long result = 0;
        // The default 0 is boxed as Integer, not Long, so the no-method case takes the Integer
        // branch below.
        Object obj = CallMethod(methodName, reservedString, sdkName, firstOnly, 0);
        // An Integer result is widened to long, a Long is read as is; any other type gives 0.
        if (obj != null && obj instanceof Integer) {
            result = (int)obj;
        } else if (obj instanceof Long) {
            result = (long)obj;
        }
        return result;
    }

    public String CallMethodReturnString(String methodName, String reservedString, String sdkName, boolean firstOnly) {
        String result = null;
        // A void method or a non-String result leaves this null.
        Object obj = CallMethod(methodName, reservedString, sdkName, firstOnly, null);
        if (obj != null && obj instanceof String) {
            result = (String)obj;
        }
        return result;
    }

    public void UnitySendMessage(String methodName, String reservedString) {
        UnitySendMessage(methodName, reservedString, null);
    }

    public void UnitySendMessage(String methodName, String reservedString, String sdkName) {
        Method method;

        String text = null;
        try {
            JSONObject object = new JSONObject();
            object.put("method", methodName);
            object.put("msg", reservedString);
            // Android's org.json put removes a key whose value is null, so
            // UnitySendMessage("login", "ok") yields text holding only method and msg.
            object.put("sdkName", sdkName);
            text = object.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(this.callbackGoName) && !TextUtils.isEmpty(this.callbackMethodName)) {
            try {
                method = getUnitySendMessageMethod();
                if (method != null) {
                    // UnitySendMessage is static, so Method.invoke ignores the class object passed
                    // as receiver.
                    method.invoke(getUnityPlayerClass(), this.callbackGoName, this.callbackMethodName, text);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener gets the JSON text as its reservedString, not the caller's raw string, and
        // is called whether the Unity send ran, was skipped or failed.
        if (this.listener != null) {
            this.listener.UnitySendMessage(methodName, text, sdkName);
        }
    }

    public Activity getCurrentActivity() {
        // Reads UnityPlayer's static currentActivity field and caches it; if the read fails or
        // yields null, the next call tries again.
        if (currentActivity == null) {
            try {
                Class<?> unityPlayer = getUnityPlayerClass();
                Field field = unityPlayer.getField("currentActivity");
                currentActivity = (Activity)field.get(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return currentActivity;
    }

    //-------------------------------
    // Unity ^
    //-------------------------------


    //-------------------------------
    // Activity Life Cycle v
    //-------------------------------
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Each registered SDK is called in sdkNames order; no lifecycle method here catches
        // exceptions, so one SDK that throws stops the rest and the error reaches the Activity.
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onCreate(activity, savedInstanceState);
        }
    }

    public void onDestroy(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onDestroy(activity);
        }
    }

    public void onPause(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onResume(activity);
        }
    }

    public void onStart(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onStop(activity);
        }
    }

    public void onRestart(Activity activity) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onRestart(activity);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onNewIntent(activity, intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            activityLifeCycles[i].onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        if (activityLifeCycles == null) {
            return;
        }

        int length = activityLifeCycles.length;
        if (length <= 0) return;

        for (int i = 0; i < length; i++) {
            // The same arrays are handed to each SDK in turn, so a change one SDK makes to them is
            // seen by the next.
            activityLifeCycles[i].onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
    //-------------------------------
    // Activity Life Cycle ^
    //-------------------------------

    public void SetUnitySendMessageListener(UnitySendMessageListener listener) {
        // Only one listener is kept; a new one replaces the old, and null turns the listener path
        // off.
        this.listener = listener;
    }

    /**
     * Receives each message UnitySendMessage emits, with the JSON text in reservedString rather
     * than the caller's original string.
     */
    public interface UnitySendMessageListener {
        public abstract void UnitySendMessage(String methodName, String reservedString, String sdkName);
    }
}
