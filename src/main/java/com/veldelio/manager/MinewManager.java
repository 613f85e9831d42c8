/*
 * Wraps a bound UartService and the platform BLE scanner behind one process-wide instance.
 * startService binds the service, and setMinewManagerListener starts scanning. Each scan result
 * goes through addDevice, which updates or adds an entry in the shared static device list, works
 * out distance and a dashed hex string from the advertisement, and notifies the listener. The
 * write_ methods convert a string with Base64Tool and pass it to the service together with a
 * service index and a characteristic index. mService is filled only once binding completes, so
 * methods that use it must wait for that; unbindService stops scanning, closes the service and
 * clears the instance.
 */
package com.veldelio.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.veldelio.beacon.data.BluetoothDeviceAndRssi;
import com.veldelio.service.UartService;
import com.veldelio.tools.Base64Tool;
import com.veldelio.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class MinewManager {
	public String TAG = "tag";

	/**
	 * The one instance. unbindService resets it to null, so the next getInstance builds a fresh
	 * one.
	 */
	private static MinewManager single = null;
	private static Context context = null;
	/**
	 * Set asynchronously in onServiceConnected and cleared on disconnect or unbind. connect, the
	 * write methods and the listener setters all need it non-null, which holds only after binding
	 * has completed.
	 */
	public static UartService mService = null;
	private MinewManagerListener listener;
	private CharacteristicListener characteristiclistener;
	private DeviceInformationListener deviceinformationlistener;
	/**
	 * Devices accepted from scans. The list is kept across calls, sorted after every scan result,
	 * and recreated only when a new instance is built.
	 */
	private static ArrayList<BluetoothDeviceAndRssi> deviceList;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The bound service must return a UartService.LocalBinder; the cast fails for any
			// other binder.
			mService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			// A failed initialize is only logged, and mService stays set.
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private MinewManager() {
	}

	/**
	 * The context and a new empty device list are taken only on first creation. Later calls ignore
	 * mcontext and return the existing instance.
	 */
	public static MinewManager getInstance(Context mcontext) {
		if (single == null) {
			single = new MinewManager();
			context = mcontext;
			deviceList = new ArrayList<>();
		}
		return single;
	}

	public void startService() {
		Intent bindIntent = new Intent(context, UartService.class);
		// BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later,
		// not before this returns.
		context.bindService(bindIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}


	public boolean isBluetoothEnabled(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter.isEnabled();
	}

	public void unbindService() {
		// Unbinds first, then stops the scan, closes and stops the service, and drops the
		// instance.
		context.unbindService(mServiceConnection);
		scanLeDevice(false);
		if (mService != null) {
			mService.close();
			mService.stopSelf();

		}
		mService = null;
		single = null;
	}

	public void close() {
		if (mService != null) {
			mService.close();
		}
	}

	/**
	 * Returns the service's result directly and needs the binding to have completed.
	 */
	public boolean connect(String address) {
		return mService.connect(address);
	}

	public void setMinewManagerListener(MinewManagerListener lis) {
		listener = lis;
		// Setting the listener also starts scanning, because addDevice calls the listener on every
		// scan result.
		scanLeDevice(true);
	}

	/**
	 * Fetches the default adapter each time. The same callback object is passed to stop as to
	 * start.
	 */
	private void scanLeDevice(final boolean enable) {
		Log.d(TAG, "scanLeDevice    " + enable);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (enable) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			addDevice(device, rssi, scanRecord);
		}
	};

	/**
	 * Reference RSSI passed to calculateAccuracy as mPower for every device.
	 */
	private int rang = -55;

	/**
	 * Matches the device against deviceList by address. A known device gets its RSSI, device,
	 * service data, distance, connectable flag and hex string refreshed, and is reported through
	 * onNewBeaconDataChang. An unknown one is built into a new entry but kept only if its service
	 * data begins with F0FF and it has a name. In every case the list is then sorted and sent to
	 * onUpdateBeacon.
	 */
	private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		boolean deviceFound = false;
		for (BluetoothDeviceAndRssi listDev : deviceList) {
			if (listDev.getBluetoothdevice().getAddress()
					.equals(device.getAddress())) {
				try {
					listDev.setRssi(rssi);
					listDev.setBluetoothdevice(device);
					JSONObject scanRecordobj = Tools.decodeAdvData(scanRecord);

					listDev.setServiceData(scanRecordobj.getString("serviceData"));
					listDev.setDistance(calculateAccuracy(rang, rssi) + "");
					// Connectable is true whenever the decoded service data is non-empty.
					listDev.setCONN(!scanRecordobj.getString("serviceData").equals(""));
					int arr[]=new int[16];
					StringBuffer sb=new StringBuffer();

					// Takes the 16 raw bytes at indexes 9 to 24 of the scan record, so the record
					// must hold at least 25 bytes. A negative byte widens to an int whose binary
					// string has 32 digits; substring(24) keeps the low 8, so byte -1 gives
					// 11111111, which is 255.
					for(int i=9;i<25;i++){
						if(scanRecord[i]<0){
							arr[i-9]=Integer.valueOf(Integer.toBinaryString(scanRecord[i]).substring(24),2);
						}else{
							arr[i-9]=scanRecord[i];
						}

						// Values below 16 get a leading zero, so each byte yields exactly two hex
						// digits and 32 in all.
						if(arr[i-9]<16){
							sb.append("0"+Integer.toHexString(arr[i-9]));

						}else{
							sb.append(Integer.toHexString(arr[i-9]));
						}

					}

					listDev.setUuid(formatUUID(sb.toString().trim().toUpperCase()));
					// Called on every repeat sighting, even if nothing in the entry changed.
					listener.onNewBeaconDataChang(listDev);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set even when decoding threw, so a known device is never added twice.
				deviceFound = true;
				break;
			}
		}

		if (!deviceFound)
		{
			// obj collects a JSON summary of the sighting and is stored on the new entry.
			JSONObject obj = new JSONObject();
			JSONObject scanRecordobj = Tools.decodeAdvData(scanRecord);

			Tools.addProperty(obj, "deviceAddress", device.getAddress());
			Tools.addProperty(obj, "deviceName", device.getName());
			Tools.addProperty(obj, "isConnected", "false");
			Tools.addProperty(obj, "RSSI", rssi);
			Tools.addProperty(obj, "advertisementData", scanRecordobj);
			Tools.addProperty(obj, "type", "BLE");
			BluetoothDeviceAndRssi bluetoothdeviceandrssi = new BluetoothDeviceAndRssi();
			bluetoothdeviceandrssi.setBluetoothdevice(device);
			bluetoothdeviceandrssi.setRssi(rssi);
			bluetoothdeviceandrssi.setName(device.getName());
			bluetoothdeviceandrssi.setObj(obj);
			bluetoothdeviceandrssi.setDistance(calculateAccuracy(rang, rssi) + "");
			try {
				if((Integer.parseInt(scanRecordobj.getString("advData").substring(4,6),16) & 3)>0){
				}
				bluetoothdeviceandrssi.setCONN(!scanRecordobj.getString("serviceData").equals(""));
				bluetoothdeviceandrssi.setServiceData(scanRecordobj.getString("serviceData"));
				int arr[]=new int[16];
				StringBuffer sb=new StringBuffer();

				for(int i=9;i<25;i++){
					if(scanRecord[i]<0){
						arr[i-9]=Integer.valueOf(Integer.toBinaryString(scanRecord[i]).substring(24),2);
					}else{
						arr[i-9]=scanRecord[i];
					}

					if(arr[i-9]<16){
						sb.append("0"+Integer.toHexString(arr[i-9]));

					}else{
						sb.append(Integer.toHexString(arr[i-9]));
					}

				}
				bluetoothdeviceandrssi.setUuid(formatUUID(sb.toString().trim().toUpperCase()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Entries that fail this check are not stored, so the same device counts as new again
			// on its next sighting.
			if ( bluetoothdeviceandrssi.getServiceData().startsWith("F0FF")&&bluetoothdeviceandrssi.getName()!=null  ) {
				deviceList.add(bluetoothdeviceandrssi);
				listener.onNewBeacon(bluetoothdeviceandrssi);

			}

		}
        // Sorts by the entry type's natural order, after each scan result.
        Collections.sort(deviceList);
		listener.onUpdateBeacon(deviceList);
	}

	/**
	 * Splits the first 32 characters into 8-4-4-4-12 groups joined by dashes. Characters past 32
	 * are dropped, and shorter input is returned unchanged. The hex built in addDevice is always
	 * exactly 32 characters.
	 */
	private String formatUUID(String source) {
		if(source.length()>=32){
			return new StringBuilder(source.substring(0, 8)).append('-')
					.append(source.substring(8, 12)).append('-')
					.append(source.substring(12, 16)).append('-')
					.append(source.substring(16, 20)).append('-')
					.append(source.substring(20, 32)).toString();
		}else{
			return source;
		}
	}

	/**
	 * 根据RSSI和发射功率计算beacon模块与手机的距离accuracy
	 * @param mPower 模块的发射功率
	 * @param rssi 蓝牙信号强度值
	 * @return accuracy 距离(单位：m)，rssi为0时返回-1
	 */
	private double calculateAccuracy(int mPower, int rssi)
	{
		if (rssi == 0)//当rssi==0时，直接返回-1.0
		{
			//invalid rssi
			return -1.0;//返回距离-1
		}
		else
		{
			// With mPower -55, rssi -44 gives a ratio of 0.8, so 0.8^10 ≈ 0.107 and 0.11 is
			// returned. Rssi -66 gives a ratio of 1.2, so 0.89976·1.2^7.7095+0.111 ≈ 3.78.
			double ratio = rssi * 1.0 / mPower;
			double accuracy = 0;
			if (ratio < 1.0)
			{
				accuracy = Math.pow(ratio, 10);				//ratio<1时，返回相应幂数的值
				return changeTwoDecimal_f(accuracy);//距离缩小到小数点后两位
			}
			else
			{
				accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;//ratio>=1时，返回公式计算值
				return changeTwoDecimal_f(accuracy);//距离缩小到小数点后两位
			}
		}
	}

	/**
	 * 将数值四舍五入保留两位小数
	 * @param f_x 需要转换的数值
	 * @return 保留两位小数后的浮点数
	 */
	private double changeTwoDecimal_f(double f_x){
		double f_return;

		// Example: 3.7796 becomes 377.96, rounds to 378, and divides back to 3.78. The padding
		// that follows only appends zeros, so parsing it gives the same value.
		f_x = Math.round(f_x * 100);
		f_return= (f_x / 100);
		String s_x=f_return + "";//double to string
		int pos_decimal = s_x.indexOf('.');
		if (pos_decimal < 0)
		{
			pos_decimal = s_x.length();
			s_x+='.';
		}
		while (s_x.length() <= pos_decimal + 2)
		{
			s_x += '0';
		}
		f_return=Double.parseDouble(s_x);
		return f_return;
	}



	public void setCharacteristicListener(CharacteristicListener lis) {
		characteristiclistener = lis;
		// Forwarded straight to the service, so binding must have completed first.
		mService.setCharacteristicListener(characteristiclistener);
	}

	/**
	 * Each write method converts the string with Base64Tool and sends the result through
	 * write_uuid to the given indices. They differ only in the conversion used.
	 */
	public void write_uuid(String value,int serviceIndex,int characteristicIndex){
		String vlaues = Base64Tool.HexToBase64(value);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}
	public void write_majorminor(String value,int serviceIndex,int characteristicIndex){
		// Converted in two steps: toHex first, then that hex to Base64.
		String vlaues = Base64Tool.toHex(value);
		vlaues = Base64Tool.HexToBase64(vlaues);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}
	public void write_measured_power(String value,int serviceIndex,int characteristicIndex){
	    String vlaues = Base64Tool.toHexMeasuredPower(value);
		vlaues = Base64Tool.HexToBase64(vlaues);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}

	public void write_series_number(String value,int serviceIndex,int characteristicIndex){
		String vlaues = Base64Tool.toHex4(value);
		vlaues = Base64Tool.HexToBase64(vlaues);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}


	public void write_beacon_name(String value,int serviceIndex,int characteristicIndex){
		String vlaues = Base64Tool.ASCIIToBase64(value);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}

    public void write_transimssionpower(String value,int serviceIndex,int characteristicIndex){
        // Converted with a width argument of 2 before the hex goes to Base64. The broadcasting
        // interval and connect mode writes use the same conversion.
        String s1= Base64Tool.toHextoUpperCase(value,2);
        String vlaues=Base64Tool.HexToBase64(s1);
        mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
    }
	public void write_BroadCastingInterval(String value,int serviceIndex,int characteristicIndex){
		String s1= Base64Tool.toHextoUpperCase(value,2);
		String vlaues=Base64Tool.HexToBase64(s1);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}
	public void write_connect_mode(String value,int serviceIndex,int characteristicIndex){
		String s1= Base64Tool.toHextoUpperCase(value,2);
		String vlaues=Base64Tool.HexToBase64(s1);
		mService.write_uuid(vlaues,serviceIndex,characteristicIndex);
	}
     /**
      * Reset and password change pass the string through ASCIIToBase64, as the beacon name write
      * does.
      */
     public  void reset_beacon(String value,int serviceIndex,int characteristicIndex){
         String vlaues=Base64Tool.ASCIIToBase64(value);
         mService.write_uuid(vlaues, serviceIndex, characteristicIndex);
     }

      public void changpassword(String value,int serviceIndex,int characteristicIndex){
		  String vlaues=Base64Tool.ASCIIToBase64(value);
		  mService.write_uuid(vlaues, serviceIndex, characteristicIndex);
	  }
	public void readValueSys() {
		// Always passes true to the service.
		mService.readValueSys(true);
	}

	
	public void setDeviceInformationListener(DeviceInformationListener mdeviceinformationlistener) {
		deviceinformationlistener  = mdeviceinformationlistener;
		// Like setCharacteristicListener, forwards to the service and needs it bound.
		mService.setDeviceInformationListener(deviceinformationlistener);
	}
}
