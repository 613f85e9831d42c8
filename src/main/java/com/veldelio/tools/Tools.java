package com.veldelio.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

	/**
	 * 广播数据：advData为各AD结构（到长度为0处为止）的十六进制大写文本；serviceData为第一个16位UUID服务数据
	 * （类型0x16）的内容，以UUID的两个字节开头，如"F0FF64"，没有时为""。
	 */
	public static JSONObject decodeAdvData(byte[] scanRecord) {
		StringBuilder advData = new StringBuilder();
		String serviceData = "";
		int i = 0;
		while (i < scanRecord.length && scanRecord[i] != 0) {
			int len = scanRecord[i] & 0xff;
			int end = Math.min(i + 1 + len, scanRecord.length);
			String field = toHex(scanRecord, i, end);
			advData.append(field);
			if (len > 1 && (scanRecord[i + 1] & 0xff) == 0x16 && "".equals(serviceData)) {
				serviceData = field.substring(4);
			}
			i = end;
		}
		JSONObject obj = new JSONObject();
		addProperty(obj, "advData", advData.toString());
		addProperty(obj, "serviceData", serviceData);
		return obj;
	}

	public static void addProperty(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 字节转为大写十六进制文本，每字节两个字符
	 */
	public static String toHex(byte[] bytes, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
