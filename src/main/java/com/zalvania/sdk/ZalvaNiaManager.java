package com.zalvania.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.zalvania.sdk.service.RangingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用手机的BLE扫描解析iBeacon广播，每个周期向测距监听报告各测距区域内看到的beacon（没有时为空列表），
 * 并在进入、离开监控区域时通知监控监听。
 */
public class ZalvaNiaManager {
	/** 测距周期（毫秒） */
	public static final long SCAN_PERIOD = 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RangingListener rangingListener;
	private MonitoringListener monitoringListener;
	private final List<BRTRegion> rangedRegions = new ArrayList<BRTRegion>();
	/** 监控区域及其是否在区域内 */
	private final Map<BRTRegion, Boolean> monitoredRegions = new HashMap<BRTRegion, Boolean>();
	/** 本周期看到的beacon，按MAC去重 */
	private final Map<String, ZalvaNia> seen = new LinkedHashMap<String, ZalvaNia>();
	private boolean connected = false;

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final ZalvaNia beacon = parse(device.getAddress(), rssi, scanRecord);
			if (beacon != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						seen.put(beacon.getMacAddress(), beacon);
					}
				});
			}
		}
	};

	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			List<ZalvaNia> beacons = new ArrayList<ZalvaNia>(seen.values());
			seen.clear();
			if (rangingListener != null) {
				for (BRTRegion region : new ArrayList<BRTRegion>(rangedRegions)) {
					rangingListener.onBeaconsDiscovered(new RangingResult(region, inRegion(region, beacons)));
				}
			}
			for (Map.Entry<BRTRegion, Boolean> entry : monitoredRegions.entrySet()) {
				List<ZalvaNia> inside = inRegion(entry.getKey(), beacons);
				boolean wasInside = entry.getValue();
				entry.setValue(!inside.isEmpty());
				if (monitoringListener == null || wasInside == !inside.isEmpty()) {
					continue;
				}
				if (wasInside) {
					monitoringListener.onExitedRegion(entry.getKey(), inside);
				} else {
					monitoringListener.onEnteredRegion(entry.getKey(), inside);
				}
			}
			handler.postDelayed(this, SCAN_PERIOD);
		}
	};

	public ZalvaNiaManager(Context context) {
		this.context = context;
	}

	public void setRangingListener(RangingListener listener) {
		this.rangingListener = listener;
	}

	public void setMonitoringListener(MonitoringListener listener) {
		this.monitoringListener = listener;
	}

	public boolean hasBluetoothle() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * 开始扫描与测距周期，然后回调
	 */
	public void connect(ServiceReadyCallback callback) {
		if (!connected && getAdapter() != null) {
			getAdapter().startLeScan(scanCallback);
			connected = true;
			handler.postDelayed(cycle, SCAN_PERIOD);
		}
		callback.onServiceReady();
	}

	public void disconnect() {
		if (connected) {
			getAdapter().stopLeScan(scanCallback);
			connected = false;
		}
		handler.removeCallbacks(cycle);
		rangedRegions.clear();
		monitoredRegions.clear();
		seen.clear();
	}

	public void startRanging(BRTRegion region) throws RemoteException {
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
	}

	public void stopRanging(BRTRegion region) throws RemoteException {
		rangedRegions.remove(region);
	}

	/** 同id的区域被替换，新区域从区域外开始 */
	public void startMonitoring(BRTRegion region) throws RemoteException {
		for (Iterator<BRTRegion> it = monitoredRegions.keySet().iterator(); it.hasNext();) {
			if (it.next().getId().equals(region.getId())) {
				it.remove();
			}
		}
		monitoredRegions.put(region, false);
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	private static List<ZalvaNia> inRegion(BRTRegion region, List<ZalvaNia> beacons) {
		List<ZalvaNia> list = new ArrayList<ZalvaNia>();
		for (ZalvaNia beacon : beacons) {
			if (region.matches(beacon)) {
				list.add(beacon);
			}
		}
		return list;
	}

	/**
	 * iBeacon广播：厂商数据中0x02 0x15之后依次是16字节uuid、major、minor和1字节测量功率；不是iBeacon时返回null
	 */
	static ZalvaNia parse(String mac, int rssi, byte[] record) {
		if (record == null) {
			return null;
		}
		for (int start = 2; start <= 5 && start + 24 < record.length; start++) {
			if ((record[start + 2] & 0xff) == 0x02 && (record[start + 3] & 0xff) == 0x15) {
				StringBuilder hex = new StringBuilder();
				for (int i = start + 4; i < start + 20; i++) {
					hex.append(String.format("%02x", record[i] & 0xff));
				}
				hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
				int major = (record[start + 20] & 0xff) * 0x100 + (record[start + 21] & 0xff);
				int minor = (record[start + 22] & 0xff) * 0x100 + (record[start + 23] & 0xff);
				return new ZalvaNia(hex.toString(), mac, major, minor, record[start + 24], rssi);
			}
		}
		return null;
	}
}
