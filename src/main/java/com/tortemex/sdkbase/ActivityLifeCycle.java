package com.tortemex.sdkbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity生命周期父类
 */

public abstract class ActivityLifeCycle {
    /**
     * Set by every default callback, so a subclass that calls super always holds the Activity from
     * the latest callback; it is never cleared, even after onDestroy.
     */
    protected Activity activity;

    /**
     * SdkBridge creates subclasses with Class.newInstance, so each SDK class needs an accessible
     * no-argument constructor like this one.
     */
    public ActivityLifeCycle() {
    }

    /**
     * 实现自：Activity的onCreate(Bundle savedInstanceState)
     * @param activity Activity
     * @param savedInstanceState Bundle
     */
    public void onCreate(Activity activity, Bundle savedInstanceState){
        // Overrides should call super first so that the field is set before their own code reads
        // it.
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onDestroy()
     * @param activity
     */
    public void onDestroy(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onPause()
     * @param activity
     */
    public void onPause(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onResume()
     * @param activity
     */
    public void onResume(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onStart()
     * @param activity
     */
    public void onStart(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onStop()
     * @param activity
     */
    public void onStop(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onRestart()
     * @param activity
     */
    public void onRestart(Activity activity){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onNewIntent(Intent intent)
     * @param activity Activity
     * @param intent Intent
     */
    public void onNewIntent(Activity activity, Intent intent){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onActivityResult(int requestCode, int resultCode, Intent data)
     * @param activity Activity
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        this.activity = activity;
    }

    /**
     * 实现自：Activity的onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     * @param activity Activity
     * @param requestCode int
     * @param permissions String[]
     * @param grantResults int[]
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults){
        this.activity = activity;
    }

}
