// Stand-in for the update SDK's core, which com.galtenor.assetsonly.LBSdkHelper reflects through
// BaseLoader.MUST_CL (its update service can't be had here): each member logs its call, and no
// update takes over the start.
package com.galtenor.assetsonly.must;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class LBSdkHelper {
    private static final String TAG = "LBSdkCore";
    private static LBSdkHelper instance;

    private LBSdkHelper() {
    }

    static synchronized LBSdkHelper getInstance(Context context) {
        Log.i(TAG, "getInstance");
        if (instance == null) {
            instance = new LBSdkHelper();
        }
        return instance;
    }

    void init(String processName) {
        Log.i(TAG, "init " + processName);
    }

    Object callMust(int action, Object[] args) {
        Log.i(TAG, "callMust " + action + " " + Arrays.toString(args));
        return null;
    }

    void attachBaseContextPrivacy(Application app, Context baseContext) {
        Log.i(TAG, "attachBaseContextPrivacy");
    }

    boolean attachBaseContext(Application app, Context baseContext) {
        Log.i(TAG, "attachBaseContext");
        return true;
    }

    void onCreate(Application application) {
        Log.i(TAG, "onCreate");
    }
}
