/*
 * Full class names SdkBridge loads by reflection; their order sets call order and which SDK
 * firstOnly picks.
 */
package com.tortemex.sdkbase;

public class SdkDefine {
    public static final String[] sdkNames = {
        "com.tortemex.googlesdk.GooglePayPlugin",
        "com.tortemex.wasabiisdk.WasabiiSdkPlugin",
        "com.tortemex.fairguardsdk.FairguardPlugin",
        "com.tortemex.googlecore.wtgoogleplaycore",
        "com.tortemex.wtappsflyer.AppsFlyer",
    };
}
