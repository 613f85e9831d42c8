/*
 * Robolectric tests of the SDK's HttpHelper, DeviceUtils and BeaconPacketChecks. The HTTP tests
 * run against the api server object and expect a body on success. They expect null for an unrouted
 * path and when no network is active. The device id test pins ANDROID_ID as the source once phone
 * state and the Bluetooth MAC are unusable.
 */
package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelroto.neu.AppTestBase;
import com.zalvania.sdk.http.HttpHelper;
import com.zalvania.sdk.utils.BeaconPacketChecks;
import com.zalvania.sdk.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

/** Job 15: the SDK's helpers through their public calls. */
public class SdkHelpersJobTest extends AppTestBase {

	@Test
	public void httpHelperGetsAndPostsToTheServer() throws Exception {
		HttpHelper http = new HttpHelper(app);
		// The reply wraps the version object under data, so the version string is read from data.
		JSONObject version = new JSONObject(http.httpGet(api.url() + "/index/geiAndroidVersion"));
		assertEquals("1.0", version.getJSONObject("data").getString("version"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The version route ignores form fields; this one only gives the POST a non-empty body.
		params.add(new BasicNameValuePair("list", "[1,2]"));
		assertTrue(http.httpPost(api.url() + "/index/geiAndroidVersion", params).contains("\"version\""));
		// ApiServer answers any path it does not route with 404, and the helper is expected to
		// turn that into null for both POST and GET.
		assertNull(http.httpPost(api.url() + "/index/none", params));
		assertNull(http.httpGet(api.url() + "/index/none"));
	}

	@Test
	public void httpHelperAnswersNullWhenOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network both calls are expected to return null before sending anything,
		// which the empty received list then confirms.
		shadowOf(cm).setActiveNetworkInfo(null);
		HttpHelper http = new HttpHelper(app);
		assertNull(http.httpGet(api.url() + "/index/geiAndroidVersion"));
		assertNull(http.httpPost(api.url() + "/index/geiAndroidVersion", null));
		assertTrue(api.received.isEmpty());
	}

	@Test
	public void deviceUtilsPowerTablesIdAndCharacterFilter() {
		// powerToLevel is expected to map -40 to 0, +4 to 8 and -6 to 7, with null falling back to
		// the same 7 as -6.
		assertEquals(0, DeviceUtils.powerToLevel(ZalvaNiaPower.ZalvaNiaPowerLevelMinus40));
		assertEquals(8, DeviceUtils.powerToLevel(ZalvaNiaPower.ZalvaNiaPowerLevelPlus4));
		assertEquals(7, DeviceUtils.powerToLevel(ZalvaNiaPower.ZalvaNiaPowerLevelMinus6));
		assertEquals(7, DeviceUtils.powerToLevel(null));
		// powerToCode is a separate table: Default is expected to give 2 and Minus40 to give 0.
		assertEquals(2, DeviceUtils.powerToCode(ZalvaNiaPower.ZalvaNiaPowerLevelDefault));
		assertEquals(0, DeviceUtils.powerToCode(ZalvaNiaPower.ZalvaNiaPowerLevelMinus40));
		// The filter is expected to trim the outer spaces and drop the emoji while keeping the CJK
		// characters and the inner space.
		assertEquals("考勤 ok", DeviceUtils.filterSupportedChars(" 考勤😀 ok "));
		// An empty input is expected to give null, not an empty string.
		assertNull(DeviceUtils.filterSupportedChars(""));
		assertEquals(32, DeviceUtils.getDeviceUniqueId(app).length());
	}

	@Test
	public void withoutAReadablePhoneIdTheDeviceIdComesStablyFromAndroidIdNotThePlaceholderMacs() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Phone-state permission is denied and the adapter reports 02:00:00:00:00:00, so
		// ANDROID_ID is left as the only usable source.
		shadowOf(tm).setReadPhoneStatePermission(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		String id = DeviceUtils.getDeviceUniqueId(app);
		// Equal ids for the same ANDROID_ID and a different id after it changes show the id is
		// derived from it on each call, not random or cached.
		assertEquals(id, DeviceUtils.getDeviceUniqueId(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8070f6e5d4c3b2a1");
		assertNotEquals(id, DeviceUtils.getDeviceUniqueId(app));
	}

	@Test
	public void beaconPacketChecks() {
		// A 62-byte record with a8 01 at 5, 1e 16 0a 18 at 20 and 15 09 at 39 is expected to pass
		// all three checks; an all-zero record is expected to fail the frame header check.
		byte[] record = new byte[62];
		record[5] = (byte) 0xa8;
		record[6] = 0x01;
		record[20] = 0x1e;
		record[21] = 0x16;
		record[22] = 0x0a;
		record[23] = 0x18;
		record[39] = 0x15;
		record[40] = 0x09;
		assertTrue(BeaconPacketChecks.hasA801Header(record));
		assertTrue(BeaconPacketChecks.containsSignature(record));
		assertTrue(BeaconPacketChecks.matchesFrameHeader(record));
		assertFalse(BeaconPacketChecks.matchesFrameHeader(new byte[62]));
		// In hex these are 0x0401 and 0x0103; only the first is expected to be known.
		assertTrue(BeaconPacketChecks.isKnownType(1025));
		assertFalse(BeaconPacketChecks.isKnownType(259));
	}
}
