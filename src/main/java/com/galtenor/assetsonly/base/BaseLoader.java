/*
 * Singleton that keeps the first context it is given and, on request, records the core's class
 * loader and the APK's modification time. init must run before startBase, because startBase writes
 * through the preferences that init opens and basePrefs is null until then. load only stores this
 * class's own loader in the static MUST_CL.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.assetsonly.util.Logger;

import java.io.File;

/**
 * Loads the update SDK's core. In this build the core ships inside the app, so it is loaded by the
 * app's own class loader.
 */
public class BaseLoader {
    private static final String TAG = BaseLoader.class.getSimpleName();
    /**
     * The class loader that holds the core, set by load.
     */
    public static ClassLoader MUST_CL;
    /**
     * Created once per process by getInstance; the context passed on the first call is kept, and
     * later contexts are ignored.
     */
    private static BaseLoader instance;
    private final Context context;
    private SharedPreferences basePrefs;

    private BaseLoader(Context context) {
        this.context = context;
    }

    public static synchronized BaseLoader getInstance(Context context) {
        if (instance == null) {
            instance = new BaseLoader(context);
        }
        return instance;
    }

    /**
     * The main process's set-up: opens the lebian_base preferences that startBase writes.
     */
    public void init() {
        basePrefs = context.getSharedPreferences("lebian_base", Context.MODE_PRIVATE);
    }

    /**
     * processName is used only in the log line.
     */
    public void load(String processName) {
        MUST_CL = BaseLoader.class.getClassLoader();
        Logger.log(TAG, "load core in %s", processName);
    }

    /**
     * Records the APK's last-modified time as lastVersionSdk, which the privacy gate compares on a
     * later start.
     */
    public void startBase() {
        long apkLastModified = new File(context.getPackageCodePath()).lastModified();
        // commit writes synchronously, so the time is on disk before startBase returns and a later
        // start can compare against it.
        basePrefs.edit().putLong("lastVersionSdk", apkLastModified).commit();
    }
}
