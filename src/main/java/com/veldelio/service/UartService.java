package com.veldelio.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.veldelio.beacon.data.CharacteristicInfo;
import com.veldelio.manager.CharacteristicListener;
import com.veldelio.manager.DeviceInformationListener;
import com.veldelio.tools.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 与一个beacon的GATT连接：写入特征值，依次读出全部可读特征值并交给监听
 */
public class UartService extends Service {
	private static final String TAG = "UartService";
	/** 设备信息服务，其值为文本 */
	private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private CharacteristicListener characteristicListener;
	private DeviceInformationListener deviceInformationListener;
	private final LinkedList<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>();
	private final ArrayList<CharacteristicInfo> characteristicInfos = new ArrayList<CharacteristicInfo>();
	private final ArrayList<String> deviceInformations = new ArrayList<String>();
	private boolean readDeviceInformation;

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			Log.d(TAG, "connection state " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				report(characteristic);
			}
			readNext();
		}
	};

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	public boolean connect(String address) {
		if (adapter == null || address == null) {
			return false;
		}
		close();
		gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		return gatt != null;
	}

	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * 将Base64值解码后写入第serviceIndex个服务的第characteristicIndex个特征
	 */
	public boolean write_uuid(String base64, int serviceIndex, int characteristicIndex) {
		if (gatt == null) {
			return false;
		}
		BluetoothGattCharacteristic characteristic = gatt.getServices().get(serviceIndex).getCharacteristics()
				.get(characteristicIndex);
		characteristic.setValue(Base64.decode(base64, Base64.NO_WRAP));
		return gatt.writeCharacteristic(characteristic);
	}

	/**
	 * 依次读出所有可读特征；withDeviceInformation为true时设备信息服务的值也交给设备信息监听
	 */
	public void readValueSys(boolean withDeviceInformation) {
		if (gatt == null) {
			return;
		}
		readDeviceInformation = withDeviceInformation;
		readQueue.clear();
		characteristicInfos.clear();
		deviceInformations.clear();
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
					readQueue.add(c);
				}
			}
		}
		readNext();
	}

	private void readNext() {
		if (!readQueue.isEmpty()) {
			gatt.readCharacteristic(readQueue.poll());
			return;
		}
		if (characteristicListener != null) {
			characteristicListener.onUpdateCharacteristics(new ArrayList<CharacteristicInfo>(characteristicInfos));
		}
		if (readDeviceInformation && deviceInformationListener != null) {
			deviceInformationListener.onUpdateDeviceInformations(new ArrayList<String>(deviceInformations));
		}
	}

	private void report(BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
		BluetoothGattService service = characteristic.getService();
		if (readDeviceInformation && DEVICE_INFORMATION.equals(service.getUuid())) {
			String text = new String(value, StandardCharsets.UTF_8);
			deviceInformations.add(text);
			if (deviceInformationListener != null) {
				deviceInformationListener.onUpdateDeviceInformation(text);
			}
			return;
		}
		CharacteristicInfo info = new CharacteristicInfo();
		info.setServiceIndex(gatt.getServices().indexOf(service));
		info.setCharacteristicIndex(service.getCharacteristics().indexOf(characteristic));
		info.setCharacteristicDate(Tools.toHex(value, 0, value.length));
		characteristicInfos.add(info);
		if (characteristicListener != null) {
			characteristicListener.onUpdateCharacteristic(info);
		}
	}

	public void setCharacteristicListener(CharacteristicListener listener) {
		characteristicListener = listener;
	}

	public void setDeviceInformationListener(DeviceInformationListener listener) {
		deviceInformationListener = listener;
	}
}
