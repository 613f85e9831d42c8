package com.zalvania.sdk;

import java.util.List;

public interface MonitoringListener {
	void onEnteredRegion(BRTRegion region, List<ZalvaNia> beacons);

	void onExitedRegion(BRTRegion region, List<ZalvaNia> beacons);
}
