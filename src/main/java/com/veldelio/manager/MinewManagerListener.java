/*
 * Callback driven by addDevice. It reports a changed known beacon, a newly accepted beacon, and
 * the sorted full list after every scan result.
 */
package com.veldelio.manager;

import com.veldelio.beacon.data.BluetoothDeviceAndRssi;

import java.util.ArrayList;

public interface MinewManagerListener {
	void onNewBeaconDataChang(BluetoothDeviceAndRssi BluetoothDeviceAndRssi);
	void onUpdateBeacon(ArrayList<BluetoothDeviceAndRssi> mLeDevices);
	void onNewBeacon(BluetoothDeviceAndRssi mDevice);
}
