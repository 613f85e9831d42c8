// Stand-in for the company's API server (Constants.WOOLAILA_BASE_URL), which can't be had here. It serves every
// endpoint the app calls, on loopback, with state seeded from stubs/data.json: companies, users, beacons,
// check-in records, feedback and the app version. SMS that can't be sent here are logged.
// The check-in service is paid: login (errcode 3) and check-ins are refused for a company whose service_end has passed.
// Start: mvn -B -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=apiserver.ApiServer -Dexec.args=PORT
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request under /api/ has its URL-encoded body parsed into a form map by handle. Next,
 * answer, which is synchronized so that requests run one at a time, logs the path and fields to
 * received and picks a handler by path. The handlers read and change JSON arrays held in memory,
 * loaded from the data file when the server is built. Nothing is written back to disk, so changes
 * last only while the process runs. Replies are status/info objects from ok or fail. An unknown
 * path gives 404, and any exception gives 500 with the exception's text.
 */
public class ApiServer {
	public final JSONArray companies;
	public final JSONArray users;
	public final JSONArray beacons;
	public final JSONArray records = new JSONArray();
	public final JSONArray feedback = new JSONArray();
	public final JSONObject version;
	/** Every request: its path under /api and its form fields. */
	public final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();
	/** SMS codes sent for phone binding, by phone number. */
	public final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();
	private final HttpServer server;

	private ApiServer(String dataFile, int port) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		companies = data.getJSONArray("companies");
		users = data.getJSONArray("users");
		beacons = data.getJSONArray("beacons");
		version = data.getJSONObject("version");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** Starts on loopback at the port (0 takes a free one), seeded from stubs/data.json. */
	public static ApiServer start(int port) throws IOException, JSONException {
		return new ApiServer("stubs/data.json", port);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("stub API server at " + api.url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath().substring("/api".length());
		String answer;
		int status = 200;
		try {
			answer = answer(path, form).toString();
		} catch (Exception e) {
			status = e instanceof NoSuchMethodException ? 404 : 500;
			answer = e.toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject answer(String path, Map<String, String> form) throws Exception {
		Map<String, String> request = new LinkedHashMap<String, String>(form);
		request.put("path", path);
		received.add(request);
		switch (path) {
		case "/Company/getList": return companyList(form.get("keyword"));
		case "/Company/apply": return apply(form.get("companyname"));
		case "/index/userLogin": return login(form);
		case "/user/changeDevice": return changeDevice(form);
		case "/user/resetPassword": return forgotPassword(form);
		case "/index/deviceBinding": return deviceBinding(form);
		case "/index/getFreq": return ok("", new JSONObject().put("freq", company(form.get("company_id")).getInt("freq")));
		case "/index/getIBeacons": return iBeacons(form.get("user_id"));
		case "/index/signResultsSave": return signResultsSave(form);
		case "/index/getSignResults": return signResults(form.get("user_id"));
		case "/index/resetPassword": return changePassword(form);
		case "/index/messageSave": return messageSave(form);
		case "/index/geiAndroidVersion": return ok("", version);
		case "/index/getCode": return sendCode(form.get("mobilePhone"));
		case "/index/phoneBinding": return phoneBinding(form);
		default: throw new NoSuchMethodException(path);
		}
	}

	private static JSONObject ok(String info, Object data) throws JSONException {
		JSONObject result = new JSONObject().put("status", "success").put("info", info);
		return data == null ? result : result.put("data", data);
	}

	private static JSONObject fail(String info) throws JSONException {
		return new JSONObject().put("status", "fail").put("info", info);
	}

	/** The first entry of the array whose key holds the value, or null. */
	public static JSONObject find(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && item.optString(key).equals(value)) {
				return item;
			}
		}
		return null;
	}

	private JSONObject company(String id) {
		return find(companies, "id", id);
	}

	private JSONObject user(String id) {
		return find(users, "id", id);
	}

	private JSONObject userInDomain(String domain, String username) {
		JSONObject company = find(companies, "domain", domain);
		for (int i = 0; company != null && i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			if (user.optString("company_id").equals(company.optString("id")) && user.optString("username").equals(username)) {
				return user;
			}
		}
		return null;
	}

	/** The user of the domain's company whose bound device is this one, or null. */
	private JSONObject boundUser(String domain, String deviceid) {
		JSONObject company = find(companies, "domain", domain);
		for (int i = 0; company != null && deviceid != null && !deviceid.isEmpty() && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			if (u.optString("company_id").equals(company.optString("id")) && u.optString("deviceid").equals(deviceid)) {
				return u;
			}
		}
		return null;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private boolean serviceOpen(JSONObject user) {
		return company(user.optString("company_id")).optLong("service_end") > now();
	}

	private JSONObject companyList(String keyword) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; keyword != null && !keyword.isEmpty() && i < companies.length(); i++) {
			JSONObject c = companies.getJSONObject(i);
			if (c.getString("name").contains(keyword) || c.getString("domain").contains(keyword)) {
				list.put(new JSONObject().put("uuid", c.getString("uuid")).put("name", c.getString("name"))
						.put("domain", c.getString("domain")));
			}
		}
		return ok("", list);
	}

