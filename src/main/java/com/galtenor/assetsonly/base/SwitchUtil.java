/*
 * Reads on/off switches from the application's manifest meta-data and falls back to the caller's
 * default.
 */
package com.galtenor.assetsonly.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SwitchUtil {
    /**
     * The boolean meta-data of that name in the application's manifest entry, the default when it
     * is absent.
     */
    public static boolean getSwitch(Context context, String name, boolean defValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, so the default is returned; under
            // Bundle.getBoolean, a key that holds a non-boolean also yields the default.
            return info.metaData == null ? defValue : info.metaData.getBoolean(name, defValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defValue;
        }
    }
}
