// Stand-in for the native protection SDK (its native library can't be had here): it logs what it
// receives.
package com.swpprotect.sdk;

import android.util.Log;

public class SWProtectSDK {
    private static final String TAG = "SWProtectSDK";

    public static void Init(String key) {
        Log.i(TAG, "Init(" + key + ")");
    }

    public static void setUserInfoEx(String roleName, String roleAccount, String roleId, String serverName,
                                     String channelName, String gameJson) {
        Log.i(TAG, "setUserInfoEx(" + roleName + ", " + roleAccount + ", " + roleId + ", " + serverName
                + ", " + channelName + ", " + gameJson + ")");
    }
}
