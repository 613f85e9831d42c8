package com.veldelio.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 写入beacon特征值前的编码：数值转为定长十六进制，十六进制或ASCII文本转为Base64
 */
public class Base64Tool {

	public static String HexToBase64(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String ASCIIToBase64(String value) {
		return Base64.encodeToString(value.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
	}

	/**
	 * major、minor：两字节，如"10001"得到"2711"
	 */
	public static String toHex(String value) {
		return toHextoUpperCase(value, 4);
	}

	/**
	 * 测量功率：一字节有符号数，如"-59"得到"C5"
	 */
	public static String toHexMeasuredPower(String value) {
		return String.format("%02X", Integer.parseInt(value.trim()) & 0xff);
	}

	/**
	 * 序列号：四字节
	 */
	public static String toHex4(String value) {
		return toHextoUpperCase(value, 8);
	}

	/**
	 * 十进制数转为width位大写十六进制，不足补0
	 */
	public static String toHextoUpperCase(String value, int width) {
		String hex = Long.toHexString(Long.parseLong(value.trim())).toUpperCase();
		while (hex.length() < width) {
			hex = "0" + hex;
		}
		return hex;
	}
}
