/*
 * Runs MainActivity's beacon ranging and check-in against the stub server. Simulated iBeacon
 * adverts are fed in through advertise and rangeCycle, and the tests read the area label, the
 * check-in button, notifications and the requests the stub received. startMain() gives each test a
 * logged-in main screen, and a check-in is only expected to go out after a ranging cycle has put
 * the phone inside an area. Some tests repoint Constants.WOOLAILA_BASE_URL so the server fails,
 * then check that the next tap still works.
 */
package com.pelroto.neu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.pelroto.neu.utils.Constants;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Jobs 7 and 8: the check-in area shown from ranging, and the check-in itself. */
public class MainJobTest extends AppTestBase {
	@Test
	public void advertOfACompanyBeaconShowsItsAreaAndPostsTheEnterNotification() throws Exception {
		MainActivity main = startMain();
		TextView location = main.findViewById(R.id.location_text);
		// An empty cycle must show the not-in-area text before any beacon is seen.
		rangeCycle(null);
		assertEquals("未进入打卡区域", location.getText().toString());
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		assertEquals("二楼办公区", location.getText().toString());
		// Entering an area makes the check-in button visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_layout).getVisibility());
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 2, null));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The text is read from the android.text extra, the key Notification.EXTRA_TEXT names; it
		// is checked after a second cycle on the same beacon.
		assertEquals("进入打卡区域", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void buttonCheckInSendsTheNearestBeaconWithItsMinewBatteryAndOpensTheRanking() throws Exception {
		MainActivity main = startMain();
		// The advert carries extra bytes ending in 87, and that value must come back as
		// battery_level in the check-in for beacon 10001/1.
		byte[] minew = iBeacon(LANHAI_UUID, 10001, 1, new byte[] {(byte) 0xf0, (byte) 0xff, 87});
		advertise("AA:BB:CC:DD:EE:01", "MiniBeacon", -70, minew);
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The last request the stub received is taken as the check-in, since it was the last
		// action before the result screen opened.
		Map<String, String> sent = api.received.get(api.received.size() - 1);
		assertEquals("/index/signResultsSave", sent.get("path"));
		assertEquals("1", sent.get("minor"));
		assertEquals("87", sent.get("battery_level"));
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// rank is zero-based, so 0 is the first check-in of the day; ResultJobTest shows rank 0
		// worded as the first person.
		assertEquals(0, result.getIntExtra("rank", -1));
		assertTrue(result.getStringExtra("dataStr").contains("一楼大厅"));
	}

	@Test
	public void shakeInsideTheIntervalReopensTheResultAsTooSoon() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The first shake inside an area checks in, and the stub then holds one record.
		shake(sm);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(1, api.records.length());
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("dataStr").length() > 0);
		shake(sm);
		Intent again = shadowOf(main).getNextStartedActivity();
		// A second shake within the company's interval reopens the result with an empty dataStr
		// and stores no new record.
		assertEquals("", again.getStringExtra("dataStr"));
		assertEquals(1, api.records.length());
	}

	private static void shake(SensorManager sm) {
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {25f, 0f, 9.8f}).build();
		shadowOf(sm).sendSensorEventToListeners(event);
		// idle() runs the work the listener posted before the test looks for a started activity.
		idle();
	}

	@Test
	public void newerVersionOnTheServerOffersItsDownload() throws Exception {
		// A server version of 1.1 must count as newer than the app's, and its description becomes
		// the dialog message.
		api.version.put("version", "1.1").put("description", "新增摇一摇打卡");
		MainActivity main = startMain();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("新增摇一摇打卡", shadowOf(update).getMessage());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting opens the download address through a plain ACTION_VIEW intent.
		assertEquals("https://download.example/neu.apk", view.getDataString());
	}

	/** One scan cycle with 10001/1 and, when given, 10001/2 seen at these signal strengths. */
	private static void twoBeacons(int rssi1, Integer rssi2) {
		// Beacon 10001/1 takes the given strength; 20001/1 at -40 is the strongest in some cycles,
		// but it belongs to no area (see outsideAnAreaTheButtonSendsNothing), so it must never
		// win.
		advertise("00:11:22:33:44:01", null, rssi1, iBeacon(LANHAI_UUID, 10001, 1, null));
		advertise("00:11:22:33:44:03", null, -40, iBeacon(LANHAI_UUID, 20001, 1, null));
		if (rssi2 != null) {
			advertise("00:11:22:33:44:02", null, rssi2, iBeacon(LANHAI_UUID, 10001, 2, null));
		}
		// Adverts alone do nothing; the empty rangeCycle closes the cycle they are part of.
		rangeCycle(null);
	}

	@Test
	public void noticesFollowTheNearestMatchingBeaconAndLeavingItPostsTheExitNotification() throws Exception {
		MainActivity main = startMain();
		TextView location = main.findViewById(R.id.location_text);
		// At -80 against -50, beacon 10001/2 is nearer, so its area shows.
		twoBeacons(-80, -50);
		assertEquals("二楼办公区", location.getText().toString());
		twoBeacons(-40, -70);
		twoBeacons(-40, -70);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications after two cycles with beacon 1 strongest lets the next checks see
		// only what is posted from here on.
		nm.cancelAll();
		twoBeacons(-40, null);
		assertEquals("一楼大厅", location.getText().toString());
		// Moving between areas inside the check-in zone posts no new notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		rangeCycle(null);
		// Only a cycle with no company beacon at all posts the exit notification.
		assertEquals("离开打卡区域", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void aShakeOutsideTheAreaOrAnUnansweredCheckInDoesNotBlockTheNext() throws Exception {
		MainActivity main = startMain();
		rangeCycle(null);
		// A shake outside any area must not leave a pending check-in that blocks later taps.
		shake((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		// a server that takes the check-in and closes without an answer
		try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Constants.WOOLAILA_BASE_URL = "http://127.0.0.1:" + down.getLocalPort() + "/api";
			main.findViewById(R.id.btn_layout).performClick();
			// The ten-second accept timeout keeps the test from hanging if the app never connects.
			down.setSoTimeout(10000);
			down.accept().close();
		}
		// then one that answers with an error status
		Constants.WOOLAILA_BASE_URL = api.url() + "/old";
		// The tap is repeated inside the wait, since a tap that lands while an earlier check-in is
		// still settling may send nothing.
		waitFor(() -> {
			main.findViewById(R.id.btn_layout).performClick();
			return api.received.stream().anyMatch(r -> r.get("path").equals("/old/index/signResultsSave"));
		});
		// Back on the plain stub URL, a check-in must still get through after the two failures.
		Constants.WOOLAILA_BASE_URL = api.url();
		waitFor(() -> {
			main.findViewById(R.id.btn_layout).performClick();
			return api.received.stream().anyMatch(r -> r.get("path").equals("/index/signResultsSave"));
		});
	}

	@Test
	public void outsideAnAreaTheButtonSendsNothing() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		// A cycle holding only 20001/1 takes the phone out of the area it entered one cycle
		// earlier.
		rangeCycle(iBeacon(LANHAI_UUID, 20001, 1, null));
		assertEquals("未进入打卡区域", ((TextView) main.findViewById(R.id.location_text)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.btn_layout).getVisibility());
		main.findViewById(R.id.btn_layout).performClick();
		// Sleeping and then idling gives any request started by the click time to reach the stub
		// before the check.
		Thread.sleep(300);
		idle();
		assertTrue(api.received.stream().noneMatch(r -> r.get("path").equals("/index/signResultsSave")));
	}

	@Test
	public void closingTheMainScreenStopsItsBluetoothScan() throws Exception {
		loggedIn("1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Reads the private scan callback by reflection so it can be looked up in the adapter's
		// registered LE scan callbacks.
		Field scan = MainActivity.class.getDeclaredField("mLeScanCallback");
		scan.setAccessible(true);
		Object callback = scan.get(controller.get());
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		assertTrue(adapter.getLeScanCallbacks().contains(callback));
		// Pause, stop and destroy must unregister the callback that setup registered.
		controller.pause().stop().destroy();
		assertFalse(adapter.getLeScanCallbacks().contains(callback));
	}

	@Test
	public void checkInRefusedByTheServerShowsItsReason() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		// Removing the stub's first beacon entry leaves the ranged beacon without an area on the
		// server, which refuses the check-in.
		api.beacons.remove(0);
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> "未找到打卡区域，打卡失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(0, api.records.length());
	}

	@Test
	public void checkInOfACompanyWhoseServiceEndedIsRefused() throws Exception {
		MainActivity main = startMain();
		rangeCycle(iBeacon(LANHAI_UUID, 10001, 1, null));
		// service_end is in epoch seconds, so now minus 1 means the service ended a second ago.
		ApiServer.find(api.companies, "id", "1").put("service_end", System.currentTimeMillis() / 1000 - 1);
		main.findViewById(R.id.btn_layout).performClick();
		waitFor(() -> "企业未开通打卡服务或服务已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(0, api.records.length());
	}
}
