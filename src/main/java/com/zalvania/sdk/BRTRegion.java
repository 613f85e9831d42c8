package com.zalvania.sdk;

/**
 * 一个区域：uuid、MAC、major、minor中为空的项匹配任意beacon
 */
public class BRTRegion {
	private final String id;
	private final String uuid;
	private final String mac;
	private final Integer major;
	private final Integer minor;

	public BRTRegion(String id, String uuid, String mac, Integer major, Integer minor) {
		this.id = id;
		this.uuid = uuid;
		this.mac = mac;
		this.major = major;
		this.minor = minor;
	}

	public String getId() {
		return id;
	}

	public boolean matches(ZalvaNia beacon) {
		return (uuid == null || "".equals(uuid) || uuid.equalsIgnoreCase(beacon.getUuid()))
				&& (mac == null || "".equals(mac) || mac.equalsIgnoreCase(beacon.getMacAddress()))
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}
}
