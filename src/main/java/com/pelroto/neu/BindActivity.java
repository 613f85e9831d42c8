/*
 * Runs a device-binding screen: on creation it loads the saved login settings and builds the view
 * with an icon font and the phone model. A tap on the bind button starts FeedBindTask, which posts
 * the user, company and device ids from those settings to the binding endpoint off the main
 * thread. Back on the main thread, the result re-enables the button and shows the server's info
 * text. Unless the status is "fail", it then opens MainActivity and closes this screen.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备绑定界面
 */
public class BindActivity extends Activity {

	/**
	 * Shared settings object; FeedBindTask reads the token and ids from it when it runs, so the
	 * request carries what it holds at tap time, not at creation.
	 */
	private LoginConfig loginConfig = LoginConfig.getInstance();
	private Context mContext;
	private String user_id, company_id, deviceid;
	private TextView status_no, bind_icon;
	private RelativeLayout btn_layout;
	private long mExitTime;
	private View view;
	private AlphaAnimation start_anima;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below; Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Translucent status and navigation bars exist only from API 19, so older devices keep
		// opaque bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow()
					.addFlags(
							android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		mContext = this;
		// Loaded before the views exist and so before any tap can start the task that reads these
		// values.
		loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);
		view = View.inflate(this, R.layout.activity_bind, null);
		setContentView(view);
		initView();
		initData();
	}

	private void initView() {
		status_no = (TextView) findViewById(R.id.status_no);
		Typeface typeFace = Typeface
				.createFromAsset(getAssets(), "font/icomoon.ttf");
		status_no.setTypeface(typeFace);

		bind_icon = (TextView) findViewById(R.id.bind_icon);
		// Shows the model in brackets, e.g. a model "X1" gives "(X1)".
		bind_icon.setText("(" + Build.MODEL + ")");

		btn_layout = (RelativeLayout) findViewById(R.id.btn_layout);
		btn_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled until the answer arrives, so fast taps send one request.
				btn_layout.setEnabled(false);
				// The string argument is ignored by doInBackground.
				new FeedBindTask().execute("");
			}
		});

		// 获取物理序列号
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// SIM 卡序列号
		String SimSerialNumber = tm.getSimSerialNumber();
		// DeviceId
		String DeviceId = tm.getDeviceId();
	}

	private void initData() {

	}

	private void redirectTo() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// mExitTime starts at 0, so the first press always shows the toast; presses at t and
			// t+1500 ms finish, while a press at t+2500 shows the toast again and restarts the
			// timer.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}

			break;

		// Menu is swallowed: result stays true so the system does nothing with it.
		case KeyEvent.KEYCODE_MENU:
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private class FeedBindTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// The token is added only when non-empty, e.g. token "abc" gives
			// ".../index/deviceBinding?accessToken=abc"; otherwise the bare URL is posted.
			String url = Constants.WOOLAILA_BASE_URL + "/index/deviceBinding";
			String accessToken = "?accessToken=";
			if (loginConfig.getAccessToken() != null
					&& !loginConfig.getAccessToken().equals("")) {
				url = url + accessToken + loginConfig.getAccessToken();
			}
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", loginConfig
					.getUser_id()));
			nameValuePairs.add(new BasicNameValuePair("company_id",
					loginConfig.getCompany_id()));
			nameValuePairs.add(new BasicNameValuePair("deviceid", loginConfig
					.getDeviceid()));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"utf-8"));
				httppost.setHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");
				HttpResponse httpResponse = HttpUtil.httpClient
						.execute(httppost);
				// Only status 200 is parsed as JSON; other statuses fall through to null, and a
				// body that is not a JSON object throws and also ends in null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new JSONObject(EntityUtils.toString(httpResponse
							.getEntity()));
				}
				// Reads out the rest of the body so the shared client's connection is released.
				EntityUtils.consume(httpResponse.getEntity());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			btn_layout.setEnabled(true);
			// A failed request shows the same message as the app's other server failures.
			if (result == null) {
				Toast.makeText(mContext, "服务器响应异常，请稍后再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// A missing "info" or "status" key throws and is caught, so no navigation happens;
				// with "info" present but "status" missing, the toast still shows first. Any
				// status other than "fail" counts as success.
				String info = result.getString("info");
				Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
				if (!"fail".equals(result.getString("status"))) {
					startActivity(new Intent(getApplicationContext(),
							MainActivity.class));
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
