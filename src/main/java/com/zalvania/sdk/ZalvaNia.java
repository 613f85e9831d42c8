package com.zalvania.sdk;

/**
 * 扫描到的一个iBeacon：uuid（小写，带横线）、major、minor、MAC、信号强度与1米处的测量功率
 */
public class ZalvaNia {
	public int major;
	public int minor;
	private String uuid;
	private String macAddress;
	private int rssi;
	private int measuredPower;

	public ZalvaNia(String uuid, String macAddress, int major, int minor, int measuredPower, int rssi) {
		this.uuid = uuid.toLowerCase();
		this.macAddress = macAddress;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getRssi() {
		return rssi;
	}

	public int getMeasuredPower() {
		return measuredPower;
	}
}
