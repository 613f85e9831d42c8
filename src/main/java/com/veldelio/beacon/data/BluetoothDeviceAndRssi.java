package com.veldelio.beacon.data;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 * 一个扫描到的Minew beacon：设备、信号强度、距离、广播数据（advertisementData.advData为整条广播的十六进制文本）
 * 与F0FF服务数据。按信号由强到弱排序。
 */
public class BluetoothDeviceAndRssi implements Comparable<BluetoothDeviceAndRssi> {
	private BluetoothDevice bluetoothdevice;
	private int rssi;
	private String name;
	private String distance;
	private String serviceData = "";
	private String uuid;
	private boolean CONN;
	private JSONObject obj;

	public BluetoothDevice getBluetoothdevice() {
		return bluetoothdevice;
	}

	public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
		this.bluetoothdevice = bluetoothdevice;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getServiceData() {
		return serviceData;
	}

	public void setServiceData(String serviceData) {
		this.serviceData = serviceData;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setCONN(boolean CONN) {
		this.CONN = CONN;
	}

	public void setObj(JSONObject obj) {
		this.obj = obj;
	}

	/**
	 * 广播第25、26字节，十六进制文本
	 */
	public String getMajor() {
		return advData().substring(50, 54);
	}

	/**
	 * 广播第27、28字节，十六进制文本
	 */
	public String getMinor() {
		return advData().substring(54, 58);
	}

	/**
	 * 电量：F0FF服务数据中紧跟服务UUID的一个字节
	 */
	public int getBattery() {
		return Integer.parseInt(serviceData.substring(4, 6), 16);
	}

	private String advData() {
		return obj.optJSONObject("advertisementData").optString("advData");
	}

	@Override
	public int compareTo(BluetoothDeviceAndRssi another) {
		return another.rssi - rssi;
	}
}
