package com.pelroto.neu.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机卡信息
 */
public class PhoneInfo {

	/**
	 * 主卡的IMSI，无卡或无权限时返回null
	 */
	public static String getMainCardIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
