/*
 * Static HTTP helpers that all send through one shared DefaultHttpClient. getRequest returns the
 * body text and lets I/O errors propagate. postRequest form-posts a map and shows a toast on
 * error. postForm posts name/value pairs to the API base URL, attaches the stored access token and
 * parses the reply as JSON. Every helper returns the body only for status 200. Any other status
 * releases the response and yields null.
 */
package com.pelroto.neu.utils;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 网络服务类
 * 
 */
public class HttpUtil {
	/**
	 * 基础URL
	 */
	public static final String BASE_URL = "https://203.0.113.10:8080/jxtserver";

	/**
	 * 定义HttpClient
	 */
	public static HttpClient httpClient = new DefaultHttpClient();
	/**
	 * 定义上下文
	 */
	public static HttpContext context = new BasicHttpContext();

	public static CookieStore cookieStore = new BasicCookieStore();

	public static Cookie appCookie = null;

	/**
	 * 网络请求Get方法
	 * 
	 * @param urlStr
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String getRequest(String urlStr) throws ClientProtocolException, IOException {
		// 创建HttpGet对象
		HttpGet get = new HttpGet(urlStr);
		// execute blocks until the reply arrives, so on Android these helpers must be called off
		// the main thread.
		HttpResponse httpResponse = httpClient.execute(get);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return EntityUtils.toString(httpResponse.getEntity());
		}
		// Consuming the entity releases the connection back to the shared client, so later
		// requests through it are not held up.
		EntityUtils.consume(httpResponse.getEntity());
		return null;
	}

	public static String postRequest(Context context, String urlStr,
			Map<String, String> rawParams) {
		HttpPost post = new HttpPost(urlStr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Parameters are sent in the map's iteration order.
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = httpClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity());
			}
			EntityUtils.consume(httpResponse.getEntity());
		} catch (ClientProtocolException e) {
			// Both error kinds show the same toast and fall through to null. Callers cannot tell
			// an error apart from a non-200 reply.
			Toast.makeText(context, "服务器响应异常，请稍后再试！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(context, "服务器响应异常，请稍后再试！", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 在后台线程向接口路径提交表单（登录后附带accessToken），nameValues依次为参数名与参数值；
	 * 返回响应的JSON，失败时返回null且不提示
	 */
	public static JSONObject postForm(String path, String... nameValues) {
		// Example: path "/list" with token "abc" gives the base URL followed by
		// "/list?accessToken=abc". An empty or null token leaves the query string off.
		String url = Constants.WOOLAILA_BASE_URL + path;
		String accessToken = LoginConfig.getInstance().getAccessToken();
		if (accessToken != null && !accessToken.equals("")) {
			url += "?accessToken=" + accessToken;
		}
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Reads arguments in pairs. An odd trailing name has no value and is dropped, so
		// ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			HttpResponse httpResponse = httpClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// A body that is not a JSON object throws a JSONException. The catch below turns
				// it into null, like any other failure.
				return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			}
			EntityUtils.consume(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