	/** A new company gets a domain of its own; its check-in service is not open until it is paid for. */
	private JSONObject apply(String name) throws JSONException {
		if (name == null || name.trim().isEmpty()) {
			return fail("请输入企业名称");
		}
		if (find(companies, "name", name.trim()) != null) {
			return fail("该企业已申请过企业域");
		}
		String id = String.valueOf(companies.length() + 1);
		String domain = "qy" + id;
		String uuid = String.format("fda50697-a4e7-4fb7-afcf-%012x", random.nextLong() & 0xffffffffffffL);
		companies.put(new JSONObject().put("id", id).put("name", name.trim()).put("domain", domain).put("uuid", uuid)
				.put("freq", 30).put("change_device", true).put("service_end", 0));
		return ok("申请成功", new JSONObject().put("domain", domain));
	}

	private JSONObject userData(JSONObject user, int errcode) throws JSONException {
		return new JSONObject().put("errcode", errcode).put("id", user.getString("id"))
				.put("company_id", user.getString("company_id"))
				.put("uuid", company(user.getString("company_id")).getString("uuid")).put("phone", user.getString("phone"))
				.put("devicestatus", user.getString("deviceid").isEmpty() ? "nobinding" : "binding");
	}

	private JSONObject login(Map<String, String> form) throws JSONException {
		JSONObject user = userInDomain(form.get("domain"), form.get("username"));
		if (user == null) {
			return fail("帐号不存在").put("data", new JSONObject().put("errcode", 2));
		}
		if (!user.getString("password").equals(form.get("password"))) {
			return fail("密码错误").put("data", new JSONObject().put("errcode", 1));
		}
		if (!serviceOpen(user)) {
			return fail("企业未开通打卡服务或服务已过期").put("data", new JSONObject().put("errcode", 3));
		}
		if (user.getBoolean("disabled")) {
			return fail("您的帐号已被停用，请联系管理员").put("data", new JSONObject().put("errcode", 21));
		}
		String bound = user.getString("deviceid");
		if (!bound.isEmpty() && !bound.equals(form.get("deviceid"))) {
			boolean changeAllowed = company(user.getString("company_id")).getBoolean("change_device");
			return fail("帐号已在其他设备绑定").put("data", userData(user, changeAllowed ? 11 : 10));
		}
		return ok("登录成功", userData(user, 0));
	}

	private JSONObject changeDevice(Map<String, String> form) throws JSONException {
		JSONObject user = userInDomain(form.get("domain"), form.get("username"));
		if (user == null || !user.getString("password").equals(form.get("password"))) {
			return fail("帐号或密码错误").put("errcode", 3002);
		}
		if (!serviceOpen(user)) {
			return fail("企业未开通打卡服务或服务已过期").put("errcode", 3);
		}
		if (!company(user.getString("company_id")).getBoolean("change_device")) {
			return fail("企业不允许自行更换设备，请联系管理员").put("errcode", 3003);
		}
		user.put("deviceid", form.get("deviceid"));
		return ok("更换成功", null).put("errcode", 3001);
	}

	/** The user bound to this device in the domain gets a new password by SMS, or is asked to bind a phone. */
	private JSONObject forgotPassword(Map<String, String> form) throws JSONException {
		JSONObject user = boundUser(form.get("domain"), form.get("deviceid"));
		if (user == null) {
			return fail("该设备未绑定企业帐号");
		}
		String phone = user.getString("phone");
		if (phone.isEmpty()) {
			return ok("尚未绑定手机号", null).put("bindstatus", "unbind");
		}
		String password = String.format("%06d", random.nextInt(1000000));
		user.put("password", password);
		sms(phone, "您的新密码为" + password);
		return ok("新密码已发送", null).put("bindstatus", "bind").put("phone", phone.substring(phone.length() - 4));
	}

	private void sms(String phone, String text) {
		System.out.println("[stub SMS to " + phone + "] " + text);
	}

	private JSONObject deviceBinding(Map<String, String> form) throws JSONException {
		JSONObject user = user(form.get("user_id"));
		if (user == null || !user.getString("company_id").equals(form.get("company_id"))) {
			return fail("帐号不存在");
		}
		String deviceid = form.get("deviceid");
		if (deviceid == null || deviceid.isEmpty()) {
			return fail("无法识别本机设备号");
		}
		user.put("deviceid", deviceid);
		return ok("绑定成功", null);
	}

