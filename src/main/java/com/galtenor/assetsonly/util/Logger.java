/*
 * Logs at info level with printf-style formatting; a format that doesn't match its arguments
 * throws from String.format.
 */
package com.galtenor.assetsonly.util;

import android.util.Log;

public class Logger {
    /**
     * Formats the line with String.format and logs it under the tag.
     */
    public static void log(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }
}
