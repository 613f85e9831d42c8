package com.pelroto.neu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.neu.utils.Constants;
import com.pelroto.neu.utils.DialogHelper;
import com.pelroto.neu.utils.HttpUtil;
import com.pelroto.neu.utils.LoginConfig;

import org.json.JSONObject;

/**
 * 申请企业域：向服务器提交企业名称，显示分配到的企业域
 */
public class GetDomainActivity extends Activity {

	private Context mContext;
	private TextView back;
	private TextView reg_btn;
	private EditText companycode;
	private LoginConfig loginConfig = LoginConfig.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getdomain);
		mContext = this;
		this.loginConfig.loadConfig(this, Constants.LOGIN_CONFIG);

		this.back = (TextView) findViewById(R.id.back);
		this.reg_btn = (TextView) findViewById(R.id.reg_btn);
		this.companycode = (EditText) findViewById(R.id.companycode);

		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetDomainActivity.this.finish();
			}
		});

		this.reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = companycode.getText().toString().trim();
				if ("".equals(name)) {
					Toast.makeText(mContext, "请输入企业名称", Toast.LENGTH_SHORT).show();
					return;
				}
				new FeedTask().execute(name);
			}
		});
	}

	private class FeedTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return HttpUtil.postForm("/Company/apply", "companyname", params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				Toast.makeText(mContext, "服务器响应异常，请稍后再试！", Toast.LENGTH_SHORT).show();
				return;
			}
			if ("fail".equals(result.optString("status"))) {
				Toast.makeText(mContext, result.optString("info"), Toast.LENGTH_SHORT).show();
				return;
			}
			String domain = result.optJSONObject("data").optString("domain");
			DialogHelper.Alert(mContext, "申请成功", "您的企业域为：" + domain + "，开通打卡服务后即可用它登录", "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
	}
}
