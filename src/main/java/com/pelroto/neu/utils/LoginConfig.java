/*
 * Process-wide singleton that mirrors login and session values in memory. init fills every field
 * from BasicConfig's stored preferences, with a default for each missing key. Each setter updates
 * the field first and then commits the single key. Reads therefore come from memory and survive
 * restarts only through init. The password is the exception: it is held in memory only and removed
 * from storage.
 */
package com.pelroto.neu.utils;

/**
 * 登录配置类
 */
public class LoginConfig extends BasicConfig {
	/**
	 * Created when the class loads. Until init runs, the fields hold Java defaults, so accessToken
	 * is null; HttpUtil.postForm checks for that null.
	 */
	private static LoginConfig instance = new LoginConfig(); // 单例模式

	public static LoginConfig getInstance() {
		return instance;
	}

	private String accessToken;
	/**
	 * Defaults to true both here and in init, unlike the other flags.
	 */
	private boolean isHasTuya = true;
	private String userarea;
	private String username;
	private String password;
	private String deviceid;
	private String user_id;
	private String company_id;
	private String uuid;
	private boolean isKqed = false;
	private boolean logout = false;
	private boolean isLogin = false;
	private long kqtime = 0;
	private String phoneNum;
	private int freq = 0;

	/**
	 * The defaults are "" for strings, false for flags (except isHasTuya, which is true), and 0
	 * for kqtime and freq.
	 */
	@Override
	protected void init() {
		this.accessToken = super.getSp().getString("accessToken", "");
		this.isHasTuya = super.getSp().getBoolean("isHasTuya", true);
		this.userarea = super.getSp().getString("userarea", "");
		this.username = super.getSp().getString("username", "");
		// setPassword removes this key, so after any call to it, later inits read "".
		this.password = super.getSp().getString("password", "");
		this.deviceid = super.getSp().getString("deviceid", "");
		this.user_id = super.getSp().getString("user_id", "");
		this.company_id = super.getSp().getString("company_id", "");
		this.uuid = super.getSp().getString("uuid", "");
		this.isKqed = super.getSp().getBoolean("isKqed", false);
		this.logout = super.getSp().getBoolean("logout", false);
		this.isLogin = super.getSp().getBoolean("isLogin", false);
		this.kqtime = super.getSp().getLong("kqtime", 0);
		this.phoneNum = super.getSp().getString("phoneNum", "");
		this.freq = super.getSp().getInt("freq", 0);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		// commit writes synchronously on the calling thread before returning.
		super.prepare().putString("accessToken", accessToken).commit();
	}

	public boolean getHasTuya() {
		return isHasTuya;
	}

	public void setHasTuya(boolean isHasTuya) {
		this.isHasTuya = isHasTuya;
		super.prepare().putBoolean("isHasTuya", isHasTuya).commit();
	}

	public String getUserarea() {
		return userarea;
	}

	public void setUserarea(String userarea) {
		this.userarea = userarea;
		super.prepare().putString("userarea", userarea).commit();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		super.prepare().putString("username", username).commit();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		// 密码只留在内存中，不写入配置文件（并清除以前存下的明文）
		super.prepare().remove("password").commit();
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
		super.prepare().putString("deviceid", deviceid).commit();
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
		super.prepare().putString("user_id", user_id).commit();
	}

	public String getCompany_id() {
		return company_id;
	}

	public void setCompany_id(String company_id) {
		this.company_id = company_id;
		super.prepare().putString("company_id", company_id).commit();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
		super.prepare().putString("uuid", uuid).commit();
	}

	public boolean isKqed() {
		return isKqed;
	}

	public void setKqed(boolean isKqed) {
		this.isKqed = isKqed;
		super.prepare().putBoolean("isKqed", isKqed).commit();
	}

	public boolean isLogout() {
		return logout;
	}

	public void setLogout(boolean logout) {
		this.logout = logout;
		super.prepare().putBoolean("logout", logout).commit();
	}

	/**
	 * Read by WelcomeActivity to decide whether to open MainActivity.
	 */
	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
		super.prepare().putBoolean("isLogin", isLogin).commit();
	}

	public long getKqtime() {
		return kqtime;
	}

	public void setKqtime(long kqtime) {
		this.kqtime = kqtime;
		super.prepare().putLong("kqtime", kqtime).commit();
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		super.prepare().putString("phoneNum", phoneNum).commit();
	}

	public int getFreq() {
		return freq;
	}

	public void setFreq(int freq) {
		// The field changes even if the commit that follows fails, so memory and storage can
		// differ until the next init.
		this.freq = freq;
		super.prepare().putInt("freq", freq).commit();
	}

}
