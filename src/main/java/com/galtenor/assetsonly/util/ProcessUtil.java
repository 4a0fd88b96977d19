/*
 * Answers two process questions: the name of one of the app's running processes, found by pid, and
 * whether the device looks like an emulator, judged from build properties.
 */
package com.galtenor.assetsonly.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class ProcessUtil {
    /**
     * The name of the app's running process with this pid, or null when there is none.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which is treated like an empty list; either way,
        // a pid that matches nothing gives null.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Judged from the build properties that emulators report.
     */
    public static boolean isRunningOnVm() {
        // Any one of the four matches is enough; for example, hardware "ranchu" returns true
        // whatever the fingerprint is.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
