/*
 * Runs the login screen: it fills the domain, account and password fields from the shared
 * LoginConfig, posts them with a device identifier to the server, and routes to the main, bind or
 * other screens based on the returned error code. Three AsyncTasks each build a form-encoded POST
 * on a background thread, add the stored access token as a query parameter when there is one, and
 * pass the body to onPostExecute on the UI thread. They share the LoginConfig singleton and
 * deviceid, which initData fills before any button can start a task. A static mInstance lets other
 * code reach the live activity.
 */
package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.DialogHelper;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoadingUtil;
import com.pelroto.neu.utils.LoginConfig;
import com.pelroto.neu.utils.MD5Util;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	//request code
	private static final int SEARCH_REQUEST_CODE = 0;
	/**
	 * Set in onCreate and cleared in finish only while it still points at the finishing activity,
	 * so an older instance finishing never clears a newer one.
	 */
	private static LoginActivity mInstance = null;

	/**
	 * One shared config object; loadConfig in onCreate must run before any getter here returns
	 * stored values.
	 */
	private LoginConfig loginConfig = LoginConfig.getInstance();
	private Context mContext;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
	 * the first press always shows the toast.
	 */
	private long mExitTime;
	private View view;
	private AlphaAnimation start_anima;

	private RelativeLayout login_name_layout;
	private RelativeLayout login_area_layout;
	private RelativeLayout login_pwd_layout;

	private TextView login_btn;
	private TextView search;
	private TextView findpwd_btn;
	private TextView signin_btn;
	
	private String deviceid;

	private EditText username, userarea, password;

	private final LoadingUtil loadingUtil = new LoadingUtil();
	/**
	 * Created fresh on each valid login click and set back to null in FeedLoginTask.onPostExecute
	 * once the overlay is closed.
	 */
	private LoadingUtil loadingUtil1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Translucent status and navigation bars are only requested on API 19 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		mContext = this;
		mInstance = this;
		// Loading comes before the isLogout check and before initData, because both read the
		// stored values.
		loginConfig.loadConfig(LoginActivity.this, Constants.LOGIN_CONFIG);
		
		// When the stored state is not logged out, WelcomeActivity is started on top, but this
		// activity still inflates and sets up its own layout below it.
		if (loginConfig.isLogout() != true) {
			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			startActivity(i);
		}
		// The content view must be set before initView, since findViewById looks up views in it.
		view = View.inflate(this, R.layout.activity_login, null);
		setContentView(view);

		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to the screen. The domain field is only replaced when a non-empty
		// domain is stored, while username and password are always reset from the config.
		if (!"".equals(loginConfig.getUserarea())) {
			userarea.setText(loginConfig.getUserarea());
		}
		username.setText(loginConfig.getUsername());
		password.setText(loginConfig.getPassword());
	}

	/**
	 * Returns null before the first onCreate and after the registered instance finishes.
	 */
	public static LoginActivity Instance() {
		return mInstance;
	}

	@Override
	public void finish() {
		super.finish();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only non-cancelled results count. For the domain search, the "companyname" extra goes
		// into the domain field; null data or a missing extra lands in the catch and leaves the
		// field unchanged.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case SEARCH_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					System.out.println("1234");
					//Process data.
					try {
						//获取intent中的bundle
						Bundle bundle = data.getExtras();
						System.out.println(bundle.getString("companyname").toString());
						userarea.setText(bundle.getString("companyname").toString());
					} catch (Exception e) {
					}
				}
				break;	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Binds the views and wires the listeners. Each row layout forwards taps to its field, and the
	 * three buttons start the search, login, reset and sign-in flows.
	 */
	private void initView() {
		login_name_layout = (RelativeLayout) findViewById(R.id.login_name_layout);
		login_area_layout = (RelativeLayout) findViewById(R.id.login_area_layout);
		login_pwd_layout = (RelativeLayout) findViewById(R.id.login_pwd_layout);
		username = (EditText) findViewById(R.id.username);
		userarea = (EditText) findViewById(R.id.userarea);
		password = (EditText) findViewById(R.id.password);

		search = (TextView) findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result comes back through onActivityResult under SEARCH_REQUEST_CODE.
				Intent intent = new Intent(mContext,SearchDomainActivity.class);
				startActivityForResult(intent,SEARCH_REQUEST_CODE);
			}
		});
		
		login_name_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				username.requestFocus();
				username.requestLayout();
				// Puts the cursor after the last character; for "abc" the selection index is 3.
				username.setSelection(username.getText().toString().length());
			}
		});
		login_area_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userarea.requestFocus();
				userarea.requestLayout();
				userarea.setSelection(userarea.getText().toString().length());

			}
		});
		login_pwd_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				password.requestFocus();
				password.requestLayout();
				password.setSelection(password.getText().toString().length());

			}
		});
		login_btn = (TextView) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login starts only when all three fields are non-empty; otherwise a toast asks
				// for complete details. The loading overlay is shown before the task starts and
				// closed in FeedLoginTask.onPostExecute.
				if(!"".equals(username.getText().toString()) && !"".equals(userarea.getText().toString()) && !"".equals(password.getText().toString())){

					loadingUtil1 = new LoadingUtil();
					loadingUtil1.showLoading(mContext);
					new FeedLoginTask().execute("");
				}
				else{
					Toast.makeText(mContext, "请确认账号信息是否填写完整！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findpwd_btn = (TextView) findViewById(R.id.findpwd_btn);
		signin_btn = (TextView) findViewById(R.id.signin_btn);
		
		findpwd_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Yes" starts FeedResetPwdTask for the current domain and device; "No" only
				// dismisses the dialog.
				DialogHelper.Confirm(mContext, "找回密码", "确认需要找回密码？", "是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new FeedResetPwdTask().execute("");
					}
				}, 
				"否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
	        );
			}
		});
		signin_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), GetDomainActivity.class);
				startActivity(i);
			}
		});
	}

	private void initData() {
		userarea.setText(loginConfig.getUserarea());
		username.setText(loginConfig.getUsername());
		password.setText(loginConfig.getPassword());

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(LoginActivity.this.TELEPHONY_SERVICE);
		tm.getSimSerialNumber();
		// The telephony device id is used when available; if it is null or empty,
		// MD5Util.getDeviceID supplies one. Every task posts this value as "deviceid".
		deviceid = tm.getDeviceId();
		if (deviceid == null || "".equals(deviceid)) {
			deviceid = MD5Util.getDeviceID(mContext);
		}
	}

	/**
	 * 跳转至绑定界面
	 */
	private void redirectTo() {
		// finish() right after starting BindActivity removes this screen from the back stack.
		startActivity(new Intent(getApplicationContext(), BindActivity.class));
		finish();
	}

	/**
	 * 按两次返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second back press within 2000 ms exits. For example, a press at 5000 shows the toast
		// and stores 5000; a press at 6500 differs by 1500, so it sets logout to false and
		// finishes; a press at 7100 instead (2100 apart) shows the toast again. The menu key is
		// consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				loginConfig.setLogout(false);
				finish();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 更换设备异步任务
	private class FeedChangeDeviceTask extends AsyncTask<String, Void, JSONObject> {
		private String method;

		@Override
		protected JSONObject doInBackground(String... params) {
			// Unlike login, this request sends the credentials stored in LoginConfig rather than
			// the field text, so it depends on login case 11 having saved them first.
			String url = Constants.WOOLAILA_BASE_URL + "/user/changeDevice";
			String token = "?accessToken=";
			if (loginConfig.getAccessToken() != null && !loginConfig.getAccessToken().equals("")) {
				url += token + loginConfig.getAccessToken();
			}

			HttpPost post = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("domain", loginConfig.getUserarea()));
			postParams.add(new BasicNameValuePair("password", loginConfig.getPassword()));
			postParams.add(new BasicNameValuePair("deviceid", deviceid));
			postParams.add(new BasicNameValuePair("username", loginConfig.getUsername()));

			try {
				post.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
				post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

				// Uses the shared HttpUtil client. Any status other than 200 consumes the entity
				// and falls through to return null, as any caught exception does.
				HttpResponse httpResponse = HttpUtil.httpClient.execute(post);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					System.out.println("FeedGetFreqTask " + result);
					return new JSONObject(result);
				}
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
			if (result == null) {
				Toast.makeText(mContext, "更换失败,请联系系统管理员", Toast.LENGTH_SHORT).show();
				return;
			}
			int errCode;
			try {
				// Here "errcode" and "info" are read from the top level of the response. Code 3001
				// marks the user logged in, opens MainActivity and finishes; any other code shows
				// the server's info text. A missing key raises JSONException and shows the generic
				// failure toast.
				errCode = result.getInt("errcode");
				String info = result.getString("info");
				System.out.println(errCode);
				if (errCode == 3001) {
					Toast.makeText(mContext, "更换成功！", Toast.LENGTH_SHORT).show();
					loginConfig.setLogin(true);
					loginConfig.setLogout(false);
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					finish();
				} else {
					Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "更换失败,请联系系统管理员", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	// 登录异步任务
	private class FeedLoginTask extends AsyncTask<String, Void, String> {
			
			@Override
			protected String doInBackground(String... params) {
				// Posts username, password, domain and deviceid. It returns the raw body on HTTP
				// 200 and null on any other status or exception.
				String url = Constants.WOOLAILA_BASE_URL+"/index/userLogin";
				String token = "?accessToken=";
				if(loginConfig.getAccessToken() != null && !loginConfig.getAccessToken().equals("")){
					url += token + loginConfig.getAccessToken();
				}
				
				HttpPost post = new HttpPost(url);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("username", username.getText().toString()));
				postParams.add(new BasicNameValuePair("password", password.getText().toString()));
				postParams.add(new BasicNameValuePair("domain", userarea.getText().toString()));
				postParams.add(new BasicNameValuePair("deviceid", deviceid));
				
				try {
					post.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
					post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					
					HttpResponse httpResponse = HttpUtil.httpClient.execute(post);
					
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						String result = EntityUtils.toString(httpResponse.getEntity());
						System.out.println("login result " + result);
						return result;
					}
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
			protected void onPostExecute(String result) {
				
				// The overlay is closed before the null check, so it is removed on every outcome,
				// including a failed request.
				loadingUtil1.closeLoading(mContext);
				loadingUtil1 = null;
				
				if(result == null){
					Toast.makeText(mContext, "服务器响应异常，请稍后再试！", Toast.LENGTH_LONG).show();
					return;
				}
				// An empty body is ignored with no message.
				if(! "".equals(result)){
					int errCode;
					try {
						JSONObject data = new JSONObject(result);
						String msg = data.getString("info");
						// The error code sits inside the nested "data" object, while the message
						// comes from the top-level "info".
						errCode = data.getJSONObject("data").getInt("errcode");
						switch (errCode) {
						// Success stores the field values, deviceid and the server ids, then sets
						// logged in and not logged out. A devicestatus of "nobinding" leads to
						// BindActivity, any other value to MainActivity, and this activity
						// finishes either way.
						case 0:
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
							
							// getString on a nested object returns its JSON text, which is parsed
							// again into a standalone object.
							JSONObject data1 = new JSONObject(data.getString("data").toString());
							loginConfig.setUsername(username.getText().toString());
							loginConfig.setPassword(password.getText().toString());
							loginConfig.setUserarea(userarea.getText().toString());
							loginConfig.setDeviceid(deviceid);
							loginConfig.setCompany_id(data1.getString("company_id"));
							loginConfig.setUser_id(data1.getString("id"));
							loginConfig.setUuid(data1.getString("uuid"));
							loginConfig.setLogin(true);
							loginConfig.setLogout(false);
							loginConfig.setPhoneNum(data1.getString("phone"));
							System.out.println("phone "+loginConfig.getPhoneNum());
							if("nobinding".equals(data1.getString("devicestatus"))){
								startActivity(new Intent(getApplicationContext(), BindActivity.class));
								finish();
							}else{
								startActivity(new Intent(getApplicationContext(), MainActivity.class));
								finish();
							}
							
							break;
						case 1:
							Toast.makeText(mContext, "用户密码错误，请确认后重试", Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(mContext, "您的帐号不存在，请联系管理员", Toast.LENGTH_LONG).show();
							break;
						case 3:
							Toast.makeText(mContext, "非常抱歉，您的企业未开通打卡服务或者该服务已过期，给您带来不变，敬请谅解", Toast.LENGTH_LONG).show();
							break;
						case 10:
							Toast.makeText(mContext, "您的帐号已在其他设备绑定，如需更换到当前手机，请联系管理员", Toast.LENGTH_LONG).show();
							break;

						// The account is bound to another device that may be swapped. Credentials
						// and server ids are saved but the login flags are not. If the user
						// agrees, FeedChangeDeviceTask sends these saved values and sets the flags
						// only on code 3001.
						case 11:
							loginConfig.setUsername(username.getText().toString());
							loginConfig.setPassword(password.getText().toString());
							loginConfig.setUserarea(userarea.getText().toString());
							loginConfig.setDeviceid(deviceid);
							JSONObject data2 = new JSONObject(data.getString("data").toString());
							loginConfig.setCompany_id(data2.getString("company_id"));
							loginConfig.setUser_id(data2.getString("id"));
							loginConfig.setUuid(data2.getString("uuid"));
							loginConfig.setPhoneNum(data2.getString("phone"));
														
							
							DialogHelper.Confirm(mContext, "我来啦", "亲，您愿意用该手机作为打卡设备吗？", "我愿意", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new FeedChangeDeviceTask().execute("");
										}
									}, 
									"再想想", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}
						        );
							break;
						// Shows the server's info text. Codes not listed in this switch produce no
						// message.
						case 21:
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
	}
	// 找回密码异步任务
		private class FeedResetPwdTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				// Sends only the domain and deviceid and returns the raw body on HTTP 200, or null
				// otherwise.
				String url = Constants.WOOLAILA_BASE_URL + "/user/resetPassword";
				String token = "?accessToken=";
				if (loginConfig.getAccessToken() != null && !loginConfig.getAccessToken().equals("")) {
					url += token + loginConfig.getAccessToken();
				}

				HttpPost post = new HttpPost(url);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("domain", userarea.getText().toString()));
				postParams.add(new BasicNameValuePair("deviceid", deviceid));

				try {
					post.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
					post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

					HttpResponse httpResponse = HttpUtil.httpClient.execute(post);

					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						return EntityUtils.toString(httpResponse.getEntity());
					}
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
			protected void onPostExecute(String result) {
				if (result == null) {
					Toast.makeText(mContext, "服务器响应异常，请稍后再试！", Toast.LENGTH_LONG).show();
					return;
				}
				if (!"".equals(result)) {
					try {
						JSONObject data = new JSONObject(result);
						// Any status other than "fail" counts as success. If bindstatus is not
						// "unbind", a toast shows the "phone" value the new password was sent to;
						// if it is "unbind", BindPhoneNumActivity opens. A "fail" status shows the
						// server's info text.
						if (!"fail".equals(data.getString("status").toString())) {
							if(!"unbind".equals(data.getString("bindstatus").toString())){
								Toast.makeText(mContext, "密码修改成功，新密码已发送到您尾号"
										+ data.getString("phone").toString() + "的手机中，请注意查收", Toast.LENGTH_LONG).show();
							}else{
								startActivity(new Intent(getApplicationContext(), BindPhoneNumActivity.class));
							}
						}
						else{
							Toast.makeText(mContext, data.getString("info"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
}
