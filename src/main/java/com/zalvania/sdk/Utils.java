package com.zalvania.sdk;

public class Utils {

	/**
	 * 由信号强度和1米处测量功率估算距离（米）；rssi为0时返回-1
	 */
	public static double computeAccuracy(ZalvaNia beacon) {
		int rssi = beacon.getRssi();
		if (rssi == 0) {
			return -1.0;
		}
		double ratio = rssi * 1.0 / beacon.getMeasuredPower();
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		}
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}
}
