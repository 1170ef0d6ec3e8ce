// Stand-in for the platform's Xlog logger, which no registry serves: hands on to android.util.Log.
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
