package cn.welmefen.common.util;

import android.util.Log;

/**
 * Debug log of the library.
 */
public class a {

    private static final String TAG = "welmefen";

    /** Writes one debug log line. */
    public static void a(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
