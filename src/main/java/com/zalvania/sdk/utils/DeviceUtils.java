/*
 * Static helpers with no shared state: two maps from ZalvaNiaPower values to small integers, a
 * device id built from the first usable hardware or system id and hashed with MD5, and a filter
 * keeping only ASCII and one CJK range.
 */
package com.zalvania.sdk.utils;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalvania.sdk.ZalvaNiaPower;

import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceUtils {

	/**
	 * A null power, or any value not listed, gives 7, the same as ZalvaNiaPowerLevelDefault.
	 */
	public static int powerToLevel(ZalvaNiaPower power) {
		int ret = 7;
		if (power == null) {
			return ret;
		}
		switch (power) {
		case ZalvaNiaPowerLevelMinus40:
			ret = 0;
			break;
		case ZalvaNiaPowerLevelMinus30:
			ret = 1;
			break;
		case ZalvaNiaPowerLevelMinus20:
			ret = 2;
			break;
		case ZalvaNiaPowerLevelMinus16:
			ret = 3;
			break;
		case ZalvaNiaPowerLevelMinus12:
			ret = 4;
			break;
		case ZalvaNiaPowerLevelMinus8:
			ret = 5;
			break;
		case ZalvaNiaPowerLevelMinus4:
			ret = 6;
			break;
		case ZalvaNiaPowerLevelDefault:
			ret = 7;
			break;
		case ZalvaNiaPowerLevelPlus4:
			ret = 8;
			break;
		}
		return ret;
	}

	/** The MAC that Android 6 and later report in place of the real Wi-Fi and Bluetooth ones. */
	private static final String PLACEHOLDER_MAC = "02:00:00:00:00:00";

	/**
	 * Falls back in order: device id, Wi-Fi MAC, Bluetooth address, ANDROID_ID. The first
	 * non-empty one that is not the placeholder MAC is hashed to 32 lowercase hex chars; a device
	 * id that may not be read counts as empty.
	 */
	public static String getDeviceUniqueId(Context context) {
		String s = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// Without the permission this throws SecurityException; catching it here lets the
				// Wi-Fi, Bluetooth and ANDROID_ID fallbacks run instead of the random one.
				s = tm.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(s)) {
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				s = info.getMacAddress();
			}
			// Also catches the placeholder that the Wi-Fi step can return.
			if (TextUtils.isEmpty(s) || PLACEHOLDER_MAC.equals(s)) {
				BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				s = manager.getAdapter().getAddress();
			}
			if (TextUtils.isEmpty(s) || PLACEHOLDER_MAC.equals(s)) {
				s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// If ANDROID_ID is null too, md5Hex throws NullPointerException and the catch below
			// takes over.
			s = md5Hex(s);
		} catch (Exception e) {
			e.printStackTrace();
			// Also 32 lowercase hex chars, but a new value on every call, so this id is not
			// stable.
			s = UUID.randomUUID().toString().replaceAll("-", "");
		}
		return s;
	}

	private static String md5Hex(String str) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to a byte, keeping its low 8 bits: ASCII text hashes as its ASCII
		// bytes, while higher chars lose their upper bits.
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;
			// Pads one-digit values, e.g. 10 becomes "0a" not "a", so 16 digest bytes give 32
			// chars.
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString().toLowerCase();
	}

	/**
	 * Only three levels get codes 1 to 3; null and every other value give 0, e.g.
	 * ZalvaNiaPowerLevelMinus40 gives 0.
	 */
	public static int powerToCode(ZalvaNiaPower power) {
		int ret = 0;
		if (power == null) {
			return ret;
		}
		switch (power) {
		case ZalvaNiaPowerLevelMinus6:
			ret = 1;
			break;
		case ZalvaNiaPowerLevelDefault:
			ret = 2;
			break;
		case ZalvaNiaPowerLevelPlus4:
			ret = 3;
			break;
		}
		return ret;
	}

	public static String filterSupportedChars(String input) {
		if (!TextUtils.isEmpty(input)) {
			String string = "";
			String character;
			for(int i = 0; i < input.length(); i++) {
				character = input.substring(i, i+1);
				if (character.matches("[\\u4e00-\\u9fa5\\x00-\\x7F]+")) {
					string += character;
				}
			}
			return string.trim();
		} else
			return null;
	}

}
