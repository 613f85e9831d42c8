package com.zalvania.sdk;

public interface ServiceReadyCallback {
	void onServiceReady();
}
