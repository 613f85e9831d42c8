package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the check-in area shown from ranging, and the check-in itself. */
public class MainJobTest extends AppTestBase {
	static final String LANHAI_UUID = "fda50697-a4e7-4fb7-afcf-c6eb07647825";

	private MainActivity startMain() throws Exception {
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
	private static void rangeCycle(byte[] advert) {
		if (advert != null) {
			advertise("00:11:22:33:44:55", null, -60, advert);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void advertOfACompanyBeaconShowsItsAreaAndPostsTheEnterNotification() throws Exception {
		MainActivity main = startMain();
		TextView location = main.findViewById(R.id.location_text);
		rangeCycle(null);
		assertEquals("未进入打卡区域", location.getText().toString());
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		assertEquals("二楼办公区", location.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_layout).getVisibility());
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("进入打卡区域", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void buttonCheckInSendsTheNearestBeaconWithItsMinewBatteryAndOpensTheRanking() throws Exception {
		MainActivity main = startMain();
		byte[] minew = iBeacon(LANHAI_UUID, 10001, 1, new byte[] {(byte) 0xf0, (byte) 0xff, 87});
		advertise("AA:BB:CC:DD:EE:01", "MiniBeacon", -70, minew);
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Map<String, String> sent = api.received.get(api.received.size() - 1);
		assertEquals("/index/signResultsSave", sent.get("path"));
		assertEquals("1", sent.get("minor"));
		assertEquals("87", sent.get("battery_level"));
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(0, result.getIntExtra("rank", -1));
		assertTrue(result.getStringExtra("dataStr").contains("一楼大厅"));
	}

	@Test
	public void shakeInsideTheIntervalReopensTheResultAsTooSoon() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		shake(sm);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(1, api.records.length());
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("dataStr").length() > 0);
		shake(sm);
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals("", again.getStringExtra("dataStr"));
		assertEquals(1, api.records.length());
	}

	private static void shake(SensorManager sm) {
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {25f, 0f, 9.8f}).build();
		shadowOf(sm).sendSensorEventToListeners(event);
		idle();
	}

	@Test
	public void newerVersionOnTheServerOffersItsDownload() throws Exception {
		api.version.put("version", "1.1").put("description", "新增摇一摇打卡");
		MainActivity main = startMain();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("新增摇一摇打卡", shadowOf(update).getMessage());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://download.example/neu.apk", view.getDataString());
	}

	@Test
	public void nearestMatchingBeaconWinsAndLeavingPostsTheExitNotification() throws Exception {
		MainActivity main = startMain();
		advertise("00:11:22:33:44:01", null, -80, iBeacon(LANHAI_UUID, 10001, 1, null));
		advertise("00:11:22:33:44:03", null, -40, iBeacon(LANHAI_UUID, 20001, 1, null));
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		assertEquals("二楼办公区", ((TextView) main.findViewById(R.id.location_text)).getText().toString());
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		rangeCycle(null);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("离开打卡区域", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void outsideAnAreaTheButtonSendsNothing() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 20001, 1, null));
		assertEquals(View.GONE, main.findViewById(R.id.btn_layout).getVisibility());
		main.findViewById(R.id.btn_layout).performClick();
		Thread.sleep(300);
		idle();
		assertTrue(api.received.stream().noneMatch(r -> r.get("path").equals("/index/signResultsSave")));
	}

	@Test
	public void checkInRefusedByTheServerShowsItsReason() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		api.beacons.remove(0);
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> "未找到打卡区域，打卡失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(0, api.records.length());
	}
}
