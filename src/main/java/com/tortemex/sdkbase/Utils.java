/*
 * Resolves resources by name at runtime: getIdByName asks getIdentifier for a name of the given
 * resource type in this package, and getStringByName reads that id.
 */
package com.tortemex.sdkbase;

import android.app.Activity;
import android.content.res.Resources;

public class Utils {

    public static String getStringByName(Activity activity, String className, String strName) {
        Resources resources = activity.getResources();

        int strId = Utils.getIdByName(activity, className, strName);
        return resources.getString(strId);
    }

    public static int getIdByName(Activity activity, String className, String strName) {
        Resources resources = activity.getResources();

        String pName = activity.getOpPackageName();
        // getIdentifier returns 0 when nothing matches, and getString then throws
        // Resources.NotFoundException.
        return resources.getIdentifier(strName, className, pName);
    }
}
