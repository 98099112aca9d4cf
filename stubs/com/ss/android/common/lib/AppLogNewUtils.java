/*
 * Plain stand-in for the Toutiao ad SDK's AppLogNewUtils, which can't be had here: each call
 * writes one log line, tagged AppLogNewUtils, with the values it got.
 */
package com.ss.android.common.lib;

import android.util.Log;

import org.json.JSONObject;

public class AppLogNewUtils {

    public static void onEventV3(String event, JSONObject params) {
        Log.i("AppLogNewUtils", "onEventV3 " + event + " " + params);
    }
}
