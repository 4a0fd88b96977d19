/*
 * Forwards each lifecycle callback of this Unity player Activity, with the Activity as argument,
 * to the SdkBridge singleton, which passes it on to every loaded lifecycle SDK. SDKs are told
 * after the superclass runs for onCreate, onStart, onRestart, onPause, onNewIntent,
 * onActivityResult and onRequestPermissionsResult, but before it for onResume, onStop and
 * onDestroy.
 */
package com.tortemex.sdkbase;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class TortemexUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If nothing has used the bridge yet, this call builds it, which loads every SDK listed in
        // SdkDefine.
        SdkBridge.getInstance().onCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        SdkBridge.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkBridge.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        SdkBridge.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SdkBridge.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        SdkBridge.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SdkBridge.getInstance().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkBridge.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkBridge.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkBridge.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
