/*
 * Callback that receives device information strings, either one at a time or as a list.
 */
package com.veldelio.manager;

import java.util.ArrayList;

public interface DeviceInformationListener {
	void onUpdateDeviceInformation(String deviceinformation);
	void onUpdateDeviceInformations(ArrayList<String> devicecInformations);
}
