package com.zalvania.sdk.service;

import com.zalvania.sdk.BRTRegion;
import com.zalvania.sdk.ZalvaNia;

import java.util.List;

/**
 * 一个测距周期内某区域中看到的beacon
 */
public class RangingResult {
	public final BRTRegion region;
	public final List<ZalvaNia> beacons;

	public RangingResult(BRTRegion region, List<ZalvaNia> beacons) {
		this.region = region;
		this.beacons = beacons;
	}
}
