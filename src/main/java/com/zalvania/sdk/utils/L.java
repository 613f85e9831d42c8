package com.zalvania.sdk.utils;

import android.util.Log;

public final class L {
	private static final String TAG = "ZalvaNiaSDK";

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
