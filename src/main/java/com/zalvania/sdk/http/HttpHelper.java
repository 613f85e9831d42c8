package com.zalvania.sdk.http;

import android.content.Context;

import com.zalvania.sdk.utils.L;
import com.zalvania.sdk.utils.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds and shuts down its own HttpClient, so no connection is kept between requests;
 * both methods return null when the network check fails.
 */
public final class HttpHelper {

	private Context context;

	public HttpHelper(Context context) {
		this.context = context;
	}

	/**
	 * Connect and socket-read timeouts are both 15 seconds, so one request can block for about 30
	 * seconds in total; run it off the main thread.
	 */
	private static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
		HttpConnectionParams.setSoTimeout(params, 15 * 1000);
		return new DefaultHttpClient(params);
	}

	/**
	 * 用GET的方式请求
	 * 
	 * @param url
	 *            地址
	 */
	public final String httpGet(String url) {
		// Returns null when there is no connection, so callers cannot tell this apart from a
		// non-200 or failed request.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and "
					+ "android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}
		HttpClient client = createHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			// Only status 200 gives a body; any other status, or an exception, falls through to
			// null.
			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] bytes = null;
				try {
					bytes = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If reading the entity failed, bytes is still null here, the String constructor
				// throws and the catch returns null.
				try {
					return new String(bytes, "UTF-8");
				} catch (Exception ex) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns inside try, so the client is always
			// shut down.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * 用POST的方式提交
	 * 
	 * @param url
	 *            地址
	 * @param httpParams
	 *            提交的参数
	 */
	public final String httpPost(String url,
			List<org.apache.http.NameValuePair> httpParams) {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			L.w("check the network or permission (android.permission.ACCESS_NETWORK_STATE and "
					+ "android.permission.ACCESS_WIFI_STATE and android.permission.INTERNET)");
			return null;
		}

		StringEntity entity = null;
		// With null params the entity stays null and the POST goes out with no body but still has
		// the JSON content type; params that can't be made into JSON send nothing and give null.
		if (null != httpParams) {
			try {
				JSONObject jsonObject = new JSONObject();
				for (NameValuePair nvp : httpParams) {
					String key = nvp.getName();
					String value = nvp.getValue();
					// The value under key "list" must itself be JSON array text; bad text throws
					// JSONException and nothing is sent.
					if ("list".equals(key)) {
						jsonObject.put(key, new JSONArray(value));
					} else {
						jsonObject.put(key, value);
					}
				}
				entity = new StringEntity(jsonObject.toString(), "utf-8");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}

		HttpClient client = createHttpClient();
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/json");
		post.setEntity(entity);

		try {
			HttpResponse response = client.execute(post);
			// As in httpGet, only status 200 gives a body; any other status, or an exception,
			// gives null.
			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] bytes = null;
				try {
					bytes = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					return new String(bytes, "UTF-8");
				} catch (Exception ex) {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

}
