/*
 * Sends info and error messages to the Android log, always under one fixed tag.
 */
package com.belsanex.android.utils;

import android.util.Log;

public class LogMgr {

	private static final String TAG = "Belsanex";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void E(String msg) {
		Log.e(TAG, msg);
	}
}
