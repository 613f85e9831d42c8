/*
 * Shared static values: a DES key decoded from hex, the API base URL that HttpUtil.postForm
 * prefixes to paths, and name strings. One is LOGIN_CONFIG, which WelcomeActivity passes to
 * LoginConfig.loadConfig.
 */
package com.pelroto.neu.utils;

public final class Constants {

	// 加密key
	public static byte[] DES_KEY = Hex.decodeHex("0000000000000000");

	// API地址
	public static String WOOLAILA_BASE_URL = "https://www.vendor-api.example/api";

	// 登陆配置
	public static String LOGIN_CONFIG = "login_config";

	// 获取用户信息
	public static String PERSONAL_INFO = "personal_info";

	// 班级列表
	public static String LIST_CLASS = "list_class";

	// 课程列表
	public static String LIST_LESSION = "list_lession";

	// 学生列表（未到的，已到的）
	public static String LIST_STUDENT_BY_NUM = "list_student_by_num";

	// 某个学生的信息
	public static String VIEW_STUDENT_INFO = "view_student_info";

	// 获取家长的信息
	public static String PARENT_INFO = "parent_info";

}
