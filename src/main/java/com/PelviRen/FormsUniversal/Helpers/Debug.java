/*
 * Sends log messages to Android's Log under one fixed tag, picking debug, warning or error output
 * from the level constant passed in.
 */
package com.PelviRen.FormsUniversal.Helpers;

import android.util.Log;

public final class Debug {
    public static final int kLevelTrace = 1;
    public static final int kLevelWarning = 2;
    public static final int kLevelError = 3;

    private static String kTag = "SingleEntry";
   
    public static void MSG(int Level, String Expression) {
        // Any level other than the three constants, such as 0 or 4, is logged as verbose.
        if(Level == kLevelTrace)
            Log.d(kTag, Expression);
        else if(Level == kLevelWarning)
            Log.w(kTag, Expression);
        else if(Level == kLevelError)
            Log.e(kTag, Expression);
        else
            Log.v(kTag, Expression);

    }
}
