/*
 * Robolectric tests of MinewManager. Fake adverts fed to the scan are expected to reach the
 * listener as a filtered list with the strongest signal first. A GATT connection to one beacon is
 * expected to write major/minor as high-byte-first bytes and to report a read value as hex text.
 * startScan starts the service, registers a listener that mirrors each onUpdateBeacon list into
 * seen, and returns the singleton, which the GATT test reuses.
 */
package com.veldelio.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelroto.neu.AppTestBase;
import com.pelroto.neu.utils.Hex;
import com.veldelio.beacon.data.BluetoothDeviceAndRssi;
import com.veldelio.beacon.data.CharacteristicInfo;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;

/** Jobs 13 and 14: the Minew scan, and a beacon's settings over GATT. */
public class MinewJobTest extends AppTestBase {
	/**
	 * Shared proximity UUID; the scan test expects getUuid to return it upper-cased.
	 */
	private static final String UUID_A = "fda50697-a4e7-4fb7-afcf-c6eb07647825";
	/**
	 * Cleared and refilled on every onUpdateBeacon call, so it holds the manager's latest list,
	 * not an accumulation of past ones.
	 */
	private final ArrayList<BluetoothDeviceAndRssi> seen = new ArrayList<BluetoothDeviceAndRssi>();

	private MinewManager startScan() {
		MinewManager manager = MinewManager.getInstance(app);
		// The listener is attached only after startService and idle(), so seen misses any update
		// delivered before that point.
		manager.startService();
		idle();
		manager.setMinewManagerListener(new MinewManagerListener() {
			public void onNewBeaconDataChang(BluetoothDeviceAndRssi beacon) {
			}

			public void onUpdateBeacon(ArrayList<BluetoothDeviceAndRssi> beacons) {
				seen.clear();
				seen.addAll(beacons);
			}

			public void onNewBeacon(BluetoothDeviceAndRssi beacon) {
			}
		});
		return manager;
	}

	/**
	 * Builds an iBeacon advert under major 10001 with the extra bytes f0, ff and then the battery
	 * value; for example minew(2, 40) is expected to come back with minor 2 and battery 40.
	 */
	private static byte[] minew(int minor, int battery) {
		return iBeacon(UUID_A, 10001, minor, new byte[] {(byte) 0xf0, (byte) 0xff, (byte) battery});
	}

	@Test
	public void scanKeepsNamedF0ffBeaconsStrongestFirst() {
		startScan();
		advertise("AA:BB:CC:DD:EE:01", "MiniBeacon", -80, minew(1, 90));
		advertise("AA:BB:CC:DD:EE:02", "MiniBeacon", -50, minew(2, 40));
		// These two adverts are expected to be dropped: one named Other without the f0 ff bytes,
		// and one with those bytes but no name. That leaves only the two MiniBeacon devices.
		advertise("AA:BB:CC:DD:EE:03", "Other", -40, iBeacon(UUID_A, 10001, 3, null));
		advertise("AA:BB:CC:DD:EE:04", null, -40, minew(4, 10));
		assertEquals(2, seen.size());
		// Index 0 is the -50 dBm device with minor 2, though it was advertised after the -80 one,
		// so the list is expected in RSSI order, not arrival order.
		BluetoothDeviceAndRssi nearest = seen.get(0);
		assertEquals(UUID_A.toUpperCase(), nearest.getUuid());
		assertEquals(10001, Hex.hexToInt(nearest.getMajor()));
		assertEquals(2, Hex.hexToInt(nearest.getMinor()));
		assertEquals(40, nearest.getBattery());
		// Re-advertising device 01 at -30 dBm, now the strongest, is expected to move it to the
		// front.
		advertise("AA:BB:CC:DD:EE:01", "MiniBeacon", -30, minew(1, 90));
		assertEquals("AA:BB:CC:DD:EE:01", seen.get(0).getBluetoothdevice().getAddress());
	}

	@Test
	public void settingsAreWrittenEncodedAndReadBackOverGatt() {
		MinewManager manager = startScan();
		String mac = "AA:BB:CC:DD:EE:01";
		manager.connect(mac);
		// The shadow device records each BluetoothGatt opened for it; get(0) assumes connect(mac)
		// opened the first and only one.
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic major = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(major);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is added before the connection is announced, so it is in place for any
		// discovery the manager starts on connect.
		shadowOf(gatt).notifyConnection(mac);
		// 10001 is 0x2711, so the expected write is the two bytes 27 11, high byte first; the
		// other two arguments are passed as 0.
		manager.write_majorminor("10001", 0, 0);
		assertArrayEquals(new byte[] {0x27, 0x11}, shadowOf(gatt).getLatestWrittenBytes());
		final ArrayList<CharacteristicInfo> read = new ArrayList<CharacteristicInfo>();
		manager.setCharacteristicListener(new CharacteristicListener() {
			public void onUpdateCharacteristic(CharacteristicInfo info) {
				read.add(info);
			}

			public void onUpdateCharacteristics(ArrayList<CharacteristicInfo> infos) {
			}
		});
		manager.readValueSys();
		idle();
		// The value read back is expected as the hex string 2711, matching the bytes written
		// above.
		assertEquals("2711", read.get(0).getCharacteristicDate());
		manager.close();
		manager.unbindService();
	}
}
