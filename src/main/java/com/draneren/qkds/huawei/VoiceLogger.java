/*
 * Sends voice log lines to the Android log at info level, tag "gvoice".
 */
package com.draneren.qkds.huawei;

import android.util.Log;

public class VoiceLogger {
	private static String TAG = "gvoice";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}
}
