package com.pelroto.neu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.LoginConfig;
import com.veldelio.manager.MinewManager;
import com.veldelio.service.UartService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import apiserver.ApiServer;

/**
 * Starts the stub API server on loopback for each test, points the app at it and sets up a phone with a SIM,
 * a network and Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String DEVICE_ID = "860000000000001";
	protected static final String LANHAI_UUID = "fda50697-a4e7-4fb7-afcf-c6eb07647825";
	protected ApiServer api;
	protected Application app;

	@Before
	public void startStub() throws Exception {
		api = ApiServer.start(0);
		Constants.WOOLAILA_BASE_URL = api.url();
		app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setDeviceId(DEVICE_ID);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Android's binding of MinewManager to the in-process UartService
		UartService uart = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(null));
	}

	@After
	public void stopStub() throws Exception {
		api.stop();
		Field single = MinewManager.class.getDeclaredField("single");
		single.setAccessible(true);
		single.set(null, null);
	}

	/** Test-only: the company pays for its check-in service, which then runs for a day. */
	protected void openService(String companyId) throws Exception {
		ApiServer.find(api.companies, "id", companyId).put("service_end", System.currentTimeMillis() / 1000 + 86400);
	}

	/** Stores what a login of this stub user leaves in the config. */
	protected void loggedIn(String userId) throws Exception {
		JSONObject user = ApiServer.find(api.users, "id", userId);
		JSONObject company = ApiServer.find(api.companies, "id", user.getString("company_id"));
		user.put("deviceid", DEVICE_ID);
		LoginConfig config = LoginConfig.getInstance();
		config.loadConfig(app, Constants.LOGIN_CONFIG);
		config.setUsername(user.getString("username"));
		config.setPassword(user.getString("password"));
		config.setUserarea(company.getString("domain"));
		config.setDeviceid(DEVICE_ID);
		config.setUser_id(userId);
		config.setCompany_id(company.getString("id"));
		config.setUuid(company.getString("uuid"));
		config.setPhoneNum(user.getString("phone"));
		config.setLogin(true);
		config.setLogout(false);
	}

	/** Opens the main screen of user 1, whose company's service is open, once it holds the company's beacons. */
	protected MainActivity startMain() throws Exception {
		openService("1");
		loggedIn("1");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Field beacons = MainActivity.class.getDeclaredField("mBeaconList");
		beacons.setAccessible(true);
		waitFor(() -> {
			try {
				return !((List<?>) beacons.get(main)).isEmpty();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return main;
	}

	/** One scan cycle of the beacon SDK with this advert seen. */
	protected static void rangeCycle(byte[] advert) {
		if (advert != null) {
			advertise("00:11:22:33:44:55", null, -60, advert);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** Runs the main looper until the condition holds (AsyncTasks reach the stub on their own threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands an advert to every LE scan callback, as the radio would. */
	protected static void advertise(String mac, String name, int rssi, byte[] record) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, record);
		}
	}

	/** An iBeacon advert (flags, then Apple's 0x02 0x15 frame), padded to 62 bytes; serviceData is appended when given. */
	protected static byte[] iBeacon(String uuid, int major, int minor, byte[] serviceData) {
		byte[] record = new byte[62];
		byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, record, 0, head.length);
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) {
			record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		record[29] = (byte) -59;
		if (serviceData != null) {
			record[30] = (byte) (serviceData.length + 1);
			record[31] = 0x16;
			System.arraycopy(serviceData, 0, record, 32, serviceData.length);
		}
		return record;
	}
}
