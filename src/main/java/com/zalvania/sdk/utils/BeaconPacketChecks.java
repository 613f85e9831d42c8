/*
 * Static yes/no checks on a raw scan record byte array or a type number; the byte checks read
 * fixed offsets and compare them with fixed constants, and none keeps state.
 */
package com.zalvania.sdk.utils;

/**
 * ZalvaNia 数据包验证
 */
public final class BeaconPacketChecks {

	public static boolean hasA801Header(byte[] scanRecord) {
		// Each byte becomes two uppercase hex digits, so bytes 0xA8 and 0x01 give "A801"; the
		// record needs at least 7 bytes.
		String str = String.format("%02X%02X", scanRecord[5], scanRecord[6]);
		if(str.equals("A801")) {
			return true;
		}
		return false;
	}
	
	public static boolean isBasicType(int type) {
		if(type== 256 || type == 257 || type == 258) {
			return true;
		}
		return false;
	}
	
	public static boolean isExtendedType(int type) {
		if(type == 772 || type == 773 || type == 774 || type == 775 || type == 776 || type == 777 || type == 778 || type == 784 || type == 1025) {
			return true;
		}
		return false;
	}
	
	/**
	 * True for any number in either of the two sets, e.g. 257 or 1025.
	 */
	public static boolean isKnownType(int type) {
		if(isBasicType(type) || isExtendedType(type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Hex-encodes the whole record and searches the text; only a match at an even position is on
	 * byte boundaries, so only that one counts.
	 */
	public static boolean containsSignature(byte[] scanRecord) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : scanRecord) {
			buffer.append(String.format("%02X", b));
		}
		for (int i = buffer.indexOf("1E160A18"); i >= 0; i = buffer.indexOf("1E160A18", i + 1)) {
			if (i % 2 == 0) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean matchesFrameHeader(byte[] scanRecord) {
		// Reads up to index 40, so a record shorter than 41 bytes throws
		// ArrayIndexOutOfBoundsException when the earlier pairs don't match.
		if ((scanRecord[30] == 0x11 && scanRecord[31] == 0x09) 
				|| (scanRecord[38] == 0x15 && scanRecord[39] == 0x09) 
				|| (scanRecord[39] == 0x15 && scanRecord[40] == 0x09)) {
			return true;
		}
		return false;
	}
	
}