	private JSONObject iBeacons(String userId) throws JSONException {
		JSONObject user = user(userId);
		if (user == null) {
			return fail("帐号不存在").put("data", new JSONArray());
		}
		JSONArray list = new JSONArray();
		String uuid = company(user.getString("company_id")).getString("uuid");
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject b = beacons.getJSONObject(i);
			if (b.getString("company_id").equals(user.getString("company_id"))) {
				list.put(new JSONObject(b.toString()).put("uuid", uuid));
			}
		}
		return ok("", list);
	}

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/** First check-in time today of each user of the company, in order. */
	private Map<String, Long> firstToday(String companyId) throws JSONException {
		Map<String, Long> first = new LinkedHashMap<String, Long>();
		String today = day(now());
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			if (r.getString("company_id").equals(companyId) && day(r.getLong("create_time")).equals(today)
					&& !first.containsKey(r.getString("user_id"))) {
				first.put(r.getString("user_id"), r.getLong("create_time"));
			}
		}
		return first;
	}

	private JSONObject signResultsSave(Map<String, String> form) throws JSONException {
		JSONObject user = user(form.get("user_id"));
		if (user == null || !user.getString("company_id").equals(form.get("company_id"))) {
			return fail("帐号不存在");
		}
		if (!serviceOpen(user)) {
			return fail("企业未开通打卡服务或服务已过期");
		}
		JSONObject company = company(user.getString("company_id"));
		JSONObject beacon = null;
		for (int i = 0; i < beacons.length() && company.getString("uuid").equalsIgnoreCase(form.get("uuid")); i++) {
			JSONObject b = beacons.getJSONObject(i);
			if (b.getString("company_id").equals(company.getString("id")) && b.getString("major").equals(form.get("major"))
					&& b.getString("minor").equals(form.get("minor"))) {
				beacon = b;
			}
		}
		if (beacon == null) {
			return fail("未找到打卡区域，打卡失败");
		}
		if (form.containsKey("battery_level")) {
			beacon.put("battery_level", form.get("battery_level"));
		}
		records.put(new JSONObject().put("id", String.valueOf(records.length() + 1))
				.put("areaname", beacon.getString("areaname")).put("name", user.getString("username"))
				.put("area_ibeacon_id", beacon.getString("id")).put("area_id", beacon.getString("area_id"))
				.put("create_time", now()).put("company_id", company.getString("id")).put("user_id", user.getString("id")));
		Map<String, Long> first = firstToday(company.getString("id"));
		int rank = new ArrayList<String>(first.keySet()).indexOf(user.getString("id"));
		int colleagues = -1;
		for (int i = 0; i < users.length(); i++) {
			colleagues += users.getJSONObject(i).getString("company_id").equals(company.getString("id")) ? 1 : 0;
		}
		double percent = colleagues <= 0 ? 100 : Math.round((colleagues - rank) * 1000.0 / colleagues) / 10.0;
		JSONArray today = new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			if (r.getString("user_id").equals(user.getString("id")) && day(r.getLong("create_time")).equals(day(now()))) {
				today.put(r);
			}
		}
		// The ranking is for the first check-in of the day; a later one answers rank -1.
		boolean firstOfDay = today.length() == 1;
		return ok("打卡成功", new JSONObject().put("rank", firstOfDay ? rank : -1).put("percent", firstOfDay ? percent : -1)
				.put("todaySignData", today).put("share_url", url() + "/share/" + records.length()));
	}

	private JSONObject signResults(String userId) throws JSONException {
		Map<String, JSONArray> days = new LinkedHashMap<String, JSONArray>();
		for (int i = records.length() - 1; i >= 0; i--) {
			JSONObject r = records.getJSONObject(i);
			if (r.getString("user_id").equals(userId)) {
				String day = day(r.getLong("create_time"));
				if (!days.containsKey(day)) {
					days.put(day, new JSONArray());
				}
				days.get(day).put(r);
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> e : days.entrySet()) {
			list.put(new JSONObject().put("signday", e.getKey()).put("_child", e.getValue()));
		}
		return ok("", list);
	}

	private JSONObject changePassword(Map<String, String> form) throws JSONException {
		JSONObject user = user(form.get("user_id"));
		if (user == null || !user.getString("password").equals(form.get("oldpassword"))) {
			return fail("原密码错误");
		}
		user.put("password", form.get("newpassword"));
		return ok("修改成功", null);
	}

	private JSONObject messageSave(Map<String, String> form) throws JSONException {
		if (user(form.get("user_id")) == null) {
			return fail("帐号不存在");
		}
		feedback.put(new JSONObject().put("user_id", form.get("user_id")).put("content", form.get("content"))
				.put("create_time", now()));
		return ok("反馈成功", null);
	}

	private JSONObject sendCode(String phone) throws JSONException {
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail("手机号格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		sms(phone, "您的验证码为" + code);
		return ok("验证码已发送", null);
	}

	/** Binds the phone to the user (by id, or else the one bound to this device in the domain) with the SMS code. */
	private JSONObject phoneBinding(Map<String, String> form) throws JSONException {
		JSONObject user = user(form.get("user_id"));
		if (user == null) {
			user = boundUser(form.get("domain"), form.get("deviceid"));
		}
		if (user == null) {
			return fail("帐号不存在");
		}
		String phone = form.get("mobilePhone");
		if (phone == null || !form.get("code").equals(codes.get(phone))) {
			return fail("验证码错误");
		}
		codes.remove(phone);
		user.put("phone", phone);
		return ok("绑定成功", null);
	}
}
