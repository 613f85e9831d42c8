package com.pelroto.neu.utils;

import android.content.Context;

import com.zalvania.sdk.utils.DeviceUtils;

/**
 * 设备标识：取设备号、MAC或ANDROID_ID的MD5
 */
public class MD5Util {

	public static String getDeviceID(Context context) {
		return DeviceUtils.getDeviceUniqueId(context);
	}
}
