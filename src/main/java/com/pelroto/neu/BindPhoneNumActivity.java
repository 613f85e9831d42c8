package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 绑定手机号：先向手机号发送短信验证码，再凭验证码绑定；成功后保存号码并以"mobilePhone"返回
 */
public class BindPhoneNumActivity extends Activity {

	private Context mContext;
	private TextView back;
	private TextView code_btn;
	private TextView reg_btn;
	private EditText mobilePhone;
	private EditText usercode;
	private LoginConfig loginConfig = LoginConfig.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindphonenum);
		mContext = this;
		this.loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);

		this.back = (TextView) findViewById(R.id.back);
		this.code_btn = (TextView) findViewById(R.id.code_btn);
		this.reg_btn = (TextView) findViewById(R.id.reg_btn);
		this.mobilePhone = (EditText) findViewById(R.id.mobilePhone);
		this.usercode = (EditText) findViewById(R.id.usercode);

		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BindPhoneNumActivity.this.finish();
			}
		});

		this.code_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mobilePhone.getText().toString().trim();
				if ("".equals(phone)) {
					Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				new FeedTask(false, phone).execute("/index/getCode", "mobilePhone", phone);
			}
		});

		this.reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = mobilePhone.getText().toString().trim();
				String code = usercode.getText().toString().trim();
				if ("".equals(phone) || "".equals(code)) {
					Toast.makeText(mContext, "请输入所有信息!", Toast.LENGTH_SHORT).show();
					return;
				}
				new FeedTask(true, phone).execute("/index/phoneBinding", "user_id", loginConfig.getUser_id(), "domain",
						loginConfig.getUserarea(), "deviceid", loginConfig.getDeviceid(), "mobilePhone", phone, "code",
						code);
			}
		});
	}

	/**
	 * params[0]为接口路径，其后依次为参数名与参数值
	 */
	private class FeedTask extends AsyncTask<String, Void, JSONObject> {
		private final boolean binding;
		private final String phone;

		FeedTask(boolean binding, String phone) {
			this.binding = binding;
			this.phone = phone;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return HttpUtil.postForm(params[0], Arrays.copyOfRange(params, 1, params.length));
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Toast.makeText(mContext, "服务器响应异常，请稍后再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(mContext, result.optString("info"), Toast.LENGTH_SHORT).show();
			if (binding && !"fail".equals(result.optString("status"))) {
				loginConfig.setPhoneNum(phone);
				Intent data = new Intent();
				data.putExtra("mobilePhone", phone);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
