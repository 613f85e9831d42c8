package com.zalvania.sdk;

import com.zalvania.sdk.service.RangingResult;

public interface RangingListener {
	void onBeaconsDiscovered(RangingResult rangingResult);
}
