/*
 * Hooks a protection SDK into the host activity's lifecycle. It initializes the SDK once the base
 * onCreate has run, then passes player role details, parsed from a JSON string, on to the SDK.
 */
package com.tortemex.fairguardsdk;

import android.app.Activity;
import android.os.Bundle;

import com.swpprotect.sdk.SWProtectSDK;
import com.tortemex.sdkbase.ActivityLifeCycle;

import org.json.JSONObject;

public class FairguardPlugin extends ActivityLifeCycle {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        SWProtectSDK.Init("");
    }

    public void SetUserInfoEx(String data) {
        String roleName;
        String roleAccount;
        String roleId;
        String serverName;
        String channelName;
        String gameJson;
        // All six keys must be present: getString throws on a missing key or on bad JSON, and the
        // catch then returns before the SDK call, so partial role info is never sent.
        try {
            JSONObject json = new JSONObject(data);
            roleName = json.getString("roleName");
            roleAccount = json.getString("roleAccount");
            roleId = json.getString("roleId");
            serverName = json.getString("serverName");
            channelName = json.getString("channelName");
            gameJson = json.getString("gameJson");
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        SWProtectSDK.setUserInfoEx(roleName, roleAccount,roleId,serverName,channelName,gameJson);
    }
}
