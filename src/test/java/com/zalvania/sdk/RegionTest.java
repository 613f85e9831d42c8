/*
 * Plain JUnit tests, with no Robolectric base class, of ZalvaNiaManager.parse, BRTRegion.matches
 * and Utils.computeAccuracy. advert places an iBeacon frame at a chosen offset, so parse can be
 * tried at several frame positions.
 */
package com.zalvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The iBeacon advert parsing and region matching that ranging and monitoring rest on. */
public class RegionTest {
	private static final String UUID = "fda50697-a4e7-4fb7-afcf-c6eb07647825";

	/**
	 * Builds a frame at offset start with the 0x02 0x15 pair at start+2, the first UUID byte 0xfd
	 * at start+4, major low byte 0x11 at start+21, minor 2 at start+23 and power -59 at start+24;
	 * every other byte is zero. For start 2 the record is 32 bytes long.
	 */
	private static byte[] advert(int start) {
		byte[] record = new byte[start + 30];
		record[start + 2] = 0x02;
		record[start + 3] = 0x15;
		record[start + 4] = (byte) 0xfd;
		record[start + 21] = 0x11;
		record[start + 23] = 0x02;
		record[start + 24] = (byte) -59;
		return record;
	}

	@Test
	public void parsesAnIBeaconWhereverItsFrameStarts() {
		// Offsets 2 to 5 must all parse to the same beacon; an all-zero record and offset 6 are
		// both expected to give null.
		for (int start = 2; start <= 5; start++) {
			ZalvaNia beacon = ZalvaNiaManager.parse("AA:BB:CC:DD:EE:FF", -60, advert(start));
			assertEquals("fd000000-0000-0000-0000-000000000000", beacon.getUuid());
			assertEquals(0x11, beacon.getMajor());
			assertEquals(2, beacon.getMinor());
		}
		assertNull(ZalvaNiaManager.parse("AA:BB:CC:DD:EE:FF", -60, new byte[62]));
		assertNull(ZalvaNiaManager.parse("AA:BB:CC:DD:EE:FF", -60, advert(6)));
	}

	@Test
	public void nullOrEmptyFieldsMatchAnyBeacon() {
		ZalvaNia beacon = new ZalvaNia(UUID.toUpperCase(), "aa:bb:cc:dd:ee:ff", 10001, 2, -59, -60);
		assertTrue(new BRTRegion("rid", null, null, null, null).matches(beacon));
		// Empty UUID and MAC strings are expected to act as wildcards, just as null does.
		assertTrue(new BRTRegion("rid", "", "", null, null).matches(beacon));
		// The region gives the MAC upper-case while the beacon holds it lower-case, so MAC
		// matching is expected to ignore case.
		assertTrue(new BRTRegion("rid", UUID.toUpperCase(), "AA:BB:CC:DD:EE:FF", 10001, 2).matches(beacon));
		assertFalse(new BRTRegion("rid", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null, null).matches(beacon));
		// This UUID is lower-case against the beacon's upper-case, so the expected mismatch rests
		// on minor 3 against 2.
		assertFalse(new BRTRegion("rid", UUID, null, 10001, 3).matches(beacon));
		assertFalse(new BRTRegion("rid", UUID, "AA:BB:CC:DD:EE:00", null, null).matches(beacon));
	}

	@Test
	public void distanceFollowsTheSignalRule() {
		// With rssi equal to power the ratio is 1, and the expected 1.01076 equals 0.89976 +
		// 0.111. A ratio below 1, such as 50/59, is expected to give ratio^10, and an rssi of 0 is
		// expected to give -1.
		assertEquals(1.01076, Utils.computeAccuracy(new ZalvaNia(UUID, "m", 1, 1, -59, -59)), 1e-9);
		assertEquals(Math.pow(50.0 / 59, 10), Utils.computeAccuracy(new ZalvaNia(UUID, "m", 1, 1, -59, -50)), 1e-9);
		assertEquals(-1.0, Utils.computeAccuracy(new ZalvaNia(UUID, "m", 1, 1, -59, 0)), 0);
	}
}
