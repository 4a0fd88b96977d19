/*
 * Application entry point that forwards both start-up steps to LBSdkHelper's singleton, each after
 * the platform's own step, in the order the system calls them: attachBaseContext first, then
 * onCreate.
 */
package com.fenretia.immt;

import android.app.Application;
import android.content.Context;

import com.galtenor.assetsonly.LBSdkHelper;

/**
 * The app's Application: hands its start to the update SDK's helper.
 */
public class ImmtApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LBSdkHelper.getInstance(this).attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LBSdkHelper.getInstance(this).onCreate(this);
    }
}
